/*
 * Polls every 500 ms, blocking its thread, until globalMarketPlasiyerAdi is set, then on the UI
 * thread shows the name in PLASIYER_KODU and copies the code to satis.plasiyerKodu. Only the name
 * is cleared afterwards; the code global keeps its value.
 */
package com.obvatia.atikerp

import android.widget.EditText
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class FormPlasiyerDoldurThread(val satis: MarketSatis) : Runnable {
    override fun run() {
        runBlocking {
            while (MarketSatis.GlobalMarketPlasiyerBilgileri.globalMarketPlasiyerAdi == "") {
                delay(500)
            }
            satis.runOnUiThread {
                satis.findViewById<EditText>(R.id.PLASIYER_KODU).setText("")
                satis.findViewById<EditText>(R.id.PLASIYER_KODU)
                    .setText(MarketSatis.GlobalMarketPlasiyerBilgileri.globalMarketPlasiyerAdi)
                satis.plasiyerKodu =
                    MarketSatis.GlobalMarketPlasiyerBilgileri.globalMarketPlasiyerKodu
                MarketSatis.GlobalMarketPlasiyerBilgileri.globalMarketPlasiyerAdi = ""
            }
        }
    }
}
