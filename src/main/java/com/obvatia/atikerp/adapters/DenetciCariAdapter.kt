/*
 * Adapter over the caller's list. getCount reads the list size on every call, getView inflates a
 * new row for each position and fills four TextViews, and each item's id is its position.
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

/** Rows of the inspector's customer picker: initial, name, code and the mobile description. */
class DenetciCariAdapter(activity: Activity, cariBilgiler: ArrayList<DenetciCariBilgileri>) : BaseAdapter() {
    private val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Holds the caller's list, not a copy, so changes made by the caller show after
     * notifyDataSetChanged.
     */
    private val cariBilgiler: List<DenetciCariBilgileri> = cariBilgiler

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is ignored, so every call inflates a fresh row and nothing carries over from
        // a recycled one.
        val view = layoutInflater.inflate(R.layout.denetci_cari_adapter, null)
        val bilgileri = cariBilgiler[position]
        view.findViewById<TextView>(R.id.tvCariAdi).text = bilgileri.cariAdi
        view.findViewById<TextView>(R.id.tvCariKodu).text = bilgileri.cariKodu
        view.findViewById<TextView>(R.id.tvAciklama).text = bilgileri.cariAciklama
        // The badge is the name's first letter; an empty name gives an empty badge.
        view.findViewById<TextView>(R.id.tvCariler).text = bilgileri.cariAdi.firstOrNull()?.toString() ?: ""
        return view
    }

    override fun getItem(position: Int): Any = cariBilgiler[position]

    override fun getCount() = cariBilgiler.size

    /**
     * Ids follow positions, so an item's id changes when items move.
     */
    override fun getItemId(position: Int) = position.toLong()
}
