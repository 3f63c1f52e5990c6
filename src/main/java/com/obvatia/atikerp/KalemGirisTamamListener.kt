/*
 * Pressing OK on the message dismisses the owner's dialog.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

internal class KalemGirisTamamListener(private val confirm: KalemGirisRunnable) : BtMesEventListener {

    override fun BtMesTamamClick(){
        confirm.owner.dialog.dismiss()
    }


}
