/*
 * Answer handler. "Yes" fills the item list, switches to tab 2 and fills the header. "No" runs the
 * delete-and-restart job on a new thread.
 */
package com.obvatia.atikerp

import android.widget.TabHost
import com.obvatia.bitekmobil.BtMesEventListener

class TableCreateMesListener(val transfer: MobDepoTransfer) : BtMesEventListener {
    override fun BtMesEvetClick() {
        transfer.KalemListe()
        val tabHost = transfer.findViewById<TabHost>(R.id.tabHostDepo)
        tabHost.currentTab = 2
        transfer.UstBilgiDoldur()
    }

    override fun BtMesHayirClick() {
        Thread(TableCreateHayirClick(this)).start()
    }
}
