/*
 * Yes loads the item list, selects the third tab (index 2) of tabHostMarket and calls
 * UstBilgiDoldur; no clears stored lines on a new thread.
 */
package com.obvatia.atikerp

import android.widget.TabHost
import com.obvatia.bitekmobil.BtMesEventListener

class TableCreateBtMesListener( val satis: MarketSatis) :BtMesEventListener{
    override fun BtMesEvetClick() {
        satis.KalemListe()
        val tabHost = satis.findViewById<TabHost>(R.id.tabHostMarket)
        tabHost.currentTab = 2
        satis.UstBilgiDoldur()
    }

    override fun BtMesHayirClick() {
        Thread(TableCreateHayirClickRunnable(this)).start()
    }


}
