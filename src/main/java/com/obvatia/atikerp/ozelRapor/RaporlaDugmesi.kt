/*
 * Handles the report button by starting a new thread that runs Raporla, keeping that work off the
 * UI thread.
 */
package com.obvatia.atikerp.ozelRapor

import android.view.View

internal class RaporlaDugmesi(val filtre: OzelRaporFiltre) : View.OnClickListener {
    override fun onClick(p0: View) {
        val newfilRaporla = Thread(RaporlaArkaPlan(this))
        newfilRaporla.start()
    }
}
