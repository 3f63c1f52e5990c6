/*
 * Backs an Android adapter view with a list of groups, rendering each one as an inflated row whose
 * single text view shows the group's description.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.obvatia.atikerp.R

/**
 * The adapter shows the caller's list itself rather than a copy.
 */
class HizliFaturaGrupAdapter(private val activity: Activity, private val raporVeriler: ArrayList<HizliFaturaGrup>) :
    BaseAdapter() {
    private var layoutInflater: LayoutInflater

    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call, and convertView is left unused.
        val vi = layoutInflater.inflate(R.layout.hizli_giris_grup_kodu_adapter, null)
        val tvGrupAdi = vi.findViewById<TextView>(R.id.tvGrupAciklama)

        val gr = raporVeriler[position]

        tvGrupAdi.text = gr.aciklama

        return vi
    }

    override fun getItem(position: Int): Any {
        return raporVeriler[position]
    }

    /**
     * The id is just the position, so it does not stay with an item when the list is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return raporVeriler.size
    }
}
