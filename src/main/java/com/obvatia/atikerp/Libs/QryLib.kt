/*
 * Asks the web service whether the current user and branch have OTOMATIK_DB_SIFIRLAMA set to "E",
 * and if so switches it to "H", so the reset request is reported only once.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appInfo

fun otomatikVeriTabaniSifilaKontrol(): Boolean {
    var qrySifirla = BtQuery()
    qrySifirla.btUseWebServis = true
    qrySifirla.SQL.setText("SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE KULLANICI_NO =  ${appInfo.appUserID}  " +
            "AND PARAM = 'OTOMATIK_DB_SIFIRLAMA' AND SUBE_KODU = ${appInfo.appSube_Kodu}")
    qrySifirla.Open()
    // Open returns before the reply arrives, so this loop polls serviceCheck every 50 ms and
    // blocks the calling thread until then.
    while (!qrySifirla.serviceCheck) Thread.sleep(50)
    if (qrySifirla.Found()) {
        if (qrySifirla.FieldByName("VALUE_STR").AsString() == "E") {
            qrySifirla.SQL.setText("UPDATE TBLMOBKULYETKI SET VALUE_STR = 'H' WHERE KULLANICI_NO = ${appInfo.appUserID}" +
                    " AND PARAM = 'OTOMATIK_DB_SIFIRLAMA' AND SUBE_KODU = ${appInfo.appSube_Kodu}")
            qrySifirla.Open()
            while (!qrySifirla.serviceCheck) Thread.sleep(50)
            // Returns true only after the flag has been switched; a missing row or any value other
            // than "E" gives false.
            return true
        }
    }
    return false
}
