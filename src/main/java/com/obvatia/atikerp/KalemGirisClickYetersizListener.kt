/*
 * Handles the buttons of the insufficient-stock message from KalemGirisClickWorker: OK dismisses
 * the item dialog, and the other buttons defer to the interface's own handlers.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

class KalemGirisClickYetersizListener(val worker: KalemGirisClickWorker) : BtMesEventListener {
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
