/*
 * Feeds a list of GridData items to an Android adapter view and draws each one as a BtListButton.
 * Every getView call inflates a fresh row layout and fills it from the item at that position. It
 * also wires the button's click to the single registered listener, which receives the row
 * position. Clicks made while no listener is set are ignored.
 */
package com.obvatia.atikerp.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.obvatia.BitekTools.BtListButton
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.StringKisalt

class GridViewAdapter(
    private val activity: Activity,
    private val raporVeriler: ArrayList<GridData>
) : BaseAdapter() {
    /**
     * Read at click time, not when rows are built, so a listener set after rows are drawn still
     * gets their clicks.
     */
    private var mListener: onGridViewClickListener? = null
    private val layoutInflater: LayoutInflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): Any {
        return raporVeriler[position]
    }

    /**
     * The position doubles as the id, so ids follow list order rather than the items themselves.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return raporVeriler.size
    }

    fun setOnGridViewClickListener(eventListener: onGridViewClickListener) {
        mListener = eventListener
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call and convertView is ignored, so rows are never
        // recycled.
        val satirView = layoutInflater.inflate(R.layout.grid_view_satir2, null)
        val grdListButton: BtListButton =
            satirView.findViewById<BtListButton>(R.id.grdListButton)
        val gridData: GridData = raporVeriler[position]
        // The shown label goes through StringKisalt with a limit of 16, while setBtFullText gets
        // the untouched text.
        grdListButton.setText(StringKisalt(gridData.text, 16))
        grdListButton.setBtFullText(gridData.text)
        grdListButton.setTag(position)
        // "*" means the row has no image
        if (gridData.imageStr.length > 0 && gridData.imageStr != "*") {
            grdListButton.setImage(gridData.imageStr)
        }
        grdListButton.setBtListButtonEventListener(object : BtListButton.onBtListButtonEventListener {
            override fun onClick() {
                // Reports the position captured when this row was built.
                if (mListener != null) mListener!!.GridViewClick(position)
            }

            // Long clicks are left without any action.
            override fun onLongClick() {}
        })
        return satirView
    }
}
