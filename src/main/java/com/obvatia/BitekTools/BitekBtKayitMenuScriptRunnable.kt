/*
 * Defers one event script by polling btCodeRunning every 500 ms on a worker thread, then
 * evaluating vbsScript[i] on the UI thread.
 */
package com.obvatia.BitekTools

import android.app.Activity
import com.obvatia.bitekmobil.interpreter

internal class BitekBtKayitMenuScriptRunnable(
    private val click: BitekBtKayitMenuClick,
    private val i: Int
) :
    Runnable {

    override fun run() {
        while (click.bt.btCodeRunning)
            Thread.sleep(500)
        (click.bt.context as Activity).runOnUiThread {
            // The script is read when it runs, not when the thread starts, and an empty one is
            // skipped.
            if (click.bt.vbsScript[i].length > 0)
                interpreter.eval(click.bt.vbsScript[i])

        }

    }
}
