/*
 * Handles a tap that flags one document's rows in TBLFATSB and TBLSTOKHR for transfer and reruns
 * the screen's grid query. It then either starts an online transfer and waits for it on a
 * background thread, or shows an offline message. Both paths finish the HizliDepoTransfer activity
 * and start a new one, so the screen reloads.
 */
package com.obvatia.atikerp

import android.content.Intent
import android.view.View
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.Libs.belgeAktar
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class BelgeAktarClickListener(private val transfer: HizliDepoTransfer) : View.OnClickListener {
    override fun onClick(v: View?) {
        val QryG = BtQuery()
        // Single quotes in the document number are doubled so the value stays inside the SQL
        // string literal.
        QryG.SQL.text =
            "UPDATE TBLFATSB SET AKTAR_KONTROL = 1,MOBIL_FLAG = 1 WHERE BELGE_NO = '" + transfer.findViewById<BtEdit>(
                R.id.BELGE_NO
            ).BtDataText().replace("'", "''") + "'"
        QryG.Open()

        val QryFatSb = BtQuery()
        QryFatSb.SQL.text =
            "UPDATE TBLSTOKHR SET AKTAR_KONTROL = 1 ,MOBIL_FLAG = 1,BELGESB_RECNO = 1 WHERE BELGE_NO = '" + transfer.findViewById<BtEdit>(
                R.id.BELGE_NO
            ).BtDataText().replace("'", "''") + "'"
        QryFatSb.Open()
        val gridQuery = BtQuery()
        gridQuery.SQL.text = transfer.qryText
        gridQuery.Open()
        if (BaglantiKontrol2() && transfer.onlineAktarimMi) {
            // The stored flag is cleared before belgeAktar runs, and the polling loop below waits
            // until it reads true again.
            VeriKaydetBool(false, "AnlıkAktarım")
            transfer.ProgressStart("Fatura Aktarılıyor..")
            belgeAktar("TBLFATSB", "TBLSTOKHR")
            // Polling runs on its own thread so the half-second delays do not block the UI thread.
            Thread {
                runBlocking {
                    // Poll until the transfer marks itself finished, then reload the screen
                    while (!KayitliVeriBool("AnlıkAktarım")) {
                        delay(500)
                    }
                    val intent = Intent(appContext, HizliDepoTransfer::class.java)
                    transfer.finish()
                    transfer.startActivity(intent)
                }
            }.start()
        } else {
            transfer.ToastMessage(
                "Offline Durumda Belgeler Aktarılamaz.\n Lütfen Daha Sonra Güncelleme Butonuna Basınız..."
            )
            // When the connection check fails or online transfer is off, the screen reloads
            // without any transfer.
            val intent = Intent(appContext, HizliDepoTransfer::class.java)
            transfer.finish()
            transfer.startActivity(intent)
        }

    }
}
