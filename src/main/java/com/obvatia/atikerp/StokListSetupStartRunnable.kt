/*
 * Shows the stock-loading progress indicator before the query starts.
 */
package com.obvatia.atikerp

internal class StokListSetupStartRunnable(
    private val outer: StokListSetupRunnable
) : Runnable {
    override fun run() {
        outer.transfer.ProgressStart("Stoklar Düzenleniyor...")
    }
}
