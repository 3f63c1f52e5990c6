/*
 * Posted to the UI thread so that StokAdapter runs there after a group load.
 */
package com.obvatia.atikerp

class StokListeAdapterRunnable(private val outer: StokListeLoadRunnable) : Runnable {
    override fun run() {
        outer.transfer.StokAdapter()
    }
}
