/*
 * Fetches the first stored image (SIRA_NO = 1) for one searched stock code through the web
 * service. The image is decoded to a bitmap and attached to the matching stock from GetStok. That
 * stock is then added to stokListeTotal under the group description taken from stokKoduQ.
 * Afterwards progress is stopped and StokAraResetRunnable is posted to the UI thread.
 */
package com.obvatia.atikerp

import android.graphics.BitmapFactory
import android.util.Base64
import com.obvatia.atikerp.adapters.HizliFaturaStok
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.hexStringToByteArray

class StokAraSearchRunnable(val transfer: HizliDepoTransfer, private val arananKod: String, private val stokKoduQ: BtQuery) : Runnable {
    override fun run() {
        transfer.ProgressStart("Lütfen Bekleyiniz...")
        val firmaQuery = BtQuery()
        firmaQuery.btUseWebServis = true
        // ISNULL turns a missing BELGE_DOSYA into an empty string.
        firmaQuery.SQL.setText("SELECT BAGLI_KEYVALUE, ISNULL(BELGE_DOSYA, '') AS BELGE_DOSYA FROM ATBLBELGE WHERE BAGLI_TABLO = 'TBLSTOKSB' AND BAGLI_KEYVALUE IN (\n")
        // Single quotes are doubled so that a code like O'K stays inside the SQL literal as
        // 'O''K'.
        firmaQuery.SQL.Add("SELECT STOK_KODU FROM TBLSTOKSB WHERE 1=1 AND STOK_KODU = '" + arananKod.replace("'", "''") + "'\n")
        firmaQuery.SQL.Add(")\n")
        firmaQuery.SQL.Add(" AND SIRA_NO = 1")
        firmaQuery.Open()

        // wait for the web service response
        while (!firmaQuery.serviceCheck) {
            // Polls every 50 ms and blocks the running thread until serviceCheck becomes true.
            Thread.sleep(50)
        }

        // Fields are read without moving the cursor, so at most one record is used.
        if(firmaQuery.Found()) {
            // StrHexMi selects the decoding. Hex text goes through hexStringToByteArray, and
            // anything else is treated as Base64 with default flags.
            if(StrHexMi(firmaQuery.FieldByName("BELGE_DOSYA").AsString())) {
                println("Jane Roe")
                val binBytes = hexStringToByteArray(firmaQuery.FieldByName("BELGE_DOSYA").AsString())
                // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable
                // image, so stk.bitmap can end up null.
                val btmap = BitmapFactory.decodeByteArray(binBytes, 0, binBytes.size)

                val stk = transfer.GetStok(firmaQuery.FieldByName("BAGLI_KEYVALUE").AsString())
                if(stk != null) {
                    stk.bitmap = btmap
                    // The group key comes from stokKoduQ's current row, not from firmaQuery.
                    val grup = stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString()
                    if(transfer.stokListeTotal[grup] == null)
                        transfer.stokListeTotal[grup] = arrayListOf<HizliFaturaStok>()
                    // Unlike addStok in StokListeLoadRunnable, nothing checks whether the stock is
                    // already in the list before adding it.
                    transfer.stokListeTotal[grup]!!.add(stk)
                }
            } else {
                println("John Doe")
                val binBytes = Base64.decode(firmaQuery.FieldByName("BELGE_DOSYA").AsString(), 0)
                val btmap = BitmapFactory.decodeByteArray(binBytes, 0, binBytes.size)

                val stk = transfer.GetStok(firmaQuery.FieldByName("BAGLI_KEYVALUE").AsString())
                if(stk != null) {
                    stk.bitmap = btmap
                    val grup = stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString()
                    if(transfer.stokListeTotal[grup] == null)
                        transfer.stokListeTotal[grup] = arrayListOf<HizliFaturaStok>()
                    transfer.stokListeTotal[grup]!!.add(stk)
                }
            }
        }

        // Progress is stopped from this thread before the reset is posted.
        transfer.ProgressStop()
        transfer.runOnUiThread(StokAraResetRunnable(this))
    }
}
