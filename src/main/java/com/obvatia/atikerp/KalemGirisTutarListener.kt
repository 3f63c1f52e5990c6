package com.obvatia.atikerp

import android.view.View
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtEditEventListener

class KalemGirisTutarListener(contentView:View) : BtEditEventListener {
    val contentView2 =contentView
    override fun BtExit() {
        var d  = (contentView2.findViewById<BtEdit>(R.id.STOK_BF).GetAsFloat().toDouble() *
                        contentView2.findViewById<BtEdit>(R.id.GCMIK).GetAsFloat().toDouble())
        contentView2.findViewById<BtEdit>(R.id.TUTAR).SetText(d.toString())
    }

}
