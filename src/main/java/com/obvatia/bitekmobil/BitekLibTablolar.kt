/*
 * Nearly every function builds one SQL string, runs it through SQLQuery and reads one named
 * column, so results depend on the session values in appInfo (user, program, branch, company)
 * being set first. Text values are placed between quotes after sqlMetin doubles their quotes,
 * while table names and numbers are inserted as given. TabloKontrol, TransactionSQL and
 * GetDBRecordCount open a company database by name, defaulting to appInfo.appSirket, instead of
 * going through SQLQuery. CRMBildirimKontrol works only over the web service and blocks its caller
 * until its worker thread ends.
 */
package com.obvatia.bitekmobil

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Calendar

// This file holds the last part of the BitekLib top-level functions. They run
// database queries and statements, table and parameter lookups, user and menu
// permission checks, string replacement of query placeholders, and a CRM
// notification check that runs on a background thread.
//
// Members from other parts that this file uses:
// fun KayitliVeriString(s: String, context: Context? = null): String
// fun GetDayString(): String
// fun DateAddDay(date: String, day: Long, dateFormat2: SimpleDateFormat): String
// fun <T> Iterable<T>.toStr(chr: Char): String
// fun AyoDecodeUser(str: String): String
// fun ArrayList<Char>.toStr(): String
// fun <T> T.notInList(vararg elements: T): Boolean
// fun SQLQuery(s: String, s1: String? = null): BtQuery
// fun ExecuteSQL(text: String, sirket: String)

//Sorgu metnindeki tek tırnak içindeki değerlerin tırnaklarını çiftler
private fun sqlMetin(deger: String): String
{
    // Only the inner quotes are doubled, so O'Neil becomes O''Neil; callers still write the
    // surrounding quotes themselves, unlike Trnk, which adds them.
    return deger.replace("'", "''")
}

//region TABLOLAR
fun getTableWhereStr(tableName: String) : String
{
    // IFNULL turns a null STR_2 into an empty string, so a listed table with no stored text yields
    // "".
    return SQLQuery("SELECT IFNULL(STR_2, '') AS STR_2 FROM TBLINFO WHERE TABLE_NAME = '${sqlMetin(tableName)}'").FieldByName("STR_2").AsString()
}

fun GetUserInfo() : BtQuery
{
    // Returns the query itself so callers can read any column of the current user's TBLLOGINMAS
    // row.
    return SQLQuery("SELECT * FROM TBLLOGINMAS WHERE KULLANICI_NO = " + appInfo.appUserID)
}

fun GetMenuNo(menuAdi : String) : String
{
    // The lookup is limited to the current program, so the same menu name under another
    // PROGRAM_KODU is not matched.
    return SQLQuery("SELECT IFNULL(MENU_NO, '') AS MENU_NO FROM TBLMENUSB WHERE MENU_ADI = '${sqlMetin(menuAdi)}' AND PROGRAM_KODU = " + appInfo.appID.toInt()).FieldByName("MENU_NO").AsString()
}

//Hızlı Fatura Forms Belge Tipi ID'si
fun getHizliFaturaBelgeTipi() : Int
{
    // The 21.0 fallback only replaces a null VALUE_FLT on an existing parameter row.
    return SQLQuery("SELECT IFNULL(VALUE_FLT, 21.0) AS VALUE_FLT FROM ATBLPROGPRMS WHERE MODUL = 'OZEL_PARAM' AND PARAM = 'HIZLI_FATURA_BELGE_TIPI'").FieldByName("VALUE_FLT").AsInteger()
}

//Ana Menu Mesajlarını Getir
fun GetAnaMenuMesaj() : String
{
    // The parameter name is the day string with Turkish letters made plain plus _MESAJ; a day
    // string Çarşamba, for example, gives Carsamba_MESAJ, looked up for the current branch.
    return SQLQuery("SELECT IFNULL(VALUE_STR, '') AS VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = '${TurkceYap(GetDayString())}_MESAJ' AND SUBE_KODU = ${appInfo.appSube_Kodu} AND MODUL = 'SUBEPARAM'").FieldByName("VALUE_STR").AsString()
}

