package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

/**
 * Makes the same call as UiProgressEndTask; appContext must be a BtAltForm.
 */
internal object UiProgressHideTask : Runnable {
    override fun run() {
        (appContext as BtAltForm).PercentProgressUpdate()
    }
}
