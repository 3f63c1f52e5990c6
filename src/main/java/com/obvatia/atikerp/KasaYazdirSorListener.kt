/*
 * A yes answer starts voucher printing directly; a no answer runs yazdirTamamlama on the UI thread
 * and calls sinifYenile only when it returns true.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

class KasaYazdirSorListener(private val kasaIslemHR: KasaIslemHR) : BtMesEventListener{
    override fun BtMesEvetClick() {
        kasaIslemHR.kasaFisYazdirma()
    }

    override fun BtMesHayirClick() {
        kasaIslemHR.runOnUiThread {
            if (kasaIslemHR.yazdirTamamlama()) kasaIslemHR.sinifYenile()
        }
    }
}
