/*
 * Fills in missing audit columns for one table through the web service. When the table has both
 * REC_DATE and REC_UPDATE fields, it selects rows where either is empty and, if any come back
 * without error, stamps them with the current time, user and app version. Each query is polled
 * until its serviceCheck flag is set, and its size and service time are added to the caller's
 * shared counters. Errors are only logged; afterwards the progress UI may be closed, and the scope
 * is added to corList so the caller can see this coroutine finished.
 */
package com.obvatia.atikerp.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.uretimKayitTarihKontrol(fields: ArrayList<String>, tableName: String, totalMB: Ref.DoubleRef, webServiceSure: Ref.LongRef, corList: ArrayList<CoroutineScope>) {

    // region INSERT Kontrol

    try {
        // Tables lacking either column skip both queries but still reach the progress and corList
        // steps below.
        if (fields.contains("REC_DATE") && fields.contains("REC_UPDATE")) {
            var sqlTmp: String
            var query = BtQuery()
            query.btUseWebServis = true
            query.SQL.text = "SELECT REC_DATE FROM $tableName WHERE ISNULL(REC_DATE, '') = '' OR ISNULL(REC_UPDATE, '') = ''"

            query.Open()
            // Web servis yanıtı gelene kadar bekle
            while (!query.serviceCheck)
                delay(50)

            totalMB.element += query.totalMB
            webServiceSure.element += query.webServiceTime

            // The update runs only when at least one row matched and the error code is "0", so a
            // failed select leaves the table untouched.
            if (query.Found() && query.errorCode == "0") {
                query = BtQuery()
                query.btUseWebServis = true
                sqlTmp = "UPDATE $tableName SET\n" +
                        "REC_DATE = GETDATE()\n" +
                        ",REC_USERNAME = '${appInfo.appUserID}_AtikERP_${appInfo.appUserName.replace("'", "''")}'\n" +
                        ",REC_USERID = ${appInfo.appUserID}\n" +
                        ",REC_UPDATE = GETDATE()\n" +
                        ",REC_UPUSERNAME = '${appInfo.appUserID}_AtikERP_${appInfo.appUserName.replace("'", "''")}'\n" +
                        ",REC_UPUSERID = ${appInfo.appUserID}\n" +
                        ",REC_CHANGED = 'C'\n" +
                        ",REC_VERSION = '${appInfo.versiyon}'\n" +
                        "WHERE (ISNULL(REC_DATE, '') = '' OR ISNULL(REC_UPDATE, '') = '')\n"

                // For TBLKULLYETKI the update is limited to the current user's rows.
                if (tableName == "TBLKULLYETKI")
                    sqlTmp += " AND  KULLANICI_NO = ${appInfo.appUserID}"

                query.SQL.text = sqlTmp

                query.Open()

                while (!query.serviceCheck)
                    delay(50)

                totalMB.element += query.totalMB
                webServiceSure.element += query.webServiceTime
            }
        }
    } catch (hata: Exception) {
        Log.d("DBAktar", "Kayıt Aktarma REC_DATE, REC_UPDATE Kontrol Hata -> $tableName")
    }

    // This and the corList step run even after a caught error.
    if (withProgress)
        (appContext!! as Activity).runOnUiThread(UiProgressEndTask)

    // Coroutine Sonlandırma Kontrolu
    corList.add(this)

    // endregion
}
