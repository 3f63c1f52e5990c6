/*
 * Confirmation handler: yes passes the stock quantity as a Float and the stock record id to
 * GcmikGuncelle, and no dismisses the owner's dialog.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

internal class KalemGirisEvetListener(private val confirm: KalemGirisRunnable) : BtMesEventListener {

    override fun BtMesEvetClick() {
        confirm.owner.transfer.GcmikGuncelle(confirm.owner.transfer.stokMiktar.toFloat(),confirm.owner.transfer.stokKoduRecId)
    }

    override fun BtMesHayirClick() {
        confirm.owner.dialog.dismiss()
    }


}
