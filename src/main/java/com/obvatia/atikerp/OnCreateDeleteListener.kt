/*
 * Confirmation listener that deletes the pending transfer rows and then reopens MobDepoTransfer in
 * place of the current instance.
 */
package com.obvatia.atikerp

import android.content.Intent
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.appContext

class OnCreateDeleteListener(val owner: OnCreateDeleteClick) : BtMesEventListener {

    override fun BtMesEvetClick() {
        val q = BtQuery()
        // The trailing space lets the WHERE clause be appended directly; the stored "Araç" value
        // picks which TIP rows are removed.
        q.SQL.text = "DELETE FROM TBLMOBDEPOHR "
        if(KayitliVeriString("Araç") == "Yükleme") {
            q.SQL.text += "  WHERE TIP = 'YUKLEME'"
        } else {
            q.SQL.text += " WHERE TIP = 'IADE'"
        }
        q.Open()
        owner.transfer.ToastMessage("Belge Silindi...")
        val intent = Intent(appContext, MobDepoTransfer::class.java)
        // The current activity is finished and a new MobDepoTransfer is started with the same
        // intent.
        owner.transfer.finish()
        owner.transfer.startActivity(intent)
    }

    override fun BtMesHayirClick() {}
}
