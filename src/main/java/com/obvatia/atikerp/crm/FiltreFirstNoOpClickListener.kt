/*
 * A dialog click listener whose onClick ignores its arguments entirely.
 */
package com.obvatia.atikerp.crm

import android.content.DialogInterface

internal object FiltreFirstNoOpClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {}

}
