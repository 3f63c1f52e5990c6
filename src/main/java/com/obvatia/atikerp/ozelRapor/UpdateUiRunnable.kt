package com.obvatia.atikerp.ozelRapor

// UI half of OzelRaporFiltreLoader: builds the filter fields from the loaded report definition.
internal class UpdateUiRunnable(private val loader: OzelRaporFiltreLoader) : Runnable {
    override fun run() {
        loader.filtre.FiltreOlustur()
    }
}
