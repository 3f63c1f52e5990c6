/*
 * Prepares a custom screen's table metadata on a background thread by running a chain of
 * web-service queries, each polled until it answers. It reads the table name from the program
 * parameters for form 'UF_' plus formKodu, then confirms the table exists in the company catalog.
 * It stores the key columns in keyStr, taken from the unique primary key index or else from
 * SP_PKEYS. Only when the table was found does it flag a REC_LOCATION column and load the field
 * definitions, which it hands to OzelEkranTabLoadTask on the UI thread.
 */
package com.obvatia.atikerp.ozelEkran

import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtUpCase
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.StringPos

internal class TableLoader(internal val tab: OzelEkranTab) : Runnable {
    override fun run() {
        var deger = ""
        val erpIslem = BtQuery()
        erpIslem.btUseWebServis = true
        val qrYekranSorgu = erpIslem.sql
        deger =
            "SELECT VALUE_STR FROM DBO.PRGFN_PROGPARAMOKU(" + KayitliVeriString("ProgramKodu") + ", 'UF_${tab.formKodu}', 0) WHERE PARAM = 'EKRAN_TABLO'"
        qrYekranSorgu.text = deger
        erpIslem.Open()
        // Wait until the web service has answered
        while (!erpIslem.serviceCheck) Thread.sleep(50)
        // If the parameter row is missing, the table checks and field loading are all skipped,
        // because this file sets tabloKontrol only in the found-table branch below.
        if (erpIslem.Found()) {
            deger = erpIslem.getFieldByName("VALUE_STR")
            tab.ekranTablo = deger
            val qrSql = BtQuery()
            qrSql.btUseWebServis = true
            val sqlStr = qrSql.sql
            sqlStr.text =
                "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = '${tab.ekranTablo}' AND TABLE_CATALOG = '${KayitliVeriString(
                    "Sirket"
                )}'"
            qrSql.Open()
            while (!qrSql.serviceCheck) Thread.sleep(50)
            // A table missing from the catalog named by the saved 'Sirket' value stops here with a
            // message. tabloKontrol is not set, so no fields are loaded.
            if (!qrSql.Found()) {
                // Closes the screen once the message is confirmed
                val mListener = object : BtMesEventListener {
                    override fun BtMesTamamClick() {
                        tab.finish()
                    }
                }
                tab.runOnUiThread {
                    deger = tab.getString(R.string.Mesaj)
                    BtMes(
                        deger,
                        tab.getString(R.string.Tablo_Bulunamadi_Hata_Mesaj) + tab.ekranTablo,
                        mListener = mListener
                    )
                }
            } else {
                tab.tabloKontrol = true
                val qrIndex = BtQuery()
                qrIndex.btUseWebServis = true
                qrIndex.sql.text = "EXEC SP_HELPINDEX ${tab.ekranTablo}"
                qrIndex.Open()
                while (!qrIndex.serviceCheck) Thread.sleep(50)
                if (qrIndex.Found()) {
                    // Take the key columns of the unique primary key index
                    for (i in 0 until qrIndex.RecordCount()) {
                        // An index counts only when its description contains both UNIQUE and
                        // PRIMARY KEY, compared case-insensitively. If several rows match, the
                        // index_keys of the last one wins.
                        if ((StringPos(BtUpCase("unique"), BtUpCase(qrIndex.getFieldByName("index_description"))) > 0) && (StringPos(BtUpCase("primary key"), BtUpCase(qrIndex.getFieldByName("index_description"))) > 0)
                        )
                            tab.keyStr = qrIndex.getFieldByName("index_keys")
                        qrIndex.Next()
                    }
                }
                // Fallback when no such index was found: key column names are joined with commas,
                // so ID and KOD give 'ID,KOD,' before the trim below.
                if (tab.keyStr.length == 0) {
                    val qrKeys = BtQuery()
                    qrKeys.btUseWebServis = true
                    qrKeys.sql.text = "EXEC SP_PKEYS ${tab.ekranTablo}"
                    qrKeys.Open()
                    while (!qrKeys.serviceCheck) Thread.sleep(50)
                    if (qrKeys.Found()) {
                        for (i in 0 until qrKeys.RecordCount()) {
                            tab.keyStr = "${tab.keyStr}${qrKeys.getFieldByName("COLUMN_NAME")},"
                            qrKeys.Next()
                        }
                    }
                    // Drop the trailing comma
                    tab.keyStr = GetString(tab.keyStr, 0, tab.keyStr.length - 1)
                }
            }
        }
        if (tab.tabloKontrol) {
            val qrSql = BtQuery()
            qrSql.btUseWebServis = true
            val sqlStr = qrSql.sql
            sqlStr.text =
                "SELECT COLUMN_NAME FROM ${KayitliVeriString("Sirket")}.INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = N'${tab.ekranTablo}'"
            qrSql.Open()
            while (!qrSql.serviceCheck) Thread.sleep(50)
            if (qrSql.Found()) {
                for (i in 0 until qrSql.RecordCount()) {
                    // Stops at the first REC_LOCATION column; locationKontrol is set true only
                    // here.
                    if (qrSql.getFieldByName("COLUMN_NAME") == "REC_LOCATION") {
                        tab.locationKontrol = true
                        break
                    }
                    qrSql.Next()
                }
            }
            val qrSqlAlanlar = BtQuery()
            qrSqlAlanlar.btUseWebServis = true
            val sqlAlanlar = qrSqlAlanlar.sql
            // Field definitions come back in SAHA_SIRANO order, and that order is passed on to
            // OzelEkranTabLoadTask.
            sqlAlanlar.text =
                "SELECT SAHA_ADI, SAHA_BASLIK, SAHA_ANAHTARMI, SAHA_GIRIS_TIPI, SAHA_VERI_TIPI, SAHA_VERI_BOYU, SAHA_VERI_ONDALIK_TIPI, SAHA_VERI_ONDALIK, SAHA_REHBER_SQL, \n" +
                        "REHBER_DONEN_SAHA, SAHA_LISTE_FIELDS, SAHA_LISTE_TABLO, SAHA_LISTE_ITEMS, SAHA_SALT_OKUNUR, SAHA_BOS_GECILIR, SAHA_AKTIFLIK, SAHA_ONDEGER, SAHA_GORUNUR \n" +
                        "FROM TBLOZELKAYIT WHERE FORM_KODU = '${tab.formKodu}' ORDER BY SAHA_SIRANO"
            println("qRYeKRANsORGU --- >" + qrSqlAlanlar.sql.text)
            qrSqlAlanlar.Open()
            while (!qrSqlAlanlar.serviceCheck) Thread.sleep(50)
            if (qrSqlAlanlar.Found()) {
                // The query is handed over already answered, and only when it found at least one
                // field row.
                tab.runOnUiThread(OzelEkranTabLoadTask(this, qrSqlAlanlar))
            }
        }

    }
}
