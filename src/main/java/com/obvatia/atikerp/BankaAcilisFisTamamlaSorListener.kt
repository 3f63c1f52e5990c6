/*
 * Handles the answer to the bank-opening completion question. On yes it loads every TBLBANKHR row
 * whose BELGE_NO equals the activity's BELGE_NO field, sets AKTAR_KONTROL to 1, raises a zero
 * MIKTAR to 1 and posts each row; on no it changes nothing. Either way BankaAcilisHR is then
 * finished and started again on the UI thread, so the screen reopens empty.
 */
package com.obvatia.atikerp

import android.content.Intent
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext

class BankaAcilisFisTamamlaSorListener(activity: BankaAcilisHR) : BtMesEventListener {
    private val hr : BankaAcilisHR

    init {
        this.hr = activity
    }
    override fun BtMesEvetClick() {
        val qrySirket = BtQuery()
        qrySirket.SQL.setText("SELECT * FROM TBLBANKHR WHERE BELGE_NO = " + hr.findViewById<BtEdit>(R.id.BELGE_NO).SQLText())
        qrySirket.Open()
        // With no matching rows the loop does not run and only the restart happens.
        for (i in 0 until qrySirket.RecordCount()) {
            qrySirket.Write(i); qrySirket.Edit()
            qrySirket.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
            // MIKTAR 0 ise 1 olacak (the sender multiplies the amount by it)
            if (qrySirket.FieldByName("MIKTAR").AsFloat() == 0.0) qrySirket.FieldByName("MIKTAR").setAsFloat(1.0)
            qrySirket.Post()
        }
        qrySirket.Close()
        hr.runOnUiThread(object: Runnable {
            override fun run() {
                val intent = Intent(appContext, BankaAcilisHR::class.java)
                hr.finish()
                hr.startActivity(intent)
            }
        })
    }

    override fun BtMesHayirClick() {
        hr.runOnUiThread(object: Runnable {
            override fun run() {
                val intent = Intent(appContext, BankaAcilisHR::class.java)
                hr.finish()
                hr.startActivity(intent)
            }
        })
    }
}
