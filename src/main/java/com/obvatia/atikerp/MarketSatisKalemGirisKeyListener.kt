package com.obvatia.atikerp

import android.view.KeyEvent
import android.view.View

import com.obvatia.BitekTools.BtEdit

internal class MarketSatisKalemGirisKeyListener(private val thisApply: View) : View.OnKeyListener {
    /**
     * Any key event, down or up, sets TUTAR to STOK_BF times GCMIK; for example 2.5 and 4 give
     * "10.0". Returning false lets the key reach the field.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        val qtutar = thisApply.findViewById<BtEdit>(R.id.TUTAR)
        val qfiyat = thisApply.findViewById<BtEdit>(R.id.STOK_BF)
        val qmiktar = thisApply.findViewById<BtEdit>(R.id.GCMIK)
        qtutar.SetText((qfiyat.BtDataText().toDouble() * qmiktar.BtDataText().toDouble()).toString())
        return false
    }
}
