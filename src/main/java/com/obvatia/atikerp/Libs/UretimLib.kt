/*
 * Helpers here sync fason documents and build document numbers. UretimKayitGonder starts the
 * form's progress indicator, then on a new thread runs a coroutine that walks the TBLURTFASONSB
 * headers that are transferred but not yet marked. For each header it sends an UPDATE through the
 * web service so that the matching TBLURTFASONHR lines take the server document number. Failures
 * set the shared dbEsitleErrorKontrol flag instead of throwing. UretimEvrakNumarasiOlustur reads
 * or creates the numbering row for a series, builds the next number and saves it with the series
 * through VeriKaydetString.
 */
package com.obvatia.atikerp.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Returns right after starting the worker thread, so callers cannot expect the relinking to be
 * done on return.
 */
fun UretimKayitGonder(kolonlar: String, tablolar: String) {
    val frm = appContext as BtAltForm
    frm.ProgressStart("AKTARIM SIRASINDA BEKLEYİNİZ\nTÜM KAYITLAR KONTROL EDİLİYOR")
    dbServiceCheck = false

    var fatBelgeNoStr = ""

    Thread {
        // runBlocking keeps this worker thread alive until the launched child coroutine completes,
        // without blocking the caller.
        runBlocking {
            var totalMB = 0.0
            var webServiceSure = 0L
            var hareketDuzenleIndex = 0
            val corList = ArrayList<CoroutineScope>()

            // Mobilde aktarılan fason belgelerinin hareketleri sunucudaki belge numarasına bağlanır
            launch {
                val query = BtQuery()
                try {
                    // Selects headers that are mobile, checked and transferred but not yet marked
                    // ATIKSE_KAYIT; a null in these columns counts as 0.
                    query.SQL.setText("SELECT * FROM TBLURTFASONSB WHERE MOBIL_FLAG = 1 AND IFNULL(ATIKSE_KAYIT,0) = 0 AND IFNULL(AKTAR_KONTROL, 0) = 1 AND IFNULL(AKTARILDI, 0) = 1")
                    query.Open()
                    if (query.Found()) {
                        (0 until query.RecordCount()).forEach {
                            fatBelgeNoStr += query.FieldByName("BELGE_NO").AsString() + ","
                            val tmpQuery = BtQuery()
                            tmpQuery.btUseWebServis = true
                            tmpQuery.Edit()
                            // Moves the lines from the mobile number to the newest server header,
                            // the one with the highest REC_NO, whose MOB_BELGENO equals it; both
                            // copies of the number pass through sqlMetin.
                            val tmpSQL = "UPDATE TBLURTFASONHR SET BELGE_NO = ((SELECT TOP 1 BELGE_NO FROM TBLURTFASONSB WHERE MOB_BELGENO = '" +
                                    sqlMetin(query.FieldByName("BELGE_NO").AsString()) +
                                    "' ORDER BY REC_NO DESC))WHERE BELGE_NO = '" +
                                    sqlMetin(query.FieldByName("BELGE_NO").AsString()) + "'"
                            tmpQuery.SQL.setText(tmpSQL)
                            tmpQuery.Open()
                            // Web servis yanıtı gelene kadar beklenir
                            while (!tmpQuery.serviceCheck) {
                                delay(50)
                            }
                            // Transfer size and service time add up over all rows.
                            totalMB += tmpQuery.totalMB
                            webServiceSure += tmpQuery.webServiceTime
                            // Any errorCode other than "0" marks the whole sync as failed, but the
                            // loop still goes on to the next row.
                            if (tmpQuery.errorCode != "0") {
                                dbEsitleErrorKontrol = true
                                println("hata 7")
                            }
                            // Next moves the cursor, so the index-driven forEach reads each row
                            // once.
                            query.Next()
                        }
                    }
                } catch (e: Exception) {
                    // The error is logged and flagged; finally still closes the query and counts
                    // this step.
                    dbEsitleErrorKontrol = true
                    Log.d("DBAktar", "Hareket Kayıtları Düzenleme Hata -> TBLURTFASONSB")
                } finally {
                    query.Close()
                    hareketDuzenleIndex++
                }
                // Progress views must change on the main thread, so the update is posted there
                // from this background coroutine.
                if (withProgress) {
                    (appContext as Activity).runOnUiThread(UiProgressEndTask)
                }
                corList.add(this)
            }
        }
    }.start()
}

fun UretimEvrakNumarasiOlustur(belgeTip: Int, evrakBoy: Int, evrakSeri: String) {
    var Query: BtQuery = BtQuery()
    var EvrakNo: String = ""
    Query.SQL.setText("SELECT * FROM TBLFATBELGENUMSB WHERE FATIRSIP = " + belgeTip + " AND SUBE_KODU = " + appInfo.appSube_Kodu + "  AND FATIRS_SERI = '" + sqlMetin(evrakSeri) + "'")
    Query.Open()
    if (Query.Found()) {
        // For example, series "AB", evrakBoy 10 and a stored FATIRS_SONNO of "41" give 42, which
        // goes to BasinaEkle with width 8 and '0' after "AB". A non-numeric stored value makes
        // toInt throw.
        EvrakNo = evrakSeri + ("" + (Query.FieldByName("FATIRS_SONNO").AsString().toInt() + 1)).BasinaEkle(evrakBoy - evrakSeri.length, '0')
    } else {
        // There is no row for this type, branch and series yet, so numbering starts at 1 and a row
        // is inserted for the next call to find.
        EvrakNo = evrakSeri + ("" + 1).BasinaEkle(evrakBoy - evrakSeri.length, '0')
        var tmpQueryInsert: BtQuery = BtQuery()
        tmpQueryInsert.SQL.setText("INSERT INTO TBLFATBELGENUMSB (SUBE_KODU,FATIRS_SERI,FATIRSIP,FATIRS_SONNO,FATIRSIP_NO) " +
                "VALUES('" + appInfo.appSube_Kodu + "','" + sqlMetin(evrakSeri) + "','" + belgeTip + "','" + ("1").BasinaEkle(evrakBoy - evrakSeri.length, '0') + "','" + sqlMetin(EvrakNo) + "')")
        tmpQueryInsert.Open()
    }
    // The result is handed back through stored values, not through a return value.
    VeriKaydetString(EvrakNo, "EVRAK_NUMARASI")
    VeriKaydetString(evrakSeri, "EVRAK_SERI_NUMARASI")
}

fun BelgeNumarasiOlustur() {

}

/**
 * Doubles single quotes so a value fits inside a SQL string literal; for example, A'B becomes
 * A''B.
 */
private fun sqlMetin(deger: String): String = deger.replace("'", "''")
