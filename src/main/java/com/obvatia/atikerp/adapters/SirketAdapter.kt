/*
 * Lists SirketBilgi entries by their sirketAdi text, one freshly inflated sirket_sube_adapter row
 * per position. getItem, getItemId and getCount all read the list passed to the constructor.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obvatia.atikerp.Libs.SirketBilgi
import com.obvatia.atikerp.R

class SirketAdapter (activity: Activity,veriler :ArrayList<SirketBilgi>): BaseAdapter(){
    private var layoutInflater: LayoutInflater

    private val veriler: List<SirketBilgi>

    init {

        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The this. prefix is needed because the constructor parameter has the same name as the
        // field.
        this.veriler = veriler

    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        //Get veri data object from current position
        val v = layoutInflater.inflate(R.layout.sirket_sube_adapter, null)
        // convertView is ignored, so every call builds a new row view.
        val tv = v.findViewById<TextView>(R.id.tv)
        tv.text = veriler[position].sirketAdi

        return v
    }

    override fun getItem(position: Int): Any {
        return veriler[position]

    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so an item's id changes if the list order changes.
        return position.toLong()
    }

    override fun getCount(): Int {
        return veriler.size

    }
}
