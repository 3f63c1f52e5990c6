/*
 * Turns a list of ModulKayitKalem into list rows, inflating a new row on each getView call and
 * filling its labels from the item at that position. The borcAlacak code is shown as "Borç" only
 * for "B", and the row image alternates between two drawables by position parity.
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

class ModulKayitKalemAdapter(activity: Activity, modulKayitVeriler: ArrayList<ModulKayitKalem>) : BaseAdapter() {
    private val modulKayitVeriler: List<ModulKayitKalem> = modulKayitVeriler
    private val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rowView = layoutInflater.inflate(R.layout.modul_kayit_adapter, null)

        val ivModulKayitSatir = rowView.findViewById(R.id.ivModulKayitSatir) as ImageView
        val lblModul = rowView.findViewById(R.id.lblModul) as TextView
        val lblBorcAlacak = rowView.findViewById(R.id.lblBorcAlacak) as TextView
        val lblTutar = rowView.findViewById(R.id.lblGCMIK) as TextView
        val lblIsim = rowView.findViewById(R.id.lblIsim) as TextView

        val gelenVeri = modulKayitVeriler[position]

        lblModul.text = gelenVeri.modul
        // Only the exact code "B" maps to "Borç"; "A", an empty string or any other value shows
        // "Alacak".
        lblBorcAlacak.text = if (gelenVeri.borcAlacak == "B") "Borç" else "Alacak"
        // Double's toString is used as is, so 1500.0 shows as "1500.0" with no grouping or
        // rounding.
        lblTutar.text = gelenVeri.tutar.toString()
        lblIsim.text = gelenVeri.isim

        // Even positions (0, 2, 4…) take rapor_satir_acik_renk and odd ones rapor_satir_koyu_renk,
        // giving alternating row backgrounds.
        if (position % 2 == 0) {
            ivModulKayitSatir.setImageResource(R.drawable.rapor_satir_acik_renk)
        } else {
            ivModulKayitSatir.setImageResource(R.drawable.rapor_satir_koyu_renk)
        }
        return rowView
    }

    override fun getItem(position: Int): Any {
        return modulKayitVeriler[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return modulKayitVeriler.size
    }
}
