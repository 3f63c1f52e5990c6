/*
 * Looks up the stored image for one stock code, attaches it to that stock and files the stock
 * under its group before the result is shown. It runs on a worker thread because it blocks on the
 * query. The web-service query is polled until serviceCheck turns true. The picture text is
 * decoded as hex or Base64, and the stock from GetStok is added to stokListeTotal under the
 * GRUP_ACIKLAMA of the current stokKoduQ record. Finally StokAraBarkodRunnable is posted to the UI
 * thread.
 */
package com.obvatia.atikerp

import android.graphics.BitmapFactory
import android.util.Base64
import com.obvatia.atikerp.adapters.HizliFaturaStok
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.hexStringToByteArray

class StokAraLoader(val transfer: MobDepoTransfer, val arananKod: String, val stokKoduQ: BtQuery) : Runnable {
    override fun run() {
        transfer.ProgressStart("Lütfen Bekleyiniz...")
        val sq = BtQuery()
        sq.btUseWebServis = true
        // The IN subquery returns arananKod only if it exists in TBLSTOKSB, so attachments for
        // unknown codes are not matched; SIRA_NO = 1 limits the result to the first attachment.
        sq.SQL.text = "SELECT BAGLI_KEYVALUE, ISNULL(BELGE_DOSYA, '') AS BELGE_DOSYA FROM ATBLBELGE WHERE BAGLI_TABLO = 'TBLSTOKSB' AND " +
                      "BAGLI_KEYVALUE IN (\n"
        // Tek tırnaklar SQL literali içinde kaçırılır
        sq.SQL.Add("SELECT STOK_KODU FROM TBLSTOKSB WHERE 1=1 AND STOK_KODU = '${arananKod.replace("'", "''")}'\n")
        sq.SQL.Add(")\n")
        sq.SQL.Add(" AND SIRA_NO = 1")
        sq.Open()
        // The query completes asynchronously over the web service, so this thread waits in 50 ms
        // steps before reading results.
        while(!sq.serviceCheck) {
            Thread.sleep(50)
        }
        if(sq.Found()) {
            // Text that passes StrHexMi is decoded as hex, and anything else is treated as Base64.
            if(StrHexMi(sq.FieldByName("BELGE_DOSYA").AsString())) {
                val decoded = hexStringToByteArray(sq.FieldByName("BELGE_DOSYA").AsString())
                val bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                val stok = transfer.GetStok(sq.FieldByName("BAGLI_KEYVALUE").AsString())
                if(stok != null) {
                    stok.bitmap = bitmap
                    // The group key comes from stokKoduQ rather than sq, and a list is created the
                    // first time a group is seen.
                    if(transfer.stokListeTotal[stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString()] == null)
                        transfer.stokListeTotal[stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString()] = ArrayList<HizliFaturaStok>()
                    (transfer.stokListeTotal[stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString()] as ArrayList<HizliFaturaStok>).add(stok)
                }
            } else {
                val decoded = Base64.decode(sq.FieldByName("BELGE_DOSYA").AsString(), Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                val stok = transfer.GetStok(sq.FieldByName("BAGLI_KEYVALUE").AsString())
                if (stok != null) {
                    stok.bitmap = bitmap
                    if (transfer.stokListeTotal[stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString()] == null)
                        transfer.stokListeTotal[stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString()] =
                            ArrayList<HizliFaturaStok>()
                    (transfer.stokListeTotal[stokKoduQ.FieldByName("GRUP_ACIKLAMA").AsString()] as ArrayList<HizliFaturaStok>).add(
                        stok
                    )
                }
            }
        }
        transfer.ProgressStop()
        transfer.runOnUiThread(StokAraBarkodRunnable(this))
    }
}
