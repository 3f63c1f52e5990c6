/*
 * Feeds a list view with rows built from CarilerData. Each row shows cariAdi, that name's first
 * character in a second text view, and a background image that alternates by row parity. The
 * adapter keeps the passed list itself, not a copy, so getCount, getItem and getView all read the
 * same data.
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

class CarilerAdapter(activity: Activity, cariBilgiler: ArrayList<CarilerData>) : BaseAdapter() {
    private var layoutInflater: LayoutInflater
    private var raporVeriler: MutableList<CarilerData>
    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        raporVeriler  = cariBilgiler
    }

    /**
     * Inflates a new row on every call and never reuses convertView.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = layoutInflater.inflate(R.layout.cariler_adapter, null)
        val tvCariAdi = view.findViewById<TextView>(R.id.tvCariadi)
        val ivCariler = view.findViewById<ImageView>(R.id.ivCariler)
        val tvCariRehber = view.findViewById<TextView>(R.id.tvCariler)

        val data = raporVeriler[position]
        tvCariAdi.text = data.cariAdi
        // An empty name would make text[0] throw, so the initial is blanked instead; for example
        // "Demir" gives "D".
        if (tvCariAdi.text.isNotEmpty()){
            tvCariRehber.text = tvCariAdi.text[0].toString()
        }else {
            tvCariRehber.text = ""
        }

        // Even positions 0, 2, 4 get rapor_satir_acik_renk and odd ones rapor_satir_koyu_renk, so
        // adjacent rows alternate.
        if (position % 2 == 0){
            ivCariler.setImageResource(R.drawable.rapor_satir_acik_renk)
        }else{
            ivCariler.setImageResource(R.drawable.rapor_satir_koyu_renk)
        }
        return view

    }

    override fun getItem(position: Int): Any {
        return raporVeriler[position]
    }

    override fun getCount(): Int {
        return raporVeriler.size
    }

    /**
     * The position doubles as the id, so an item's id changes if the list is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


}
