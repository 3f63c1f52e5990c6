/*
 * Runnable that sends one zero progress update to the BtAltForm held in appContext.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

object ProgressGuncelle:Runnable {
    override fun run() {
        (appContext as BtAltForm).PercentProgressUpdate(0, null, true, 0)
    }
}
