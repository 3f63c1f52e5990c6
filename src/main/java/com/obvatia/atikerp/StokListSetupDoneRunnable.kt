/*
 * Finishes a stock load on the UI thread. With rows, it builds a new adapter over stokList and
 * shows the main layout. With none, it shows the no-stock text. The progress indicator is stopped
 * in both cases.
 */
package com.obvatia.atikerp

import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.obvatia.atikerp.adapters.TerminalDepoAdapter

internal class StokListSetupDoneRunnable(
    private val outer: StokListSetupRunnable
) : Runnable {
    override fun run() {
        // Hiding the layout first means it becomes visible again only when the list has rows.
        outer.transfer.findViewById<LinearLayout>(R.id.llAnaSayfa).visibility = View.GONE
        if(outer.transfer.stokList.size > 0) {
            // The adapter is rebuilt on every load over the same stokList instance.
            outer.transfer.stokAdapter = TerminalDepoAdapter(outer.transfer, outer.transfer.stokList)
            outer.transfer.findViewById<ListView>(R.id.lvStokList).adapter = outer.transfer.stokAdapter
            outer.transfer.findViewById<LinearLayout>(R.id.llAnaSayfa).visibility = View.VISIBLE
            outer.transfer.findViewById<TextView>(R.id.tvStokYok).visibility = View.GONE
            outer.transfer.ProgressStop()
        } else {
            outer.transfer.findViewById<TextView>(R.id.tvStokYok).visibility = View.VISIBLE
            outer.transfer.findViewById<LinearLayout>(R.id.llAnaSayfa).visibility = View.GONE
            outer.transfer.ProgressStop()
        }
    }
}
