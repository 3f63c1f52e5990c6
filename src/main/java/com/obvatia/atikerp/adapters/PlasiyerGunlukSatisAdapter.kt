/*
 * Lists GunlukSatisBilgileri entries by reusing the plasiyer_bakiye_adapter layout and filling
 * only its title and amount texts. Unlike PlasiyerBakiyeAdapter, it has no heading case and does
 * no rounding: tutar is shown as its raw toString text, and tvAnaBaslik keeps whatever the layout
 * sets.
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

class PlasiyerGunlukSatisAdapter (activity: Activity, tutarBilgileri: ArrayList<GunlukSatisBilgileri>) :
    BaseAdapter() {

    private val layoutInflater:LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val gunlukSatisBilgiler: List<GunlukSatisBilgileri> = tutarBilgileri


    override fun getView(i: Int, p1: View?, p2: ViewGroup?): View {
        // This adapter shares its row layout with PlasiyerBakiyeAdapter, so renaming or removing
        // tvBaslik or tvTutar there breaks both adapters.
        val adapterLayout = layoutInflater.inflate(R.layout.plasiyer_bakiye_adapter, null)

        val tvBaslik = adapterLayout.findViewById<TextView>(R.id.tvBaslik)
        val tvTutar = adapterLayout.findViewById<TextView>(R.id.tvTutar)

        val hareketBilgi = gunlukSatisBilgiler[i]

        System.out.println("hareketBilgi.tutar :" + hareketBilgi.tutar)

        // Each row is titled by its own entry, as in PlasiyerBakiyeAdapter.
        tvBaslik.setText(hareketBilgi.baslik)
        tvTutar.setText(hareketBilgi.tutar.toString())

        return adapterLayout
    }

    override fun getItem(p0: Int): Any {
        return gunlukSatisBilgiler[p0]
    }

    override fun getItemId(p0: Int): Long {
        // The position doubles as the id.
        return p0.toLong()
    }

    override fun getCount(): Int {
        return gunlukSatisBilgiler.size
    }

}
