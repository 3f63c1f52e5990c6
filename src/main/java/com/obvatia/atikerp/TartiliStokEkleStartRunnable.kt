/*
 * Shows the adding-stock progress indicator, posted first by TartiliStokEkleRunnable.
 */
package com.obvatia.atikerp

internal class TartiliStokEkleStartRunnable(
    private val outer: TartiliStokEkleRunnable
) : Runnable {
    override fun run() {
        outer.transfer.ProgressStart("Stok Ekleniyor...")
    }
}
