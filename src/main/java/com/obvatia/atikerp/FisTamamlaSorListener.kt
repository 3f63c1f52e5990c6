/*
 * Yes shows progress, then runs fisTamamla and sinifYenile on a new background thread; no only
 * refreshes the screen on the UI thread.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

class FisTamamlaSorListener(private val kart: BanKrediKart) : BtMesEventListener {
    override fun BtMesEvetClick() {
        kart.ProgressStart("Pos Belgesi Tamamlanıyor...")
        Thread {
            kart.fisTamamla()
            kart.sinifYenile()
        }.start()
    }

    override fun BtMesHayirClick() {
        kart.runOnUiThread { kart.sinifYenile() }
    }
}
