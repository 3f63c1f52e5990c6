/*
 * Moves data between the device's local database and the web service in both directions. For
 * upload, kayitlariAktar copies each flagged row of a table into a service-side insert, leaving
 * out device-only columns, and marks the row as sent only when the service reports error code "0".
 * aktarimBaslat runs that upload over a list of tables on one background thread and records the
 * outcome. For download, tabloKur asks the service for a table's column list and hands it to
 * TabloEsitle, which rebuilds the local table, records its keys in TBLINFO and bulk-inserts the
 * rows. Both download functions return the sum of the MB that each service query reports.
 */
package com.obvatia.atikerp.Libs

import android.content.Context
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.ExecuteSQL
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.toStr
import kotlinx.coroutines.delay

// Anlık aktarım (cihaz → servis) ve veri tabanı kurulumu (servis → cihaz) işlevleri
private const val AKTARILACAK = "IFNULL(AKTAR_KONTROL, 0) = 1 AND IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(ATIKSE_KAYIT, 0) = 0 AND IFNULL(AKTARILDI, 0) = 0"
/**
 * These bookkeeping columns stay on the device and are never sent. Column names are upper-cased
 * before they are compared with this list.
 */
private val yerelAlanlar = listOf("RID", "REC_NO", "MOBIL_FLAG", "ATIKSE_KAYIT", "AKTAR_KONTROL", "AKTARILDI", "MOB_UID")

/**
 * Opens the database named by appInfo.appSirket on each call, binds p as the statement arguments
 * and closes the database afterwards.
 */
private fun yerelSQL(sql: String, vararg p: Any?) =
    appContext!!.openOrCreateDatabase(appInfo.appSirket, Context.MODE_PRIVATE, null).use { it.execSQL(sql, p) }

// Aktarılmak üzere işaretli (ya da [sart]'a uyan) satırları servise ekler, eklenenleri AKTARILDI = 1 yapar
internal fun kayitlariAktar(tablo: String, sart: String = AKTARILACAK) {
    val q = BtQuery()
    // rowid is read as RID so that the success update below targets exactly this row.
    q.SQL.text = "SELECT rowid AS RID, * FROM $tablo WHERE $sart"
    q.Open()
    for (i in 0 until q.RecordCount()) {
        val ekle = BtQuery()
        ekle.btUseWebServis = true
        ekle.zzTableName = tablo
        ekle.Insert()
        for (kolon in q.Fields().filter { it.uppercase() !in yerelAlanlar }) {
            // Field type 1 is sent as an integer, 2 as a float, and 3 and 4 as text. Columns of
            // any other type are left unset.
            when (q.GetFieldType(kolon)) {
                1 -> ekle.FieldByName(kolon).setAsInteger(q.FieldByName(kolon).AsInteger())
                // Whole values below 1e15 are sent as integer text, so 12.0 goes as "12" while
                // 12.5 stays a float.
                2 -> q.FieldByName(kolon).AsFloat().let { v -> if (v == Math.rint(v) && Math.abs(v) < 1e15) ekle.FieldByName(kolon).setAsString(v.toLong().toString()) else ekle.FieldByName(kolon).setAsFloat(v) }
                3, 4 -> ekle.FieldByName(kolon).setAsString(q.FieldByName(kolon).AsString())
            }
        }
        ekle.Post()
        // Post only starts the request. This loop polls every 50 ms until the service answers,
        // with no time limit, and blocks the calling thread meanwhile.
        while (!ekle.serviceCheck) Thread.sleep(50)
        // Only error code "0" flags the row. A failed row still matches AKTARILACAK and is sent
        // again on the next run.
        if (ekle.errorCode == "0") yerelSQL("UPDATE $tablo SET AKTARILDI = 1 WHERE rowid = ?", q.FieldByName("RID").AsInteger())
        q.Next()
    }
    q.Close()
}

