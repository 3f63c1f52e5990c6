/*
 * Feeds an Android list or grid from a list of MenuData, turning each position into one
 * menu_list_satir row. The row shows the entry's text and, when the entry names one, a drawable
 * that is looked up by name at draw time. Item ids are the positions.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.obvatia.atikerp.R

class MenuListAdapter(private val activity: Activity, private val raporVeriler: ArrayList<MenuData>) : BaseAdapter() {
    private val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var mListener: onGridViewClickListener? = null
    override fun getCount(): Int {
        return raporVeriler.size
    }

    override fun getItem(position: Int): Any {
        // Returns the MenuData itself typed as Any, so callers must cast it back.
        return raporVeriler[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids follow positions, so they shift if entries are inserted or removed.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Each call inflates a new row with no parent.
        val v = layoutInflater.inflate(R.layout.menu_list_satir, null)
        val tvBaslik = v.findViewById<TextView>(R.id.tvBaslik)
        val ivBaslik = v.findViewById<ImageView>(R.id.ivBaslik)
        val data = raporVeriler[position]
        tvBaslik.text = data.text
        // An empty name or the "*" marker leaves the image as the layout sets it.
        if (data.imageStr.isNotEmpty() && data.imageStr != "*") {
            val mObjReportImageId =
                activity.resources.getIdentifier(data.imageStr, "drawable", activity.packageName)
            // getIdentifier gives 0 when no drawable has that name, so unknown names leave the
            // image unset.
            if (mObjReportImageId != 0) ivBaslik.setImageResource(mObjReportImageId)
        }
        return v
    }

    fun setOnGridViewClickListener(eventListener: onGridViewClickListener) {
        mListener = eventListener
    }

}
