/*
 * Handles the confirm click on the limit message, which does nothing.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

class TartiliStokEkleLimitListener : BtMesEventListener {
    override fun BtMesTamamClick() {

    }
}
