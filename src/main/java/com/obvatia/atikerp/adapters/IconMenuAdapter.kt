/*
 * Backs a list widget whose rows each show one icon, chosen by a string entry in veriler. getView
 * inflates icon_satir for each position and looks up the entry at that index as a drawable name in
 * the app's package. getItem returns the raw string, and getItemId is the position.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.obvatia.atikerp.R

class IconMenuAdapter (private val activity: Activity, private val veriler: ArrayList<String>) : BaseAdapter() {

    private var layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return veriler.size
    }

    override fun getItem(index: Int): Any {
        return veriler[index]
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getView(index: Int, view: View?, viewGroup: ViewGroup?): View {

        val vi: View = layoutInflater.inflate(R.layout.icon_satir, null)
        val ivIcon = vi.findViewById<ImageView>(R.id.ivIcon)

        // Empty entries and "*" have no icon; otherwise the entry is a drawable resource name
        if (veriler[index].length > 0 && veriler[index] != "*") {
            var ResourceId = activity.resources.getIdentifier(veriler[index], "drawable", activity.getPackageName())
            // getIdentifier returns 0 when no drawable has that name, so such rows keep the
            // layout's default image, just like empty or "*" entries.
            if (ResourceId != 0) ivIcon.setImageResource(ResourceId)
        }

        return vi
    }
}
