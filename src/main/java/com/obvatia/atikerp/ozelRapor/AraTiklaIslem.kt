/*
 * Posts AraSonucGuncelle to the UI thread, so this can run from any thread.
 */
package com.obvatia.atikerp.ozelRapor

internal class AraTiklaIslem(val filtre: OzelRaporFiltre) : Runnable {
    override fun run() {
        filtre.runOnUiThread(AraSonucGuncelle(this))
    }
}
