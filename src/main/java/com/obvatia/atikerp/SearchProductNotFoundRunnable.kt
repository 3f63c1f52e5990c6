/*
 * Shows the stock-not-found message, then empties the stock code field and gives it focus so the
 * next code can be typed at once.
 */
package com.obvatia.atikerp

import android.widget.EditText
import com.obvatia.bitekmobil.BtMes

internal class SearchProductNotFoundRunnable(
    private val outer: SearchProductRunnable
) : Runnable {
    override fun run() {
        BtMes("Aranan Stok Bulunamadı...", null, null,
            SearchProductNotFoundListener()
        )
        // The field is cleared before focus is requested, so the cursor lands in an empty field.
        outer.transfer.findViewById<EditText>(R.id.editStok).setText("")
        outer.transfer.findViewById<EditText>(R.id.editStok).requestFocus()
    }
}
