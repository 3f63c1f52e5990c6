/*
 * Runnable that sends a zero progress update to the BtAltForm in appContext, then resets it to the
 * rec-check label with totalCount.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

class RecKontrolProgress (private val totalCount : Int): Runnable { override fun run() {
        (appContext as BtAltForm).PercentProgressUpdate(0, null, true, 0)
        (appContext as BtAltForm).PercentProgressReset("Rec Kayıtları Kontrol Ediliyor...", totalCount)
    }
}