fun GetFormAdi(menuNo : String) : String
{
    // MENU_FORM is aliased MENU_NO, so FieldByName must ask for MENU_NO; the stored value is
    // passed through AyoDecodeUser before it is returned.
    return AyoDecodeUser(SQLQuery("SELECT IFNULL(MENU_FORM, '') AS MENU_NO FROM TBLMENUSB WHERE MENU_NO = '${sqlMetin(menuNo)}'").FieldByName("MENU_NO").AsString())
}

fun GetRehberKayitSinir() : Int
{
    // Reads the guide row limit for this program and branch from the PROGPARAM module.
    return SQLQuery("SELECT VALUE_FLT FROM ATBLPROGPRMS WHERE PARAM LIKE 'REHBER_KAYIT_SINIR' AND PROGRAM_KODU = ${appInfo.appID.toInt()} AND MODUL = 'PROGPARAM' AND SUBE_KODU = ${appInfo.appSube_Kodu}").FieldByName("VALUE_FLT").AsInteger()
}

fun YetkiKontrol(menuNo : String) : Boolean
{
    // IFNULL turns missing flags into 'H', so only an explicit 'E' grants access.
    val sorgu = SQLQuery("SELECT IFNULL(FULL_CONTROL, 'H') AS FULL_CONTROL, IFNULL(READ_REC, 'H') AS READ_REC, IFNULL(EDIT_REC, 'H') AS EDIT_REC, IFNULL(NEW_REC, 'H') AS NEW_REC, IFNULL(DELETE_REC, 'H') AS DELETE_REC FROM TBLKULLYETKI WHERE MENU_NO = '${sqlMetin(menuNo)}' AND KULLANICI_NO = ${appInfo.appUserID} AND PROGRAM_KODU = ${appInfo.appID.toInt()}")

    // No matching row means no permission.
    if(sorgu.Found())
    {
        sorgu.First()
        // Rows are scanned until one has any of the five flags set to 'E'; READ_REC = 'E' with all
        // others 'H' is already enough to return true.
        for(i in 0 until sorgu.RecordCount())
        {
            if(sorgu.FieldByName("FULL_CONTROL").AsString() == "E" ||
                    sorgu.FieldByName("READ_REC").AsString() == "E" ||
                    sorgu.FieldByName("EDIT_REC").AsString() == "E" ||
                    sorgu.FieldByName("NEW_REC").AsString() == "E" ||
                    sorgu.FieldByName("DELETE_REC").AsString() == "E")
            {
                return true
            }
            sorgu.Next()
        }
    }
    return false
}

//Tablo Alanları String Liste Şeklinde
fun getTableColumns(tableName : String) : ArrayList<String>
{
    // The rows themselves are unused; the query runs only so Fields() can report the column names.
    return SQLQuery("SELECT * FROM $tableName").Fields()
}

//Tablo Alanları String Şeklinde
fun getTableColumnsStr(tableName : String, ayrac : Char = ',') : String
{
    val columns = getTableColumns(tableName)
    // These columns are left out; for example KOD, MOBIL_FLAG, ADI leaves KOD and ADI, which are
    // then joined with ayrac.
    val sabitAlanlar = arrayOf("MOBIL_FLAG", "ATIKSE_KAYIT", "AKTAR_KONTROL")
    val yeniList = columns.filter { it.notInList(*sabitAlanlar) }

    return yeniList.toStr(ayrac)
}

fun DeleteTable(tableName: String, whereStr: String, sirket : String = appInfo.appSirket)
{
    // whereStr is appended after WHERE 1=1, so it must be empty or start with AND; an empty string
    // deletes every row.
    ExecuteSQL("DELETE FROM $tableName WHERE 1=1 $whereStr", sirket)
}

