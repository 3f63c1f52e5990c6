/*
 * Handles a row chosen in the stock search dialog. The chosen stock code is copied into
 * STOK_KODU_BARKOD, and that field's exit handler is fired as if the user had left it. The dialog
 * is then closed.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.adapters.HizliFaturaStok

class StokAraItemClickListener(private val dialog: AlertDialog, private val transfer: HizliDepoTransfer, private val kontrolStr: String) : AdapterView.OnItemClickListener {
    override fun onItemClick(
        adapterView: AdapterView<*>?,
        view: View?,
        position: Int,
        l: Long
    ) {
        // runOnUiThread runs the block at once when already on the UI thread, and otherwise posts
        // it there.
        transfer.runOnUiThread {
            transfer.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD)
                .SetText(transfer.stokListe[position].stokKodu)

            // With no listener set, the safe call skips the exit step and the dialog still closes.
            transfer.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).btEditEventListener?.BtExit()
            dialog.dismiss()
        }

    }
}
