/*
 * Loops only while appContext is an online BtAltForm, until threadFinish is set, waiting
 * refreshTime seconds between passes.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext

object DBThreadCreateRunnable : Runnable {
    override fun run() {
        if (appContext is BtAltForm) {
            if (!(appContext as BtAltForm).offline) {
                while (!threadFinish) {
                    try {
                        // baslangictaCalis is set true after each pass, so every later pass first
                        // waits for dbServiceCheck.
                        if (baslangictaCalis) {
                            withProgress = false
                            while (!dbServiceCheck)
                                Thread.sleep(50)
                        }
                        baslangictaCalis = true
                        // refreshTime is multiplied by ten 100 ms steps; refreshTime 30 gives 300
                        // steps, or 30 seconds.
                        val sure = refreshTime * 10
                        for (x in 0 until sure) {
                            // Checking each step lets threadFinish end the wait within 100 ms.
                            if (threadFinish) break
                            Thread.sleep(100)
                        }

                    } catch (ignored: Exception) {

                    }

                }
            }
        }
    }
}