// Tabloları arka planda aktarır; bitince (varsa) mesaj verir ve "AnlıkAktarım" bayrağını kurar
private fun aktarimBaslat(log: String, mesaj: String, vararg tablolar: String, sonra: Runnable? = null) {
    // Tables are sent one after another. The first exception skips the remaining tables, sonra and
    // islemLog, while the flag in finally is saved whether or not the run succeeded.
    Thread {
        try {
            tablolar.forEach { kayitlariAktar(it) }
            sonra?.run()
            islemLog = log
            // An empty mesaj, which belgeAktar passes when mesajGoster is false, shows no toast.
            if (mesaj.isNotEmpty()) (appContext as? BtAltForm)?.ToastMessage(mesaj)
        } catch (e: Exception) {
            (appContext as? BtAltForm)?.ToastMessage("Aktarım tamamlanamadı: ${e.message}")
        } finally {
            VeriKaydetBool(true, "AnlıkAktarım")
        }
    }.start()
}

fun KasaOnlineAktarim() = aktarimBaslat("Kasa Aktarım", "Kasa İşlemleri Tamamlandı...", "TBLKASAHR")

fun KrediKartiOnlineAktarim() = aktarimBaslat("Kredi Kartı Aktarım", "Kredi Kartı İşlemleri Tamamlandı...", "TBLBANKAKKHR")

fun belgeAktar(sbTablo: String, hrTablo: String, mesajGoster: Boolean = true) =
    aktarimBaslat("Belge Aktarım", if (mesajGoster) "Belge Aktarımı Tamamlandı..." else "", sbTablo, hrTablo)

/**
 * BankaOnlineAktarimTask runs on the same thread after the eight tables, and only if none of them
 * failed.
 */
fun BelgeleriAktar() = aktarimBaslat("Belge Aktarım", "Belgeler Aktarıldı...", "TBLFATSB", "TBLSTOKHR", "TBLSIPARSB", "TBLSIPARHR",
    "TBLTEKLIFSB", "TBLTEKLIFHR", "TBLKASAHR", "TBLBANKAKKHR", sonra = BankaOnlineAktarimTask)

fun BankaOnlineAktarim() = Thread(BankaOnlineAktarimTask).start()

fun SayimOnlineAktarim() = Thread(SayimOnlineAktarimRunnable).start()

fun FasonOnlineAktarim() = Thread(FasonOnlineAktarimTask).start()

