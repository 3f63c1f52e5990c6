/*
 * Approves a pending check when the BtMes OK button is pressed: the row for this device and order
 * number that still has ONAY 0 is set to 1 on the central service database.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appInfo

class BtnGirisClickedMsgListener: BtMesEventListener{
    override fun BtMesTamamClick() {
        //MESAJA TAMAM A BASMASI GEREKEN
        val SQLGiris = BtQuery()
        SQLGiris.btUseWebServis = true
        SQLGiris.centerServiceDB = true
        SQLGiris.SQL.text = "UPDATE TBLMOBKULLANICIKONTROL SET ONAY = 1 WHERE IMEI_NO = '" + appInfo.appUserImei + "' AND SIPARIS_NUMARASI = '" + appInfo.appSiparisNumarasi + "' AND ONAY = 0 "
        SQLGiris.Open()
        // Blocks the calling thread, polling every 50 ms, until the service reports that the
        // update has finished.
        while (!SQLGiris.serviceCheck){
            Thread.sleep(50)}

    }

}
