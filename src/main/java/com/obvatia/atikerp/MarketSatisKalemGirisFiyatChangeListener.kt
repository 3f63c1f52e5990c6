package com.obvatia.atikerp

import android.view.View

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener

class MarketSatisKalemGirisFiyatChangeListener(private val thisApply: View) : BtEditEventListener {
    /**
     * After an edit, TUTAR becomes STOK_BF times GCMIK. Empty or non-numeric text in either field
     * throws NumberFormatException.
     */
    override fun BtAfterChange() {
        println("çalıştım1 " + (thisApply.findViewById<View>(R.id.GCMIK) as BtEdit).BtDataText().toDouble())
        Thread.sleep(100)
        val qtutar = thisApply.findViewById<View>(R.id.TUTAR) as BtEdit
        val qfiyat = thisApply.findViewById<View>(R.id.STOK_BF) as BtEdit
        val qmiktar = thisApply.findViewById<View>(R.id.GCMIK) as BtEdit
        qtutar.SetText((qfiyat.BtDataText().toDouble() * qmiktar.BtDataText().toDouble()).toString())
    }
}
