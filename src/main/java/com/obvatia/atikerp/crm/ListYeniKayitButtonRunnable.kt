/*
 * First step posted by FabMenuListRunnable. It gives the new-record button and its tvCRMYeniKayit
 * label the menu's visibility, so the button and label always match.
 */
package com.obvatia.atikerp.crm

import android.support.design.widget.FloatingActionButton
import android.widget.TextView
import com.obvatia.atikerp.R

class ListYeniKayitButtonRunnable(aMenu: FabMenuListRunnable): Runnable
{
    var menu = aMenu

    override fun run()
    {
        val fab = menu.crm.findViewById<FloatingActionButton>(R.id.fabCRMYeniKayit)
        fab.visibility = menu.visibility
        val label = menu.crm.findViewById<TextView>(R.id.tvCRMYeniKayit)
        label.visibility = menu.visibility
    }
}
