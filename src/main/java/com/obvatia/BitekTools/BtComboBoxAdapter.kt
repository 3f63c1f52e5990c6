/*
 * A BaseAdapter over a list of BtComboBoxData. Each row inflates the combo_dizayn layout and shows
 * the entry's item text in its tvItem TextView. Item ids are simply the row positions.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obvatia.bitekmobil.R

import java.util.ArrayList

class BtComboBoxAdapter(activity: Activity, private var raporVeriler : ArrayList<BtComboBoxData>) : BaseAdapter() {
    private val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call, and convertView is never reused.
        val comboView : View = layoutInflater.inflate(R.layout.combo_dizayn, null)

        val btLabel = comboView.findViewById<TextView>(R.id.tvItem)

        // position must be within the list, or indexing throws.
        val incomev = raporVeriler[position]

        btLabel.text = incomev.item

        return comboView
    }

    override fun getItem(position: Int): Any {
        return raporVeriler[position]

    }

    override fun getItemId(position: Int): Long {
        // Using the position as the id means ids shift when entries are inserted or removed.
        return position.toLong()

    }

    override fun getCount(): Int {
        return raporVeriler.size

    }
}