//Genel Parametre Kontrol Fonksiyonu
fun ParamGenelAyar(paramQ : BtQuery, modul : String) : BtQuery
{
    // With the web service, the server function PRGFN_PROGPARAMOKU selects the rows; locally the
    // branch-specific rows are tried first.
    if(paramQ.btUseWebServis)
    {
        paramQ.sql.text = "SELECT PARAM, VALUE_STR, VALUE_TEXT, VALUE_FLT, VALUE_DATE FROM PRGFN_PROGPARAMOKU(${appInfo.appID.toInt()}, '${sqlMetin(modul)}', ${appInfo.appSube_Kodu})"
        paramQ.Open()
    }
    else
    {
        paramQ.sql.text = "SELECT PARAM, VALUE_STR, VALUE_TEXT, VALUE_FLT, VALUE_DATE FROM ATBLPROGPRMS WHERE MODUL = '${sqlMetin(modul)}'  AND PROGRAM_KODU = ${appInfo.appID.toInt()} AND SUBE_KODU= ${appInfo.appSube_Kodu}"
        paramQ.Open()

        // When the branch has no rows for the module, the query is closed and reopened without the
        // branch filter, so program-wide values apply.
        if(!paramQ.Found())
        {
            paramQ.Close()
            paramQ.sql.text = "SELECT PARAM, VALUE_STR, VALUE_TEXT, VALUE_FLT, VALUE_DATE FROM ATBLPROGPRMS WHERE MODUL = '${sqlMetin(modul)}'  AND PROGRAM_KODU = ${appInfo.appID.toInt()}"
            paramQ.Open()
        }
    }
    // The same object comes back, open on whichever query ran last.
    return paramQ
}
//endregion

//region KONTROL İŞLER

//Verilen tablodaki kayıt adedini döndürür
fun GetTableRecordCount(tableName : String) : Int
{
    return SQLQuery("SELECT COUNT(*) AS ADET FROM $tableName").FieldByName("ADET").AsInteger()
}

//Lokal tabloda kayıt var mı diye bakar
fun TabloLokalKontrol(tableName: String) : Boolean
{
    // Found() is true when at least one row exists, so an empty table also gives false.
    return SQLQuery("SELECT * FROM '$tableName' LIMIT 1").Found()
}

//endregion

fun GetPlasiyerAdi(plasiyerKodu: String) : String
{
    return SQLQuery("SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE PLASIYER_KODU = '${sqlMetin(plasiyerKodu)}'").FieldByName("PLASIYER_ADI").AsString()
}

fun GetSubeAdi(subeKodu: Int = appInfo.appSube_Kodu) : String
{
    return SQLQuery("SELECT SUBE_ADI FROM TBLSUBELER WHERE SUBE_KODU = $subeKodu").FieldByName("SUBE_ADI").AsString()
}

fun GetPrimaryList(tableName: String) : String
{
    return SQLQuery("SELECT PRIMARY_LIST FROM TBLINFO WHERE TABLE_NAME = '${sqlMetin(tableName)}'").FieldByName("PRIMARY_LIST").AsString()
}

//SQL de Tablo Varmı Diye Baktırmaya Yarar
fun TabloKontrol(tableName: String, dbName: String = appInfo.appSirket) : Boolean
{
    var database: SQLiteDatabase? = null
    return try
    {
        database = appContext!!.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null)
        // A query on a missing table throws; the cursor is closed at once because only the throw
        // matters.
        database.rawQuery("SELECT * FROM $tableName", null).close()
        //Tablo Yoksa Exception Atıyor
        true
    }catch (e: Exception)
    {
        // Only a message containing no such table (case-insensitive through StringArama) means
        // absent; any other failure still reports the table as present.
        if(StringArama(e.message ?: "", "no such table"))
        {
            false
        }
        else
        {
            true
        }
    }
    finally
    {
        // The database is closed on every path; when opening failed, database stays null and
        // nothing is closed.
        database?.close()
    }
}

