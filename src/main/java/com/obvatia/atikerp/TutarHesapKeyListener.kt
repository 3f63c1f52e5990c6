package com.obvatia.atikerp

import android.view.KeyEvent
import android.view.View

import com.obvatia.BitekTools.BtEdit

class TutarHesapKeyListener(private val contentView:View):View.OnKeyListener {
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        (contentView.findViewById<BtEdit>(R.id.TUTAR) as BtEdit).SetText(
            ((contentView.findViewById<BtEdit>(R.id.STOK_BF) as BtEdit).BtDataText().toDouble() *
                    (contentView.findViewById<BtEdit>(R.id.GCMIK) as BtEdit).BtDataText()
                        .toDouble()).toString()
        );
        return true;
    }
}
