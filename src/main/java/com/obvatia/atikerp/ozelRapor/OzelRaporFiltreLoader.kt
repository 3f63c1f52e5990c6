/*
 * Loads one custom report's settings on a background thread and writes them into fields of the
 * owning OzelRaporFiltre. Three web-service queries run in order: the info text and linked-report
 * list (which also set the grid's menu items), then the data SQL, group-by text, filter fields and
 * STABLE value, then the field-title lines. The result of the third query is also stored in the
 * local TBLRAPORLAR table. UpdateUiRunnable is posted to the UI thread only after all three
 * finish, so it sees the filter fully filled.
 */
package com.obvatia.atikerp.ozelRapor

import com.obvatia.BitekTools.BtGrid
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.AradakileriGetir
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriString

internal class OzelRaporFiltreLoader(internal val filtre: OzelRaporFiltre) : Runnable {
    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal; O'Neil becomes
     * O''Neil. A null argument becomes the text "null".
     */
    private fun sqlMetin(deger: Any?): String = deger.toString().replace("'", "''")

    override fun run() {
        var sql : BtQuery = BtQuery()
        sql.setBtUseWebServis(true)
        sql.getSQL().setText("SELECT PARAM, VALUE_TEXT FROM DBO.PRGFN_PROGPARAMOKU(" + KayitliVeriString("ProgramKodu") +
                ", '" + sqlMetin(KayitliVeriString("OzelRaporKod")) + "', 0) WHERE PARAM IN ('ACIKLAMALAR', 'RAPOR_LINK_RAPORLAR')" )
        sql.Open()
        // Open returns before the result is ready. The loop polls every 50 ms, and no field is
        // read until the service reports completion.
        while (!sql.getServiceCheck())
            Thread.sleep(50)

        if (sql.Found())
        {
            val count = sql.RecordCount()
            for (i in 0 until count) {
                // Matching on PARAM lets rows arrive in any order. A parameter with no row leaves
                // its field at its previous value.
                when (sql.getFieldByName("PARAM")) {
                    "RAPOR_LINK_RAPORLAR" -> this.filtre.raporLinkRaporlar = sql.getFieldByName("VALUE_TEXT")
                    "ACIKLAMALAR" -> this.filtre.info = sql.getFieldByName("VALUE_TEXT")
                }
                sql.Next()
            }
        }


        // Rapor Linkleri
        if (this.filtre.raporLinkRaporlar.isNotEmpty()) {
            var link = "";
            // Each newline-separated entry adds the first item AradakileriGetir returns for '('
            // and ')', followed by ';'. The grid's menu items are built from the joined text.
            for (r : String in BtDelimitter(this.filtre.raporLinkRaporlar, '\n')) {
                link += AradakileriGetir(r, '(', ')')[0] + ";"
            }

            val grd = this.filtre.findViewById<BtGrid>(R.id.GrdOzelRapor);
            grd.menuItemsStr = GetString(link, 0, link.length -1);
        }






        // Second query, same polling pattern: the data SQL, group-by text, filter fields and
        // STABLE value come from ATBLPROGPRMS for this report code.
        sql = BtQuery()
        sql.setBtUseWebServis(true)
        sql.getSQL().setText("SELECT PARAM, VALUE_TEXT, VALUE_STR FROM ATBLPROGPRMS WHERE MODUL = '" + sqlMetin(KayitliVeriString("OzelRaporKod")) + "' AND SUBE_KODU = '0' AND PROGRAM_KODU = " + KayitliVeriString("ProgramKodu") + " AND PARAM IN ('DATASQL', 'GROUPBY_TEXT', 'FILTRE_SAHALAR', 'STABLE')" )
        sql.Open()
        while (!sql.getServiceCheck())
            Thread.sleep(50)

        if (sql.Found())
        {
            val count = sql.RecordCount()
            for (i in 0 until count) {
                when (sql.getFieldByName("PARAM")) {
                    "DATASQL" -> this.filtre.dataSQL = sql.getFieldByName("VALUE_TEXT")
                    "GROUPBY_TEXT" -> this.filtre.groupByText = sql.getFieldByName("VALUE_TEXT")
                    "FILTRE_SAHALAR" -> this.filtre.filtreSahalar = sql.getFieldByName("VALUE_TEXT")
                    "STABLE" -> this.filtre.stable = sql.getFieldByName("VALUE_STR")
                }
                sql.Next()
            }
        }

        // Saha Başlık
        val modul = KayitliVeriString("OzelRaporKod")
        val progKodu = KayitliVeriString("ProgramKodu")
        sql = BtQuery()
        sql.setBtUseWebServis(true)
        sql.getSQL().setText("SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE MODUL = '" + sqlMetin(modul) + "' AND SUBE_KODU = '0' AND PROGRAM_KODU = " + progKodu + " AND PARAM = 'SAHA_BASLIK'" )
        sql.Open()
        while (!sql.getServiceCheck())
            Thread.sleep(50)

        if (sql.Found())
        {
            val sahalar = BtQuery()
            sahalar.setBtUseWebServis(true)
            sahalar.getSQL().setText("")

            // Bir önceki Değerini Temizle
            val dbName = KayitliVeriString("DBName")
            // Any earlier SAHA_BASLIK row for this report name and code is deleted before the
            // insert, so repeated loads do not pile up rows. The insert stores the query's
            // compressed data and schema.
            val bitekQuery = BtQuery(dbName)
            bitekQuery.Delete("TBLRAPORLAR", "RAPOR_ADI = '" + sqlMetin(KayitliVeriString("OzelRapor")) + "' AND RAPOR_KODU = '" + sqlMetin(KayitliVeriString("OzelRaporKod")) + "' AND RAPOR_TIPI = 'OZEL_RAPOR_SAHA_BASLIK'")
            bitekQuery.getSQL().setText("INSERT INTO TBLRAPORLAR(RAPOR_TIPI, RAPOR_ADI, RAPOR_KODU, DATASET, SCHEMA) VALUES('OZEL_RAPOR_SAHA_BASLIK', '" + sqlMetin(KayitliVeriString("OzelRapor")) + "', '" + sqlMetin(KayitliVeriString("OzelRaporKod")) + "', '" + sqlMetin(sql.getCompressData()) + "', '" + sqlMetin(sql.getCompressSchema()) + "')")
            bitekQuery.ExecSQL()

            val sahalar2 = BtDelimitter(sql.getFieldByName("VALUE_TEXT"), '\n')
            // The range stops at size - 2, so the last element is not read. With fewer than two
            // elements the range is empty.
            for (i in 0..sahalar2.size - 2)
            {
                val saha = sahalar2[i]
                // Each line must contain '=': the part before it is the query field and the part
                // after it is the title. A line without it is skipped.
                val ttt = BtDelimitter(saha, '=')
                if (ttt.size < 2) continue
                val aaa = "cc --->$ttt"
                println(aaa)

                // The four lists grow together, one entry per accepted line, so index i in each
                // refers to the same field. The def* copies keep the loaded defaults apart from
                // the working lists, and detaySatir starts at 0 for every field.
                this.filtre.sahaBaslikSorgu.add(ttt[0])
                this.filtre.sahaBaslikText.add(ttt[1])

                // Varsayılan değerler ayrıca saklanır
                this.filtre.defSahaBaslikSorgu.add(ttt[0])
                this.filtre.defSahaBaslikText.add(ttt[1])

                this.filtre.detaySatir.add(0)

                // Each field name also gets an empty value in the table's veriler map. A repeated
                // field name replaces the earlier entry there but still adds a second list entry.
                val satirText = filtre.table.veriler
                satirText.put(ttt[0], "")
            }
        }

        this.filtre.runOnUiThread(UpdateUiRunnable(this));
    }
}
