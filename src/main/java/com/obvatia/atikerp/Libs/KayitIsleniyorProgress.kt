/*
 * Runnable for the BtAltForm in appContext that sends a zero progress update, then resets progress
 * to the records label with 1.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

object KayitIsleniyorProgress:Runnable {
    override fun run() {
        (appContext as BtAltForm).PercentProgressUpdate(0, null, true, 0)
        (appContext as BtAltForm).PercentProgressReset("Kayıtlar İşleniyor...", 1)
    }
}
