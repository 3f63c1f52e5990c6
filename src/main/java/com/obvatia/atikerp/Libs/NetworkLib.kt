/*
 * Checks device connectivity and server reachability, and loads the service settings for this
 * device. getDeviceUsServisAccept reads the stored order number and IMEI and asks the center
 * database whether the device is approved. It then writes the license, the service URLs, their
 * host names and the local-service flags back to stored settings, and getUsServerControl later
 * reads "CenterServiceURL" from there. Every BtQuery is opened and then polled for serviceCheck
 * every 50 ms, so these functions block the calling thread until the service answers.
 */
package com.obvatia.atikerp.Libs

import android.content.Context
import android.net.ConnectivityManager
import android.os.StrictMode
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil becomes
 * O''Neil; a null becomes the text "null" through toString.
 */
private fun sqlLiteral(value: String?): String = value.toString().replace("'", "''")

fun getDeviceNetworkControl(): Boolean
{
    var netInfo: Boolean = false
    // Returns true only when an active network exists and reports both available and connected;
    // the !! throws if appContext has not been set.
    val conn = appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if(conn.activeNetworkInfo != null)
    {
        if(conn.activeNetworkInfo.isAvailable && conn.activeNetworkInfo.isConnected)
        {
            netInfo = true
        }
    }
    return netInfo
}

// MERKEZ SERVER CONTROL --------------------------------------------------------------------------------
fun getUsServerControl(): Boolean
{
    try
    {
        // LAX allows network I/O on the current thread, including the main thread, without
        // StrictMode penalties, and the policy stays set after return.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
        val url = URL(KayitliVeriString("CenterServiceURL"))
        val urlC = url.openConnection() as HttpURLConnection
        urlC.setRequestProperty("User-Agent", "Android Aplication:")
        urlC.setRequestProperty("Connection", "close")
        urlC.connectTimeout = 3000
        urlC.connect()
        // The finally block disconnects even when reading the status throws; only 200 counts as
        // reachable, so a redirect or a 204 returns false.
        val code = try { urlC.responseCode } finally { urlC.disconnect() }
        if (code == 200)
        {
            return true
        }
        else
        {
            return false
        }
    }
    catch (e: Exception)
    {
        // A malformed or unset URL, a connect timeout or any I/O error all yield false.
        return false
    }
}
//-----------------------------------------------------------------------------------------------------------

