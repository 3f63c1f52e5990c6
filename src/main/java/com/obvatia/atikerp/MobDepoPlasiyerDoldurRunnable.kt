/*
 * Polls every 500 ms until the shared global salesperson name is set. It then writes the name into
 * PLASIYER_KODU on the UI thread, stores the record number in plasiyerKodu and resets both globals
 * to empty.
 */
package com.obvatia.atikerp

import android.widget.EditText
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class MobDepoPlasiyerDoldurRunnable(private val transfer: MobDepoTransfer) : Runnable {
    override fun run() {

        runBlocking {
            // Wait until a salesperson has been chosen
            while (MobDepoTransfer.GlobalPlasiyerOzelDepoBilgileri.globalPlasiyerOzelDepoAdi == "")
            {
                delay(500)
            }
            transfer.runOnUiThread {

                (transfer.findViewById<EditText>(R.id.PLASIYER_KODU)).setText("")

                (transfer.findViewById<EditText>(R.id.PLASIYER_KODU)).setText(MobDepoTransfer.GlobalPlasiyerOzelDepoBilgileri.globalPlasiyerOzelDepoAdi)
                // This is read before the globals are cleared below, and reversing that order
                // would store an empty code.
                plasiyerKodu=(MobDepoTransfer.GlobalPlasiyerOzelDepoBilgileri.globalPlasiyerOzelDepoRecNo)
                MobDepoTransfer.GlobalPlasiyerOzelDepoBilgileri.globalPlasiyerOzelDepoAdi = ""
                MobDepoTransfer.GlobalPlasiyerOzelDepoBilgileri.globalPlasiyerOzelDepoRecNo = ""
            }
        }

    }
}
