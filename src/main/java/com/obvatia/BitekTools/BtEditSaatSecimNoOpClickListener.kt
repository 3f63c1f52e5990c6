/*
 * A shared, stateless dialog-button handler whose click does nothing.
 */
package com.obvatia.BitekTools

import android.content.DialogInterface

object BtEditSaatSecimNoOpClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, id: Int) {
        //Yapilacak bisey yok
    }
}
