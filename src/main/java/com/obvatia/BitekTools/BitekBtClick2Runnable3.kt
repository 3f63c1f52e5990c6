package com.obvatia.BitekTools

import android.app.Activity
import com.obvatia.bitekmobil.interpreter

internal class BitekBtClick2Runnable3(
    private val click: BitekBtClick2,
    private val i: Int
) :
    Runnable {

    override fun run() {
        // Polls every 500 ms until btCodeRunning clears, then evaluates the OnAfterDelete script
        // on the UI thread.
        while (click.bt.btCodeRunning)
            Thread.sleep(500)
        (click.bt.context as Activity).runOnUiThread {
            if (click.bt.vbsScript[i].length > 0)
                interpreter.eval(click.bt.vbsScript[i])
        }

    }
}
