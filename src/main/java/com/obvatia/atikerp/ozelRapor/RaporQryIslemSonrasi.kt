/*
 * Calls RaporOlustur once RaporQryIslem has filled newDataSet; RaporQryIslem posts this to the UI
 * thread.
 */
package com.obvatia.atikerp.ozelRapor

internal class RaporQryIslemSonrasi(private val sorgu: RaporQryIslem) : Runnable {
    override fun run() {
        sorgu.filtre.RaporOlustur()
    }
}
