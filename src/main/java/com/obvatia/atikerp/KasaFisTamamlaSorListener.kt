/*
 * When the user answers yes, this shows progress, completes the cash voucher on a background
 * thread and then calls sinifYenile on that thread; a no answer only calls sinifYenile on the UI
 * thread.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

class KasaFisTamamlaSorListener(private val kasaIslemHR: KasaIslemHR) : BtMesEventListener {
    override fun BtMesEvetClick() {
        kasaIslemHR.ProgressStart("Kasa Belgesi Tamamlanıyor...")
        Thread{
            kasaIslemHR.fisTamamla()
            kasaIslemHR.sinifYenile()
        }.start()
    }

    override fun BtMesHayirClick() {
        kasaIslemHR.runOnUiThread { kasaIslemHR.sinifYenile() }
    }
}
