/*
 * Loads images for the stock items of one group and files those items under the group's
 * description in stokListeTotal. A query picks each stock's first stored document and goes through
 * the web service. The code waits for the answer, decodes each row into a bitmap and attaches it
 * to the matching stock object. It then posts StokAdapterRunnable to the UI thread and stops the
 * progress indicator.
 */
package com.obvatia.atikerp

import android.graphics.BitmapFactory
import android.util.Base64
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.hexStringToByteArray

class StokListeRunnable(
    val yeniFatura: YeniFatura,
    val index: Int,
) : Runnable {
    override fun run() {
        yeniFatura.ProgressStart("Lütfen Bekleyiniz...")
        val q = BtQuery()
        q.btUseWebServis = true
        // The outer query takes documents attached to TBLSTOKSB rows, and the subquery that opens
        // here limits them to the stock codes of the chosen group.
        q.sql.text =
            "SELECT BAGLI_KEYVALUE, ISNULL(BELGE_DOSYA, '') AS BELGE_DOSYA FROM ATBLBELGE WHERE BAGLI_TABLO = 'TBLSTOKSB' AND BAGLI_KEYVALUE IN (\n"
        q.sql.Add("SELECT STOK_KODU FROM TBLSTOKSB WHERE 1=1\n")
        // The DIGER group collects stocks whose reference column is null or empty, since ISNULL
        // turns null into an empty string.
        if (yeniFatura.grupListe[index].kod != "DIGER") {
            // referansKodu goes in as a column name, and single quotes in the group code are
            // doubled, so O'X becomes 'O''X'.
            q.sql.Add(" AND ISNULL(${yeniFatura.referansKodu}, '') = '${yeniFatura.grupListe[index].kod?.replace("'", "''")}'\n")
        } else {
            q.sql.Add(" AND ISNULL(${yeniFatura.referansKodu}, '') = ''\n")
        }
        q.sql.Add(")\n")
        // This closes the subquery, then keeps only the document with SIRA_NO 1 for each stock.
        q.sql.Add(" AND SIRA_NO = 1")
        q.Open()
        // Wait until the web service has answered the query
        while (!q.getServiceCheck()) {
            // This polls every 50 ms and blocks the calling thread until the service answers.
            Thread.sleep(50)
        }
        if (q.Found()) {
            if (q.Found()) {
                q.First()
                // Walks the result from the first row and advances with Next once per record.
                for (i in 0 until q.RecordCount()) {
                    // Stored images are either hex or Base64 encoded
                    if (StrHexMi(q.FieldByName("BELGE_DOSYA").AsString())) {
                        val byte = hexStringToByteArray(q.FieldByName("BELGE_DOSYA").AsString())
                        val bmp = BitmapFactory.decodeByteArray(byte, 0, byte.size)
                        // If a row's key matches no stock, its bitmap is decoded but dropped.
                        val stok = yeniFatura.GetStok(q.FieldByName("BAGLI_KEYVALUE").AsString())
                        if (stok != null) {
                            stok.bitmap = bmp
                            // The group's list is made on first use and keyed by the group
                            // description, not its code.
                            if (yeniFatura.stokListeTotal[yeniFatura.grupListe[index].aciklama] == null) {
                                yeniFatura.stokListeTotal[yeniFatura.grupListe[index].aciklama] =
                                    ArrayList()
                            }
                            // contains stops a stock from being listed twice if a row repeats it
                            // or the group was loaded before.
                            if (yeniFatura.stokListeTotal[yeniFatura.grupListe[index].aciklama]!!.contains(
                                    stok
                                )
                            ) {

                            } else {
                                yeniFatura.stokListeTotal[yeniFatura.grupListe[index].aciklama]!!.add(
                                    stok
                                )
                            }
                        }
                    } else {
                        // Flag 0 is the default Base64 decoding mode.
                        val byte = Base64.decode(q.FieldByName("BELGE_DOSYA").AsString(), 0)
                        val bmp = BitmapFactory.decodeByteArray(byte, 0, byte.size)
                        val stok = yeniFatura.GetStok(q.FieldByName("BAGLI_KEYVALUE").AsString())
                        if (stok != null) {
                            stok.bitmap = bmp
                            if (yeniFatura.stokListeTotal[yeniFatura.grupListe[index].aciklama] == null) {
                                yeniFatura.stokListeTotal[yeniFatura.grupListe[index].aciklama] =
                                    ArrayList()
                            }
                            if (yeniFatura.stokListeTotal[yeniFatura.grupListe[index].aciklama]!!.contains(
                                    stok
                                )
                            ) {

                            } else {
                                yeniFatura.stokListeTotal[yeniFatura.grupListe[index].aciklama]!!.add(
                                    stok
                                )
                            }
                        }
                    }
                    q.Next()
                }
            }
        }
        // Views may only be changed on the UI thread, so the adapter refresh is posted there
        // before the progress indicator stops.
        yeniFatura.runOnUiThread(
            StokAdapterRunnable(yeniFatura)
        )
        yeniFatura.ProgressStop()
    }
}
