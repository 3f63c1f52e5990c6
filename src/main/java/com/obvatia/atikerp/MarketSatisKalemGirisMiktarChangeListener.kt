/*
 * Recomputes the line total in the view it was given each time the attached edit changes. All
 * three fields are looked up by id on every call, so the view must hold TUTAR, STOK_BF and GCMIK.
 */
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
        // Parsing GCMIK here already throws on a bad quantity before TUTAR is touched.
        println("çalıştım " + thisApply.findViewById<BtEdit>(R.id.GCMIK).BtDataText().toDouble())
        // Blocks the thread that delivered the event for 100 ms before the fields are read.
        Thread.sleep(100)
        val qtutar = thisApply.findViewById<BtEdit>(R.id.TUTAR)
        val qfiyat = thisApply.findViewById<BtEdit>(R.id.STOK_BF)
        val qmiktar = thisApply.findViewById<BtEdit>(R.id.GCMIK)
        qtutar.SetText((qfiyat.BtDataText().toDouble() * qmiktar.BtDataText().toDouble()).toString())
    }
}
