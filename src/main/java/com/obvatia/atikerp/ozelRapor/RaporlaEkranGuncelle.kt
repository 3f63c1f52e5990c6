/*
 * Resets the report screen (layout type 1, empty search box and count label, cleared grid) and
 * then calls RaporQry.
 */
package com.obvatia.atikerp.ozelRapor

import com.obvatia.atikerp.R

internal class RaporlaEkranGuncelle(private val filtre: OzelRaporFiltre) : Runnable {
    override fun run() {
        filtre.setEkranDuzenType(1)
        filtre.findViewById<com.obvatia.BitekTools.BtEdit>(R.id.etAramaOzelRapor).setText("")
        filtre.findViewById<com.obvatia.BitekTools.BtLabel>(R.id.tvKayitAdetOzelRaporFiltre).setText("")
        filtre.findViewById<com.obvatia.BitekTools.BtGrid>(R.id.GrdOzelRapor).Clear()
        filtre.RaporQry()
    }
}
