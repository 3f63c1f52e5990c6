/*
 * Handles the CRM note list's row actions. The finish button asks for a confirmation text and, on
 * OK, updates that note's TBLCRM_NOT row and reloads the list. A tap stores the note's identifiers
 * and opens the customer info screen.
 */
package com.obvatia.atikerp.crm

import android.content.Intent

import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.MesType
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext

internal class NotListItemListener(private val crm: CRM) : onNotAdapterListener {

    override fun BtnBitirClicked(pos: Int) {
        BtMes("Not Kaydı İçin Onay Açıklamanızı Giriniz", MesType.mtInputVal, mListener = object : BtMesEventListener {
            override fun BtMesTamamClick() {
                // pos is read only when OK is pressed, so crm.notVeriler must still hold the same
                // row at that moment.
                val SQLQuery = SQLQuery("SELECT * FROM TBLCRM_NOT WHERE REC_NO = " + crm.notVeriler[pos].recNo)
                // If no row matches REC_NO, nothing is written, but the list is still reloaded.
                if (SQLQuery.Found()) {
                    SQLQuery.Edit()
                    // REC_WFOKNUM is set to 1, and the confirmation text is taken from the stored
                    // BtMesVal string.
                    SQLQuery.FieldByName("REC_WFOKNUM").setAsInteger(1)
                    SQLQuery.FieldByName("NOT_ONAY_ACIKLAMA").setAsString(KayitliVeriString("BtMesVal"))
                    SQLQuery.Post()
                }
                crm.NotListeYenile()
            }

        })
    }

    override fun NotClicked(pos: Int) {
        // The three values are stored before startActivity, under the CrmNo, AdayMusteri and
        // PlasiyerKodu keys.
        VeriKaydetString(crm.notVeriler[pos].crmNo, "CrmNo")
        VeriKaydetBool(crm.notVeriler[pos].aday, "AdayMusteri")
        VeriKaydetString(crm.plasiyerKodu, "PlasiyerKodu")

        val yeniSayfa = Intent(appContext, CRMMusteriBilgi::class.java)
        crm.startActivity(yeniSayfa)
    }

}
