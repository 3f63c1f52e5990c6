/*
 * When the user answers yes, this shows a progress message, completes the cash voucher on a
 * background thread and then starts voucher printing on the UI thread.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

class BtnFisYazdirTamamlaSorListener(private val kasaIslemHR: KasaIslemHR) : BtMesEventListener {
    override fun BtMesEvetClick() {
        kasaIslemHR.ProgressStart("Kasa Belgesi Tamamlanıyor...")
        Thread{
            kasaIslemHR.fisTamamla()
            kasaIslemHR.runOnUiThread {
                kasaIslemHR.kasaFisYazdirma()
            }
        }.start()
    }
}
