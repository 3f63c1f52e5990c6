/*
 * Yes shows progress, completes the slip off the UI thread, then returns to the UI thread to print
 * it.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

class FisYazdirTamamlaSorListener(private val kart: BanKrediKart) : BtMesEventListener {
    override fun BtMesEvetClick() {
        kart.ProgressStart("Pos Belgesi Tamamlanıyor...")
        Thread {
            kart.fisTamamla()
            kart.runOnUiThread { kart.posFisYazdirma() }
        }.start()
    }
}
