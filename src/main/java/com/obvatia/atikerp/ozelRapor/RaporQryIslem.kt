/*
 * Runs filtre.raporSorgu through the web service and turns the answer into filtre.newDataSet. It
 * first resets the working header lists from their defaults and clears the old rows, then polls
 * until the service answers. On a hit, it writes the compressed result back to the report's
 * TBLRAPORLAR row. It then fills one Table per record, keyed by header, and posts
 * RaporQryIslemSonrasi so that RaporOlustur runs on the UI thread. ProgressStop is called whether
 * or not anything was found.
 */
package com.obvatia.atikerp.ozelRapor

import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import java.text.SimpleDateFormat
import java.util.Calendar

internal class RaporQryIslem(val filtre: OzelRaporFiltre) : Runnable {
    override fun run() {
        // Reset on each run because every row built below stores one value per entry of
        // sahaBaslikSorgu.
        filtre.sahaBaslikSorgu.clear()
        filtre.sahaBaslikText.clear()
        for (s in filtre.defSahaBaslikSorgu) {
            filtre.sahaBaslikSorgu.add(s)
        }
        for (s in filtre.defSahaBaslikText) {
            filtre.sahaBaslikText.add(s)
        }
        filtre.newDataSet.clear()
        val query = BtQuery()
        query.btUseWebServis = true
        query.SQL.setText(filtre.raporSorgu)

        var s = "new raporSorgu ---- > " + filtre.raporSorgu

        println(s)

        // The grid is given the same SQL text as this query.
        filtre.findViewById<com.obvatia.BitekTools.BtGrid>(R.id.GrdOzelRapor).btSQL.setText(filtre.raporSorgu)

        query.Open()
        // Wait until the web service has answered
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        // When nothing is found, the report row is not updated, newDataSet stays empty and
        // RaporOlustur is not called.
        if (query.Found()) {
            val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
            val calendar = Calendar.getInstance()
            val s1 = simpleDateFormat.format(calendar.time)
            val query1 = BtQuery(KayitliVeriString("DBName"))
            // Stores the compressed column types, data and schema, with the fetch time, in the row
            // matched by the saved OzelRapor name and OzelRaporKod. sqlMetin doubles each quote,
            // so a value a'b is written as a''b.
            query1.SQL.setText("UPDATE TBLRAPORLAR SET KOLONTIP = '" + sqlMetin(query.getCompressKolonTip()) + "', DATASET = '" + sqlMetin(query.getCompressData()) + "', SCHEMA = '" + sqlMetin(query.getCompressSchema()) + "', TARIH = '" + sqlMetin(s1) + "' WHERE RAPOR_ADI = '" + sqlMetin(KayitliVeriString("OzelRapor")) + "' AND RAPOR_KODU = '" + sqlMetin(KayitliVeriString("OzelRaporKod")) + "' AND RAPOR_TIPI = 'OZEL_RAPOR'")
            query1.ExecSQL()
            filtre.kolonTipDataSet = query.KolonTipList()
            filtre.newDataSet.clear()
            s = "<>" + query.RecordCount()
            println(s)
            val recordCount = query.RecordCount()
            for (i in 0 until recordCount) {
                val table = OzelRaporFiltre.Table()
                for (str in filtre.sahaBaslikSorgu) {
                    val veriler = table.veriler
                    // Null fields become an empty string, so each Table has a key for every
                    // header.
                    veriler[str] = if (query.FieldIsNull(str)) "" else query.getFieldByName(str)
                }
                filtre.newDataSet.add(table)
                query.Next()
            }
            filtre.runOnUiThread(RaporQryIslemSonrasi(this))
        }
        filtre.ProgressStop()
    }

    /**
     * Converts the value to text and doubles each single quote so it fits inside a quoted SQL
     * literal; a null gives the text null.
     */
    private fun sqlMetin(deger: Any?): String {
        return deger.toString().replace("'", "''")
    }
}
