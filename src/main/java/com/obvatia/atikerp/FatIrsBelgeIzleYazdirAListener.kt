/*
 * On click, asks a yes/no question through Sor and dismisses the wrapped AlertDialog only on a yes
 * answer; any other answer leaves it showing.
 */
package com.obvatia.atikerp

import android.support.v7.app.AlertDialog
import android.view.View

import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.Sor

class FatIrsBelgeIzleYazdirAListener(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        Sor("Çıkış","Yazdırma Ekranından Çıkmak İstediğinize Emin Misiniz?",null, object : BtMesEventListener {
            override fun BtMesEvetClick() {
                dialog.dismiss()
            }
        })
    }

}
