/*
 * Dismisses the date dialog it was built with when the view it is attached to is clicked.
 */
package com.obvatia.BitekTools

import android.support.v7.app.AlertDialog
import android.view.View

class BtEditTarihSecimDismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
