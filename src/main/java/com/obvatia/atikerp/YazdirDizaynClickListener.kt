/*
 * Click handler that asks, through Sor, whether to leave the print screen. The yes branch in
 * YazdirDizaynListener closes yaziciDialog.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View
import com.obvatia.bitekmobil.Sor

class YazdirDizaynClickListener(val transfer: MobDepoTransfer, val yaziciDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        Sor("Çıkış", "Yazdırma Ekranından Çıkmak İstediğinize Emin Misiniz?", mListener = YazdirDizaynListener(this))
    }
}
