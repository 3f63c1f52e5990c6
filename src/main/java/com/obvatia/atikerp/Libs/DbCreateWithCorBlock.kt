/*
 * Rebuilds the local database as one suspend block: it creates the TBLINFO table, asks the web
 * service for the server time, then loads the table list and starts one GlobalScope coroutine per
 * table running TabloEsitle. Each job registers its own scope in the shared scopes list, and the
 * block polls that list's size and activity to learn when every job has started and then finished.
 * ParametreEsitle and, when the license has rec_CRM, CrmEsitle follow the same pattern, and every
 * job's MB figure is added to totalMB. Finally it stores the last update time and shows a toast
 * with elapsed time, MB used and the record count.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetDBRecordCount
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SorguDuzenle
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Full database setup: creates TBLINFO, reads the server time and then syncs every table listed in TBLMOBTABLENAME
internal val dbCreateWithCorBlock: suspend CoroutineScope.() -> Unit = {
    val startTime = System.currentTimeMillis()
    var totalMB = 0.0
    ilkKurulum = true
    val lisans = TLisansKayit()
    LisansDoldur(lisans, KayitliVeriString("Lisans"))
    var progress = 0
    if (appContext != null) {
        (appContext!! as BtAltForm).ProgressStart("Lütfen Bekleyiniz...")
    }

    val infoQuery = BtQuery()
    infoQuery.SQL.setText("CREATE TABLE IF NOT EXISTS TBLINFO(\n")
    infoQuery.SQL.Add("TABLE_NAME TEXT,\n")
    infoQuery.SQL.Add("PRIMARY_LIST TEXT,\n")
    infoQuery.SQL.Add("FOREIGN_LIST TEXT,\n")
    infoQuery.SQL.Add("UNIQUE_LIST TEXT,\n")
    infoQuery.SQL.Add("NOTNULL_LIST TEXT,\n")
    infoQuery.SQL.Add("FIELD_LIST TEXT,\n")
    infoQuery.SQL.Add("SIL_TABLE INT,\n")
    infoQuery.SQL.Add("STR_1 TEXT,\n")
    infoQuery.SQL.Add("STR_2 TEXT,\n")
    infoQuery.SQL.Add("STR_3 TEXT,\n")
    infoQuery.SQL.Add("INT_1 INTEGER,\n")
    infoQuery.SQL.Add("INT_2 INTEGER,\n")
    infoQuery.SQL.Add("INT_3 INTEGER,\n")
    infoQuery.SQL.Add("FLOAT_1 REAL,\n")
    infoQuery.SQL.Add("FLOAT_2 REAL,\n")
    infoQuery.SQL.Add("FLOAT_3 REAL\n")
    infoQuery.SQL.Add(")")
    infoQuery.ExecSQL()

    if (appContext != null) {
        (appContext!! as BtAltForm).ProgressTextChange("Server Zamanı Alınıyor...")
    }
    var serverTime = ""
    val timeQuery = BtQuery()
    timeQuery.btUseWebServis = true
    timeQuery.SQL.setText("SELECT GETDATE() AS TIME")
    timeQuery.Open()
    while (!timeQuery.serviceCheck) {
        // The web service answers asynchronously, so serviceCheck is polled every 50 ms, with no
        // upper bound on the wait.
        delay(50)
    }
    if (timeQuery.Found()) {
        // The part before the first '+' is kept and 'T' becomes a space, so a value shaped like
        // yyyy-MM-ddTHH:mm:ss+offset turns into yyyy-MM-dd HH:mm:ss. If no row is found,
        // serverTime stays empty and the device clock is used later.
        serverTime = BtDelimitter(timeQuery.FieldByName("TIME").AsString(), '+')[0].replace("T", " ")
        delay(1000)
    }

    // every sync job adds its own scope here so completion can be awaited
    val scopes = ArrayList<CoroutineScope>()
    val tableQuery = BtQuery()
    tableQuery.btUseWebServis = true
    tableQuery.SQL.setText("SELECT  TABLO_ADI AS VALUE_STR ,DBO.PrgFn_MobGetTableColumn(TBLMOBTABLENAME.TABLO_ADI) AS VALUE_TEXT,TABLO_SART AS PARAM_ITEMS,AKTARIM AS VALUE_FLT FROM TBLMOBTABLENAME")
    tableQuery.Open()
    while (!tableQuery.serviceCheck) {
        // The list query's own transfer size is added to totalMB before any table job runs.
        delay(50)
    }
    totalMB += tableQuery.totalMB
    if (tableQuery.Found()) {
        val recordCount = tableQuery.RecordCount()
        // There is one progress step per table, one for ParametreEsitle and one more for CrmEsitle
        // when licensed. For example, 10 tables with CRM gives 12.
        val total = if (lisans.rec_CRM) recordCount + 2 else recordCount + 1
        if (appContext != null) {
            (appContext!! as BtAltForm).PercentProgressStart("Veriler Eşitleniyor...", total)
        }
        (0 until recordCount).forEach {
            // All row values are read into locals before the launch, because tableQuery.Next()
            // moves the cursor while earlier jobs are still running.
            val tableName = tableQuery.FieldByName("VALUE_STR").AsString()
            val columns = BtDelimitter(tableQuery.FieldByName("VALUE_TEXT").AsString(), ';')
            val columnText = tableQuery.FieldByName("VALUE_TEXT").AsString()
            val transfer = tableQuery.FieldByName("VALUE_FLT").AsFloat() == 1.0
            val inputType = tableQuery.FieldByName("PARAM_INPUT_TYPE").AsFloat() == 1.0
            val paramItems = tableQuery.FieldByName("PARAM_ITEMS").AsString()
            // PARAM_ITEMS is read twice: the raw text goes to TabloEsitle as paramItems, and this
            // copy becomes the row filter.
            var condition = tableQuery.FieldByName("PARAM_ITEMS").AsString()
            if (condition.length == 0) {
                // An empty filter becomes a condition that is always true, so every row of the
                // table is synced.
                condition = " 1=1 "
            }
            condition = SorguDuzenle(condition)
            GlobalScope.launch {
                // Several jobs add to the same ArrayList at once, so the add is done under its
                // lock.
                synchronized(scopes) { scopes.add(this) }
                val tableMB = TabloEsitle(tableName, columns, transfer, inputType, paramItems, columnText, condition)
                synchronized(scopes) {
                    totalMB += tableMB
                    progress++
                }
            }
            // Launches are staggered by 100 ms.
            delay(100)
            tableQuery.Next()
        }
        // Waiting for the count first matters: a job that has not registered yet would make the
        // none-active check below pass too early.
        while (scopes.size != recordCount) {
            delay(50)
        }
        while (!scopes.none { it.isActive }) {
            delay(50)
        }

        // The parameter sync starts only after every table job has finished.
        GlobalScope.launch {
            synchronized(scopes) { scopes.add(this) }
            val paramMB = ParametreEsitle()
            synchronized(scopes) {
                totalMB += paramMB
                progress++
            }
        }
        delay(100)
        if (lisans.rec_CRM) {
            GlobalScope.launch {
                synchronized(scopes) { scopes.add(this) }
                val crmMB = CrmEsitle()
                synchronized(scopes) {
                    totalMB += crmMB
                    progress++
                }
            }
            delay(100)
        }
        // The table scopes are still in the list, so the expected count is recordCount plus 1, or
        // plus 2 with CRM (for example 10 tables with CRM gives 12).
        while (scopes.size != (if (lisans.rec_CRM) 2 else 1) + recordCount) {
            delay(50)
        }
        while (!scopes.none { it.isActive }) {
            delay(50)
        }
        // The list is emptied only after all jobs are inactive.
        scopes.clear()

        // remember the last update time, from the server if it answered, otherwise from the device clock
        if (serverTime.length > 0) {
            // The key carries the company name, so each company keeps its own last update time.
            VeriKaydetString(serverTime, "Son_DB_Guncelleme_" + appInfo.appSirket)
        } else {
            val cal = Calendar.getInstance()
            // This uses the same layout as the trimmed server string, so both sources store the
            // time in one format.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            VeriKaydetString(format.format(cal.time), "Son_DB_Guncelleme_" + appInfo.appSirket)
        }
    }

    islemLog = "Veri Tabanı Sıfırlama İşlemi"
    val elapsed = System.currentTimeMillis() - startTime
    val usedMB = BigDecimal(totalMB.toString()).setScale(4, BigDecimal.ROUND_HALF_UP)
    val elapsedText = String.format(
        "%02d:%02d",
        TimeUnit.MILLISECONDS.toMinutes(elapsed),
        TimeUnit.MILLISECONDS.toSeconds(elapsed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsed))
    )
    var message = "DB Kurulumu Tamamlandı...\nGeçen Süre: " + elapsedText + "\n"
    message = message + "Kullanılan MB: " + usedMB + " MB\n"
    message = message + appInfo.appSirket + " Toplam Kayıt Sayısı: " + GetDBRecordCount()
    if (appContext != null) {
        (appContext!! as BtAltForm).PercentProgressStop()
        (appContext!! as BtAltForm).ToastMessage(message)
    }
}
