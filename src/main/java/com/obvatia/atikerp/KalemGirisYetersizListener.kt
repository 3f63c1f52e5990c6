/*
 * Receives the buttons of the insufficient-stock message from KalemGirisWorker: OK dismisses the
 * item dialog, and the other buttons call the interface's default handlers.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

class KalemGirisYetersizListener(val worker: KalemGirisWorker) : BtMesEventListener {
    override fun BtMesTamamClick() {
        worker.listener.dialog.dismiss()
    }

    override fun BtMesEvetClick() {
        super.BtMesEvetClick()
    }

    override fun BtMesHayirClick() {
        super.BtMesHayirClick()
    }

    override fun BtMesIptalClick() {
        super.BtMesIptalClick()
    }
}
