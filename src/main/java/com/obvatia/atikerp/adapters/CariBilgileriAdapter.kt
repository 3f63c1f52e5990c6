/*
 * Shows a list of CariBilgileri records in a list widget, one row per record. getCount reports the
 * list size. For each position, getView inflates the cari_test_adapter layout and copies that
 * record's strings into its text views. getItem returns the record itself, and getItemId reuses
 * the position as the id.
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

class CariBilgileriAdapter(activity: Activity, cariBilgiler: ArrayList<CariBilgileri>) : BaseAdapter() {
    private val layoutInflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * This holds the same ArrayList that was passed in, so later changes to that list show up
     * here.
     */
    private val cariBilgiler: List<CariBilgileri> = cariBilgiler

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // Inflates a fresh row on every call without reusing convertView, and with a null parent
        // the layout's root layout parameters are not applied.
        val view = layoutInflater.inflate(R.layout.cari_test_adapter, null)


        val tvCariAdi: TextView = view.findViewById(R.id.tvCariAdi)
        val tvCariKodu: TextView = view.findViewById(R.id.tvCariKodu)
        val tvBakiye: TextView = view.findViewById(R.id.tvCariBakiye)
        val tvCariAlacak: TextView = view.findViewById(R.id.tvCariAlacak)
        val tvCariVerecek: TextView = view.findViewById(R.id.tvCariVerecek)
        val tvCariler: TextView = view.findViewById(R.id.tvCariler)
        val tvAlacak: TextView = view.findViewById(R.id.tvAlacak)
        val tvBorc: TextView = view.findViewById(R.id.tvBorc)
        val tvbakiye: TextView = view.findViewById(R.id.tvBakiye)

        // Throws IndexOutOfBoundsException when position is past the end, for example position 3
        // in a list of 3.
        val bilgileri = cariBilgiler[position]

        tvCariAdi.text = bilgileri.cariAdi
        tvCariKodu.text = bilgileri.cariKodu
        // First letter of the name as the row's badge; empty when there is no name
        tvCariler.text = bilgileri.cariAdi.firstOrNull()?.toString() ?: ""
        tvBakiye.text = bilgileri.cariBakiye
        tvCariAlacak.text = bilgileri.cariAlacak
        tvCariVerecek.text = bilgileri.cariBorc
        // tv1, tv2 and tv3 fill tvAlacak, tvBorc and tvBakiye, which are separate from the
        // cariAlacak, cariBorc and cariBakiye views set above.
        tvAlacak.text = bilgileri.tv1
        tvBorc.text = bilgileri.tv2
        tvbakiye.text = bilgileri.tv3

        return view
    }

    override fun getItem(position: Int): Any = cariBilgiler[position]

    override fun getCount() = cariBilgiler.size
    /**
     * Ids equal positions, so a record's id changes when items before it are inserted or removed.
     */
    override fun getItemId(position: Int) = position.toLong()
}
