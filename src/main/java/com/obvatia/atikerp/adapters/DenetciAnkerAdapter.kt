/*
 * Displays AnketBilgileri records as list rows. The constructor takes the activity's layout
 * inflater and keeps the caller's list by reference, without copying it. getView reads that list
 * by index to fill each row's text fields, its description visibility and its status colour.
 * getCount, getItem and getItemId read the same list.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obvatia.atikerp.R

class DenetciAnkerAdapter(activity: Activity, anketBilgileri: ArrayList<AnketBilgileri>) : BaseAdapter() {
    private var layoutInflater: LayoutInflater? = null
    private var anketBilgiler: List<AnketBilgileri> = ArrayList()

    init {
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.anketBilgiler = anketBilgileri
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // A new row is inflated on every call and convertView is ignored, so rows are never
        // reused.
        val vs = layoutInflater!!.inflate(R.layout.plasiyerr_denetci_anket_adapter, null)

        val tvTarih = vs.findViewById<TextView>(R.id.tvTarih)
        val tvAnketAdi = vs.findViewById<TextView>(R.id.tvAnketAdi)
        val tvCariAdi = vs.findViewById<TextView>(R.id.tvCariAdi)
        val tvAnketDurum = vs.findViewById<TextView>(R.id.tvAnketDurum)
        val tvAciklama = vs.findViewById<TextView>(R.id.tvAciklama)

        val bilgileri = anketBilgiler[position]

        tvTarih.text = bilgileri.tarih
        tvAnketAdi.text = bilgileri.anketAdi
        tvCariAdi.text = bilgileri.cariAdi

        // Only an exactly empty description hides the view; any other value, even whitespace, is
        // shown.
        if (bilgileri.anketAciklama == "") {
            tvAciklama.visibility = View.GONE
        } else {
            tvAciklama.visibility = View.VISIBLE
            tvAciklama.text = bilgileri.anketAciklama
        }

        // Status "0" gets the red background; any other value, including an empty one, gets green.
        if (bilgileri.anketDurum == "0") {//Gönderilmemiş
            tvAnketDurum.setBackgroundColor(Color.parseColor("#E30000"))

        } else {//gönderilmiş
            tvAnketDurum.setBackgroundColor(Color.parseColor("#3e7e3c"))
        }

        return vs
    }

    override fun getItem(position: Int): Any {
        return anketBilgiler[position]
    }

    /**
     * The id is only the position, so an item's id changes if the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return anketBilgiler.size
    }
}
