/*
 * Mirrors one remote table into the local database: a one-row remote query supplies column types
 * for a CREATE TABLE IF NOT EXISTS, SP_PKEYS supplies primary keys that are recorded with the
 * table's settings in TBLINFO, and then the rows are copied. For TBLMOBFISRESIM each image is
 * decoded, shrunk and saved as a JPEG file, and the local row keeps its path. Any other table is
 * filled from the rows that PrgProc_MobInsertGen returns. Each remote query is polled through
 * serviceCheck before its results are read, and its totalMB is added to the shared totalMB. The
 * shared tableCount is counted up even when a step throws.
 */
package com.obvatia.atikerp.Libs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.util.Base64

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.hexStringToByteArray
import com.obvatia.bitekmobil.toStr

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * kolonList fixes the column order for both the CREATE and the INSERT statements, so each KOLON
 * value from the server must list its values in that same order; exceptions are swallowed.
 */
suspend fun dbCreateTable(scope : CoroutineScope, tableName : String, kolonList : ArrayList<String>, silTable : Int,silKontrol : Int, paramItems : String, fieldList : String, tableWhere : Ref.ObjectRef<String>, qryTables : BtQuery, corList : ArrayList<CoroutineScope>, totalMB : Ref.DoubleRef, tableCount : Ref.IntRef){
    try {
        corList.add(scope)
        val qry = BtQuery()
        qry.btUseWebServis = true
        var myString1: String
        // Only TBLLOGINMAS sets sirket to "BITEK", here and for the key query below.
        if (tableName == "TBLLOGINMAS")
            qry.sirket = "BITEK"
        // Only the column type list of this one-row result is used; its data is not read.
        qry.SQL.text = "SELECT TOP 1 * FROM $tableName\n"
        qry.Open()
        // Waits in 50 ms steps until the service reports a result; no timeout is applied.
        while (!qry.serviceCheck)
            delay(50)
        totalMB.element += qry.totalMB
        val qryIns = BtQuery()
        var sql = Ref.ObjectRef<String>()
        sql.element = "CREATE TABLE IF NOT EXISTS $tableName(\n"
        for (kolon in kolonList) {
            // A column missing from the remote result is created as TEXT.
            if (qry.KolonTipList().veriler.keys.contains(kolon)) {
                // other results of the type check leave the column out
                when (DetayKelimeKontrol(kolon, qry.KolonTipList())) {
                    -1, 1 -> sql.element += "$kolon TEXT, \n"
                    // A type check result of 0 gives a REAL column.
                    0 -> sql.element += "$kolon REAL, \n"
                }
            } else {
                sql.element += "$kolon TEXT, \n"
            }
        }
        // Five bookkeeping columns are added to every created table.
        sql.element += "MOBIL_FLAG INTEGER, \n"
        sql.element += "ATIKSE_KAYIT INTEGER, \n"
        sql.element += "AKTAR_KONTROL INTEGER, \n"
        sql.element += "AKTARILDI INTEGER, \n"
        sql.element += "MOB_UID TEXT, \n"
        // Cuts the last three characters, the trailing ", \n", so "...MOB_UID TEXT, \n" ends as
        // "...MOB_UID TEXT)".
        sql.element = GetString(sql.element, 0, sql.element.length - 3) + ")"
        qryIns.SQL.text = sql.element
        // qryIns is not set to use the web service, unlike the remote queries.
        qryIns.ExecSQL()
        val primaryList = ArrayList<String>()
        val qryKeys = BtQuery()
        qryKeys.btUseWebServis = true
        if (tableName.equals("TBLLOGINMAS"))
            qryKeys.sirket = "BITEK"
        qryKeys.SQL.text = "EXEC SP_PKEYS $tableName"
        qryKeys.Open()
        while (!qryKeys.serviceCheck)
            delay(50)
        totalMB.element += qryKeys.totalMB
        // With no primary keys, the TBLINFO row is written without PRIMARY_LIST.
        if (qryKeys.Found()) {
            while (!qryKeys.EOF()) {
                primaryList.add(qryKeys.FieldByName("COLUMN_NAME").AsString())
                qryKeys.Next()
            }
            val qryTmp2 = BtQuery()
            // Single quotes in paramItems are doubled for the SQL literal; the table name and the
            // lists are inserted as they are.
            qryTmp2.SQL.text = "INSERT INTO TBLINFO(TABLE_NAME, PRIMARY_LIST, SIL_TABLE, INT_3, FIELD_LIST, STR_2) VALUES('$tableName', '${primaryList.toStr()}', $silTable, $silKontrol, '${kolonList.toStr()}', '${paramItems.replace("'", "''")}')"
            qryTmp2.ExecSQL()
        } else {
            val qryTmp2 = BtQuery()
            qryTmp2.SQL.text = "INSERT INTO TBLINFO(TABLE_NAME, SIL_TABLE, INT_3, FIELD_LIST, STR_2) VALUES('$tableName', $silTable, $silKontrol, '${kolonList.toStr()}', '${paramItems.replace("'", "''")}')"
            qryTmp2.ExecSQL()
        }
        if (tableName == "TBLMOBFISRESIM") {
            val qryResim = BtQuery()
            qryResim.btUseWebServis = true
            qryResim.SQL.text = "SELECT * FROM TBLMOBFISRESIM"
            qryResim.Open()
            // Thread.sleep blocks the thread here, unlike the delay used by the other waits.
            while (!qryResim.serviceCheck)
                Thread.sleep(50)
            if (qryResim.Found()) {
                    if (qryResim.Found()) {
                        qryResim.First()
                        for (i in 0 until qryResim.RecordCount()) {
                            var dosyaYol = ""
                            // Only a RESIM_DOSYA longer than 5 characters is treated as image
                            // data; otherwise no file is written and dosyaYol stays empty.
                            if (qryResim.FieldByName("RESIM_DOSYA").AsString().length > 5) {
                                myString1 = "AtikERP_" + qryResim.FieldByName("VALUE_TEXT").AsString()
                                var bMap: Bitmap
                                val str = qryResim.FieldByName("RESIM_DOSYA").AsString()
                                // Image data is read as hex when StrHexMi accepts it, and as
                                // Base64 otherwise.
                                if (StrHexMi(str)) {
                                    val bytes = str.hexStringToByteArray()
                                    bMap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                } else {
                                    val decodedString = Base64.decode(str, Base64.DEFAULT)
                                    bMap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                                }
                                // Every image is stored at 185x185 pixels, without filtering.
                                val resized = Bitmap.createScaledBitmap(bMap, 185, 185, false)
                                val log = File(Environment.getExternalStorageDirectory().toString() + "/AtikERPYaziciResim")
                                if (!log.exists()) {
                                    log.mkdirs()
                                }
                                val fname = File(log!!.absolutePath, "$myString1.jpg")
                                // Writes only if the name resolves inside the folder; VALUE_TEXT
                                // "a/../../b" would resolve outside it, so it is skipped and
                                // dosyaYol stays empty.
                                if (fname.canonicalPath.startsWith(log.canonicalPath + File.separator)) {
                                    dosyaYol = log!!.absolutePath + "/" + myString1 + ".jpg"
                                    println("dosyaYol :$dosyaYol")
                                    val out = BufferedOutputStream(FileOutputStream(fname))
                                    try {
                                        resized.compress(Bitmap.CompressFormat.JPEG, 100, out)
                                        out.flush()
                                    } finally {
                                        out.close()
                                    }
                                }
                            } else {
                                // Without image data, VALUE_TEXT is stored without the "AtikERP_"
                                // prefix.
                                myString1 = qryResim.FieldByName("VALUE_TEXT").AsString()
                            }
                            println("çalışmak istiyorum")
                            val qryTmp2 = BtQuery()
                            // The local row holds the file path in RESIM_DOSYA, not the image
                            // data.
                            qryTmp2.SQL.text = "INSERT INTO TBLMOBFISRESIM (BELGE_TIPI,VALUE_TEXT,SIRA,RESIM_DOSYA) VALUES (" + qryResim.FieldByName("BELGE_TIPI").AsInteger().toString() + ",'" + myString1.replace("'", "''") + "'," + qryResim.FieldByName("SIRA").AsInteger().toString() + ",'" + dosyaYol.replace("'", "''") + "' )"
                            qryTmp2.Open()
                            println("çalışmak istiyorum")
                            qryResim.Next()
                        }
                    }

            }
        } else {


        val qryVarres = BtQuery()
        qryVarres.btUseWebServis = true




            // tableWhere has its quotes doubled, but tableName and fieldList are inserted as they
            // are.
            qryVarres.SQL.text =
                "EXEC [dbo].[PrgProc_MobInsertGen] '$tableName','$fieldList' ,'${tableWhere.element.replace("'","''")}', NULL\n"


        qryVarres.Open()
        while (!qryVarres.serviceCheck)
            delay(50)
        totalMB.element += qryVarres.totalMB
        if (qryVarres.Found()) {
            sql.element = "INSERT INTO $tableName("
            for (key in kolonList) {
                sql.element += "$key,"
            }
            sql.element = GetString(sql.element, 0, sql.element.length - 1) + ") VALUES \n"
            val sql2 = sql.element
            var i = 0
            while (!qryVarres.EOF()) {
                // The KOLON text is appended as it is, with "|" replaced by ",", and a separating
                // comma follows it.
                sql.element += qryVarres.FieldByName("KOLON").AsString().replace("|", ",") + ","
                i++
                val sdkVersion = Build.VERSION.SDK_INT
                // rows are written in batches of 100
                if (i == 100) {
                    // Drops the trailing comma and turns quoted 'NULL' into a real NULL before
                    // running the batch; the buffer is then reset to the header in sql2. With 250
                    // rows this runs twice here, and the last 50 rows are written after the loop.
                    sql.element = "" + GetString(sql.element, 0, sql.element.length - 1).replace("'NULL'", "NULL")
                    val qryTmp2 = BtQuery()
                    qryTmp2.SQL.text = sql.element
                    qryTmp2.ExecSQL()
                    i = 0
                    sql.element = sql2
                }
                qryVarres.Next()
            }
            // The buffer equals the header only when the row count is a multiple of 100, so no
            // empty INSERT is run.
            if (sql.element != sql2)
                sql.element = GetString(sql.element, 0, sql.element.length - 1).replace("'NULL'", "NULL")
            if (sql.element != sql2) {
                val qryTmp2 = BtQuery()
                qryTmp2.SQL.text = sql.element
                qryTmp2.ExecSQL()
            }

        }
        }
    } catch (ignored : Exception){

    }finally {
        // Counted even when a step failed, so callers counting finished tables still reach the
        // total.
        tableCount.element++

    }

    // Progress is refreshed after every table, whether or not its copy succeeded.
    if (appContext != null)
        (appContext!! as BtAltForm).PercentProgressUpdate()

}
