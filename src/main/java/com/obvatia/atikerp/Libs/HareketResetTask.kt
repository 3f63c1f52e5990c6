/*
 * Runnable that finishes the current percent progress, then restarts it for the movement-record
 * step with hareketTabloCount as its maximum.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

internal class HareketResetTask internal constructor(private val hareketTabloCount: Int) : Runnable {
    override fun run() {
        (appContext as BtAltForm).PercentProgressUpdate(bitir = true)
        (appContext as BtAltForm).PercentProgressReset("Hareket Kayıtları Düzenleniyor...", hareketTabloCount)
    }
}
