/*
 * Records which grid row was tapped (from its view tag), its clickCellBaslik value and a
 * '|'-joined text of all header fields, then runs the OnBeforeDblClick script and callback. A
 * background thread waits until a BtAltForm host can close, then runs the OnAfterDblClick script
 * and callback on the UI thread.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.view.View
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.interpreter

class BtGridCellClickListener(private val grid: BtGrid) : View.OnClickListener {
    override fun onClick(v: View) {
        // The tag must be an Int index into dataSet2.
        grid.clickedCellIndex = v.tag as Int
        val grdOzellikList = grid.clickCellBaslik
        // Otherwise clickedCellText keeps its old value.
        if (grdOzellikList.length > 0) {
            val table = grid.dataSet2!![grid.clickedCellIndex]
            val cclAlanIsmi = table.veriler[grdOzellikList]
            grid.clickedCellText = cclAlanIsmi.toString()
        }
        grid.clickedCellAllText = ""

        // Each header field's value is added with a trailing '|', so values 1 and 2 give "1|2|". A
        // field missing from the row adds "null|".
        for (i in grid.baslikSorguList!!.indices) {
            val cclAlanIsmi = grid.baslikSorguList!![i]
            val table = grid.dataSet2!![grid.clickedCellIndex]
            val cclAlanText = table.veriler[cclAlanIsmi]
            grid.clickedCellAllText = grid.clickedCellAllText + cclAlanText + "|"
        }

        grid.clickedCellAllText = GetString(grid.clickedCellAllText, 0, grid.clickedCellAllText.length - 1)

        if (grid.vbs) {
            if (grid.vbsScript.size > 0) {
                // Only the first OnBeforeDblClick entry runs, and vbsEvent and vbsScript share
                // indexes.
                for (i in grid.vbsEvent.indices) {
                    if (grid.vbsEvent[i] == "OnBeforeDblClick") {
                        val vbsMetin = grid.vbsScript[i]
                        if (vbsMetin.length > 0) {
                            interpreter.eval(grid.vbsScript[i])
                        }
                        break
                    }
                }
            }
        }

        grid.mListener?.BtBeforeDblClick()

        val thread = Thread(Runnable {
            if (grid.context is BtAltForm) {
                // Form kapatılabilir olana kadar bekle
                while (!(grid.context as BtAltForm).canClose) {
                    // Polls every 500 ms with no timeout.
                    Thread.sleep(500)
                }
            }

            // This throws here, on the worker thread, if the context is not an Activity.
            val act = grid.context as Activity
            act.runOnUiThread {
                if (grid.vbs) {
                    if (grid.vbsScript.size > 0) {
                        for (i in grid.vbsEvent.indices) {
                            if (grid.vbsEvent[i] == "OnAfterDblClick") {
                                val vbsMetin = grid.vbsScript[i]
                                if (vbsMetin.length > 0) {
                                    interpreter.eval(grid.vbsScript[i])
                                }
                                break
                            }
                        }
                    }
                }

                grid.mListener?.BtAfterDblClick()
            }
        })
        thread.start()
    }
}
