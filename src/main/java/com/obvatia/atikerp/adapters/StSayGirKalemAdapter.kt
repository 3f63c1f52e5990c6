/*
 * Turns a list of StSayGirKalem rows into list item views for an Android list. The init block gets
 * the layout inflater from the activity and keeps the given list. getCount, getItem and getItemId
 * read that list by position. getView builds every row from scratch, showing the code, the name,
 * the quantity rounded to two decimals, a one-based counter and a background that alternates
 * between rows.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtFloatToStrOnd
import java.math.BigDecimal
import java.math.RoundingMode

class StSayGirKalemAdapter(activity: Activity, raporVeriler: ArrayList<StSayGirKalem>): BaseAdapter() {
    private val layoutInflater: LayoutInflater
    private val raporVeriler: List<StSayGirKalem>

    override fun getCount(): Int {
        return raporVeriler.size
    }

    override fun getItem(position: Int): Any {
        return raporVeriler[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Inflates a new row on every call and never reuses convertView; with a null root, the
        // parent's layout params are not applied.
        val satirView = layoutInflater.inflate(R.layout.stsaygir_adapter, null)
        val imgRapor = satirView.findViewById<ImageView>(R.id.ivStSayGir)
        val stokKodu = satirView.findViewById<TextView>(R.id.deportTarihi)
        val stokAdi = satirView.findViewById<TextView>(R.id.lblNo)
        val stokMiktar = satirView.findViewById<TextView>(R.id.lblGCMIK)
        val stokSayac = satirView.findViewById<TextView>(R.id.tvSayac)
        var deger = raporVeriler[position]
        stokKodu.text = deger.stokKodu

        stokAdi.text = deger.stokAdi
        // gcmik must parse as a plain decimal such as "12.345", or the BigDecimal constructor
        // throws NumberFormatException.
        val gcmik = BigDecimal(deger.gcmik)
        // HALF_UP rounding turns 12.345 into 12.35 and 3 into 3.00.
        val dgr = gcmik.setScale(2, RoundingMode.HALF_UP)

        // toPlainString keeps exponent notation out of the text handed to BtFloatToStrOnd.
        stokMiktar.text = BtFloatToStrOnd(dgr.toPlainString())

        // The counter is one-based, so position 0 shows 1.
        stokSayac.text = (position+1).toString()


        // Alternate row background between light and dark
        if(position%2 == 0) {
            imgRapor.setImageResource(R.drawable.rapor_satir_acik_renk)
        }else {
            imgRapor.setImageResource(R.drawable.rapor_satir_koyu_renk)
        }
        return satirView
    }

    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.raporVeriler = raporVeriler
    }
}
