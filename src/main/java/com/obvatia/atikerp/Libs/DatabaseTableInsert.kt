/*
 * Copies server tables into the local database. InsertTablolar reads table names and filters from
 * TBLMOBTABLENAME over the web service. For each table, ParamOku empties it, TableInsertColumn
 * fetches its ';'-joined column list, and qrySorgu runs PrgProc_MobInsertGen and writes the
 * returned rows in multi-row INSERT statements. TableInsertColumn must run before qrySorgu,
 * because it fills the shared kolonTblList that qrySorgu uses for the column header. Every
 * web-service query is followed by a 50 ms polling loop on serviceCheck, so these functions block
 * the calling thread.
 */
package com.obvatia.atikerp.Libs

import android.content.Context
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.Text
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.SorguDuzenle
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.appContext
import java.lang.Thread.sleep

/**
 * Running count of rows read from PrgProc_MobInsertGen results across every qrySorgu call; nothing
 * here resets it.
 */
var topKayitSayisi:Int = 0
/**
 * Column names of the table last passed to TableInsertColumn. qrySorgu reads this list, so both
 * calls must concern the same table.
 */
private var kolonTblList = ArrayList<String>()

@Throws(InterruptedException::class)
fun ParamOku(tabloAdi:String, s:String){
    val qry = BtQuery()
    // Emptying the table first makes the inserts below replace its contents instead of adding to
    // them.
    qry.SQL.Text = "DELETE FROM $tabloAdi"
    qry.Open()
    // TableInsertColumn runs while the arguments are evaluated, so kolonTblList is filled before
    // qrySorgu builds its INSERT header.
    qrySorgu(tabloAdi, s, TableInsertColumn(tabloAdi))

}

@Throws(InterruptedException::class)
fun TableInsertColumn(tabloAdi:String) : String{
    var insertKol = ""

    val query = BtQuery()
    query.btUseWebServis = true

    // COALESCE joins every KOLON_ADI of the table into one ';'-separated string; for example, rows
    // ID and AD give 'ID;AD'. With no rows, @FIELDS stays NULL.
    query.SQL.Text =
        "DECLARE @FIELDS NVARCHAR(MAX)\n" +
        "SELECT\n" +
            "\t@FIELDS  =COALESCE(@FIELDS  +';'+KOLON_ADI,KOLON_ADI)\n" +
            "FROM TBLMOBTABLECOLUMN WITH(NOLOCK) WHERE TABLO_ADI='${tabloAdi.replace("'", "''")}'\n" +
            "SELECT @FIELDS AS A"

    // wait until the web service has answered
    query.Open()
    while (!query.serviceCheck){
        sleep(50)
    }

    // When nothing is found, insertKol stays empty and kolonTblList is built from that empty
    // string.
    if(query.Found())
        insertKol = query.FieldByName("A").AsString()

    kolonTblList = BtDelimitter(insertKol, ';')

    return insertKol
}

@Throws(InterruptedException::class)
fun InsertTablolar(tabloAdi:String)
{
    val qryTables = BtQuery()
    qryTables.btUseWebServis = true

    // WHERE 1=1 lets the optional table filter be appended with AND. An empty tabloAdi loads every
    // listed table.
    qryTables.SQL.Text = "SELECT TABLO_ADI,TABLO_SART FROM TBLMOBTABLENAME WHERE 1=1 "

    if (tabloAdi != "")
        qryTables.SQL.Text = qryTables.SQL.Text + " AND TABLO_ADI = '" + tabloAdi.replace("'", "''") + "'"

    qryTables.Open()
    while (!qryTables.serviceCheck){
        sleep(50)
    }

    if (qryTables.Found())
    {
        if (qryTables.Found())
        {
            qryTables.First()
            for (i in 0 until qryTables.RecordCount())
            {
                // TABLO_SART passes through SorguDuzenle before it becomes qrySorgu's filter.
                // Tables are cleared and reloaded one after another in result order.
                ParamOku(qryTables.FieldByName("TABLO_ADI").AsString(), SorguDuzenle(qryTables.FieldByName("TABLO_SART").AsString()))
                qryTables.Next()
            }
        }
    }
}

