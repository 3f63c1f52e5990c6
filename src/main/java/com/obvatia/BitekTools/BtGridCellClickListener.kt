package com.obvatia.BitekTools

import android.app.Activity
import android.view.View
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.interpreter

class BtGridCellClickListener(private val outer: BtGridCellHandler) : View.OnClickListener {
    override fun onClick(v: View) {
        // The clicked view's tag must be an Int row index into dataSet2, or the cast throws.
        outer.outer!!.outer!!.clickedCellIndex = v.tag as Int
        val grdOzellikList = outer.outer!!.outer!!.clickCellBaslik
        // clickedCellText is refreshed only when clickCellBaslik names a field. Otherwise it keeps
        // the previous click's value.
        if (grdOzellikList.length > 0) {
            val table = outer.outer!!.outer!!.dataSet2!![outer.outer!!.outer!!.clickedCellIndex] as BtGrid.Table
            val cclAlanIsmi = table.veriler[grdOzellikList]
            outer.outer!!.outer!!.clickedCellText = cclAlanIsmi.toString()
        }
        outer.outer!!.outer!!.clickedCellAllText = ""

        // Joins the row's value for every header field, giving for example "A|B|C|".
        for (i in outer.outer!!.outer!!.baslikSorguList!!.indices) {
            val cclAlanIsmi = outer.outer!!.outer!!.baslikSorguList!![i]
            val table = outer.outer!!.outer!!.dataSet2!![outer.outer!!.outer!!.clickedCellIndex] as BtGrid.Table
            val cclAlanText = table.veriler[cclAlanIsmi]
            outer.outer!!.outer!!.clickedCellAllText = outer.outer!!.outer!!.clickedCellAllText + cclAlanText + "|"
        }

        // Drops the trailing "|" left by the loop.
        outer.outer!!.outer!!.clickedCellAllText = GetString(outer.outer!!.outer!!.clickedCellAllText, 0, outer.outer!!.outer!!.clickedCellAllText.length - 1)

        if (outer.outer!!.outer!!.vbs) {
            if (outer.outer!!.outer!!.vbsScript.size > 0) {
                // Only the first OnBeforeDblClick entry runs, because vbsScript is indexed in step
                // with vbsEvent.
                for (i in outer.outer!!.outer!!.vbsEvent.indices) {
                    if (outer.outer!!.outer!!.vbsEvent[i] == "OnBeforeDblClick") {
                        val vbsMetin = outer.outer!!.outer!!.vbsScript[i] as String
                        if (vbsMetin.length > 0) {
                            interpreter.eval(outer.outer!!.outer!!.vbsScript[i] as String)
                        }
                        break
                    }
                }
            }
        }

        outer.outer!!.outer!!.mListener?.BtBeforeDblClick()

        // Polls every 500 ms until a BtAltForm context allows closing. Then it runs the
        // after-click script and listener on the UI thread.
        val thread = Thread(Runnable {
            if (outer.outer!!.outer!!.context is BtAltForm) {
                // Form kapatılabilir olana kadar bekle
                while (!(outer.outer!!.outer!!.context as BtAltForm).canClose) {
                    Thread.sleep(500)
                }
            }

            // The context must be an Activity here, or the cast throws.
            val act = outer.outer!!.outer!!.context as Activity
            act.runOnUiThread {
                if (outer.outer!!.outer!!.vbs) {
                    if (outer.outer!!.outer!!.vbsScript.size > 0) {
                        for (i in outer.outer!!.outer!!.vbsEvent.indices) {
                            if (outer.outer!!.outer!!.vbsEvent[i] == "OnAfterDblClick") {
                                val vbsMetin = outer.outer!!.outer!!.vbsScript[i] as String
                                if (vbsMetin.length > 0) {
                                    interpreter.eval(outer.outer!!.outer!!.vbsScript[i] as String)
                                }
                                break
                            }
                        }
                    }
                }

                outer.outer!!.outer!!.mListener?.BtAfterDblClick()
            }
        })
        thread.start()
    }
}
