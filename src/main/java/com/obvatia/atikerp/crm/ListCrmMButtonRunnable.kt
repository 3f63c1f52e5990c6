/*
 * Last step posted by FabMenuListRunnable, and only for lists 0 and 1. It gives fabCRMM and its
 * tvCRMM label the menu's visibility together.
 */
package com.obvatia.atikerp.crm

import android.support.design.widget.FloatingActionButton
import android.widget.TextView
import com.obvatia.atikerp.R

class ListCrmMButtonRunnable(aMenu:FabMenuListRunnable): Runnable
{
    var menu = aMenu

    override fun run()
    {
        val fab = menu.crm.findViewById<FloatingActionButton>(R.id.fabCRMM)
        fab.visibility = menu.visibility
        val label = menu.crm.findViewById<TextView>(R.id.tvCRMM)
        label.visibility = menu.visibility
    }
}