// LOCAL VE US SERVER DOGRUDAN SP DEN GIRIYORSA
fun getDeviceUsServisAccept(): Boolean
{
    // Stored values are copied into appInfo first, because the queries below read them from there.
    appInfo.appSiparisNumarasi = KayitliVeriString("SiparisNumarasi")
    appInfo.appSiparisSifresi = KayitliVeriString("SiparisSifresi")
    appInfo.appUserImei = KayitliVeriString("ImeiNo")
    val qry = BtQuery()
    qry.btUseWebServis = true
    qry.centerServiceDB = true
    qry.SQL.text = "SELECT ISNULL(ONAY, 'H') AS ONAY, ISNULL(BILDIRIM_ID, '') AS BILDIRIM_ID, " +
            "ISNULL(LOKAL_MI, 'H') AS LOKAL_MI FROM TBLMOBILCIHAZ WHERE SIPARIS_NUMARASI = '${sqlLiteral(appInfo.appSiparisNumarasi)}' " +
            "AND IMEI_NO = '${sqlLiteral(appInfo.appUserImei)}'"
    qry.Open()
    while(!qry.serviceCheck){Thread.sleep(50)}
    var f1 = false
    // ISNULL turns a missing approval into 'H', so only an explicit "E" passes; with no matching
    // row, nothing is saved and the result is false.
    if(qry.Found() && qry.FieldByName("ONAY").AsString().equals("E"))
    {
        // When the device row itself is local, the URL and host go into the "2" keys and "LOKAL
        // SERVIS2", while "LOKAL SERVIS" is set to false.
        if (qry.FieldByName("LOKAL_MI").AsString().equals("E"))
        {
            val qry2 = BtQuery()
            qry2.btUseWebServis = true
            qry2.centerServiceDB = true
            qry2.SQL.text = "SELECT LOKAL_SERVIS_URL, LISANS FROM TBLWEBSERVICESSB WHERE SIPARIS_NUMARASI = '${sqlLiteral(appInfo.appSiparisNumarasi)}'"
            qry2.Open()
            while(!qry2.serviceCheck){Thread.sleep(50)}
            var btLocalServiceUrl = ""
            if(qry2.Found())
            {
                btLocalServiceUrl = qry2.FieldByName("LOKAL_SERVIS_URL").AsString()
                VeriKaydetString(qry2.FieldByName("LISANS").AsString(), "Lisans")
            }
            VeriKaydetString(btLocalServiceUrl, "LocalServiceURL2")
            val delimitterSari = BtDelimitter(btLocalServiceUrl, '/')
            VeriKaydetString(delimitterSari[2].substringBefore(':'), "LocalServiceCheck2")
            VeriKaydetBool(true, "LOKAL SERVIS2")
            VeriKaydetString("http://center.example/WebServicesASMX/CenterService.asmx", "CenterServiceURL")
            VeriKaydetString("center.example", "CenterServiceCheck")
            VeriKaydetBool(false, "LOKAL SERVIS")
            f1 = true
        }
        else
        {
            val qry2 = BtQuery()
            qry2.btUseWebServis = true
            qry2.centerServiceDB = true
            qry2.SQL.text = "SELECT ISNULL(LOKAL_MI, 'H') AS LOKAL_MI, SERVIS_URL, LISANS FROM TBLWEBSERVICESSB WHERE SIPARIS_NUMARASI = '${sqlLiteral(appInfo.appSiparisNumarasi)}'"
            qry2.Open()
            while(!qry2.serviceCheck){Thread.sleep(50)}

            VeriKaydetString(qry2.FieldByName("LISANS").AsString(), "Lisans")

            // Here the LOKAL_MI flag of the order's service row decides: "E" registers the IMEI
            // locally and stores SERVIS_URL and its host as the local service.
            if(qry2.getFieldByName("LOKAL_MI").equals("E"))
            {
                val qry3 = BtQuery()
                qry3.btUseWebServis = true
                qry3.sirket = "BITEK"
                qry3.kullAdi = "LocalService"
                // This query sets sirket and kullAdi instead of centerServiceDB, and it reads the
                // BITEK..TBLMOBILCIHAZ table.
                qry3.SQL.text = "SELECT * FROM BITEK..TBLMOBILCIHAZ WHERE IMEI_NO = '${sqlLiteral(appInfo.appUserImei)}'"
                qry3.Open()
                while(!qry3.serviceCheck){ Thread.sleep(50) }

                // The IMEI is inserted only when no row exists, so repeated calls add no duplicate
                // row here.
                if(!qry3.Found())
                {
                    val qry4 = BtQuery()
                    qry4.btUseWebServis = true
                    qry4.sirket = "BITEK"
                    qry4.kullAdi = "LocalService"
                    qry4.SQL.text = "INSERT INTO BITEK..TBLMOBILCIHAZ(IMEI_NO) VALUES('${sqlLiteral(appInfo.appUserImei)}')"
                    qry4.Open()
                    while(!qry4.serviceCheck){ Thread.sleep(50) }
                }

                f1 = true

                VeriKaydetString("http://center.example/WebServicesASMX/CenterService.asmx", "CenterServiceURL")
                VeriKaydetString("center.example", "CenterServiceCheck")
                VeriKaydetString(qry2.getFieldByName("SERVIS_URL"), "LocalServiceURL")

                val delimitterSari = BtDelimitter(qry2.getFieldByName("SERVIS_URL"), '/')

                VeriKaydetString(delimitterSari[2].substringBefore(':'), "LocalServiceCheck")
                VeriKaydetBool(true, "LOKAL SERVIS")
            }
            else
            {
                // Center-only setup: the result is still true, and the local flag is cleared so
                // the center URL is used.
                f1 = true
                VeriKaydetString("http://center.example/WebServicesASMX/CenterService.asmx", "CenterServiceURL")
                VeriKaydetString("center.example", "CenterServiceCheck")
                VeriKaydetBool(false, "LOKAL SERVIS")
            }
        }
    }
    else
    {
        f1 = false
    }
    return f1
}

