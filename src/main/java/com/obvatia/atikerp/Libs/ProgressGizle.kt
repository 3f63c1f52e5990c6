package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

/**
 * Calls the update with no arguments, unlike the reset runnables.
 */
object ProgressGizle:Runnable {
    override fun run() {
        (appContext as BtAltForm).PercentProgressUpdate()
    }
}
