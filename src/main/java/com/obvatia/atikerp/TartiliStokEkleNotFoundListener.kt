/*
 * Handles the confirm click on the not-found message, which does nothing.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

class TartiliStokEkleNotFoundListener : BtMesEventListener {
    override fun BtMesTamamClick() {

    }
}
