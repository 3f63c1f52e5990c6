/*
 * Lists BelgeTamamlamaTipleri entries as rows that show only each entry's adi in tvName; kodu is
 * never displayed. Each getView call inflates a new product_add_item row.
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

class BelgeTamamlamaTipleriAdapter(activity: Activity, list: ArrayList<BelgeTamamlamaTipleri>) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val checkInfo: MutableList<BelgeTamamlamaTipleri>

    /**
     * Keeps the caller's list itself, so the count and rows follow any later changes to it.
     */
    init {
        checkInfo = list
    }

    override fun getCount(): Int {
        return checkInfo.size
    }

    override fun getItem(i: Int): Any? {
        return checkInfo[i]
    }

    /**
     * Row ids are just positions, so row 2 has id 2.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup?): View {

        val productAddView = layoutInflater.inflate(R.layout.product_add_item, null)
        productAddView.findViewById<TextView>(R.id.tvName).text = checkInfo[i].adi

        return  productAddView
    }
}
