package com.obvatia.atikerp

import android.view.View

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener

class MarketSatisKalemGirisFiyatChangeListener(private val thisApply: View) : BtEditEventListener {
    override fun BtAfterChange() {
        println("çalıştım1 " + thisApply.findViewById<BtEdit>(R.id.GCMIK).BtDataText().toDouble())
        // Blocks the calling thread for 100 ms before the fields are read.
        Thread.sleep(100)
        val qtutar = thisApply.findViewById<BtEdit>(R.id.TUTAR)
        val qfiyat = thisApply.findViewById<BtEdit>(R.id.STOK_BF)
        val qmiktar = thisApply.findViewById<BtEdit>(R.id.GCMIK)
        qtutar.SetText((qfiyat.BtDataText().toDouble() * qmiktar.BtDataText().toDouble()).toString())
    }
}
