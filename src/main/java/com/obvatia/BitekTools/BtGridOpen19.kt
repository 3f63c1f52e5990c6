package com.obvatia.BitekTools

import android.widget.TableRow

/**
 * Adds the completed row to the grid's table layout.
 */
class BtGridOpen19(private val grid: BtGrid,
                        private val tableRowField:TableRow): Runnable {

    override fun run() {
        grid.tlBtGrid.addView(tableRowField)
    }
}
