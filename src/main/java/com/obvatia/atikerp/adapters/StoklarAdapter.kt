/*
 * Displays a list of StoklarData in a list view. For each position, getView inflates a row, shows
 * the item's stokAdi with its first character as a guide letter, and alternates the background by
 * position parity. The list given at construction is the one read by getItem, getCount and
 * getItemId.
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

import java.util.ArrayList

class StoklarAdapter (activity: Activity, raporVeriler: ArrayList<StoklarData>): BaseAdapter()  {
    private var layoutInflater: LayoutInflater
    private var raporVeriler : ArrayList<StoklarData> =raporVeriler
    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    }
    /**
     * Inflates a new row on every call without using convertView. For example, stokAdi "Vida"
     * shows "V" as the guide letter, and an empty name leaves the guide blank.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view : View = layoutInflater.inflate(R.layout.stoklar_adapter,null)
        val tvStokAdi = view.findViewById(R.id.tvStokAdi) as TextView
        val ivStoklar = view.findViewById(R.id.ivStoklar) as ImageView
        val tvStokRehber = view.findViewById(R.id.tvStoklar) as TextView
        val veri = raporVeriler.get(position)
        tvStokAdi.text = veri.stokAdi
        if (tvStokAdi.text.length>0){
            tvStokRehber.text = tvStokAdi.text.get(0).toString()
        }else{
            tvStokRehber.text = ""
        }

        // Even positions (0, 2, …) get back_acik_renk and odd positions get back_koyu_renk.
        if (position%2 == 0){
            ivStoklar.setImageResource(R.drawable.back_acik_renk)
        }else{
            ivStoklar.setImageResource(R.drawable.back_koyu_renk)

        }

        return view
    }

    override fun getItem(position: Int): Any {
        return raporVeriler[position]
    }

    override fun getCount(): Int {
        return raporVeriler.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
