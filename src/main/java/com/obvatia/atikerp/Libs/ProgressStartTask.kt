/*
 * Runnable that starts the percent progress on the app context for database sync, with islemCount
 * as the maximum value.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

internal class ProgressStartTask internal constructor(private val islemCount: Int) : Runnable {
    override fun run() {
        (appContext as BtAltForm).PercentProgressStart("DB Eşitleme Başlatılıyor...", maxVal = islemCount)
    }
}
