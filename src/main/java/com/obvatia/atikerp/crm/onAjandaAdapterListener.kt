/*
 * All three callbacks have empty default bodies, so implementers override only those they need.
 */
package com.obvatia.atikerp.crm

interface onAjandaAdapterListener {
    fun AjandaClicked (pos : Int) {
    }

    fun BtnBitirClicked (pos : Int) {
    }

    fun ZiyaretNotuClick(view: android.view.View, item: TCRMAjanda) {}
}
