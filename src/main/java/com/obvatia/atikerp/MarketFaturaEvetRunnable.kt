/*
 * Polls the saved boolean AnlıkAktarım every 500 ms on its own thread and, once it is true,
 * replaces MarketSatis with a fresh instance.
 */
package com.obvatia.atikerp

import android.content.Intent
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.appContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class MarketFaturaEvetRunnable(private val listener : MarketFaturaBtMesListener) :Runnable {
    override fun run() {
        // runBlocking lets the suspending delay run on this plain thread, which stays blocked
        // until the flag is true.
        runBlocking {
            // wait until the transfer flag is set
            while (!KayitliVeriBool("AnlıkAktarım"))
            {
                delay(500);
            }
            val intent = Intent(appContext, MarketSatis::class.java)
            listener.click.satis.finish()
            listener.click.satis.startActivity(intent)
        }

    }

}
