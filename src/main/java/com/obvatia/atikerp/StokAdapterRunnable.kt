/*
 * Wraps a YeniFatura so its StokAdapter call can run as a Runnable on whichever thread executes
 * it.
 */
package com.obvatia.atikerp

class StokAdapterRunnable(private val fatura: YeniFatura) : Runnable {
    override fun run() {
        fatura.StokAdapter()
    }
}
