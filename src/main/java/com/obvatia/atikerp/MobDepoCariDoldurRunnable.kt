/*
 * Runs off the UI thread, polling every 500 ms until the shared global depot name is non-empty.
 * Then, on the UI thread, it writes that name into VEREN_CARI, copies the record number into
 * verenCariKodu and clears both globals.
 */
package com.obvatia.atikerp

import android.view.View
import android.widget.EditText
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class MobDepoCariDoldurRunnable(private val transfer: MobDepoTransfer) : Runnable {
    override fun run() {

        // runBlocking holds the calling thread for the whole wait, and never returns if the name
        // stays empty.
        runBlocking {
            // Wait until a depot name has been chosen
            while (MobDepoTransfer.GlobalCariOzelDepoBilgileri.globalCariOzelDepoAdi == "")
            {
                delay(500)
            }
            transfer.runOnUiThread {
                System.out.println("hello kitty")
                transfer.findViewById<EditText>(R.id.VEREN_CARI).setText("")
                System.out.println("hello kitty3" + MobDepoTransfer.GlobalCariOzelDepoBilgileri.globalCariOzelDepoAdi)
                transfer.findViewById<EditText>(R.id.VEREN_CARI).setText(MobDepoTransfer.GlobalCariOzelDepoBilgileri.globalCariOzelDepoAdi)
                verenCariKodu=(MobDepoTransfer.GlobalCariOzelDepoBilgileri.globalCariOzelDepoRecNo)
                // Both globals are cleared only after being read, so a later run waits for a fresh
                // selection.
                MobDepoTransfer.GlobalCariOzelDepoBilgileri.globalCariOzelDepoAdi = ""
                MobDepoTransfer.GlobalCariOzelDepoBilgileri.globalCariOzelDepoRecNo = ""
                System.out.println("hello kitty 2")
            }
        }

    }
}
