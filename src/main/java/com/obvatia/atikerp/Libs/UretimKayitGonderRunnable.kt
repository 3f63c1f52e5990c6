package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.appContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking

/**
 * Runs the production record transfer on a worker thread and blocks that thread until the whole
 * transfer block finishes.
 */
internal class UretimKayitGonderRunnable(val kolonlar: String, val tablolar: String, val fatBelge: Ref.ObjectRef<String>) : Runnable {

    override fun run() {
        try {
            (appContext!! as BtAltForm).ProgressStart("Belgeler Aktarılıyor...\nLütfen Bekleyiniz..")
            val start = System.currentTimeMillis()
            // The start time in milliseconds is passed into the block.
            runBlocking { uretimKayitGonderBlok(this@UretimKayitGonderRunnable, start) }
        } catch (e: Exception) {
            // Hata yutulur, servis kontrolü finally içinde işaretlenir
        } finally {
            // The service check is set only when dbEsitleErrorKontrol is false, including
            // after a swallowed exception.
            if (!dbEsitleErrorKontrol)
                dbServiceCheck = true
        }
    }
}
