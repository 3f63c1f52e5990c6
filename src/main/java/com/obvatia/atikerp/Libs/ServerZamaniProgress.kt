/*
 * Runnable that sends a zero progress update to the BtAltForm in appContext, then resets it to the
 * server-time label with no count.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

object ServerZamaniProgress:Runnable {
    override fun run() {
        (appContext as BtAltForm).PercentProgressUpdate(0, null, true, 0)
        (appContext as BtAltForm).PercentProgressReset("Server Zamanı Alınıyor...")
    }
}
