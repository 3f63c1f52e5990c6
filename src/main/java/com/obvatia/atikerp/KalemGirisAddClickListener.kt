/*
 * Validates and applies the quantity typed in the item entry dialog. A quantity other than "0,00"
 * is parsed and stored on transfer together with the stock record id. The item is then added
 * through StokEkle and the dialog is closed.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.Libs.GetStokRecID
import com.obvatia.atikerp.adapters.HizliFaturaStok

class KalemGirisAddClickListener(private val thisApply: View, private val transfer: HizliDepoTransfer, private val kalemMi: Boolean, private val index: Int, private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Only the exact text "0,00" counts as no quantity. In that case a toast is shown and the
        // dialog stays open.
        if (thisApply.findViewById<BtEdit>(R.id.GCMIK).BtDataText() != "0,00") {
            transfer.stokKoduRecId = GetStokRecID(thisApply.findViewById<BtEdit>(R.id.STOK_KODU).BtDataText())
            transfer.stokMiktar = thisApply.findViewById<BtEdit>(R.id.GCMIK).BtDataText().replace(",", ".").toDouble()

            val stk = transfer.stokListe[index]

            transfer.StokEkle(stk.stokKodu, kalemMi)
            dialog.dismiss()
        } else {
            transfer.ToastMessage("Miktar Giriniz")
        }
    }
}
