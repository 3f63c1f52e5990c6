/*
 * Yes prints the POS slip; no runs yazdirTamamlama on the UI thread and calls sinifYenile only
 * when it returns true.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

class BankaYazdirSorListener(private val kart: BanKrediKart) : BtMesEventListener {
    override fun BtMesEvetClick() {
        kart.posFisYazdirma()
    }

    override fun BtMesHayirClick() {
        kart.runOnUiThread {
            if (kart.yazdirTamamlama()) {
                kart.sinifYenile()
            }
        }
    }
}
