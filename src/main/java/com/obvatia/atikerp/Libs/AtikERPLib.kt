/*
 * Sets up stored settings at login and loads the companies and branches the user may work with,
 * keeping results in SirketSubeLib lists, saved values and appInfo. LocalParamsInit writes the
 * login time, default service addresses when none are saved, and the program identity.
 * getSirketDuzenle fills the company list from the web service and falls back to the saved
 * ACIK_SIRKETLER string. It selects a company when exactly one exists, and getKullSubeler then
 * uses the saved "Sirket" to load permitted branches. The remaining helpers reset or delete local
 * databases through BtQuery and build the REC audit columns and values that insert statements
 * append.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.atikerp.DataClasses.OzelEkranData
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.Text
import com.obvatia.bitekmobil.DBList
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import java.text.SimpleDateFormat
import java.util.Calendar

//region ATIKERP - LIB variables
    var ilkKurulum = false
    var lisansKayit = TLisansKayit()
    var aktifOzelEkran : OzelEkranData? = null
    var islemLog: String = ""
    var menuLog: String = ""
//endregion

fun LocalParamsInit() {
    // Login time is saved as day.month.year with 24-hour time to the second.
    val df = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
    val date = Calendar.getInstance()
    val formattedDate = df.format(date.time)
    VeriKaydetString(formattedDate,"LoginTime")

    // Defaults are written only when no center URL is saved, so addresses already stored survive
    // later logins.
    if (KayitliVeriString("CenterServiceURL").isEmpty()) {
        VeriKaydetString("http://center.service-host.example/WebServicesASMX/CenterService.asmx","CenterServiceURL")
        VeriKaydetString("center.service-host.example","CenterServiceCheck")
        VeriKaydetString("http://center.service-host.example/WebServicesASMX/CenterService.asmx","LocalServiceURL")
        VeriKaydetString("center.service-host.example","LocalServiceCheck")
    }
    // These three values are overwritten on every call, whatever was stored before.
    VeriKaydetBool(false,"LOKAL SERVIS")
    VeriKaydetString("SABITTANIM","ANADB")
    VeriKaydetString("1","ProgramKodu")
    // appContext must already be set, since the !! throws on null.
    val coid = appContext!!.getString(R.string.Versiyon)
    VeriKaydetString(coid,"Versiyon")
    appInfo.appID = 1
    // The version is read back from the stored value just written, so appInfo and the saved
    // setting match.
    appInfo.versiyon = KayitliVeriString("Versiyon")
}

/**
 * Returns true only when exactly one company is available, after saving it as "Sirket" and
 * "DBName" and in appInfo; otherwise nothing is selected.
 */
fun getSirketDuzenle(): Boolean {

    SirketSubeLib.sirketList.clear()

    val btConn = BtQuery()
    btConn.btUseWebServis = true
    btConn.sirket = "BITEK"

    // Admins get every company with program code 1; others get only companies linked to their user
    // number in TBLLOGINDBS. Single quotes in the user number are doubled inside the SQL literal.
    btConn.SQL.Text = if (KayitliVeriBool("KullaniciAdmin")) "SELECT SIRKET,DBYIL FROM TBLSIRKETSB WHERE PROGRAM_KODU = 1" else "SELECT SIRKET,DBYIL FROM TBLSIRKETSB WHERE PROGRAM_KODU = 1 AND SIRKET IN (SELECT KULLANICI_DB FROM TBLLOGINDBS WHERE KULLANICI_NO = '" + KayitliVeriString("KullaniciNo").replace("'", "''") + "')"
    btConn.Open()
    // Blocks the calling thread, polling every 50 ms, until serviceCheck turns true; the result is
    // read only after that.
    while (!btConn.serviceCheck) {
        Thread.sleep(50)
    }
    if (btConn.Found()) {
        var acikSirkets = ""
        if (btConn.Found()) {
            btConn.First()
            for (i in 0 until btConn.RecordCount()) {
                val sirketCursor = SirketBilgi()
                sirketCursor.sirketAdi = btConn.FieldByName("SIRKET").AsString()
                sirketCursor.sirketYil = btConn.FieldByName("DBYIL").AsString()
                // Builds "A;B;"; the trailing semicolon is then cut, so "A;B" is saved for
                // rebuilding the list when the query finds nothing.
                acikSirkets = acikSirkets + sirketCursor.sirketAdi + ";"
                SirketSubeLib.sirketList.add(sirketCursor)
                btConn.Next()
            }
        }

        //SON ; NOKTALI KOMA I SİLİYORUZ.
        acikSirkets = acikSirkets.substring(0, acikSirkets.length - 1)

        VeriKaydetString(acikSirkets, "ACIK_SIRKETLER")
    } else if (SirketSubeLib.sirketList.size == 0 && KayitliVeriString("ACIK_SIRKETLER").isNotEmpty()) {
        // Login olunan şirketleri kayıtlı listeden alıyoruz
        val d = BtDelimitter(KayitliVeriString("ACIK_SIRKETLER"), ';')
        // Each name from the saved string becomes an entry with only sirketAdi set.
        for (s in d) {
            val sirketCursor = SirketBilgi()
            sirketCursor.sirketAdi = s
            SirketSubeLib.sirketList.add(sirketCursor)
        }
    }
    if(SirketSubeLib.sirketList.size == 1) {
        VeriKaydetString(SirketSubeLib.sirketList.get(0).sirketAdi, "Sirket")
        VeriKaydetString(SirketSubeLib.sirketList.get(0).sirketAdi, "DBName")
        appInfo.appSirket = SirketSubeLib.sirketList.get(0).sirketAdi
        return true
    }

    return false
}

