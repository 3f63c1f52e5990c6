/*
 * Opens a bottom-anchored copy, share and cancel menu when a BtLabel with non-empty text is
 * long-pressed, and BtLabelKopyalaPaylasClick handles the choice.
 */
package com.obvatia.BitekTools

import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.Window

import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.appContext

class BtLabelLongClickListener(val label: BtLabel) : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                val iLen = label.getText().length
                if(iLen > 0) {
                    // The order must match the indices in BtLabelKopyalaPaylasClick: 0 is copy and 1 is
                    // share.
                    val options = arrayOf(appContext!!.getString(R.string.Kopyala), appContext!!.getString(R.string.Paylas2), appContext!!.getString(R.string.Vazgec))
                    val builder = AlertDialog.Builder(label.context)
                    // The title shows btFullText when set, so a shortened label still shows its
                    // whole text in the menu.
                    if(label.btFullText.length > 0) {builder.setTitle(label.btFullText)}
                    else {builder.setTitle(label.getText())}
                    builder.setItems(options, BtLabelKopyalaPaylasClick(this))
                    val alertDialog = builder.create()
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    val wmlp = alertDialog.window.attributes
                    wmlp.gravity = Gravity.BOTTOM or Gravity.CENTER
                    alertDialog.show()
                }
                // Returns true even for empty text, so the long press is always consumed and no
                // ordinary click follows it.
                return true
            }
}
