/*
 * Shows a list of TCRMMusteriAday records as rows, inflating a fresh layout on each getView call.
 * Each row gets the CRM number, the full name, two visit fields and a header background that marks
 * a prospect or a customer. getItem and getCount read the same constructor list.
 */
package com.obvatia.atikerp.crm

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obvatia.atikerp.R

class CRMMusteriAdayAdapter(activity: Activity, raporVeriler: ArrayList<TCRMMusteriAday>) : BaseAdapter() {
    private var layoutInflater: LayoutInflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var raporVeriler: List<TCRMMusteriAday> = raporVeriler
    override fun getView(index: Int, view: View?, parent: ViewGroup?): View? {
        val gorunum: View =
            layoutInflater.inflate(R.layout.crm_musteri_aday_adapter, null)
        val tvCRMNo: TextView = gorunum.findViewById(R.id.tvCRMNo)
        val tvAdSoyad: TextView = gorunum.findViewById(R.id.tvAdSoyad)
        val tvSonZiyaretim: TextView = gorunum.findViewById(R.id.tvSonZiyaretim)
        val tvSonZiyaret: TextView = gorunum.findViewById(R.id.tvSonZiyaret)

        // A position past the end of the list returns the inflated layout with no data bound,
        // instead of throwing.
        if (index < raporVeriler.size) {
            val MusteriAday = raporVeriler[index]
            tvCRMNo.text = ": " + MusteriAday.crmNo
            tvAdSoyad.text = MusteriAday.musteriAd + " " + MusteriAday.musteriSoyad
            // An empty visit string shows as ": -" rather than a bare colon.
            tvSonZiyaretim.text = if (MusteriAday.sonZiyaret.length > 0) {": " + MusteriAday.sonZiyaret} else {": -"}
            tvSonZiyaret.text = if (MusteriAday.ziyaret.length > 0) {": " + MusteriAday.ziyaret} else {": -"}
            // The aday flag chooses the prospect header drawable when true and the customer
            // drawable when false.
            tvAdSoyad.setBackgroundResource(if (MusteriAday.aday) {R.drawable.lvheader_dizayn_aday} else {R.drawable.lvheader_dizayn_musteri})
        }
        return gorunum
    }

    override fun getItem(index: Int): Any? {
        return this.raporVeriler[index]
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getCount(): Int {
        return this.raporVeriler.size
    }
}
