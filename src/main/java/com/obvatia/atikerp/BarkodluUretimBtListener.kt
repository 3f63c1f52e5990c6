/*
 * Checks that the stock code is filled and the quantity is above zero, then saves the item on a
 * worker thread behind a progress dialog and re-enables the item list on the UI thread. If either
 * check fails, it instead shows one message naming every empty field.
 */
package com.obvatia.atikerp

import android.widget.ListView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.getAppContext
import kotlinx.coroutines.runBlocking

class BarkodluUretimBtListener(mp: BarkodluUretim): BitekBtEventListener {
    private val _t = mp

    override fun BtAfterClick() {

        val degerStok = _t.findViewById<BtEdit>(R.id.STOK_KODU).BtDataText().length
        val degerMiktar = _t.findViewById<BtEdit>(R.id.GCMIK).GetAsFloat()

        // Both must hold: an empty stock code or a quantity of 0 or less goes to the message
        // branch.
        if (degerStok > 0 && degerMiktar > 0) {

                (getAppContext() as BtAltForm).ProgressStart("Kalem işleniyor...")

                var aThread = Thread(object : Runnable {
                override fun run() {
                    // runBlocking holds the worker thread until kalemKaydet returns, so the
                    // progress dialog stops only after the save finishes.
                    runBlocking {
                                _t.kalemKaydet()
                     }

                    _t.ProgressStop()

                    // Views may only be changed on the UI thread, so re-enabling the list is
                    // posted there.
                    _t.runOnUiThread(Runnable {
                        var listView = _t.findViewById<ListView>(R.id.lvUretimKalem)
                        listView.setEnabled(true)
                    })
                }
            })
            aThread.start()


        } else {

            var eksikAlanlar = ""

            // Each field is checked again, so the message names only the empty ones. With both
            // empty it reads "Stok Kodu alanı\nMiktar alanı\nBoş Olamaz!".
            if (_t.findViewById<BtEdit>(R.id.STOK_KODU).BtDataText().length == 0 )
                eksikAlanlar = eksikAlanlar + "Stok Kodu alanı\n"

            if (_t.findViewById<BtEdit>(R.id.GCMIK).GetAsFloat() <= 0)
                eksikAlanlar = eksikAlanlar + "Miktar alanı\n"

            eksikAlanlar = eksikAlanlar + "Boş Olamaz!"

            BtMes("${eksikAlanlar}")
        }
    }
}
