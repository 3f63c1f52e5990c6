/*
 * Worker-thread job for the "no" answer. It deletes the stored transfer rows of the current "Araç"
 * type (IADE unless "Yükleme") and then restarts MobDepoTransfer, without showing a message.
 */
package com.obvatia.atikerp

import android.content.Intent
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.appContext

class TableCreateHayirClick(val owner: TableCreateMesListener) : Runnable {
    override fun run() {
        val q = BtQuery()
        q.SQL.text = "DELETE FROM TBLMOBDEPOHR "
        if(KayitliVeriString("Araç") == "Yükleme") {
            q.SQL.text += " WHERE TIP = 'YUKLEME'"
        } else {
            q.SQL.text += " WHERE TIP = 'IADE'"
        }
        q.Open()
        val intent = Intent(appContext, MobDepoTransfer::class.java)
        owner.transfer.finish()
        owner.transfer.startActivity(intent)
    }
}
