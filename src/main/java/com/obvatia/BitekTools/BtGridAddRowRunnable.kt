/*
 * Adds the stored label view to the stored table row when the runnable runs.
 */
package com.obvatia.BitekTools

import android.widget.TableRow

class BtGridAddRowRunnable(private val tableRow: TableRow, private val tvSatirNo: BtLabel) : Runnable {
    override fun run() {
        tableRow.addView(tvSatirNo)
    }
}
