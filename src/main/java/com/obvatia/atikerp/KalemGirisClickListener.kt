/*
 * Click handler for the item-entry dialog: each click starts a new thread running
 * KalemGirisClickWorker, which reads the view, sale and dialog from this listener.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View

class KalemGirisClickListener(
    val thisApply: View,
    val satis: MarketSatis,
    val kalemMi: Boolean,
    val index: Int,
    val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        var kalemKaydetWorkerThread: Thread
        kalemKaydetWorkerThread = Thread(KalemGirisClickWorker(this))
        kalemKaydetWorkerThread.start()
    }
}
