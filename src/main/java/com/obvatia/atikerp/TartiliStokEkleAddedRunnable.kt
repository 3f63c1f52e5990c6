/*
 * Runs on the UI thread after a weighed quantity was accepted. It rebinds a new adapter over
 * stokList, clears and refocuses the code field, and scrolls the list to the changed row.
 */
package com.obvatia.atikerp

import android.widget.EditText
import android.widget.ListView
import com.obvatia.atikerp.adapters.TerminalDepoAdapter
import kotlin.jvm.internal.Ref

internal class TartiliStokEkleAddedRunnable(
    private val outer: TartiliStokEkleRunnable,
    private val count: Ref.IntRef
) : Runnable {
    override fun run() {
        outer.transfer.stokAdapter = TerminalDepoAdapter(outer.transfer, outer.transfer.stokList)
        outer.transfer.findViewById<ListView>(R.id.lvStokList).adapter = outer.transfer.stokAdapter
        outer.transfer.findViewById<EditText>(R.id.editStok).setText("")
        outer.transfer.findViewById<EditText>(R.id.editStok).requestFocus()
        // count holds the stokList index of the updated row.
        outer.transfer.findViewById<ListView>(R.id.lvStokList).setSelection(count.element)
    }
}
