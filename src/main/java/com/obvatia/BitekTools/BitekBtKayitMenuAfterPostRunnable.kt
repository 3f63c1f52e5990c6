/*
 * Polls btCodeRunning every 500 ms on a worker thread and, once it is false, posts the listener's
 * BtAfterPost to the Activity's UI thread.
 */
package com.obvatia.BitekTools

import android.app.Activity

internal class BitekBtKayitMenuAfterPostRunnable(private val click: BitekBtKayitMenuClick) :
    Runnable {

    override fun run() {
        while (click.bt.btCodeRunning)
            Thread.sleep(500)
        (click.bt.context as Activity).runOnUiThread(Runnable {
            click.bt.mListener!!.BtAfterPost()
        })

    }
}
