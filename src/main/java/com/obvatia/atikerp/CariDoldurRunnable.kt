/*
 * Waits on this thread, checking every 500 ms, until the shared customer record number is set,
 * then copies the shared code, name and record number into the invoice. It clears the shared
 * record number and name, then writes "name/code" into the CARI_KODU field on the UI thread.
 */
package com.obvatia.atikerp

import android.util.Log
import android.widget.EditText
import com.obvatia.atikerp.YeniFatura.GlobalCariYeniFaturaBilgileri.globalCariYeniFaturaAdi
import com.obvatia.atikerp.YeniFatura.GlobalCariYeniFaturaBilgileri.globalCariYeniFaturaKodu
import com.obvatia.atikerp.YeniFatura.GlobalCariYeniFaturaBilgileri.globalCariYeniFaturaRecNo
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class CariDoldurRunnable(private val fatura: YeniFatura) : Runnable {
    override fun run() {
        try {
            // runBlocking makes each delay block the calling thread, so this runnable belongs on a
            // worker thread, not the UI thread.
            runBlocking {
                // wait until a customer has been picked
                while (globalCariYeniFaturaRecNo == "") {
                    delay(500)
                }
                println("Kaan Girdi Buraya")
                fatura.cariKodu = globalCariYeniFaturaKodu
                fatura.cariAdi = globalCariYeniFaturaAdi
                fatura.cariRecNo = globalCariYeniFaturaRecNo
                while (globalCariYeniFaturaRecNo == "") {
                    delay(500)
                }
                // Once the shared record number is empty again, a later run of this runnable waits
                // for a new selection.
                globalCariYeniFaturaRecNo = ""
                globalCariYeniFaturaAdi = ""
                globalCariYeniFaturaRecNo = ""
                val CariKodu: EditText =
                    fatura.findViewById<EditText>(R.id.CARI_KODU)
                // post hands the setText call to the view's UI thread, since this code runs off
                // it.
                CariKodu.post {
                    CariKodu.setText("" + fatura.cariAdi + "/" + fatura.cariKodu + "")
                }
            }

        } catch (ie: java.lang.Exception) {
            Log.e("CariDoldurRunnable", "Cari bilgileri doldurulamadi", ie)
        }
    }
}
