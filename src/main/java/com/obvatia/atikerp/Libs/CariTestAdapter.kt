/*
 * Feeds a list of CariBilgi records to an Android list view, one row per record. The adapter keeps
 * the list it was given and an inflater taken from the activity. getCount and getItem read
 * straight from that list. getView builds each row by inflating the cari_test_adapter layout and
 * copying five of the record's fields into its TextViews.
 */
package com.obvatia.atikerp.Libs

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obvatia.atikerp.R

class CariTestAdapter(activity: Activity, cariBilgiler: ArrayList<CariBilgi>) : BaseAdapter() {

    private val cariBilgiler: List<CariBilgi>
    private val layoutInflater: LayoutInflater

    init {
        // The inflater comes from the activity's system service, so rows inflate with the
        // activity's context.
        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.cariBilgiler = cariBilgiler
    }

    override fun getCount(): Int {
        return cariBilgiler.size
    }

    /**
     * The id is just the position, so an item's id changes if the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItem(position: Int): Any {
        return cariBilgiler[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val convertView = layoutInflater.inflate(R.layout.cari_test_adapter, null)

        val tvCariAdi = convertView.findViewById<TextView>(R.id.tvCariAdi)
        val tvCariKodu = convertView.findViewById<TextView>(R.id.tvCariKodu)
        val tvCariBakiye = convertView.findViewById<TextView>(R.id.tvCariBakiye)
        val tvCariAlacak = convertView.findViewById<TextView>(R.id.tvCariAlacak)
        val tvCariVerecek = convertView.findViewById<TextView>(R.id.tvCariVerecek)

        tvCariAdi.text = cariBilgiler[position].cariAdi
        tvCariKodu.text = cariBilgiler[position].cariKodu
        tvCariBakiye.text = cariBilgiler[position].cariBakiye
        tvCariAlacak.text = cariBilgiler[position].cariAlacak
        tvCariVerecek.text = cariBilgiler[position].cariVerecek

        return convertView
    }
}
