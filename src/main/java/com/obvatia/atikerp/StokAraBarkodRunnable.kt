/*
 * After a barcode lookup, it clears the barcode field, opens item entry for index 0, then triggers
 * a click on GRUP_KODU.
 */
package com.obvatia.atikerp

import android.widget.TextView

import com.obvatia.BitekTools.BtEdit

class StokAraBarkodRunnable(private val owner:StokAraLoader):Runnable {
    override fun run() {
        var sv = this@StokAraBarkodRunnable.owner.transfer.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD);
        sv.Clear()

        this@StokAraBarkodRunnable.owner.transfer.KalemGiris(0);
        this@StokAraBarkodRunnable.owner.transfer.findViewById<TextView>(R.id.GRUP_KODU).performClick();
    }

}
