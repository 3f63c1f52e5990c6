/*
 * When the message's OK is clicked, moves focus back to the bank account code edit.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtMesEventListener

class BankaTanimsizListener( bankaIslemHR:BankaIslemHR) : BtMesEventListener {

    private val bankaIslem=bankaIslemHR
    override fun BtMesTamamClick() {


        bankaIslem.findViewById<BtEdit>(R.id.BANKA_HESAPKODU).Focus()

    }
}
