/*
 * Selects TBLURTFASONSB rows that are flagged mobile, checked and transferred but not yet
 * recorded. For each row it sends a web-service UPDATE that sets TBLSTOKHR.BELGESB_RECNO to the
 * newest REC_NO for that document. Document numbers, data size, service time and a step counter go
 * back to the caller through the shared Ref holders.
 */
package com.obvatia.atikerp.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class HareketDuzenleAction(private val fatBelgeNoStr: Ref.ObjectRef<String>,
                           private val totalMB: Ref.DoubleRef,
                           private val webServiceSure: Ref.LongRef,
                           private val hareketDuzenleIndex: Ref.IntRef,
                           private val corList: ArrayList<CoroutineScope>) {

    suspend operator fun invoke(corScope: CoroutineScope) {
        val qTblUrtFasonS = BtQuery()
        try {
            qTblUrtFasonS.sql.text = "SELECT * FROM TBLURTFASONSB WHERE MOBIL_FLAG = 1 AND IFNULL(ATIKSE_KAYIT,0) = 0 AND IFNULL(AKTAR_KONTROL, 0) = 1 AND IFNULL(AKTARILDI, 0) = 1"
            qTblUrtFasonS.Open()
            if (qTblUrtFasonS.Found())
                for (x in 0 until qTblUrtFasonS.RecordCount()) {
                    // Each number is appended with a trailing comma, so rows A1 and B2 leave
                    // "A1,B2," in the shared string.
                    fatBelgeNoStr.element += qTblUrtFasonS.FieldByName("BELGE_NO").AsString() + ","

                    val qUpdate = BtQuery().apply {
                        btUseWebServis = true
                        Edit()
                        // Single quotes are doubled so the number stays one SQL literal, for
                        // example A'1 becomes A''1. TOP 1 with REC_NO DESC picks the newest
                        // matching record.
                        sql.text = "UPDATE TBLSTOKHR SET BELGESB_RECNO = ((SELECT TOP 1 REC_NO FROM TBLURTFASONSB WHERE MOB_BELGENO = '${qTblUrtFasonS.FieldByName("BELGE_NO").AsString().replace("'", "''")}' ORDER BY REC_NO DESC))WHERE BELGE_NO = '${qTblUrtFasonS.FieldByName("BELGE_NO").AsString().replace("'", "''")}'"
                        Open()
                    }

                    // wait until the web service has answered
                    while (!qUpdate.serviceCheck) {
                        delay(50L)
                    }

                    totalMB.element += qUpdate.totalMB
                    webServiceSure.element += qUpdate.webServiceTime

                    // Any errorCode other than "0" only raises the error flag, and the loop goes
                    // on with the next row.
                    if (qUpdate.errorCode != "0") {
                        dbEsitleErrorKontrol = true
                        println("hata 7")
                    }


                    qTblUrtFasonS.Next()
                }
        } catch (ex: Exception) {
            Log.d("DBAktar", "Hareket Kayıtları Düzenleme Hata -> TBLURTFASONSB")
            dbEsitleErrorKontrol = true
        } finally {
            qTblUrtFasonS.Close()
            // This runs even after an exception, so the counter goes up once per call whether or
            // not the step succeeded.
            hareketDuzenleIndex.element++
        }

        if (withProgress)
            (appContext!! as Activity).runOnUiThread(UiProgressEndTask)
        corList.add(corScope)
    }
}
