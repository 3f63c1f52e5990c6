/*
 * Callback the adapter uses to report which row position was tapped.
 */
package com.obvatia.atikerp.adapters

interface HizliFaturaKalemAdapterEventListener {

    fun HizliFaturaKalemClick(position: Int) {}

}
