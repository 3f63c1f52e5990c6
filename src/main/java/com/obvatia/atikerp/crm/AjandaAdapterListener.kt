/*
 * Handles the two actions on an agenda row. A plain tap saves that row's identifiers and the
 * salesperson code, then opens CRMMusteriBilgi. The finish button asks for a confirmation note,
 * and BtnBitirMesListener acts on the answer.
 */
package com.obvatia.atikerp.crm

import android.content.Intent
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.MesType
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext

/**
 * Handles taps on agenda rows; pos indexes crm.ajandaVeriler.
 */
class AjandaAdapterListener(val crm: CRM) : onAjandaAdapterListener {

    override fun AjandaClicked(pos: Int)
    {
        // The values are saved under fixed keys before the activity starts, so the opened screen
        // can read them back.
        VeriKaydetString(crm.ajandaVeriler[pos].crmNo,"CrmNo")
        VeriKaydetBool(crm.ajandaVeriler[pos].aday,"AdayMusteri")
        VeriKaydetString(crm.plasiyerKodu,"PlasiyerKodu")
        val intent = Intent(appContext, CRMMusteriBilgi::class.java)
        crm.startActivity(intent)
    }

    override fun BtnBitirClicked(pos: Int)
    {
        val mesListener = BtnBitirMesListener(this,pos)
        BtMes("Ajanda Kaydı İçin Onay Açıklamanızı Giriniz",MesType.mtInputVal,null,mesListener)
    }
}
