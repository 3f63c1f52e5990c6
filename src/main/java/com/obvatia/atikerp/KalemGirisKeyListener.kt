/*
 * Key handler for the item-entry dialog that starts KalemGirisWorker on a new thread when Enter is
 * released.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View

class KalemGirisKeyListener(
    val thisApply: View,
    val satis: MarketSatis,
    val kalemMi: Boolean,
    val index: Int,
    val dialog: AlertDialog
) : View.OnKeyListener {
    override fun onKey(p0: View?, p1: Int, p2: KeyEvent?): Boolean {
        // A released Enter is consumed by returning true; every other key, and the Enter press
        // itself, returns false so normal handling continues.
        if (p1 == KeyEvent.KEYCODE_ENTER) {
            if (p2!!.action == KeyEvent.ACTION_UP) {
                var kalemKaydetWorkerThread: Thread
                kalemKaydetWorkerThread = Thread(KalemGirisWorker(this))
                kalemKaydetWorkerThread.start()
                return true
            }
        }
        return false
    }
}
