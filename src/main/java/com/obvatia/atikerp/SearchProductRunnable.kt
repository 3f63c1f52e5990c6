/*
 * Searches the loaded stokList for a typed code and posts a found or not-found step through
 * runOnUiThread. A code that tartiliKontrol accepts skips the list search and goes to
 * tartiliStokEkle instead.
 */
package com.obvatia.atikerp

import kotlin.jvm.internal.Ref

internal class SearchProductRunnable(
    val transfer: TerminalDepoTransfer,
    private val arananKod: String
) : Runnable {
    override fun run() {
        // An empty code does nothing: there is no lookup and no UI step.
        if(arananKod.length > 0) {
            val tartilmis = transfer.tartiliKontrol(arananKod)
            if (tartilmis) {
                transfer.tartiliStokEkle()
            } else {
                var isFound = false
                // Barcode or code may match as typed or after upper-casing either side
                loop@ for (i in 0..transfer.stokList.size-1) {
                    if (transfer.stokList[i].barcode == arananKod || transfer.stokList[i].code == arananKod ||
                        transfer.stokList[i].barcode == arananKod.toUpperCase() || transfer.stokList[i].code == arananKod.toUpperCase() ||
                        transfer.stokList[i].barcode.toUpperCase() == arananKod || transfer.stokList[i].code.toUpperCase() == arananKod
                    ) {
                        // The matching index is wrapped in an IntRef. The break means only the
                        // first match is used, so later duplicate barcodes or codes are never
                        // chosen.
                        transfer.runOnUiThread(SearchProductFoundRunnable(this, Ref.IntRef().apply { element = i }))
                        isFound = true
                        break@loop
                    }
                }
                // Not-found is posted only after the whole list was scanned with no match.
                if (!isFound) {
                    transfer.runOnUiThread(SearchProductNotFoundRunnable(this))
                }

            }

        }
    }
}
