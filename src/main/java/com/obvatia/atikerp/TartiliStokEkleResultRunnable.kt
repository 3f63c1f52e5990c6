/*
 * Final UI step of a weighed add. It shows the not-found message only when no row matched, and it
 * always stops the progress indicator.
 */
package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMes

internal class TartiliStokEkleResultRunnable(
    private val outer: TartiliStokEkleRunnable
) : Runnable {
    override fun run() {
        if(!outer.stokBulundu.element) {
            BtMes("Aranan Stok Bulunamadı...", null, null,
                TartiliStokEkleNotFoundListener()
            )
        }
        outer.transfer.ProgressStop()
    }
}
