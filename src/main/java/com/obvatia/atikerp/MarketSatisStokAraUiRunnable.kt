/*
 * Runs on the UI thread after a stock search: it clears the barcode field, opens line entry at
 * index 0, then simulates a tap on GRUP_KODU.
 */
package com.obvatia.atikerp

import android.view.View
import android.widget.TextView

import com.obvatia.BitekTools.BtEdit

internal class MarketSatisStokAraUiRunnable(private val outer: MarketSatisStokAraRunnable) : Runnable {
    override fun run() {
        println("Ayla *1-")
        outer.satis.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
        outer.satis.KalemGiris(0)
        outer.satis.findViewById<TextView>(R.id.GRUP_KODU).performClick()
    }
}
