/*
 * When run, appends the given TableRow to grid.tlBtGrid as a new view.
 */
package com.obvatia.BitekTools

import android.widget.TableRow

class BtGridOpenAddTableRow(private val grid: BtGrid,
                        private val tableRowField:TableRow): Runnable {

    override fun run() {
        grid.tlBtGrid.addView(tableRowField)
    }
}
