/*
 * Background body of the report button: calls filtre.Raporla.
 */
package com.obvatia.atikerp.ozelRapor

internal class RaporlaArkaPlan(private val dugme: RaporlaDugmesi) : Runnable {
    override fun run() {
        dugme.filtre.Raporla()
    }
}
