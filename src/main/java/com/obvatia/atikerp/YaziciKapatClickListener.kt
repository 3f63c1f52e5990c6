/*
 * Asks for confirmation before closing the given printer dialog, and dismisses it only when the
 * user answers yes.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View

import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.Sor

internal class YaziciKapatClickListener(private val yaziciDialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View) {

        println("çalışıyorum")

        // Only the yes callback is overridden, so any other answer leaves the printer dialog open.
        Sor("Çıkış", "Yazdırma Ekranından Çıkmak İstediğinize Emin Misiniz?", null, object : BtMesEventListener {
            override fun BtMesEvetClick() {
                yaziciDialog.dismiss()
            }
        })
    }
}
