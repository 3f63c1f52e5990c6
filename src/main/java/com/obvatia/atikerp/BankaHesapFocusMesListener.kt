/*
 * When the message's OK button is tapped, moves focus to the bank account code field on the
 * BankaAcilisHR screen.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtMesEventListener

class BankaHesapFocusMesListener(activity: BankaAcilisHR) : BtMesEventListener {
    private val hr : BankaAcilisHR

    init {
        this.hr = activity
    }

    override fun BtMesTamamClick() {
        hr.findViewById<BtEdit>(R.id.BANKA_HESAPKODU).Focus()
    }

}
