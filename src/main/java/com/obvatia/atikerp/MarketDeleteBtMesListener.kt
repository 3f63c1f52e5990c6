/*
 * Confirmation handler for the delete prompt: yes clears TBLMOBMARKETHR, shows a toast and reopens
 * MarketSatis, while no changes nothing.
 */
package com.obvatia.atikerp

import android.content.Intent
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext

class MarketDeleteBtMesListener( val click: MarketDeleteClickListener) :BtMesEventListener{
    override fun BtMesEvetClick() {
        val bt = BtQuery()
        // There is no WHERE clause, so every row of the table is removed.
        bt.sql.text = "DELETE FROM TBLMOBMARKETHR "
        bt.Open()
        click.satis.ToastMessage("Belge Silindi...")
        val intent = Intent(appContext, MarketSatis::class.java)
        // Finishing before starting a new MarketSatis rebuilds the screen.
        click.satis.finish()
        click.satis.startActivity(intent)
    }

    override fun BtMesHayirClick() {
        return
    }
}
