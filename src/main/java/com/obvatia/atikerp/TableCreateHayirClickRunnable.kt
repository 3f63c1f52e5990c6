/*
 * Runs on a background thread to delete every row of TBLMOBMARKETHR, then finishes MarketSatis and
 * starts a new instance of it.
 */
package com.obvatia.atikerp

import android.content.Intent
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext

class TableCreateHayirClickRunnable(private val listener : TableCreateBtMesListener) :Runnable {
    override fun run() {
        val bt = BtQuery()
        bt.sql.text = "DELETE FROM TBLMOBMARKETHR "
        bt.Open()
        val intent = Intent(appContext, MarketSatis::class.java)
        listener.satis.finish()
        listener.satis.startActivity(intent)
    }
}