/**
 * Loads the branches the user may use in the saved company; when exactly one is found it becomes
 * the active branch.
 */
fun getKullSubeler() {
    SirketSubeLib.subeList.clear()
    var matchingSubeDatas = ""

    // Sırette yetki verilen subelerin kodları getiriliyor.
    val btConnGOZETIM = BtQuery()
    // LIKE matches every PARAM containing ACIK_SUBELER, and only the first row's value is read.
    btConnGOZETIM.SQL.Text = "SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM LIKE '%ACIK_SUBELER%' AND KULLANICI_NO = '" + KayitliVeriString("KullaniciNo").replace("'", "''") + "'"
    btConnGOZETIM.sirket = KayitliVeriString("Sirket")
    btConnGOZETIM.Open()
    if (btConnGOZETIM.Found()) {
        matchingSubeDatas = btConnGOZETIM.getFieldByName("VALUE_STR")
        // Turns the stored list into an IN list: "(01; 02,03)" loses its parentheses, ";" becomes
        // ",", and the trimmed parts come out as '01','02','03'.
        matchingSubeDatas = matchingSubeDatas.replace("(","").replace(")","").replace(";",",")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(",") { "'" + it.replace("'", "''") + "'" }

        // Yetki verilen şubelerin verileri tanımlanıyor.
        val btConn = BtQuery()
        btConn.SQL.Text = "SELECT SUBE_KODU, SUBE_ADI FROM TBLSUBELER WHERE SUBE_KODU IN (" + matchingSubeDatas + ")"
        btConn.sirket = KayitliVeriString("Sirket")
        btConn.Open()
        if (btConn.Found()) {
            if (btConn.Found()) {
                btConn.First()
                for (i in 0 until btConn.RecordCount()) {
                    val subeCursor = SirketSubeBilgi()
                    subeCursor.subeAdi = btConn.FieldByName("SUBE_ADI").AsString()
                    subeCursor.subeKodu = btConn.FieldByName("SUBE_KODU").AsString()
                    SirketSubeLib.subeList.add(subeCursor)
                    btConn.Next()
                }
            }
        }
    }
    // With zero or several branches nothing is saved and appSube_Kodu is left as it was.
    if(SirketSubeLib.subeList.size == 1) {
        VeriKaydetString(SirketSubeLib.subeList.get(0).subeAdi + "(" + SirketSubeLib.subeList.get(0).subeKodu + ")", "AppSube")
        // subeKodu must be numeric, or parseInt throws NumberFormatException.
        appInfo.appSube_Kodu = Integer.parseInt(SirketSubeLib.subeList.get(0).subeKodu)
    }
}

/**
 * Clears the reset flag, then handles every local database file name returned by DBList.
 */
fun setVeriTabaniSifirla() {
    VeriKaydetBool(false,"VT_Sifirla")
    val DBLIST = DBList()
    for (det in DBLIST) {
        if (KayitliVeriString("Son_DB_Guncelleme_" + det).isNotEmpty()) {
            // Databases with a saved last-update stamp are rebuilt first; the loop waits in 50 ms
            // steps until dbServiceCheck is true.
            if (!det.contains("-journal") && !det.contains("-wal")) {
                appInfo.appSirket = det
                withProgress = true
                DBCreateWithCor()
                while (!dbServiceCheck) {Thread.sleep(50)}
                withProgress = false
            }
        }
        // Each file that is not a -journal, -wal or -shm file is deleted, and its update stamp is
        // cleared.
        if ((!det.contains("-journal") && !det.contains("-wal")) && !det.contains("-shm")) {
            val btQuery = BtQuery(det)
            btQuery.DeleteDB()
            VeriKaydetString("","Son_DB_Guncelleme_" + det)
        }
    }
    // appSirket was changed inside the loop, so it is emptied afterwards.
    appInfo.appSirket = ""
}

fun setVeriTabaniDelete() {
    // The database thread is stopped before the current company's database is deleted and its
    // update stamp cleared.
    DBThreadStop()
    val btQuery = BtQuery(appInfo.appSirket)
    btQuery.DeleteDB()
    VeriKaydetString("","Son_DB_Guncelleme_" + appInfo.appSirket)
}


/**
 * Values follow recDondur's column order. For user 7 named demo this gives creation and update
 * user name '7_AtikERP_demo', user id '7', REC_CHANGED 'R', REC_LOCKED NULL and the app version.
 * The trailing comma lets callers append their own values.
 */
fun recDoldur(): String
{
    return "GETDATE(), '" + appInfo.appUserID + "_AtikERP_" + appInfo.appUserName + "', '" + appInfo.appUserID + "', " +
            "GETDATE(),'" + appInfo.appUserID + "_AtikERP_" + appInfo.appUserName + "', '" + appInfo.appUserID + "', 'R', NULL, " +
            "'"+appInfo.versiyon+"'" +
            ","
}

/**
 * Exact, case-sensitive match against ten audit columns, including REC_NO, which recDondur leaves
 * out.
 */
fun recKontrOl(deger: String): Boolean
{
    return "REC_NO,REC_DATE,REC_USERNAME,REC_USERID,REC_UPDATE,REC_UPUSERNAME,REC_UPUSERID,REC_CHANGED,REC_LOCKED,REC_VERSION".split(",").contains(deger)
}

fun recDondur(): String
{
    // The trailing comma matches recDoldur's, so both prefixes can start the same INSERT.
    return "REC_DATE,REC_USERNAME,REC_USERID,REC_UPDATE,REC_UPUSERNAME,REC_UPUSERID,REC_CHANGED,REC_LOCKED,REC_VERSION" +
            ","
}
