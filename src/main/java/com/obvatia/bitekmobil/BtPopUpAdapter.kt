/*
 * Supplies rows to an AdapterView from a list of BtPopUp items, showing each item's text in the
 * tvItem view of the combo_dizayn layout. Item ids equal positions.
 */
package com.obvatia.bitekmobil

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import java.util.ArrayList

class BtPopUpAdapter(activity: Activity, raporVeriler: ArrayList<BtPopUp>) : BaseAdapter() {
    private val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val raporVeriler: ArrayList<BtPopUp>

    init {
        this.raporVeriler = raporVeriler
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new view is inflated on every call, ignoring convertView, and with no parent, so the
        // parent's layout parameters are not applied.
        val view: View = layoutInflater.inflate(R.layout.combo_dizayn, null)
        val tvItem: TextView = view.findViewById<TextView>(R.id.tvItem)
        val rapor: BtPopUp = raporVeriler.get(position)
        tvItem.text  = rapor.item
        return view
    }

    override fun getItem(position: Int): Any {
        return raporVeriler.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return raporVeriler.size
    }
}
