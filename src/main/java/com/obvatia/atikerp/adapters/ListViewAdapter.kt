/*
 * Shows a list of ListViewData as rows with one text each. getView inflates list_view_item and
 * puts the item string of the element at that position into tvItem. getCount follows the list's
 * current size, while getItem and getItemId return the element and its position.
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

class ListViewAdapter (activity: Activity, private val raporVeriler: ArrayList<ListViewData>) : BaseAdapter() {

    private var layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return raporVeriler.size
    }

    override fun getItem(index: Int): Any {
        return raporVeriler[index]
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getView(index: Int, view: View?, viewGroup: ViewGroup?): View {

        val vi: View = layoutInflater.inflate(R.layout.list_view_item, null)
        val tvItem = vi.findViewById<TextView>(R.id.tvItem);

        val veri = raporVeriler[index]

        // The string is shown as it is, with no formatting or trimming.
        tvItem.text = veri.item

        return vi
    }
}
