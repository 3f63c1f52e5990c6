/*
 * Completes a check. It then waits until the stored AnlıkAktarım flag turns true before hiding the
 * progress display.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.VeriKaydetBool

class TartiliKontrolFinishRunnable(val owner: TartiliKontrolRunnable) : Runnable {
    override fun run() {
        // If donus.element is false, the barcode is searched and the flag is set immediately. If
        // it is true, only the barcode field is cleared and the flag is left as stored.
        if(!owner.donus.element) {
            owner.transfer.StokAra(owner.barkodKodu)
            VeriKaydetBool(true, "AnlıkAktarım")
        }
        if(owner.donus.element)
            owner.transfer.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).setText("")
        // Polls every 500 ms, blocking the calling thread until the flag reads true.
        while(!KayitliVeriBool("AnlıkAktarım")) {
            Thread.sleep(500)
        }
        owner.transfer.ProgressStop()
    }
}
