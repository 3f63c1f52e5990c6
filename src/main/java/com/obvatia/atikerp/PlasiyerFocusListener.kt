/*
 * When OK is clicked on a message, focus moves to the PLASIYER_KODU field.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtMesEventListener

class PlasiyerFocusListener(private val activity: KasaIslemHR) : BtMesEventListener {
    override fun BtMesTamamClick() {
        activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).Focus()
    }
}
