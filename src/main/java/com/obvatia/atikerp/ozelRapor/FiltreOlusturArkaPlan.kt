/*
 * Calls FiltreOlustur on the filtre of the given FiltreOlusturDinleyici.
 */
package com.obvatia.atikerp.ozelRapor

internal class FiltreOlusturArkaPlan(private val dinleyici: FiltreOlusturDinleyici) : Runnable {
    override fun run() {
        dinleyici.filtre.FiltreOlustur()
    }
}
