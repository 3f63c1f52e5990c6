/*
 * Started on a background thread, it posts to the BtAltForm's UI thread to show a progress
 * message, then starts the Rehber activity from a further thread; runBlocking only runs that start
 * call to completion there and adds no waiting.
 */
package com.obvatia.BitekTools

import android.content.Intent
import com.obvatia.bitekmobil.Rehber
import kotlinx.coroutines.runBlocking

internal class GuideOpenTask(private val bt: BitekBt) : Runnable {

    override fun run() {
        println("warni warni")
        (bt.context as BtAltForm).runOnUiThread(object : Runnable {
            override fun run() {
                (bt.context as BtAltForm).ProgressStart("Rehber A\u00e7\u0131l\u0131yor L\u00fctfen Bekleyiniz.")
                var t = Thread(object: Runnable{
                    override fun run() {

                        runBlocking {
                            val intent = Intent(bt.context, Rehber::class.java)
                            bt.context.startActivity(intent)
                        }

                    }
                })
                t.start()
            }
        })
    }
}
