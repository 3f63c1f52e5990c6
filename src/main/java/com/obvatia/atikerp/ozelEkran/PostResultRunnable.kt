/*
 * Reports the outcome of an update query that has already answered. An errorCode of "0" shows the
 * updated-record message, clears the data-entry panel and reloads the grid; any other code shows
 * the query's error message. Both paths stop the progress indicator.
 */
package com.obvatia.atikerp.ozelEkran

import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery

internal class PostResultRunnable internal constructor(
    private val outer: BtBeforePostRunnable,
    private val query: BtQuery
) :
    Runnable {
    override fun run() {
        if (query.errorCode == "0") {
            outer.outer.outer.runOnUiThread {
                outer.outer.outer.ProgressStop()
                outer.outer.outer.kayitKontrol = true
                BtMes(
                    outer.outer.outer.getString(R.string.Bilgi),
                    outer.outer.outer.getString(R.string.Kayit_Basariyla_Guncellendi)
                )
                (outer.outer.outer.findViewById(R.id.pnlVeriGiris) as BtPanel).BtClearValues()
                outer.outer.outer.kayitKontrol = false
            }
            (outer.outer.outer.findViewById(R.id.GrdVeriGiris) as BtGrid).Clear()
            (outer.outer.outer.findViewById(R.id.GrdVeriGiris) as BtGrid).Open()
        } else {
            outer.outer.outer.runOnUiThread {
                outer.outer.outer.ProgressStop()
                BtMes(outer.outer.outer.getString(R.string.Hata), query.errorMessage)
            }
        }
    }
}
