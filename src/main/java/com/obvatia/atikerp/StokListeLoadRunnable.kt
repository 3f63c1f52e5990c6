/*
 * Loads the first stored image of every stock in the group at grupListe[index] through the web
 * service. Each image is decoded and attached to the stock returned by GetStok. That stock is then
 * recorded under the group's aciklama in stokListeTotal. When all rows are done, StokAdapter is
 * posted to the UI thread and progress is stopped.
 */
package com.obvatia.atikerp

import android.graphics.BitmapFactory
import android.util.Base64
import com.obvatia.atikerp.adapters.HizliFaturaGrup
import com.obvatia.atikerp.adapters.HizliFaturaStok
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.hexStringToByteArray

class StokListeLoadRunnable(val transfer: HizliDepoTransfer, private val index: Int) : Runnable {
    override fun run() {
        transfer.ProgressStart("Lütfen Bekleyiniz...")

        val firmaQuery = BtQuery()
        firmaQuery.btUseWebServis = true
        firmaQuery.SQL.setText("SELECT BAGLI_KEYVALUE, ISNULL(BELGE_DOSYA, '') AS BELGE_DOSYA FROM ATBLBELGE WHERE BAGLI_TABLO = 'TBLSTOKSB' AND BAGLI_KEYVALUE IN (\n")
        // "WHERE 1=1" lets the following filter always be appended with AND.
        firmaQuery.SQL.Add("SELECT STOK_KODU FROM TBLSTOKSB WHERE 1=1\n")

        // index must be a valid position in grupListe. Otherwise this throws
        // IndexOutOfBoundsException.
        val hizliFaturaGrup = transfer.grupListe[index]
        // referansKodu is inserted as a column name as it stands, and only the group code is
        // quoted. The group "DIGER" matches rows whose column is NULL or empty, since ISNULL maps
        // NULL to ''.
        if(hizliFaturaGrup.kod != "DIGER")
            firmaQuery.SQL.Add(" AND ISNULL(" + transfer.referansKodu + ", '') = '" + hizliFaturaGrup.kod.replace("'", "''") + "'\n")
        else
            firmaQuery.SQL.Add(" AND ISNULL(" + transfer.referansKodu + ", '') = ''\n")

        firmaQuery.SQL.Add(")\n")
        firmaQuery.SQL.Add(" AND SIRA_NO = 1")
        firmaQuery.Open()

        // wait for the web service response
        while (!firmaQuery.serviceCheck) {
            // Polls every 50 ms until the web service response has arrived.
            Thread.sleep(50)
        }

        if(firmaQuery.Found()) {
            if(firmaQuery.Found()) {
                // The cursor is reset to the first row, and Next advances it after each pass. With
                // 3 records, i runs 0, 1 and 2, and each pass reads the current row.
                firmaQuery.First()
                for (i in 0 until firmaQuery.RecordCount()) {
                    if (StrHexMi(firmaQuery.FieldByName("BELGE_DOSYA").AsString())) {
                        val binBytes = hexStringToByteArray(firmaQuery.FieldByName("BELGE_DOSYA").AsString())
                        val btmap = BitmapFactory.decodeByteArray(binBytes, 0, binBytes.size)

                        // Rows whose BAGLI_KEYVALUE yields no stock from GetStok are skipped.
                        val stk = transfer.GetStok(firmaQuery.FieldByName("BAGLI_KEYVALUE").AsString())
                        if (stk != null) {
                            stk.bitmap = btmap
                            addStok(stk)
                        }
                    } else {
                        val binBytes = Base64.decode(firmaQuery.FieldByName("BELGE_DOSYA").AsString(), 0)
                        val btmap = BitmapFactory.decodeByteArray(binBytes, 0, binBytes.size)

                        val stk = transfer.GetStok(firmaQuery.FieldByName("BAGLI_KEYVALUE").AsString())
                        if (stk != null) {
                            stk.bitmap = btmap
                            addStok(stk)
                        }
                    }
                    firmaQuery.Next()
                }
            }
        }

        // The adapter refresh is posted before ProgressStop is called.
        transfer.runOnUiThread(StokListeAdapterRunnable(this))
        transfer.ProgressStop()
    }

    /**
     * Adds stk to the list keyed by the group's aciklama, creating that list on first use. The
     * contains check means that loading the same group again adds no entry already present.
     */
    private fun addStok(stk: HizliFaturaStok)
    {
        val gr = transfer.grupListe[index]
        val grup = gr.aciklama
        if(transfer.stokListeTotal[grup] == null)
            transfer.stokListeTotal[grup] = arrayListOf<HizliFaturaStok>()

        if(!transfer.stokListeTotal[grup]!!.contains(stk))
            transfer.stokListeTotal[grup]!!.add(stk)
    }

}
