/*
 * Meant to run off the UI thread: polls every 500 ms until globalMarketCariAdi is non-empty, then
 * on the UI thread shows that name in CARI and tvCariAdi, copies the rec no to satis.verenCariKodu
 * and clears both globals, so a later run waits for a new value.
 */
package com.obvatia.atikerp

import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class FormCariDoldurThread(val satis: MarketSatis) : Runnable {
    override fun run() {
        runBlocking {
            while (MarketSatis.GlobalMarketCariBilgileri.globalMarketCariAdi == "") {
                delay(500)
            }
            satis.runOnUiThread {
                satis.findViewById<EditText>(R.id.CARI).setText("")
                satis.findViewById<EditText>(R.id.CARI)
                    .setText(MarketSatis.GlobalMarketCariBilgileri.globalMarketCariAdi)
                satis.findViewById<TextView>(R.id.tvCariAdi)
                    .setText(MarketSatis.GlobalMarketCariBilgileri.globalMarketCariAdi)
                satis.verenCariKodu = MarketSatis.GlobalMarketCariBilgileri.globalMarketCariRecNo
                MarketSatis.GlobalMarketCariBilgileri.globalMarketCariAdi = ""
                MarketSatis.GlobalMarketCariBilgileri.globalMarketCariRecNo = ""
            }
        }
    }
}
