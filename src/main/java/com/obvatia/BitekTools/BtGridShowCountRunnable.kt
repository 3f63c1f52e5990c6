/*
 * Runs after a load that found records: it hides the no-records label and writes the grid's
 * RecordCount, followed by the localized record word, into lblKayitAdet.
 */
package com.obvatia.BitekTools

import android.view.View
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.appContext

class BtGridShowCountRunnable(private val outer: BtGridOpenTask) : Runnable {

    override fun run() {
        val btLabel = outer.outer.findViewById<BtLabel>(R.id.lblKayitBulunamadi)
        btLabel.visibility = View.INVISIBLE

        val label = outer.outer.lblKayitAdet
        label?.text = outer.outer.RecordCount().toString() + " " + appContext!!.getString(R.string.Kayit)
    }
}
