/*
 * Clears the grid for reloading: it hides the table, shows progress when the grid is visible and
 * grdProgress is set, and empties the table and header views.
 */
package com.obvatia.BitekTools

import android.view.View

class BtGridOpenShowGrid(private val outer: BtGridOpenTask) : Runnable {
    override fun run() {
        outer.outer.tlBtGrid!!.visibility = View.INVISIBLE

        if (outer.outer!!.visibility == View.VISIBLE && outer.outer!!.grdProgress!!) {
            val context = outer.outer!!.context
            if (context is BtAltForm) {
                context.ProgressStart("Lütfen Bekleyiniz")
            } else {
                outer.outer!!.pbBtGrid!!.visibility = View.VISIBLE
            }
        }

        outer.outer!!.tlBtGrid!!.removeAllViews()
        outer.outer!!.llHeader!!.removeAllViews()
    }
}
