/*
 * Each callback has an empty default body; ZiyaretNotuClick receives the clicked view and its
 * TCRMNot.
 */
package com.obvatia.atikerp.crm

interface onNotAdapterListener {
    fun NotClicked (pos : Int) {}
    fun BtnBitirClicked (pos : Int) {}
    fun ZiyaretNotuClick(view: android.view.View, item: TCRMNot) {}
}
