/*
 * When the menu's only item, index 0, is picked, this puts into the field the clipboard text
 * captured when the menu was built.
 */
package com.obvatia.BitekTools

import android.content.DialogInterface

class BtEditMetinMenuPasteListener(private val outer: BtEditMetinMenuLongClickListener, private val pasted: String) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == 0) {
            outer.edit.setText(pasted)
        }
    }
}
