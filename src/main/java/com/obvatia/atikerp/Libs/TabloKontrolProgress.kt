/*
 * Runnable that sends a zero progress update, then resets the BtAltForm progress to the
 * table-check label.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext
import kotlin.jvm.internal.Ref

class TabloKontrolProgress(private val tabloKontrolCount: Ref.IntRef): Runnable {
    override fun run() {
        (appContext as BtAltForm).PercentProgressUpdate(0, null, true, 0)
        (appContext as BtAltForm).PercentProgressReset("Tablolar Kontrol Ediliyor...", tabloKontrolCount.element)
    }
}
