/*
 * When the note prompt is confirmed, the agenda row's TBLCRM_SUREC record is marked done and given
 * the typed note.
 */
package com.obvatia.atikerp.crm

import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery

class BtnBitirMesListener(val adapter: AjandaAdapterListener, val pos: Int): BtMesEventListener
{
    override fun BtMesTamamClick()
    {
        val sql = SQLQuery("SELECT * FROM TBLCRM_SUREC WHERE REC_NO = ${adapter.crm.ajandaVeriler[pos].recNo}")
        // If no record matches the row's recNo, nothing is written, but the agenda list is still
        // reloaded.
        if (sql.Found())
        {
            sql.Edit()
            sql.FieldByName("REC_WFOKNUM").setAsInteger(1)
            sql.FieldByName("SUREC_ONAY_ACIKLAMA").setAsString(KayitliVeriString("BtMesVal"))
            sql.Post()
        }
        adapter.crm.AjandaListeYenile()
    }
}
