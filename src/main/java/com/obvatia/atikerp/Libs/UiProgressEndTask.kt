/*
 * Singleton Runnable, posted through runOnUiThread below, that advances the BtAltForm percent
 * progress by one default update.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

internal object UiProgressEndTask : Runnable {
    override fun run() {
        (appContext as BtAltForm).PercentProgressUpdate()
    }
}
