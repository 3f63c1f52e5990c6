/*
 * Handles the close button of the print dialog: after the user confirms, it dismisses the dialog
 * and, if printing completes, starts a new document.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.BtMesEventListener

class BanKrediKartPosFisKapatClickListener(private val kart: BanKrediKart,private var  yaziciDialog:AlertDialog):View.OnClickListener {
    override fun onClick(view: View) {
        Sor("Çıkış","Yazdırma Ekranından Çıkmak İstediğinize Emin Misiniz?",null,object:BtMesEventListener {
            override fun BtMesEvetClick() {
                yaziciDialog.dismiss()
                // A new document is opened only when yazdirTamamlama returns true; otherwise the
                // dialog closes and the current document stays.
                if(kart.yazdirTamamlama())
                {
                    kart.ProgressTextChange("Yeni Belge Açılıyor...")
                    kart.sinifYenile()
                }
            }
        })
    }
}
