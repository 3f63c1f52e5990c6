/*
 * On BtExit sets TUTAR in contentView to STOK_BF times GCMIK as plain unrounded text, e.g. 2.5 and
 * 4 give "10.0".
 */
package com.obvatia.atikerp

import android.view.View
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener

class KalemGirisTutarListener(val contentView:View) : BtEditEventListener {
    override fun BtExit() {
        var d  = (contentView.findViewById<BtEdit>(R.id.STOK_BF).GetAsFloat().toDouble() *
                        contentView.findViewById<BtEdit>(R.id.GCMIK).GetAsFloat().toDouble())
        contentView.findViewById<BtEdit>(R.id.TUTAR).SetText(d.toString())
    }

}