// MÜŞTERİ SERVER DOMAİN ÇEKİLİR
fun getCustomerNetworkAddres(): String
{
    val qry = BtQuery()
    qry.btUseWebServis = true
    qry.centerServiceDB = true
    qry.SQL.text = "SELECT SERVIS_URL FROM TBLWEBSERVICESSB WHERE SIPARIS_NUMARASI = '${sqlLiteral(KayitliVeriString("SiparisNumarasi"))}'"
    qry.Open()
    while(!qry.serviceCheck){Thread.sleep(50)}

    // The result is an empty string when the order number has no service row.
    if(qry.Found())
    {
        return qry.FieldByName("SERVIS_URL").AsString()
    }
    else
    {
        return ""
    }
}

// MÜŞTERİ SERVER CONTROL
fun getCustomerServerControl(str: String): Boolean
{
    // Uses the same probe as getUsServerControl, but against the URL the caller passes in.
    var f1 = false

    try
    {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
        val url = URL(str)
        val urlC = url.openConnection() as HttpURLConnection
        urlC.setRequestProperty("User-Agent", "Android Aplication:")
        urlC.setRequestProperty("Connection", "close")
        urlC.connectTimeout = 3000
        urlC.connect()

        val code = try { urlC.responseCode } finally { urlC.disconnect() }
        if (code == 200)
        {
            f1 = true
        }
        else
        {
            f1 =  false
        }
    }
    catch (e: Exception)
    {
        f1 = false
    }

    return f1
}

// SERVER TARİHİ İLE TELEFON TARİHİ AYNI GÜN MÜ KONTROL EDER
fun getServerAndPhoneDate(): Boolean
{
    // Calendar.getInstance().time is a Date, and its .time is epoch milliseconds, which format
    // accepts as a Number; the date uses the phone's default time zone.
    val dPhoneDate = SimpleDateFormat("yyyy-MM-dd")
    val calendar = Calendar.getInstance().time
    val dPhoneDateTime = dPhoneDate.format(calendar.time)

    val qry = BtQuery()
    qry.btUseWebServis = true
    qry.sirket = "BITEK"
    qry.kullAdi = "LocalService"
    // The server compares its own current date with the phone's date string and returns 1 for the
    // same day.
    qry.SQL.text = "SELECT CASE WHEN CONVERT(DATE,GETDATE(),104) = '${dPhoneDateTime}' THEN 1 ELSE 0 END AS AYNI_GUN_MU"
    qry.Open()
    while(!qry.serviceCheck){Thread.sleep(50)}

    if(qry.Found())
    {
        // For the "1" or "0" result, the '+' split and the 'T' replacement leave the value
        // unchanged, so only "1" gives true.
        val delimitterSari = BtDelimitter(qry.FieldByName("AYNI_GUN_MU").AsString(), '+')
        val tarih = delimitterSari[0].replace("T", " ")
        return tarih == "1"
    }
    else
    {
        return false
    }
}

// ÇEVRİCİ İÇİN ÇEVRİMİÇİ ÇEVRİMDIŞI KONTROLÜ
fun getUserOfflineOrOnline(): Boolean
{
    var fDeger: Boolean = false
    val qry = BtQuery()
    qry.btUseWebServis = true
    qry.sirket = "BITEK"
    // Reads the newest row by REC_NO for the fixed KULL_NO 55; it returns true only when
    // OFFLINE_MI is "E", and false when there is no row.
    qry.SQL.text = "SELECT TOP 1 OFFLINE_MI " +
            " FROM TBLMOBAKTIFCIHAZ WHERE  KULL_NO = 55 ORDER BY REC_NO DESC"
    qry.Open()

    while(!qry.serviceCheck){Thread.sleep(50)}

    if(qry.Found())
    {
        // Prints the raw value to standard output before the comparison.
        println("qry ---->"+qry.FieldByName("OFFLINE_MI").AsString())
        if(qry.FieldByName("OFFLINE_MI").AsString().equals("E"))
        {
            fDeger = true
        }
    }

    return fDeger
}

/**
 * Always returns false; it performs no check.
 */
fun getServerHourControl(): Boolean
{
    return false
}
