/*
 * Single dialog show listener whose onShow does nothing.
 */
package com.obvatia.atikerp

import android.content.DialogInterface

internal object MarketSatisKalemGirisShowListener : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
    }
}
