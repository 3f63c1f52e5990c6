/*
 * Asks the user to confirm leaving the print screen. On yes it closes the printer dialog, and only
 * if yazdirTamamlama returns true does it change the progress text and call sinifYenile.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.Sor

class YaziciCikisClickListener(private val kasaIslemHR: KasaIslemHR,
                               private val yaziciDialog: AlertDialog) : View.OnClickListener{
    override fun onClick(p0: View?) {
        Sor("Çıkış","Yazdırma Ekranından Çıkmak İstediğinize Emin Misiniz?",null,object : BtMesEventListener{
            override fun BtMesEvetClick() {
                yaziciDialog.dismiss()
                if (kasaIslemHR.yazdirTamamlama()){
                    kasaIslemHR.ProgressTextChange("Yeni Belge Açılıyor...")
                    kasaIslemHR.sinifYenile()
                }
            }
        })


    }
}
