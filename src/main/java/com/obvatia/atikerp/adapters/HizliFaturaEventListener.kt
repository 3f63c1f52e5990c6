/*
 * Callback for stock row taps; StokClick receives the row index and does nothing unless
 * overridden.
 */
package com.obvatia.atikerp.adapters

interface HizliFaturaEventListener {
    fun StokClick(index: Int) {}
}
