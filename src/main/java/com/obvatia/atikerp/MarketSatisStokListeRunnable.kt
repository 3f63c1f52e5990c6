/*
 * Runnable that only calls StokAdapter on the loader's MarketSatis.
 */
package com.obvatia.atikerp

internal class MarketSatisStokListeRunnable(private val liste: MarketSatisStokResimLoader) :Runnable {
    override fun run() {
        liste.satis.StokAdapter()
    }
}
