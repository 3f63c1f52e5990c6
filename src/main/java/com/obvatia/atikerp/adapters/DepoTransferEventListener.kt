/*
 * Callback for stock taps; StokClick has an empty default body, so implementers may leave it out.
 */
package com.obvatia.atikerp.adapters

interface DepoTransferEventListener {
    fun StokClick(index: Int) {}
}
