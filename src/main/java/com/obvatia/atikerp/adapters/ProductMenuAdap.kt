/*
 * Binds a list of MenuInfo items to a list view, showing each item's names text in a row inflated
 * from product_add_item. The same list passed to the constructor supplies getItem, getItemId and
 * getCount.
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

class ProductMenuAdap (activity: Activity, list: ArrayList<MenuInfo>): BaseAdapter() {
    private var layoutInflater: LayoutInflater
    private val checkInfo: List<MenuInfo>

    init {

        layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The caller's list is kept by reference, not copied, so later changes to it show up once
        // the view refreshes.
        checkInfo = list
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call and convertView is ignored, so no row view is ever
        // reused.
        val v = layoutInflater.inflate(R.layout.product_add_item, null)

        val tvNames = v.findViewById<TextView>(R.id.tvName)

        val info = checkInfo[position]

        tvNames.text = info.names

        return v
    }

    override fun getItem(position: Int): Any {
        return checkInfo[position]

    }

    override fun getItemId(position: Int): Long {
        // The id is just the position.
        return position.toLong()
    }

    override fun getCount(): Int {
        return checkInfo.size

    }
}
