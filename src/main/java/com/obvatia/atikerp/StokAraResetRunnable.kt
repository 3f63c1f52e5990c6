/*
 * Posted to the UI thread after a search finishes. It clears the barcode field, reopens item entry
 * at index 0 and simulates a tap on GRUP_KODU.
 */
package com.obvatia.atikerp

import android.widget.TextView
import com.obvatia.BitekTools.BtEdit

class StokAraResetRunnable(private val outer: StokAraSearchRunnable) : Runnable
{
    override fun run() {
        outer.transfer.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
        outer.transfer.KalemGiris(0)
        outer.transfer.findViewById<TextView>(R.id.GRUP_KODU).performClick()
    }
}