// Bir tabloyu servisten cihaza kurar (tablo, TBLINFO kaydı, satırlar); aktarılan MB'yi döndürür, kurulamazsa mesaj verir
suspend fun TabloEsitle(table: String, columns: ArrayList<String>, transfer: Boolean, inputType: Boolean, paramItems: String, columnText: String, condition: String): Double {
    var mb = 0.0
    try {
        val tip = BtQuery()
        tip.btUseWebServis = true
        // TBLLOGINMAS is read under a different sirket value than the other tables, here and in
        // the two queries below.
        if (table == "TBLLOGINMAS") tip.sirket = "BITEK"
        tip.SQL.text = "SELECT TOP 1 * FROM $table"
        tip.Open()
        // Each service query in this function is awaited by suspending in 50 ms steps, and the MB
        // it reports is added to the result.
        while (!tip.serviceCheck) delay(50)
        mb += tip.totalMB
        val kolonlar = columns.filter { it.isNotEmpty() }
        // REC_NO becomes the INTEGER primary key. A column whose DetayKelimeKontrol against the
        // column type list gives 0 becomes REAL, and every other column becomes TEXT. The four
        // flag columns used by the upload side are always appended.
        ExecuteSQL("CREATE TABLE IF NOT EXISTS $table(" + kolonlar.joinToString("") { "$it ${if (it == "REC_NO") "INTEGER PRIMARY KEY" else if (it.DetayKelimeKontrol(tip.KolonTipList()) == 0) "REAL" else "TEXT"}, " } +
                "MOBIL_FLAG INTEGER, ATIKSE_KAYIT INTEGER, AKTAR_KONTROL INTEGER, AKTARILDI INTEGER)")
        // Existing rows are removed before any data arrives, so a failure further on leaves the
        // table empty.
        ExecuteSQL("DELETE FROM $table")

        val anahtar = BtQuery()
        anahtar.btUseWebServis = true
        if (table == "TBLLOGINMAS") anahtar.sirket = "BITEK"
        anahtar.SQL.text = "EXEC SP_PKEYS $table"
        anahtar.Open()
        while (!anahtar.serviceCheck) delay(50)
        mb += anahtar.totalMB
        val anahtarlar = ArrayList<String>()
        while (!anahtar.EOF()) { anahtarlar.add(anahtar.FieldByName("COLUMN_NAME").AsString()); anahtar.Next() }
        yerelSQL("DELETE FROM TBLINFO WHERE TABLE_NAME = ?", table)
        // TBLINFO keeps one row per table: the key list from SP_PKEYS, the transfer and input
        // flags stored as 1 or 0, the column text and paramItems.
        yerelSQL("INSERT INTO TBLINFO(TABLE_NAME, PRIMARY_LIST, SIL_TABLE, INT_3, FIELD_LIST, STR_2) VALUES(?, ?, ?, ?, ?, ?)",
            table, anahtarlar.toStr(), if (transfer) 1 else 0, if (inputType) 1 else 0, columnText, paramItems)

        val veri = BtQuery()
        veri.btUseWebServis = true
        if (table == "TBLLOGINMAS") veri.sirket = "BITEK"
        // Single quotes in the condition are doubled so it fits inside the quoted procedure
        // argument.
        veri.SQL.text = "EXEC [PrgProc_MobInsertGen] '$table', '${kolonlar.joinToString(";")}', '${condition.replace("'", "''")}'"
        veri.Open()
        while (!veri.serviceCheck) delay(50)
        mb += veri.totalMB
        if (veri.errorCode != "0") throw Exception(veri.errorMessage)
        val bas = "INSERT INTO $table(${kolonlar.joinToString(",")}) VALUES"
        var ins = bas
        for (i in 0 until veri.RecordCount()) {
            // Each KOLON holds one row's values separated by '|', which are turned into commas. A
            // statement is flushed every 100 rows and at the last row, so 250 rows give inserts of
            // 100, 100 and 50.
            ins += veri.FieldByName("KOLON").AsString().replace("|", ",") + ","
            if ((i + 1) % 100 == 0 || i == veri.RecordCount() - 1) {
                // dropLast removes the trailing comma, and the quoted 'NULL' strings become SQL
                // NULL.
                val yaz = BtQuery().apply { SQL.text = ins.dropLast(1).replace("'NULL'", "NULL"); ExecSQL() }
                if (yaz.errorCode != "0") throw Exception(yaz.errorMessage)
                ins = bas
            }
            veri.Next()
        }
    } catch (e: Exception) {
        (appContext as? BtAltForm)?.ToastMessage("$table kurulamadı: ${e.message}")
    }
    return mb
}

// TBLMOBTABLENAME dışındaki tabloyu, kolonlarını servisten alarak kurar
private suspend fun tabloKur(table: String, condition: String): Double {
    val q = BtQuery()
    q.btUseWebServis = true
    q.SQL.text = "SELECT DBO.PrgFn_MobGetTableColumn('$table') AS VALUE_TEXT"
    q.Open()
    while (!q.serviceCheck) delay(50)
    val kolonText = q.FieldByName("VALUE_TEXT").AsString()
    // Without a column list no local table is touched, and only this query's MB is returned.
    if (kolonText.isEmpty()) return q.totalMB
    return q.totalMB + TabloEsitle(table, ArrayList(kolonText.split(';')), false, false, "", kolonText, condition)
}

/**
 * Only the parameter rows of this program's ID are copied.
 */
suspend fun ParametreEsitle(): Double = tabloKur("ATBLPROGPRMS", "PROGRAM_KODU = ${appInfo.appID.toInt()}")

/**
 * The five CRM tables are set up in order with no filter, and their MB values are summed.
 */
suspend fun CrmEsitle(): Double =
    listOf("TBLCRM_KAYIT", "TBLCRM_NOT", "TBLCRM_SRCSB", "TBLCRM_SUREC", "TBLCRM_YETKILI").sumOf { tabloKur(it, " 1=1 ") }
