/*
 * Singleton Runnable that advances the BtAltForm percent progress once with the default update
 * arguments.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

internal object ProgressEndTask : Runnable {
    override fun run() {
        (appContext as BtAltForm).PercentProgressUpdate()
    }
}
