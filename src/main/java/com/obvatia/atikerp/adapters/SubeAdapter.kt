/*
 * Displays SirketSubeBilgi entries in a list view, one row per entry, with only its subeAdi shown
 * in the row's text view. The list passed at construction backs getView, getItem and getCount, and
 * each item's id is simply its position.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obvatia.atikerp.Libs.SirketSubeBilgi
import com.obvatia.atikerp.R

import java.util.ArrayList

class SubeAdapter(activity: Activity, veriler: ArrayList<SirketSubeBilgi>) : BaseAdapter() {

    private var layoutInflater: LayoutInflater
    private var veriler: ArrayList<SirketSubeBilgi> = veriler
    init {

        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
    /**
     * Inflates a new row on every call. The position must lie within the list, because
     * ArrayList.get throws for an index outside it.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val bilgi : SirketSubeBilgi = veriler.get(position)

        val view : View =layoutInflater.inflate(R.layout.sirket_sube_adapter,null)
        view.findViewById<TextView>(R.id.tv).text = bilgi.subeAdi
        return view
    }

    override fun getItem(position: Int): Any {
        return veriler.get(position)
    }

    override fun getCount(): Int {
        return veriler.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