//Transaction Metot
fun TransactionSQL(sqlList: ArrayList<String>, dbName: String = appInfo.appSirket)
{
    var database: SQLiteDatabase? = null
    try
    {
        database = appContext!!.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null)
        // All statements run in one transaction, so either all of them are kept or none is.
        database.beginTransaction()
        for(sql in sqlList)
        {
            database.execSQL(sql)
        }
        // This is reached only when every statement ran; endTransaction then commits, and without
        // this mark it rolls back.
        database.setTransactionSuccessful()
        println(">>Transaction Success")
    }catch (e: Exception)
    {
        println("<<Transaction Fail ${e.message}")
        // The error is rethrown, so the caller learns that nothing was committed.
        throw e
    }
    finally {
        // endTransaction must come before close; both are skipped when the database never opened.
        database?.endTransaction()
        database?.close()
    }
}

/**
 * Sums the row counts of every table listed in TBLINFO; tables holding 10, 0 and 5 rows give 15,
 * and an empty TBLINFO gives 0.
 */
fun GetDBRecordCount(dbName : String = appInfo.appSirket) : Int
{
    val sorgu = BtQuery(dbName)
    sorgu.sql.text = "SELECT TABLE_NAME FROM TBLINFO"
    sorgu.Open()
    var total = 0
    if(sorgu.Found())
    {
        sorgu.First()
        for(i in 0 until sorgu.RecordCount())
        {
            val adetSorgu = BtQuery(dbName)
            // A separate query per table leaves the outer cursor over TBLINFO untouched while
            // counting.
            adetSorgu.sql.text = "SELECT COUNT(*) AS ADET FROM ${sorgu.FieldByName("TABLE_NAME").AsString()}"
            adetSorgu.Open()
            total += adetSorgu.FieldByName("ADET").AsInteger()
            sorgu.Next()
        }
    }
    return total
}

fun SorguDuzenle(sorguStr : String) : String
{
    // Placeholders are replaced as plain text with no quoting, so SUBE_KODU = {SUBE_KODU} becomes
    // SUBE_KODU = 3 for branch 3, and text placeholders need their quotes in the template;
    // {CARI_KODU} takes the value saved under SECILI_CARI_KODU.
    return sorguStr.replace("{PLASIYER_KODU}", appInfo.userSettings.rec_PLASIYER_KODU)
            .replace("{SUBE_KODU}", appInfo.appSube_Kodu.toString())
            .replace("{KULLANICI_NO}", appInfo.appUserID.toString())
            .replace("{GRUP_KODU}", appInfo.userSettings.rec_GRUP_KODU.toString())
            .replace("{CARI_KODU}", KayitliVeriString("SECILI_CARI_KODU"))
}

