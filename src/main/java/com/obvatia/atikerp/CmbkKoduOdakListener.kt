/*
 * When the message's OK button is pressed, moves input focus back to the CMBK_KODU field of the
 * parent listener's activity.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery

class CmbkKoduOdakListener(private val query0 : BtQuery, private val parent: CmbkKoduExitListener) : BtMesEventListener {

    override fun BtMesTamamClick() {
        val cmbkKodu = parent.activity.findViewById<BtEdit>(R.id.CMBK_KODU)
        cmbkKodu.Focus()


    }

}
