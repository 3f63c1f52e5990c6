/*
 * Runs on the UI thread after an addition was refused for exceeding the balance. It rebinds the
 * list adapter, then clears and refocuses the code field.
 */
package com.obvatia.atikerp

import android.widget.EditText
import android.widget.ListView
import com.obvatia.atikerp.adapters.TerminalDepoAdapter
import kotlin.jvm.internal.Ref

internal class TartiliStokEkleLimitRunnable(
    private val outer: TartiliStokEkleRunnable,
    private val count: Ref.IntRef
) : Runnable {
    override fun run() {
        outer.transfer.stokAdapter = TerminalDepoAdapter(outer.transfer, outer.transfer.stokList)
        outer.transfer.findViewById<ListView>(R.id.lvStokList).adapter = outer.transfer.stokAdapter
        outer.transfer.findViewById<EditText>(R.id.editStok).setText("")
        outer.transfer.findViewById<EditText>(R.id.editStok).requestFocus()
        // Scrolls to the refused row, whose index is held in count, so the user can see it.
        outer.transfer.findViewById<ListView>(R.id.lvStokList).setSelection(count.element)
    }
}
