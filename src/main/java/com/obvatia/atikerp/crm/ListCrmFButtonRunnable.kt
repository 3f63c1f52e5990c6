/*
 * Posted to the UI thread by FabMenuListRunnable as its second step. It gives the fabCRMF button
 * and its tvCRMF label the same visibility.
 */
package com.obvatia.atikerp.crm

import android.support.design.widget.FloatingActionButton
import android.widget.TextView
import com.obvatia.atikerp.R

class ListCrmFButtonRunnable(aMenu: FabMenuListRunnable): Runnable
{
    var menu = aMenu

    override fun run()
    {
        val fab = menu.crm.findViewById<FloatingActionButton>(R.id.fabCRMF)
        // menu.visibility is read when this runs, not when it was posted.
        fab.visibility = menu.visibility
        val label = menu.crm.findViewById<TextView>(R.id.tvCRMF)
        label.visibility = menu.visibility
    }
}