fun CRMBildirimKontrol() : Boolean
{
    val tarih = Calendar.getInstance()
    val dateFormat = SimpleDateFormat("MM.dd.yyyy")

    val basTar = dateFormat.format(tarih.time)
    // Both ends are month-first strings: today and DateAddDay of today plus one day, used in the
    // BETWEEN of the queries below.
    val bitTar = DateAddDay(dateFormat.format(tarih.time), 1, dateFormat)

    // The work runs on its own thread, but join() waits for it, so the caller is blocked until
    // every query and notification is done.
    val thread = Thread {
        val sorumluList = ArrayList<String>()
        val sorgu = BtQuery()
        // GROUP BY yields each responsible sicil number once, so each person gets at most one
        // notification per call.
        sorgu.sql.text = "SELECT SUREC_SORUMLU_SICILNO FROM TBLCRM_SUREC WHERE SUREC_TIPI = 99 AND ISNULL(REC_WFOKNUM, 0) <> 1 AND ISNULL(REC_WFOKTYPE, '0') <> '1' AND SUREC_BAS_TARIH BETWEEN '$basTar' AND '$bitTar' GROUP BY SUREC_SORUMLU_SICILNO"
        sorgu.btUseWebServis = true
        sorgu.Open()
        // The web-service reply is awaited by checking serviceCheck every 50 ms before any result
        // is read.
        while (!sorgu.serviceCheck)
        {
            Thread.sleep(50)
        }
        if(sorgu.Found())
        {
            sorgu.First()
            for(i in 0 until sorgu.RecordCount())
            {
                sorumluList.add(sorgu.FieldByName("SUREC_SORUMLU_SICILNO").AsString())
                sorgu.Next()
            }
        }
        if(sorumluList.isNotEmpty())
        {
            var bildirimHata = false
            for(sorumlu in sorumluList)
            {
                val qKullanici = BtQuery()
                qKullanici.btUseWebServis = true
                // Maps the responsible salesperson code to the login user name, which is needed to
                // find that user's device.
                qKullanici.sql.text = "SELECT LOGINMAS.KULLANICI_ADI AS KULLANICI_ADI FROM TBLPLASIYERSB PLASIYER, BITEK..TBLLOGINMAS LOGINMAS WHERE LOGINMAS.KULLANICI_NO = PLASIYER.PROGRAM_KULLANICI_NO AND PLASIYER.PLASIYER_KODU = '${sqlMetin(sorumlu)}'"
                qKullanici.Open()

                while (!qKullanici.serviceCheck)
                {
                    Thread.sleep(50)
                }
                val kulAdi = qKullanici.FieldByName("KULLANICI_ADI").AsString()

                val qBildirim = BtQuery()
                qBildirim.btUseWebServis = true
                qBildirim.centerServiceDB = true
                // Takes the notification ID from the most recent successful login of that user
                // under this app's order number; an empty ID means nobody is notified for that
                // person.
                qBildirim.sql.text = "SELECT TOP 1 ISNULL(BILDIRIM_ID, '') AS BILDIRIM_ID FROM TBLMOBILCIHAZ CIHAZ, TBLMOBILGIRISLOG GIRIS WHERE CIHAZ.IMEI_NO = GIRIS.IMEI_NO AND GIRIS_LOG = 'BASARILI_${sqlMetin(kulAdi)}' AND GIRIS.SIPARIS_NUMARASI = '${sqlMetin(appInfo.appSiparisNumarasi.toString())}' ORDER BY GIRIS.REC_NO DESC"
                qBildirim.Open()

                while (!qBildirim.serviceCheck)
                {
                    Thread.sleep(50)
                }
                if(qBildirim.Found() && qBildirim.FieldByName("BILDIRIM_ID").AsString().isNotEmpty())
                {
                    try
                    {
                        val bildirim = OneSignalBildirim()
                        bildirim.msg = "CRM Ajanda Kayıtlarınız Mevcut.\nLütfen Kayıtları İnceleyiniz..."
                        bildirim.userIDs = qBildirim.FieldByName("BILDIRIM_ID").AsString()
                        bildirim.BildirimGonder()
                    }
                    catch (e: Exception)
                    {
                        println(">>${e.message}")
                        // A failed send is remembered, and the loop goes on with the remaining
                        // people.
                        bildirimHata = true
                    }
                }
            }

            // If any send failed, no record is marked, so the next call finds them all again and
            // notifies everyone, including those already reached.
            if(bildirimHata) return@Thread
            val sorguGuncelle = BtQuery()
            sorguGuncelle.btUseWebServis = true
            // Uses the same filter and date window as the first query and marks the records with
            // REC_WFOKTYPE '1' so later calls skip them.
            sorguGuncelle.sql.text = "UPDATE TBLCRM_SUREC SET REC_WFOKTYPE = '1' WHERE SUREC_TIPI = 99 AND ISNULL(REC_WFOKNUM, 0) <> 1 AND ISNULL(REC_WFOKTYPE, '0') <> '1' AND SUREC_BAS_TARIH BETWEEN '$basTar' AND '$bitTar'"
            sorguGuncelle.Open()

            while (!sorguGuncelle.serviceCheck)
            {
                Thread.sleep(50)
            }
        }
    }
    thread.start()
    thread.join()

    // Returns true whatever happened on the worker thread.
    return true
}

fun MobileBaglanti(context : Context) : Boolean
{
    return false
}

fun WifiBaglanti(context : Context)
{

}
