package com.obvatia.atikerp.ozelRapor

import android.view.View

// Builds the report's filter fields again off the UI thread (as RaporlaDugmesi runs the report).
internal class FiltreOlusturDinleyici(val filtre: OzelRaporFiltre) : View.OnClickListener {
    override fun onClick(p0: View) {
        Thread(FiltreOlusturArkaPlan(this)).start()
    }
}
