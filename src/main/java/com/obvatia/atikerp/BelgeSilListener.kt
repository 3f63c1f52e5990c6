/*
 * Runs when the user confirms deletion. It deletes rows with the screen's document number from two
 * tables through the web service, one table after the other, then tells the user and closes the
 * screen.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery

class BelgeSilListener(mp: BarkodluUretim): BtMesEventListener {
    private val _t = mp
    override fun BtMesEvetClick() {

        var Q = BtQuery()
        Q.setBtUseWebServis(true)
        Q.getSQL().setText("DELETE TBLSTOKHR WHERE BELGE_NO = ${_t.findViewById<BtEdit>(R.id.BELGE_NO) .SQLText()}")

        Q.Open()

        // wait until the web service has answered
        while (Q.getServiceCheck() != true) {
            Thread.sleep(50)
        }

        // The second delete is created only after the first one's service check turns true, so the
        // two tables are always cleared in this order.
        var Q2 = BtQuery()
        Q2.setBtUseWebServis(true)
        Q2.getSQL().setText("DELETE TBLURTURETIMSONUSB WHERE BELGE_NO = ${_t.findViewById<BtEdit>(R.id.BELGE_NO) .SQLText()}")
        Q2.Open()

        while (Q2.getServiceCheck() != true) {
            Thread.sleep(50)
        }

        // The screen closes only when the user taps Tamam on the result message.
        BtMes("Belge silindi.", null,null, object : BtMesEventListener {
            override fun BtMesTamamClick() {
                _t.finish()
            }
        });

    }

}
