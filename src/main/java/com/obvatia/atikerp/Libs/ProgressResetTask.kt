/*
 * Runnable that finishes the current percent progress, then restarts it for the data transfer step
 * with totalCount as the new maximum.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

internal class ProgressResetTask internal constructor(private val totalCount: Int) : Runnable {
    override fun run() {
        (appContext as BtAltForm).PercentProgressUpdate(bitir = true)
        (appContext as BtAltForm).PercentProgressReset("Veriler Aktarılıyor...", totalCount)
    }
}
