/*
 * On every key event, sets TUTAR to STOK_BF × GCMIK, so 2.5 and 4 give "10.0".
 */
package com.obvatia.atikerp

import android.view.KeyEvent
import android.view.View

import com.obvatia.BitekTools.BtEdit

class TutarHesapKeyListener(private val contentView:View):View.OnKeyListener {
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        val bf = contentView.findViewById<BtEdit>(R.id.STOK_BF).BtDataText().toDoubleOrNull()
        val mik = contentView.findViewById<BtEdit>(R.id.GCMIK).BtDataText()
                        .toDoubleOrNull()
        // If either field does not parse, for example "2,5", TUTAR is left unchanged.
        if (bf != null && mik != null)
            contentView.findViewById<BtEdit>(R.id.TUTAR).SetText((bf * mik).toString());
        // Returning false leaves the key for normal handling.
        return false;
    }
}
