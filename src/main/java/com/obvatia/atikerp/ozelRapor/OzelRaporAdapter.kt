/*
 * Feeds a list of OzelRaporData rows into a list view. getCount and getItem read the backing list.
 * getView inflates ozel_rapor_satir for each row, fills its two text views, and switches the
 * background image by row parity.
 */
package com.obvatia.atikerp.ozelRapor

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.obvatia.atikerp.R
import java.util.ArrayList

class OzelRaporAdapter(
    activity: Activity,
    private var raporVeriler: ArrayList<OzelRaporData>
) :
    BaseAdapter() {
    private val layoutInflater: LayoutInflater //LayoutInflater
            = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val satirView = layoutInflater.inflate(R.layout.ozel_rapor_satir, null)

        val detay = satirView.findViewById<TextView>(R.id.tvDetayOzelRapor)
        val baslik = satirView.findViewById<TextView>(R.id.tvBaslikOzelRapor)
        val satirArkaplan = satirView.findViewById<ImageView>(R.id.ivSatirOzelRapor)

        //Detay boşsa "-" gösteriliyor
        if (raporVeriler[position].detay != "" && raporVeriler[position].detay != null) {
            detay.text = raporVeriler[position].detay
        } else {
            detay.text = "-"
        }
        println("detay - >" + raporVeriler[position].detay)

        baslik.text = raporVeriler[position].baslik



        // Even positions get the light image and odd ones the dark image, so rows 0 and 2 are
        // light and rows 1 and 3 are dark.
        if (position % 2 == 0) {
            ////Renkler değişiyor
            satirArkaplan.setImageResource(R.drawable.rapor_satir_acik_renk)
        } else {
            satirArkaplan.setImageResource(R.drawable.rapor_satir_koyu_renk)
        }

        return satirView
    }

    /**
     * Indexes the backing list directly, so a position outside the list throws
     * IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): Any? {
        return raporVeriler[position]
    }

    override fun getCount(): Int {
        return raporVeriler.size
    }

    /**
     * The row index is also the item id, so ids follow position, not the data in that row.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
