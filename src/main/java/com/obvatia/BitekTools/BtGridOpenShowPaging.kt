/*
 * Finishes a load: it sets the paging arrows, shows the table and stops progress when grdProgress
 * is set.
 */
package com.obvatia.BitekTools

import android.view.View
import com.obvatia.bitekmobil.KayitliVeriInt

class BtGridOpenShowPaging(private val outer: BtGridOpenTask) : Runnable {
    override fun run() {
        // The arrows are left untouched only when kayitSinir is not positive and the saved
        // MaksimumGridSatir is 0.
        val simdimAritmetikPagingHesapla = outer.outer!!.kayitSinir <= 0 && KayitliVeriInt("MaksimumGridSatir", outer.outer!!.context!!) == 0
        if (!simdimAritmetikPagingHesapla) {
            val simdimAritmetikPaging = outer.outer!!.sayfaNo + 1
            val bolme = if (outer.outer!!.kayitSinir > 0) outer.outer!!.kayitSinir else KayitliVeriInt("MaksimumGridSatir", outer.outer!!.context!!)
            // For example, with sayfaNo 1 and a page size of 50, carpma is 100, so the right arrow
            // shows only if dataSet2 has more than 100 rows.
            val carpma = simdimAritmetikPaging * bolme

            if (carpma < outer.outer!!.dataSet2!!.size) {
                outer.outer!!.btnBtGridSag!!.visibility = View.VISIBLE
            } else {
                outer.outer!!.btnBtGridSag!!.visibility = View.INVISIBLE
            }

            // The left arrow shows on any page except the first.
            if (outer.outer!!.sayfaNo != 0) {
                outer.outer!!.btnBtGridSol!!.visibility = View.VISIBLE
            } else {
                outer.outer!!.btnBtGridSol!!.visibility = View.INVISIBLE
            }
        }
        outer.outer!!.tlBtGrid!!.visibility = View.VISIBLE

        if (outer.outer!!.grdProgress!!) {
            val context = outer.outer!!.context
            if (context is BtAltForm) {
                context.ProgressStop()
            } else {
                outer.outer!!.pbBtGrid!!.visibility = View.INVISIBLE
            }
        }
    }
}
