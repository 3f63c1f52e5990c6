package com.obvatia.atikerp

import android.view.View

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener

class MarketSatisKalemGirisMiktarChangeListener(private val thisApply: View) : BtEditEventListener {
    /**
     * Same rule as MarketSatisKalemGirisFiyatChangeListener: TUTAR becomes STOK_BF times GCMIK,
     * and non-numeric input throws.
     */
    override fun BtAfterChange() {
        println("çalıştım " + (thisApply.findViewById<View>(R.id.GCMIK) as BtEdit).BtDataText().toDouble())
        Thread.sleep(100)
        val qtutar = thisApply.findViewById<View>(R.id.TUTAR) as BtEdit
        val qfiyat = thisApply.findViewById<View>(R.id.STOK_BF) as BtEdit
        val qmiktar = thisApply.findViewById<View>(R.id.GCMIK) as BtEdit
        qtutar.SetText((qfiyat.BtDataText().toDouble() * qmiktar.BtDataText().toDouble()).toString())
    }
}
