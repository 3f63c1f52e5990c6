/*
 * Turns off kulLogKayit, then posts RaporlaSorgula to the UI thread.
 */
package com.obvatia.atikerp.ozelRapor

internal class RaporlaBaslat(val filtre: OzelRaporFiltre) : Runnable {
    override fun run() {
        filtre.kulLogKayit = false
        filtre.runOnUiThread(RaporlaSorgula(this))
    }
}
