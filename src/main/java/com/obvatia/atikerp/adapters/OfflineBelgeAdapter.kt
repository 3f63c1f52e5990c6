/*
 * Fills an AdapterView with one row per OfflineBelgeBilgi, copying its text fields into the
 * offline_belge_adapter layout. The view asks getCount for the size, then calls getView for each
 * visible position. getItem and getItemId answer from the same list, by position.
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

class OfflineBelgeAdapter (activity: Activity, belgeBilgiler: ArrayList<OfflineBelgeBilgi>) :
    BaseAdapter() {

    private val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * This is the caller's list object itself, not a copy, so changes made to it later appear once
     * the view is refreshed.
     */
    private val belgeBilgiler: List<OfflineBelgeBilgi> = belgeBilgiler


    override fun getView(i: Int, p1: View?, p2: ViewGroup?): View {
        // A fresh row is inflated on each call and p1 is not reused, so every field below is set
        // anew each time.
        val adapterLayout = layoutInflater.inflate(R.layout.offline_belge_adapter, null)

        val tvCariKodu = adapterLayout.findViewById<TextView>(R.id.tvCariKodu)
        val tvCariAdi = adapterLayout.findViewById<TextView>(R.id.tvCariAdi)
        val tvBelgeTipi = adapterLayout.findViewById<TextView>(R.id.tvBelgeTipi)
        val tvBelgeTarih = adapterLayout.findViewById<TextView>(R.id.tvBelgeTarih)
        val tvGenelToplam = adapterLayout.findViewById<TextView>(R.id.tvGenelToplam)
        val iv = adapterLayout.findViewById<ImageView>(R.id.iv)
        val ivAktarKontrol = adapterLayout.findViewById<ImageView>(R.id.ivAktarKontrol)

        val offlineBilgi = belgeBilgiler[i]

        tvCariAdi.text = offlineBilgi.cariAdi
        tvCariKodu.text = offlineBilgi.cariKodu
        tvBelgeTipi.text = offlineBilgi.belgeTipi
        tvBelgeTarih.text = offlineBilgi.islemTarih
        tvGenelToplam.text = offlineBilgi.genelToplam

        // aktarKontrol defaults to false, so records that never set it show aktar_false.
        if (offlineBilgi.aktarKontrol){
            ivAktarKontrol.setImageResource(R.drawable.aktar_true)
        } else {
            ivAktarKontrol.setImageResource(R.drawable.aktar_false)
        }

        // Positions 0, 2 and 4 get back_acik_renk, and positions 1, 3 and 5 get back_koyu_renk.
        if ( i % 2 == 0){
            iv.setImageResource(R.drawable.back_acik_renk)
        } else {
            iv.setImageResource(R.drawable.back_koyu_renk)
        }

        return adapterLayout
    }

    override fun getItem(p0: Int): Any {
        return belgeBilgiler[p0]
    }

    override fun getItemId(p0: Int): Long {
        // Ids equal positions, so they shift when rows are inserted or removed.
        return p0.toLong()
    }

    override fun getCount(): Int {
        return belgeBilgiler.size
    }

}
