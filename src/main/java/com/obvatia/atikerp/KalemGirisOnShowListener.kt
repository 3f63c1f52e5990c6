/*
 * A singleton dialog show listener whose onShow does nothing.
 */
package com.obvatia.atikerp

import android.content.DialogInterface

object KalemGirisOnShowListener:DialogInterface.OnShowListener {
    override fun onShow(p0: DialogInterface?) {
    }
}