@Throws(InterruptedException::class)
fun qrySorgu(tabloAdi:String, whereStr:String, insertKol:String) {
    val qrySql = BtQuery()
    qrySql.btUseWebServis = true

    // An empty filter reaches the procedure as NULL; otherwise its quotes are doubled for the SQL
    // literal.
    if (whereStr != "") {
        qrySql.SQL.Text =
            "EXEC PrgProc_MobInsertGen '$tabloAdi','$insertKol','${whereStr.replace("'","''")}',NULL\n"
    }else {
        qrySql.SQL.Text = "EXEC PrgProc_MobInsertGen '$tabloAdi','$insertKol',NULL,NULL\n"
    }

    qrySql.Open()
    while (!qrySql.serviceCheck){
        sleep(50)
    }

    if(qrySql.Found()) {
        var  strInsert = "INSERT INTO $tabloAdi("
        for (kolon in kolonTblList) {
            strInsert += "$kolon,"
        }

        // Drops the trailing comma, so 'INSERT INTO T(ID,AD,' becomes 'INSERT INTO T(ID,AD) VALUES
        // '.
        strInsert = strInsert.GetString(0, strInsert.length - 1).plus(") VALUES \n")
        var insertSql = strInsert
        var i = 0
        var k = 0
        while (!qrySql.EOF()) {
            // Each row's KOLON field holds one value tuple with '|' between the values. Swapping
            // '|' for ',' makes it SQL, and the added comma separates it from the next row.
            val satir = "\n${qrySql.FieldByName("KOLON").AsString().replace("|",",")},"

            insertSql += satir
            i += 1

            // rows are sent to the local database in batches of 100
            if (i == 100) {
                // After 100 rows, the final comma is cut and quoted 'NULL' text is turned into
                // real NULLs before execution. insertSql then restarts from the header.
                insertSql = insertSql.GetString(
                    0,
                    insertSql.length - 1
                ).replace("'NULL'","NULL")
                val qrySqlGroup = BtQuery()
                qrySqlGroup.SQL.Text = insertSql
                qrySqlGroup.ExecSQL()

                insertSql = strInsert
                i = 0
            }
            topKayitSayisi += 1
            k += 1
        // Progress shows k out of the result's record count. appContext must be a BtAltForm, or
        // the cast fails.
        val ctx:Context = appContext!!
        (ctx as BtAltForm).ProgressTextChange("${TabloAciklama(tabloAdi)}... \nKayıt Sayısı: $k/${qrySql.RecordCount()}")
            qrySql.Next()
        }

        // Sends the leftover rows; for example, 250 rows give batches of 100, 100 and a final 50.
        // A multiple of 100 leaves nothing here.
        if (insertSql != strInsert)
        {
            insertSql = insertSql.GetString(0, insertSql.length - 1).replace("'NULL'","NULL")
            val qrySqlGroup = BtQuery()
            qrySqlGroup.SQL.Text = insertSql
            qrySqlGroup.ExecSQL()
        }

    }
    // Raised even when the procedure returns no rows, so it counts tables processed rather than
    // tables filled.
    KayitliVeriInt("tableCount").plus(1).VeriKaydetInt("tableCount")

}

/**
 * Maps a table name to its progress caption; names without a branch are shown unchanged.
 */
fun TabloAciklama(tabloAdi:String): String
{
    return when(tabloAdi)
    {
        "ATBLPROGPRMS" -> "Parametreler Yükleniyor"
        "TBLSUBELER" -> "Şubeler Yükleniyor"
        "TBLMENUSB" -> "Menüler Yükleniyor"
        "TBLSTOKSB" -> "Stoklar Yükleniyor"
        "TBLMENUSB" -> "Stok Birimleri Yükleniyor"
        "TBLSTOKBARSB" -> "Stok Barkodları Yükleniyor"
        "TBLSTOKTIP" -> "Stok Tipleri Yükleniyor"
        "TBLPLASIYERSB" -> "Plasiyerler Yükleniyor"
        "TBLCARISB" -> "Cariler Yükleniyor"
        "TBLCARITIP" -> "Cari Tipleri Yükleniyor"
        "TBLBANKASB" -> "Bankalar Yükleniyor"
        "TBLBANKISLEM" -> "Banka İşlemleri Yükleniyor"
        "TBLKASASB" -> "Kasalar Yükleniyor"
        "TBLBANKATAKSIT" -> "Banka Taksitleri Yükleniyor"
        "TBLSTBAKIYE" -> "Stok Bakiyeleri Yükleniyor"
        "ZZ_PRG_VIEWMOBCARIRISKLERI" -> "Cari Limitleri Hesaplanıyor..."
        "TBLNUMMAS" -> "Belge Numaraları Yükleniyor"
        "TBLFATBELGENUMSB" -> "Evrak Numaraları Yükleniyor"
        "TBLKULLYETKI" -> "Kullanıcı Yetkileri Yükleniyor"

        "TBLSTBAKIYE" -> "Stok Bakiyeleri Hesaplanıyor"
        "TBLSTOKBARSB" -> "Stok Barkodları Yükleniyor"


        else -> tabloAdi
    }
}
