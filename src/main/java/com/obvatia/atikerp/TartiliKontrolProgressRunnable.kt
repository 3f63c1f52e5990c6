/*
 * Runnable that shows the "please wait" progress on the owner's MobDepoTransfer.
 */
package com.obvatia.atikerp

class TartiliKontrolProgressRunnable(val owner: TartiliKontrolRunnable) : Runnable {
    override fun run() {
        owner.transfer.ProgressStart("Lütfen Bekleyiniz...")
    }
}
