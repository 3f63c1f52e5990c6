/*
 * Loads stock images for one group of MobDepoTransfer and attaches them to that group's stock
 * entries. The query reads the first document (SIRA_NO = 1) in ATBLBELGE for every stock whose
 * reference field matches the group code, runs through the web service, and waits for the reply.
 * Each BELGE_DOSYA is decoded into a bitmap, set on the stock found by GetStok, and that stock is
 * added to stokListeTotal under the group's description. Finally the adapter refresh is posted to
 * the UI thread and the progress indicator stops.
 */
package com.obvatia.atikerp

import android.graphics.BitmapFactory
import android.util.Base64
import com.obvatia.atikerp.adapters.HizliFaturaStok
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.hexStringToByteArray

class StokListeLoader(val transfer: MobDepoTransfer, val index: Int) : Runnable {
    override fun run() {
        transfer.ProgressStart("Lütfen Bekleyiniz...")
        val sq = BtQuery()
        sq.btUseWebServis = true
        sq.SQL.text = "SELECT BAGLI_KEYVALUE, ISNULL(BELGE_DOSYA, '') AS BELGE_DOSYA FROM ATBLBELGE WHERE BAGLI_TABLO = 'TBLSTOKSB' AND " +
                "BAGLI_KEYVALUE IN (\n"
        sq.SQL.Add("SELECT STOK_KODU FROM TBLSTOKSB WHERE 1=1\n")
        // DIGER matches stocks whose reference field is NULL or empty, since ISNULL maps NULL to
        // ''; any other code is compared literally with single quotes doubled.
        if (transfer.grupListe[index].kod  != "DIGER")
            sq.SQL.Add(" AND ISNULL(${transfer.referansKodu}, '') = '${transfer.grupListe[index].kod.replace("'", "''")}'\n")
        else
            sq.SQL.Add(" AND ISNULL(${transfer.referansKodu}, '') = ''\n")
        sq.SQL.Add(")\n")
        sq.SQL.Add(" AND SIRA_NO = 1")
        sq.Open()
        // Polls every 50 ms until serviceCheck reports the service reply.
        while(!sq.serviceCheck) {
            Thread.sleep(50)
        }
        if(sq.Found()) {
            if(sq.Found()) {
                sq.First()
                for (i in 0 until sq.RecordCount()) {
                    // StrHexMi chooses the decoder: hex text goes through hexStringToByteArray,
                    // anything else is read as Base64.
                    if (StrHexMi(sq.FieldByName("BELGE_DOSYA").AsString())) {
                        val decoded = hexStringToByteArray(sq.FieldByName("BELGE_DOSYA").AsString())
                        val bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                        val stok = transfer.GetStok(sq.FieldByName("BAGLI_KEYVALUE").AsString())
                        // Rows whose key matches no stock from GetStok are skipped.
                        if (stok != null) {
                            stok.bitmap = bitmap
                            // The group's list is created on first use, keyed by aciklama rather
                            // than kod.
                            if (transfer.stokListeTotal[transfer.grupListe[index].aciklama] == null)
                                transfer.stokListeTotal[transfer.grupListe[index].aciklama] = ArrayList<HizliFaturaStok>()
                            // contains keeps a stock from being added twice to the same group
                            // list.
                            if (!(transfer.stokListeTotal[transfer.grupListe[index].aciklama] as ArrayList<HizliFaturaStok>).contains(stok))
                                (transfer.stokListeTotal[transfer.grupListe[index].aciklama] as ArrayList<HizliFaturaStok>).add(stok)
                        }
                    } else {
                        val decoded = Base64.decode(sq.FieldByName("BELGE_DOSYA").AsString(), Base64.DEFAULT)
                        val bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                        val stok = transfer.GetStok(sq.FieldByName("BAGLI_KEYVALUE").AsString())
                        if (stok != null) {
                            stok.bitmap = bitmap
                            if (transfer.stokListeTotal[transfer.grupListe[index].aciklama] == null)
                                transfer.stokListeTotal[transfer.grupListe[index].aciklama] =
                                    ArrayList<HizliFaturaStok>()
                            if (!(transfer.stokListeTotal[transfer.grupListe[index].aciklama] as ArrayList<HizliFaturaStok>).contains(
                                    stok
                                )
                            )
                                (transfer.stokListeTotal[transfer.grupListe[index].aciklama] as ArrayList<HizliFaturaStok>).add(
                                    stok
                                )
                        }
                    }
                    sq.Next()
                }
            }
        }
        transfer.runOnUiThread(StokListeAdapterRefresh(this))
        transfer.ProgressStop()
    }
}
