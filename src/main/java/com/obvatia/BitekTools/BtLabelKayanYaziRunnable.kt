package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context

import com.obvatia.bitekmobil.appContext

// Scrolls the label text by one character every 250 ms while the given context stays current
class BtLabelKayanYaziRunnable (val label: BtLabel, val cntx: Context) : Runnable{
    override fun run() {
        // The loop stops once appContext is no longer cntx. Then kayanYaziThread is cleared so a
        // new scroller can be started.
        while (appContext == cntx) {
            java.lang.Thread.sleep(250)

            val thread2 = BtLabelKayanYaziSetTextRunnable(this)

            (appContext as Activity).runOnUiThread {
                // This rotates left by one, so [a, b, c] becomes [b, c, a].
                val c = label.textArr[0]
                label.textArr.removeAt(0)
                label.textArr.add(c)
                thread2.run()
            }

        }
        label.kayanYaziThread = null
    }
}
