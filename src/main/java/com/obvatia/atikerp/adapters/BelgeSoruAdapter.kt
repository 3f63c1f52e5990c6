/*
 * Supplies one row per SoruGrup to a DynamicGrid, passing 1 as the base adapter's column count.
 * getView inflates a new panel layout on every call, whether or not a recycled view is passed in.
 * It then fills the label and panel from the entry at that position in the raporVeriler list given
 * to the constructor.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.R

import org.askerov.dynamicgrid.BaseDynamicGridAdapter

class BelgeSoruAdapter(private val activity: Activity, private val raporVeriler: ArrayList<SoruGrup>) : BaseDynamicGridAdapter(activity, raporVeriler, 1) {
    private val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var view = convertView
        if (view == null) {
            view = layoutInflater.inflate(R.layout.grid_view_belgesoru_panel, null)
            val btPanel = view.findViewById<BtPanel>(R.id.btPanelSoruListesi)
            val kodu = view.findViewById<BtLabel>(R.id.btLabel)
            val raporVeri = raporVeriler[position]

            // Code and name are joined with no separator, so "01" and "Genel" show as "01Genel".
            kodu.text = raporVeri.grupKodu + raporVeri.grupAdi

            // The row's position is stored as the panel's tag, and the panel is set as not
            // openable.
            btPanel.tag = position
            btPanel.btOpenable = false

        } else {
            view = layoutInflater.inflate(R.layout.grid_view_belgesoru_panel, null)
            val btPanel = view.findViewById<BtPanel>(R.id.btPanelSoruListesi)
            val kodu = view.findViewById<BtLabel>(R.id.btLabel)
            val raporVeri = raporVeriler[position]

            kodu.text = raporVeri.grupKodu + raporVeri.grupAdi

            btPanel.tag = position
            btPanel.btOpenable = false

        }
        return view
    }
}
