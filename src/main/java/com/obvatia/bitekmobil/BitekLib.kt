/*
 * Shared helpers for the app's forms, most of them working through the global appContext. They
 * open report and screen forms, keep settings in SharedPreferences, check the network and server
 * reachability, and show message boxes. They also build and share PDFs and screenshots, flatten
 * view trees, copy values between panels, query fields and strings, and format dates and printer
 * text. Values written by the VeriKaydet functions are read back by the KayitliVeri functions, and
 * BtFormCagir picks the activity to start from class names read through KayitliVeriContext.
 * Functions that poll a BtQuery with Thread.sleep block their thread, while functions that touch
 * views post their work with runOnUiThread.
 */
package com.obvatia.bitekmobil

import android.app.Activity
import android.content.Intent
import android.view.View
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtPanel
import android.content.Context
import android.net.ConnectivityManager
import android.os.StrictMode
import com.obvatia.BitekTools.BtMessageBox
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.content.FileProvider
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import com.obvatia.BitekTools.BtListButton
import java.util.Calendar
import android.location.Location
import android.location.LocationManager
import android.support.constraint.ConstraintLayout
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TabHost
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtListBox
import com.obvatia.BitekTools.BtRadioGroup
import android.support.v4.widget.NestedScrollView
import com.obvatia.BitekTools.BtBarChart
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtDatePicker
import com.obvatia.BitekTools.BtImage
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtLineChart
import com.obvatia.BitekTools.BtMapChart
import com.obvatia.BitekTools.BtPieChart
import com.obvatia.BitekTools.BtStackedBarChart
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

//Bitek Kütüphaneleri (Menü sayfalarına erişim)
class BitekLib {
    /**
     * Opens the form for ekran according to the page type in ekranTipi, hands it fieldStr and
     * filtreStr, and runs FiltreDoldur; when raporla is true it also clicks the report button. The
     * body runs on the UI thread, and each branch moves its waiting to a new thread so the UI
     * thread is not blocked. The KontrolRaporu branch does nothing. appContext must be an
     * Activity, or the cast throws.
     */
    fun BtFormCagir(ekran : String, fieldStr : String, filtreStr : String, ekranTipi: Int, raporla: Boolean) = (appContext as Activity).runOnUiThread {
        if (ekranTipi == SayfaTip.Gosterge.fieldType){
            // KayitliVeriContext turns the class name stored under "Contxt " plus ekran into a
            // Class; a missing or unloadable name gives null.
            val intent = Intent(appContext, KayitliVeriContext("Contxt $ekran"))
            appContext!!.startActivity(intent)
            // The wait runs on its own thread because the loop below sleeps until the new activity
            // is current.
            Thread {
                // Açılan form aktif olana kadar bekle
                while (true){
                    // Polls every 500 ms, with no time limit, until appContext holds an instance
                    // of the target class, so the calls below reach the new form and not the
                    // caller.
                    if (appContext!!.javaClass == KayitliVeriContext("Contxt $ekran")){
                        break
                    }
                    Thread.sleep(500)
                }
                (appContext as Activity).runOnUiThread {
                    // If the current context is not a BtAltForm, nothing more is done.
                    if (appContext is BtAltForm) {
                        val falterForm = appContext as BtAltForm
                        falterForm.setFiltreStr(filtreStr)
                        falterForm.setFieldStr(fieldStr)
                        // Both strings are set first so they are in place when FiltreDoldur is
                        // called.
                        falterForm.FiltreDoldur()
                        if (raporla) {
                            if (falterForm.getPnlList().size > 0){
                                for (panels: BtPanel in falterForm.getPnlList()) {
                                    // Only the first panel named PnlTools is searched, because the
                                    // break below ends the panel loop once it has been handled.
                                    if (panels.btName == "PnlTools"){
                                        for (buttons: View in getChildsBtPanel(panels)) {
                                            if (buttons is BitekBt) {
                                                if (buttons.btName == "BtnRapor") {
                                                    // Every BitekBt named BtnRapor inside PnlTools is
                                                    // clicked, not just the first one found.
                                                    buttons.Click()
                                                }
                                            }
                                        }
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }.start()

        } else if (ekranTipi == SayfaTip.OzelRapor.fieldType){
            // ekran carries the report code and title separated by ';', as in "15;Sales": piece 0
            // is the code and piece 1 the title.
            val filPieces = (BtDelimitter(ekran,';'))
            VeriKaydetString(filPieces[1],"OzelRapor")
            // The code stored here with the UR_ prefix is the MODUL the query below matches, and
            // the same code names the form waited for later, Frm_UR_ plus the code.
            VeriKaydetString("UR_" + (BtDelimitter(ekran,';'))[0],"OzelRaporKod")

            // The query and its polling run on their own thread because the loop below blocks
            // until the web service answers.
            Thread {
                //Gösterim Tip
                val qGosterimTip = BtQuery()
                qGosterimTip.setBtUseWebServis(true)
                qGosterimTip.getSQL().setText("SELECT PARAM, ISNULL(VALUE_STR, '') AS VALUE_STR, ISNULL(VALUE_TEXT, '') AS VALUE_TEXT FROM ATBLPROGPRMS WHERE MODUL LIKE '" + KayitliVeriString("OzelRaporKod") +
                        "' AND SUBE_KODU = 0 AND PROGRAM_KODU = " + KayitliVeriString("ProgramKodu") + " AND PARAM IN ('RAPOR_GOSTERIM', 'FILTRE_SAHALAR')")
                qGosterimTip.Open()
                // Waits in 50 ms steps until getServiceCheck turns true; there is no time limit.
                while (true){
                    if (qGosterimTip.getServiceCheck()){
                        break
                    }
                    Thread.sleep(50)
                }
                // With no rows, no form is opened at all.
                if ( qGosterimTip.Found() ) {
                    var raporGosterimTip = ""
                    var filtreSahalari = ""
                    // Each row carries one PARAM, and only RAPOR_GOSTERIM and FILTRE_SAHALAR are
                    // read; a later row with the same PARAM overwrites an earlier one.
                    for (i in 0 until qGosterimTip.RecordCount()) {
                        when( qGosterimTip.FieldByName("PARAM").AsString() ) {
                            "RAPOR_GOSTERIM" -> {
                                raporGosterimTip = qGosterimTip.FieldByName("VALUE_STR").AsString()
                            }
                            "FILTRE_SAHALAR" -> {
                                filtreSahalari = qGosterimTip.FieldByName("VALUE_TEXT").AsString()
                            }
                        }
                        qGosterimTip.Next()
                    }
                    // The plain report filter form is the default, used when no row sets a display
                    // type or filter fields.
                    var intent = Intent(appContext, KayitliVeriContext("Contxt Ozel Rapor Filtre"))
                    // formContext is kept alongside the intent so the wait below can compare the
                    // current context's class with the class that was started.
                    var formContext = KayitliVeriContext("Contxt Ozel Rapor Filtre")
                    when (raporGosterimTip) {
                        "3" -> {
                            // The double negation is true only when filtreSahalari is not empty.
                            // Display type "3" with filter fields therefore picks the graphic
                            // filter form, and with empty filter fields the default stays.
                            if ( !if (filtreSahalari.length != 0) false else true ) {
                                intent = Intent(appContext, KayitliVeriContext("Contxt Ozel Rapor Grafik Filtre"))
                                formContext = KayitliVeriContext("Contxt Ozel Rapor Grafik Filtre")
                            }
                        }
                        else -> {
                            // For any other display type, the default is set again when filter
                            // fields exist, so the plain filter form opens either way.
                            if ( !if (filtreSahalari.length != 0) false else true ) {
                                intent = Intent(appContext, KayitliVeriContext("Contxt Ozel Rapor Filtre"))
                                formContext = KayitliVeriContext("Contxt Ozel Rapor Filtre")
                            }
                        }
                    }
                    (appContext as Activity).runOnUiThread {
                        //Context değiştir
                        appContext!!.startActivity(intent)
                        Thread {
                            while (true){
                                // Same 500 ms wait as in the Gosterge branch; the activity class
                                // must be current before the form name is checked.
                                if (appContext!!.javaClass == formContext){
                                    break
                                }
                                Thread.sleep(500)
                            }
                            while (true){
                                // One filter activity class can serve every custom report, so a
                                // class match alone does not show that this report's form is
                                // loaded. The loop also waits for the form name Frm_UR_ plus the
                                // code, and the cast throws if appContext is not a BtAltForm.
                                if ((appContext as BtAltForm).getBtFormAdi() == "Frm_UR_" + (BtDelimitter(ekran,';'))[0]){
                                    break
                                }
                                Thread.sleep(500)
                            }

                            (appContext as Activity).runOnUiThread {
                                // From here the steps match the Gosterge branch: the strings are
                                // set, filters are filled and, if raporla is set, BtnRapor in
                                // PnlTools is clicked.
                                val falterForm = appContext as BtAltForm
                                falterForm.setFiltreStr(filtreStr)
                                falterForm.setFieldStr(fieldStr)
                                falterForm.FiltreDoldur()
                                if (raporla) {
                                    if (falterForm.getPnlList().size > 0){
                                        for (panels: BtPanel in falterForm.getPnlList()) {
                                            if (panels.btName == "PnlTools"){
                                                for (buttons: View in getChildsBtPanel(panels)) {
                                                    if (buttons is BitekBt) {
                                                        if (buttons.btName == "BtnRapor") {
                                                            buttons.Click()
                                                        }
                                                    }
                                                }
                                                break
                                            }
                                        }
                                    }
                                }
                            }
                        }.start()
                    }
                }
            }.start()
        } else if (ekranTipi == SayfaTip.KontrolRaporu.fieldType){

        } else if (ekranTipi == SayfaTip.OzelEkran.fieldType){
            // The screen code is stored first because the EKRAN_GRID_YERI case below builds its
            // preference key from it.
            VeriKaydetString(ekran,"OzelEkranKodu")
            Thread {
                //Ekran Sahalari
                val qEkranSahalari = BtQuery()
                qEkranSahalari.setBtUseWebServis(true)
                // Reads FORM_BASLIK and EKRAN_GRID_YERI for the screen named UF_ plus ekran
                // through the PRGFN_PROGPARAMOKU function.
                qEkranSahalari.getSQL().setText("SELECT PARAM, VALUE_STR, VALUE_FLT FROM DBO.PRGFN_PROGPARAMOKU(" + KayitliVeriString("ProgramKodu") +
                        ", 'UF_" + ekran + "', 0) WHERE PARAM IN ('FORM_BASLIK', 'EKRAN_GRID_YERI')")
                qEkranSahalari.Open()
                while (true){
                    if (qEkranSahalari.getServiceCheck()){
                        break
                    }
                    Thread.sleep(50)
                }
                // Defaults to the plain custom screen form, which also opens when the query finds
                // no rows or no EKRAN_GRID_YERI value.
                var intent = Intent(appContext, KayitliVeriContext("Contxt Ozel Ekran"))
                var formContext = KayitliVeriContext("Contxt Ozel Ekran")
                if ( qEkranSahalari.Found() ) {
                    for (i in 0 until qEkranSahalari.RecordCount()) {
                        // Rows are matched on the raw PARAM text, so any other parameter name is
                        // passed over.
                        when( qEkranSahalari.getFieldByName("PARAM") ) {
                            "FORM_BASLIK" -> {
                                // A null title is stored as an empty string, so a title left from
                                // an earlier screen is overwritten.
                                if ( !qEkranSahalari.FieldIsNull("VALUE_STR") ) VeriKaydetString(qEkranSahalari.getFieldByName("VALUE_STR"),"OzelEkran")
                                else VeriKaydetString("","OzelEkran")
                            }
                            "EKRAN_GRID_YERI" -> {
                                if ( !qEkranSahalari.FieldIsNull("VALUE_FLT") ) {
                                    // Stores the raw VALUE_FLT text under the screen code plus
                                    // GridYeri; for screen code ABC the key is ABCGridYeri.
                                    VeriKaydetString(qEkranSahalari.getFieldByName("VALUE_FLT"),KayitliVeriString("OzelEkranKodu") + "GridYeri")
                                    // The float text is truncated to an integer, so "0.0" and even
                                    // "0.9" pick the tab form, while "1.0" keeps the plain form.
                                    if ( (qEkranSahalari.getFieldByName("VALUE_FLT")).toFloat().toInt() == 0 ) {
                                        (appContext as Activity).runOnUiThread {
                                            intent = Intent(appContext, KayitliVeriContext("Contxt Ozel Ekran Tab"))
                                            formContext = KayitliVeriContext("Contxt Ozel Ekran Tab")
                                        }
                                    } else {
                                        (appContext as Activity).runOnUiThread {
                                            intent = Intent(appContext, KayitliVeriContext("Contxt Ozel Ekran"))
                                            formContext = KayitliVeriContext("Contxt Ozel Ekran")
                                        }
                                    }
                                }
                            }
                        }
                        qEkranSahalari.Next()
                    }
                }
                (appContext as Activity).runOnUiThread {
                    //Context değiştir
                    appContext!!.startActivity(intent)
                    // Waits for the chosen activity class and then for the form name Frm_UF_ plus
                    // ekran, both in 500 ms steps with no time limit; the cast throws if the
                    // current context is not a BtAltForm.
                    Thread {
                        while (true){
                            if (appContext!!.javaClass == formContext){
                                break
                            }
                            Thread.sleep(500)
                        }
                        while (true){
                            if ((appContext as BtAltForm).getBtFormAdi() == "Frm_UF_" + ekran){
                                break
                            }
                            Thread.sleep(500)
                        }

                        (appContext as Activity).runOnUiThread {
                            // Unlike the report branches, no report button is clicked here;
                            // raporla plays no part for custom screens.
                            val falterForm = appContext as BtAltForm
                            falterForm.setFiltreStr(filtreStr)
                            falterForm.setFieldStr(fieldStr)
                            falterForm.FiltreDoldur()
                        }
                    }.start()
                }
            }.start()
        }
    }
}


/**
 * Log tag used by the preference and screenshot helpers.
 */
private val TAG: String = "BitekLib"

/**
 * Doubles each single quote so the value can sit inside a quoted SQL literal: O'Neil becomes
 * O''Neil.
 */
private fun sqlMetin(deger: String): String = deger.replace("'", "''")

/**
 * Loads the user's hour restriction and sets saatKisituygulaması, kisitBaslangicSaati,
 * kisitBitisSaati and saatKisit. It waits on up to two web queries with Thread.sleep, so it blocks
 * its caller and belongs off the UI thread.
 */
fun SaatKisitVarMi() {
    var query: BtQuery = BtQuery();
    // The user number is read from appInfo.AppUserID, so that value must be set before this runs.
    query.SQL.Text = "SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM = 'SAAT_KISIT' AND KULLANICI_NO = " + appInfo.AppUserID;
    query.BtUseWebServis = true;
    query.Open();
    // Polls every 50 ms until the service answer has come back; there is no time limit.
    while(!query.serviceCheck)
        Thread.sleep(50);

    if (query.Found()){
        // Prints the value from before this call, since saatKisit is only updated further down.
        println("saatKisit : " + saatKisit);
        saatKisituygulaması = true;
        // VALUE_STR holds the allowed interval as "start-end"
        var array: List<String> = query.FieldByName("VALUE_STR").AsString().split("-");
        // With a value such as "08:00-18:00", the start is "08:00" and the end is "18:00"; a value
        // without '-' makes get(1) throw.
        kisitBaslangicSaati  = array.get(0);
        kisitBitisSaati = array.get(1);
    }else{
        // No row means no restriction, and saatKisit is cleared as well so an earlier true does
        // not remain.
        saatKisituygulaması = false;
        saatKisit = false;
    }

    if(saatKisituygulaması){
        var query: BtQuery = BtQuery();
        query.BtUseWebServis = true;
        // CONVERT style 108 gives hh:mi:ss and VARCHAR(5) keeps hh:mi, so the server clock is
        // compared with the bounds as text, inclusive at both ends. This needs both bounds in
        // two-digit HH:MM form; with 08:00-18:00, 18:00 counts as inside and 18:01 as outside.
        query.SQL.Text = "SELECT CASE WHEN CONVERT(VARCHAR(5),getdate(),108) BETWEEN '${sqlMetin(kisitBaslangicSaati)}' AND '${sqlMetin(kisitBitisSaati)}' THEN 1 ELSE 0 END AS DURUM";
        query.Open();
        while(!query.serviceCheck)
            Thread.sleep(50);

        // the restriction applies when the server time is outside the interval
        if(query.Found()){
            // At 19:30 with 08:00-18:00, DURUM is 0 and saatKisit becomes true; at 09:00 it is 1
            // and saatKisit becomes false. If this query finds no row, saatKisit keeps its
            // previous value.
            saatKisit = if(query.FieldByName("DURUM").AsString() == "0")  true else false;
        }

    }
}

var sonSorgu: String = "";
var sonBelgeGetir: Boolean = false;
/**
 * True once a SAAT_KISIT row exists for the user; saatKisit is only recomputed while this is true.
 */
var saatKisituygulaması: Boolean = false;
/**
 * Set by SaatKisitVarMi, and false whenever no SAAT_KISIT row exists for the user.
 */
var saatKisit: Boolean = false;
/**
 * The bounds are kept as text because the check compares them as HH:MM strings on the server.
 */
var kisitBaslangicSaati: String = "";
var kisitBitisSaati: String = "";

/**
 * Resolves a host name from preferences and stores its IP address text under Baglanti. Any
 * exception from the lookup stores "-" instead, so "-" in Baglanti marks a failed lookup.
 */
fun BaglantiKontrol(context: Context = appContext!!) {
    try {
        // LOKAL SERVIS2 is checked before LOKAL SERVIS, so when both are set the second local host
        // is used; with neither set, the central host is used.
        val kunye: String = KayitliVeriString(
            if (KayitliVeriBool("LOKAL SERVIS2"))
                "LocalServiceCheck2"
            else if (KayitliVeriBool("LOKAL SERVIS"))
                "LocalServiceCheck"
            else
                "CenterServiceCheck",
        )
        // getByName performs a name lookup, which can block until the resolver answers or fails.
        val address = InetAddress.getByName(kunye)
        VeriKaydetString(
            address.hostAddress,
            "Baglanti",
            context,
        )
    } catch (exception: Exception) {
        VeriKaydetString("-", "Baglanti", context)
    }
}

/**
 * Same as BaglantiKontrol but always resolves the CenterServiceCheck host, whatever the local
 * service flags say.
 */
fun BaglantiKontrolCenter(context: Context = appContext!!) {
    try {
        val address = InetAddress.getByName(KayitliVeriString("CenterServiceCheck"))
        VeriKaydetString(
            address.hostAddress,
            "Baglanti",
            context,
        )
    } catch (exception: Exception) {
        VeriKaydetString("-", "Baglanti", context)
    }
}

/**
 * Checks reachability in order and stops at the first failure: the device must have a connected
 * network, then the central service must answer 200, and then, if a customer service URL is found,
 * that URL must answer 200 too. With no customer URL on record, the first two checks decide the
 * result.
 */
fun BaglantiKontrol2(context: Context = appContext!!): Boolean {

    val deviceNetworkControl: Boolean = getDeviceNetworkControl();
    if(!deviceNetworkControl)
        return false;

    val usServerControl: Boolean = getUsServerControl()
    if(!usServerControl)
        return false;

    // This step waits on a web query, so the whole check blocks its thread.
    val st: String = getCustomerNetworkAddres();
    if(st.isNullOrEmpty()){
        return true
    }else{
        val customerServerControl: Boolean = getCustomerServerControl(st);
        return customerServerControl;
    }
}

fun getDeviceNetworkControl(): Boolean {
    // A missing connectivity service throws NullPointerException instead of returning false.
    val manager = appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    if (manager == null) {
        throw NullPointerException()
    } else {
        // True only when an active network exists and is both available and connected; no active
        // network gives false.
        return manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo()!!
            .isAvailable && manager.getActiveNetworkInfo()!!.isConnected
    }
}
/**
 * Requests the URL stored under CenterServiceURL and returns true only for HTTP 200. Any exception
 * returns false, including a connect that takes longer than 3 s or an empty or malformed stored
 * URL.
 */
fun getUsServerControl(): Boolean {
    try {
        // allows network access on the calling thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
        val urlc =
            URL(KayitliVeriString("CenterServiceURL")).openConnection() as HttpURLConnection
        urlc.setRequestProperty("User-Agent", "Android Aplication:")
        urlc.setRequestProperty("Connection", "close")
        urlc.connectTimeout = 3000
        urlc.connect();
        // responseCode is read before disconnect, which runs in the finally so the connection is
        // closed whether reading the code succeeds or throws.
        return try { urlc.responseCode == 200 } finally { urlc.disconnect() }
    } catch (e: Exception) {
        return false
    }
}

/**
 * Looks up the customer's service URL by the order number stored under SiparisNumarasi in the
 * central service database. It polls until the answer arrives and returns "" when no row matches.
 */
fun getCustomerNetworkAddres(): String {
    var query: BtQuery = BtQuery();
    query.BtUseWebServis = true;
    query.CenterServiceDB = true;
    query.SQL.Text = "SELECT SERVIS_URL FROM TBLWEBSERVICESSB WHERE SIPARIS_NUMARASI = '" + sqlMetin(KayitliVeriString("SiparisNumarasi")) + "'";
    query.Open();
    while(!query.serviceCheck)
        Thread.sleep(50);

    return if(query.Found()) query.FieldByName("SERVIS_URL").AsString() else "";

}

/**
 * Same request as getUsServerControl but against the given URL: true only for HTTP 200, false on
 * any exception, with a 3 s connect timeout.
 */
fun getCustomerServerControl(str: String): Boolean {
    try {
        // allows network access on the calling thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
        val urlc =
            URL(str).openConnection() as HttpURLConnection
        urlc.setRequestProperty("User-Agent", "Android Aplication:")
        urlc.setRequestProperty("Connection", "close")
        urlc.connectTimeout = 3000
        urlc.connect();
        return try { urlc.responseCode == 200 } finally { urlc.disconnect() }
    } catch (e: Exception) {
        return false
    }
}


/**
 * Probes a fixed local service endpoint and returns true only for HTTP 200. On an exception or any
 * other code it stores "Server Çalışması" under NetworkError before returning false; on success
 * NetworkError keeps its old value.
 */
fun NetworkControlService(): Boolean {
    val responseCode: Int = try {
        // allows network access on the calling thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
        val urlc =
            URL("http://203.0.113.10:9090/LocalService/WebServicesASMX/LocalService.asmx")
                .openConnection() as HttpURLConnection
        urlc.setRequestProperty("User-Agent", "Android Aplication:")
        urlc.setRequestProperty("Connection", "close")
        urlc.connectTimeout = 3000
        urlc.connect()
        // The block's last expression is the response code, and the disconnect in the finally runs
        // after that code has been read.
        try { urlc.responseCode } finally { urlc.disconnect() }
    } catch (e: Exception) {
        VeriKaydetString(
            "Server Çalışması",
            "NetworkError",
        )
        return false
    }
    return if (responseCode == 200) {
        true
    } else {
        VeriKaydetString(
            "Server Çalışması",
            "NetworkError",
        )
        false
    }
}

/**
 * Returns true when the URL answers 200. Unlike the other probes it sets no timeout and lets
 * IOException reach the caller.
 */
@Throws(IOException::class)
fun sendGet(servisUrl: String):Boolean{
    val urlc = URL(servisUrl).openConnection() as HttpURLConnection
    return try { urlc.responseCode == 200 } finally { urlc.disconnect() }
}

/**
 * Shows a message box on context, or on appContext when context is null. A null title becomes
 * empty and a null type becomes mtMes. A given listener is wrapped so that only its Tamam and
 * Iptal callbacks are forwarded.
 */
fun BtMes(baslik: String?, mesaj: String, mesajTip: MesType? = MesType.mtMes,
          context: Context? = null, mListener: BtMesEventListener? = null) {
    val msg = BtMessageBox(context ?: appContext!!);
    mListener?.let {  msg.setBtMesEventListener(object : BtMesEventListener{
        override fun BtMesTamamClick() {
            mListener.BtMesTamamClick();
        }

        override fun BtMesIptalClick() {
            mListener.BtMesIptalClick();
        }
    })}

    // The type is passed to Show as its fieldType number.
    msg.Show(baslik ?: "", mesaj, (mesajTip ?: MesType.mtMes).fieldType)
}

/**
 * Same as the titled BtMes, but the title is always "Mesaj".
 */
fun BtMes(mesaj: String, mesajTip: MesType? = MesType.mtMes,
          context: Context? = null, mListener: BtMesEventListener? = null) {
    val msg = BtMessageBox(context ?: appContext!!);
    mListener?.let {  msg.setBtMesEventListener(object : BtMesEventListener{
        override fun BtMesTamamClick() {
            mListener.BtMesTamamClick();
        }

        override fun BtMesIptalClick() {
            mListener.BtMesIptalClick();
        }
    })}

    msg.Show("Mesaj", mesaj, (mesajTip ?: MesType.mtMes).fieldType)
}

/**
 * Shows a question box of type 1, with the title defaulting to "Onay". A given listener gets the
 * Tamam, Evet and Hayir clicks forwarded, but not Iptal.
 */
fun Sor(baslik: String? = "Onay", mesaj: String,
        context: Context? = null, mListener: BtMesEventListener? = null){
    val msg = BtMessageBox(context ?: appContext!!);
    mListener?.let {  msg.setBtMesEventListener(object : BtMesEventListener{
        override fun BtMesTamamClick() {
            mListener.BtMesTamamClick()
        }

        override fun BtMesEvetClick() {
            mListener.BtMesEvetClick()
        }

        override fun BtMesHayirClick() {
            mListener.BtMesHayirClick()
        }
    })}

    msg.Show(baslik ?: "Onay", mesaj, 1)
}

/**
 * Like Sor, but shows type 2 and also forwards Iptal, so the listener hears all four clicks.
 */
fun Sor2(baslik: String? = "Onay", mesaj: String,
        context: Context? = null, mListener: BtMesEventListener? = null){
    val msg = BtMessageBox(context ?: appContext!!);
    mListener?.let {  msg.setBtMesEventListener(object : BtMesEventListener{
        override fun BtMesTamamClick() {
            mListener.BtMesTamamClick()
        }

        override fun BtMesEvetClick() {
            mListener.BtMesEvetClick()
        }

        override fun BtMesIptalClick() {
            mListener.BtMesIptalClick()
        }

        override fun BtMesHayirClick() {
            mListener.BtMesHayirClick()
        }
    })}

    msg.Show(baslik ?: "Onay", mesaj, 2)
}

var versionThrdKontrol: Boolean = false

/**
 * Cleared by BtPanelToFields when it posts its copy and set again when the copy has finished, so a
 * caller on another thread can wait for it.
 */
var btLibServiceCheck: Boolean = true;

var appUserLocation: LatLng? = null;

var depoTransferMiktarOndalik: Int = -1;


/**
 * The current context used by many helpers here, many of which take it with !! as a default
 * argument, so it must be set before they are called. BtFormCagir also waits for it to change to
 * the newly opened form.
 */
@SuppressLint("StaticFieldLeak")
var appContext: Context? = null

/**
 * Reorders the day and month parts of a date string. When xTarih does not split into three parts,
 * it returns sabitTarih.
 */
fun TarihDuzenle(xTarih: String, sabitTarih: String = ""): String {
    var donustec = sabitTarih
    // The dot is used when it splits the text into exactly three parts; otherwise '-' is tried.
    val del = if (BtDelimitter(xTarih, '.').size == 3) '.' else '-'

    val strTarih = BtDelimitter(xTarih, del)
    if (strTarih.size == 3) {
        // A dotted input swaps its first two parts, so "12.31.2023" gives "31.12.2023" and
        // "31.12.2023" gives "12.31.2023".
        donustec = if (del == '.')
            strTarih[1] + "." + strTarih[0] + "." + strTarih[2]
        else {
            // For a dashed value, the text before the first space of the third part is taken when
            // it holds a time, and StrEkle then adds the second and first parts with '.'.
            if (BtDelimitter(strTarih[2], ':').isNotEmpty())
                BtDelimitter(strTarih[2], ' ')[0].StrEkle(strTarih[1], ".").StrEkle(strTarih[0], ".")
            else
                (strTarih[2].StrEkle(strTarih[1], ".").StrEkle(strTarih[0], "."))
        }
    }
    return donustec
}

/**
 * Splits a value such as "2023-12-31T10:15:00+03:00" at 'T'. The date goes through TarihDuzenle,
 * and the time before any '+' is added after a space through StrEkle; an empty input returns
 * sabitTarih.
 */
fun TarihSaatDuzenle(xTarih: String, sabitTarih: String = ""): String {
    if (xTarih.isEmpty()) return sabitTarih

    val tarihSaat = BtDelimitter(xTarih, 'T')
    return TarihDuzenle(tarihSaat[0]).StrEkle(BtDelimitter(tarihSaat[1], '+')[0], " ")
}

/**
 * True only for this exact text, which is how the SQL Server datetime base date of 1900-01-01 at
 * midnight appears here; the same date in any other format gives false.
 */
fun SQLDefTar(str: String) =
    str == "01.01.1900 00:00:00"

/**
 * Writes to the app's private SharedPreferences file named after the package. apply() commits to
 * disk in the background, while later reads of the same file already see the value; errors are
 * only logged.
 */
fun VeriKaydetString(xStr: String, key: String, context: Context = appContext!!){
    try {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putString(key, xStr).apply()
        Log.d(TAG,"String Veri Kaydedildi. $xStr -> $key")
    } catch (e: Exception) {
        Log.d(TAG,"String Veri Kayıt Hata. $xStr -> $key")
    }
}

/**
 * Int counterpart of VeriKaydetString; KayitliVeriInt reads the value back and gives 0 for a
 * missing key.
 */
fun VeriKaydetInt(xInt: Int, key: String, context: Context = appContext!!){
    try {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putInt(key, xInt).apply()
        Log.d(TAG,"Int Veri Kaydedildi. $xInt -> $key")
    } catch (e: Exception) {
        Log.d(TAG,"Int Veri Kayıt Hata. $xInt -> $key")
    }
}

/**
 * Boolean counterpart; KayitliVeriBool gives false for a missing key.
 */
fun VeriKaydetBool(xBool: Boolean, key: String, context: Context = appContext!!){
    try {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putBoolean(key, xBool).apply()
        Log.d(TAG,"Bool Veri Kaydedildi. $xBool -> $key")
    } catch (e: Exception) {
        Log.d(TAG,"Bool Veri Kayıt Hata. $xBool -> $key")
    }
}

/**
 * Float counterpart; KayitliVeriFloat gives 0f for a missing key.
 */
fun VeriKaydetFloat(xFlt: Float, key: String, context: Context = appContext!!){
    try {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putFloat(key, xFlt).apply()
        Log.d(TAG,"Float Veri Kaydedildi. $xFlt -> $key")
    } catch (e: Exception) {
        Log.d(TAG,"Float Veri Kayıt Hata. $xFlt-> $key")
    }
}

/**
 * Stores a class name as text under key; KayitliVeriContext later loads it with Class.forName, so
 * the value must be a fully qualified class name.
 */
fun VeriKaydetContext(xStr: String, key: String, context: Context = appContext!!){
    try {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putString(key, xStr).apply()
        Log.d(TAG,"Context Veri Kaydedildi. $xStr -> $key")
    } catch (e: Exception) {
        Log.d(TAG,"Context Veri Kayıt Hata. $xStr-> $key")
    }
}

/**
 * A missing key gives "", so an unset value cannot be told apart from a stored empty string.
 */
fun KayitliVeriString(key: String, context: Context = appContext!!) =
    context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getString(key, "")!!

/**
 * A missing key gives 0.
 */
fun KayitliVeriInt(key: String, context: Context = appContext!!) =
    context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getInt(key, 0)

/**
 * A missing key gives false, which is how BaglantiKontrol treats an unset local service flag.
 */
fun KayitliVeriBool(key: String, context: Context = appContext!!) =
    context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getBoolean(key, false)

/**
 * A missing key gives 0f.
 */
fun KayitliVeriFloat(key: String, context: Context = appContext!!) =
    context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getFloat(key, 0f)

fun KayitliVeriContext(key: String, context: Context = appContext!!): Class<*>? {
    // Gives null when the stored name is empty, unknown or fails to load, and BtFormCagir passes
    // that result to Intent as it is.
    return try { Class.forName(KayitliVeriString(key, context)) } catch (e: Exception) { null }
}

/**
 * Joins company, branch, user name and version with '/', with a V before the version, for example
 * "X/3/user/V5".
 */
fun GirisBilgi(): String =
    "${appInfo.appSirket}/${appInfo.appSube_Kodu}/${appInfo.appUserName}/V${appInfo.versiyon}"

/**
 * Writes pdfString as a monospaced text PDF named pdfAdi.pdf in the SampleERPPDF folder of
 * external storage. pdfBaslik and a blank line come first, followed by one line per piece split on
 * satirSonu. Any failure is logged and not thrown, and a file left half written is removed.
 */
fun PDFOlustur(pdfString: String, pdfAdi: String, pdfBaslik: String, satirSonu: Char = '<'){
    try {
        // Pdf nin oluşturnacağı dizini belirtiyoruz.
        val strPath = Environment.getExternalStorageDirectory().toString() + "/SampleERPPDF"

        val myPdfDocument = PdfDocument()
        // PdfDocument sizes are in PostScript points of 1/72 inch, so each page is 595 by 789
        // points.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 789, 0).create() // Sayfa boyutu vs.

        val myPaint = Paint()
        myPaint.setARGB(255,0,0,0)
        myPaint.textSize = 12f   // Yazı boyutu vs.
        // A monospaced font keeps columns padded with spaces aligned on the page.
        myPaint.typeface = Typeface.MONOSPACE

        val satirlar = ArrayList<String>()  // Metini satır satır parçalamak için dizi
        satirlar.add(pdfBaslik)
        satirlar.add("")
        // The split is done on satirSonu, '<' by default, so pdfString holds its lines joined by
        // that character.
        val btSatir = BtDelimitter(pdfString, satirSonu)
        for (i in btSatir.indices) satirlar.add(btSatir[i]) // Satır satır diziye ekleniyor

        var satirNumarasi = 0
        // Each pass fills one page with up to 52 lines: 100 text lines plus the title and the
        // blank line make 102, giving pages of 52 and 50 lines.
        while (satirNumarasi < satirlar.size) { // Satır satır tüm dizi kadar döngüyü devam ettiriyoruz
            // Sayfayı oluştur. 52 adet satır yerleştirdik.
            val myPage = myPdfDocument.startPage(pageInfo)
            var satirDegeri = 0
            while (satirDegeri < 52 && satirNumarasi < satirlar.size) {
                // Baselines sit 15 points apart starting at 15, so the 52nd line lands at 780,
                // inside the 789 point page; text wider than 595 points is cut off at the page
                // edge.
                satirDegeri ++
                myPage.canvas.drawText(satirlar[satirNumarasi], 15f, (15 * satirDegeri).toFloat(), myPaint)
                satirNumarasi ++
            }
            myPdfDocument.finishPage(myPage)
        }

        // Dizinin mevcutluğu kontrol edilip eğer yoksa oluşturulur.
        val fDizin = File(strPath)
        // mkdirs also creates any missing parent folders.
        if (!fDizin.exists()) fDizin.mkdirs()

        // Dosya yazma işlemi
        val strDosyaPath = File(fDizin.absolutePath, "$pdfAdi.pdf")
        // The document is closed in the finally whether or not writing succeeds, and an exception
        // rethrown from the write reaches the outer catch, which logs it.
        try {
            FileOutputStream(strDosyaPath).use {
                // Only the file this call opened is removed, not an earlier one of the same name.
                try {
                    myPdfDocument.writeTo(it)
                } catch (e: Exception) {
                    strDosyaPath.delete()
                    throw e
                }
            }
            Log.d("PDF","$pdfAdi Oluşturuldu... $strDosyaPath")
        } finally {
            // Pdf Oluşturma işlemi sonlandırılıyor. Artık tüm düzenlemeler tamamlanıyor.
            myPdfDocument.close()
        }
    }catch (e: Exception){
        Log.e("PDF", "$pdfAdi Oluşturulamadı... ${e.message}")
    }
}

/**
 * Offers pdfAdi.pdf from SampleERPPDF to other apps through a share chooser, using a FileProvider
 * content Uri; a missing file shows a Toast instead. Both SDK branches run the same steps on the
 * UI thread, and appContext must be an Activity.
 */
fun PDFPaylas(pdfAdi: String){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val actCon = appContext as Activity
        actCon.runOnUiThread {
            val intentSend = Intent(Intent.ACTION_SEND)
            intentSend.type = "application/pdf"

            val strPath = Environment.getExternalStorageDirectory().toString() + "/SampleERPPDF"
            val fDizin = File(strPath)

            if (!fDizin.exists())
                fDizin.mkdirs()

            val strDosyaPath = File(fDizin.absolutePath, "${pdfAdi}.pdf")
            // The file is checked before a Uri is built, since PDFOlustur only logs its failures.
            if (!strDosyaPath.exists()) {
                Toast.makeText(appContext, "$pdfAdi.pdf bulunamadı", Toast.LENGTH_LONG).show()
                return@runOnUiThread
            }
            // getUriForFile needs a FileProvider with this authority, the package name plus
            // .my.package.name.provider, whose paths cover the folder. Otherwise it throws
            // IllegalArgumentException, which this block does not catch.
            val uri = FileProvider.getUriForFile(
                appContext!!,
                appContext!!.applicationContext.packageName + ".my.package.name.provider",
                strDosyaPath
            )
            intentSend.putExtra(Intent.EXTRA_STREAM, uri)
            // Only the chooser start is guarded, and its error message is shown in a Toast.
            try {
                (appContext as Activity).startActivity(
                    Intent.createChooser(
                        intentSend,
                        "Paylaş"
                    )
                )
            } catch (x: Exception){
                Toast.makeText(appContext, x.message, Toast.LENGTH_LONG).show()
            }
        }
    } else {
        val actCon = appContext as Activity
        actCon.runOnUiThread {
            val intentSend = Intent(Intent.ACTION_SEND)
            intentSend.type = "application/pdf"

            val strPath = Environment.getExternalStorageDirectory().toString() + "/SampleERPPDF"
            val fDizin = File(strPath)

            if (!fDizin.exists())
                fDizin.mkdirs()

            val strDosyaPath = File(fDizin.absolutePath, "${pdfAdi}.pdf")
            if (!strDosyaPath.exists()) {
                Toast.makeText(appContext, "$pdfAdi.pdf bulunamadı", Toast.LENGTH_LONG).show()
                return@runOnUiThread
            }
            val uri = FileProvider.getUriForFile(
                appContext!!,
                appContext!!.applicationContext.packageName + ".my.package.name.provider",
                strDosyaPath
            )

            intentSend.putExtra(Intent.EXTRA_STREAM, uri)
            try {
                (appContext as Activity).startActivity(
                    Intent.createChooser(
                        intentSend,
                        "Paylaş"
                    )
                )
            } catch (x: Exception){
                Toast.makeText(appContext, x.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}

/**
 * Saves the activity window's current image as ssAdi.jpg at full JPEG quality in the SampleERPSS
 * folder. context must be an Activity, and any error is logged rather than thrown.
 */
fun EkranGoruntusuAl(ssAdi: String, context: Context = appContext!!) {
    try {
        val strPath = Environment.getExternalStorageDirectory().toString() + "/SampleERPSS"
        val fDizin = File(strPath)

        if (!fDizin.exists())
            fDizin.mkdirs()

        // The decor view's root covers the whole window, so the capture includes everything the
        // window draws.
        val rootView = (context as Activity).window.decorView.rootView
        rootView.isDrawingCacheEnabled = true
        // createBitmap copies the drawing cache, so the cache can be turned off right after
        // without losing the image.
        var bitmap = Bitmap.createBitmap(rootView.drawingCache)
        rootView.isDrawingCacheEnabled = false

        val strJpgPath = File(fDizin.absolutePath, "${ssAdi}.jpg")
        FileOutputStream(strJpgPath).use { fos ->
            // Only the file this call opened is removed, not an earlier one of the same name.
            try {
                // compress returns false rather than throwing when it cannot write, so that case
                // is turned into an IOException to reach the cleanup below.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos))
                    throw IOException("${ssAdi}.jpg yazılamadı")
                fos.flush()
            } catch (e: Exception) {
                strJpgPath.delete()
                throw e
            }
        }
    } catch (e: Exception){
        Log.e(TAG, "${ssAdi}.jpg: ${e.message}")
    }
}

/**
 * Takes a screenshot and opens a share chooser for it. Without a name it uses the current time,
 * for example "05-03-2024_14-07-09"; errors are printed, not thrown.
 */
fun EkranGoruntusuPaylas(ssAdi: String = "", context: Context = appContext!!) {
    try {
        var ssAdiPath = ssAdi
        if (ssAdiPath.isEmpty())
            ssAdiPath = SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(Date())

        EkranGoruntusuAl(ssAdiPath, context)

        val strPath = Environment.getExternalStorageDirectory().toString() + "/SampleERPSS"
        val fDizin = File(strPath)

        if (!fDizin.exists())
            fDizin.mkdirs()

        val imagePath = File(fDizin.absolutePath, "${ssAdiPath}.jpg")
        // EkranGoruntusuAl swallows its own errors, so the file is checked here before it is
        // shared.
        if (!imagePath.exists())
            throw IOException("${ssAdiPath}.jpg bulunamadı")
        val uri = Uri.fromFile(imagePath)

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "image/jpg"

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        context.startActivity(Intent.createChooser(intent, "Paylaş"))

    } catch (x: Exception) {
        println(x.message)
    }
}


//region tanımlamalar

fun EPostaKontrol(xStr: String): Boolean {
    var otoTamamlaSplit: List<String>
    val str = xStr
    otoTamamlaSplit = BtDelimitter(str, '@')
    if (otoTamamlaSplit.size != 2) {
        return false
    } else {
        otoTamamlaSplit = BtDelimitter(otoTamamlaSplit[1], '.')
        if (otoTamamlaSplit.size == 3 || otoTamamlaSplit.size == 2) {
            if (otoTamamlaSplit.size == 2) {
                if (otoTamamlaSplit[1] != "com")
                    return false
                else
                    return true
            } else {
                if (otoTamamlaSplit[1] != "com" && otoTamamlaSplit[2] != "tr")
                    return false
                else
                    return true
            }
        } else {
            return false
        }
    }
}

/**
 * Calendar numbers the days from Sunday as 1 to Saturday as 7, and each maps to a fixed upper-case
 * Turkish name; DayString gives the resource-based name instead.
 */
fun GetDayString(): String {
    val cal = Calendar.getInstance()
    when(cal.get(Calendar.DAY_OF_WEEK))
    {
        1-> return "PAZAR"
        2-> return "PAZARTESI"
        3-> return "SALI"
        4-> return "ÇARŞAMBA"
        5-> return "PERŞEMBE"
        6-> return "CUMA"
        7-> return "CUMARTESİ"
        else -> return ""
    }
}
/**
 * month is zero-based like Calendar.MONTH, so 0 gives the Ocak string; values outside 0 to 11 give
 * "".
 */
fun MonthString(month : Int) : String
{
    when(month)
    {
        0-> return appContext!!.getString(R.string.Ocak)
        1-> return appContext!!.getString(R.string.Subat)
        2-> return appContext!!.getString(R.string.Mart)
        3-> return appContext!!.getString(R.string.Nisan)
        4-> return appContext!!.getString(R.string.Mayis)
        5-> return appContext!!.getString(R.string.Haziran)
        6-> return appContext!!.getString(R.string.Temmuz)
        7-> return appContext!!.getString(R.string.Agustos)
        8-> return appContext!!.getString(R.string.Eylul)
        9-> return appContext!!.getString(R.string.Ekim)
        10-> return appContext!!.getString(R.string.Kasim)
        11-> return appContext!!.getString(R.string.Aralik)
    }
    return ""
}
/**
 * Uses the same zero-based month as MonthString and returns the chr of the matching Aylar entry as
 * text, or "" when out of range.
 */
fun GetMonthFirstDiff(month : Int) : String
{
    when(month)
    {
        0-> return Aylar.Ocak.chr.toString()
        1-> return Aylar.Subat.chr.toString()
        2-> return Aylar.Mart.chr.toString()
        3-> return Aylar.Nisan.chr.toString()
        4-> return Aylar.Mayis.chr.toString()
        5-> return Aylar.Haziran.chr.toString()
        6-> return Aylar.Temmuz.chr.toString()
        7-> return Aylar.Agustos.chr.toString()
        8-> return Aylar.Eylul.chr.toString()
        9-> return Aylar.Ekim.chr.toString()
        10-> return Aylar.Kasim.chr.toString()
        11-> return Aylar.Aralik.chr.toString()
    }
    return ""
}
/**
 * Uses the given calendar's day of the week and the localized resource strings, unlike
 * GetDayString, which reads today and fixed text.
 */
fun DayString(cal: Calendar): String {
    when(cal.get(Calendar.DAY_OF_WEEK))
    {
        1-> return appContext!!.getString(R.string.Pazar)
        2-> return appContext!!.getString(R.string.Pazartesi)
        3-> return appContext!!.getString(R.string.Sali)
        4-> return appContext!!.getString(R.string.Carsamba)
        5-> return appContext!!.getString(R.string.Persembe)
        6-> return appContext!!.getString(R.string.Cuma)
        7-> return appContext!!.getString(R.string.Cumartesi)
        else -> return ""
    }
}

/**
 * Divides by xdpi/160 instead of the display density, so the result follows the physical
 * horizontal dpi: 100 px at xdpi 320 gives 50.
 */
fun PxToDp(px: Float, context : Context = appContext!!): Int {
    return Math.round(px / (context.resources.displayMetrics.xdpi/160))
}

/**
 * applyDimension returns a float that toInt truncates: 10.5 dp at density 1.5 is 15.75 px and
 * becomes 15.
 */
fun DpToPx(dp: Float, context : Context = appContext!!): Int {
    return  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}

/**
 * Uses the scaled density, so the result follows the user's font size setting, and it stays a
 * Float.
 */
fun SpToPx(sp: Float, context: Context = appContext!!): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)
}

// 0: numeric column, 1: date column, -1: unknown or other type
fun DetayKelimeKontrol(string: String, kolonTipDataSet: BtXML.Table): Int {
    // A column missing from veriler gives -1. The numeric names are checked before "Date", so a
    // type text holding both counts as numeric.
    if (kolonTipDataSet.veriler[string] == null) {
        return -1
    } else
    {
        if (StringArama(kolonTipDataSet.veriler[string]!!, "int") ||
                StringArama(kolonTipDataSet.veriler[string]!!, "Double") ||
                StringArama(kolonTipDataSet.veriler[string]!!, "Decimal") ||
                StringArama(kolonTipDataSet.veriler[string]!!, "Float"))
            return 0
        else if (StringArama(kolonTipDataSet.veriler[string]!!, "Date"))
            return 1

        return -1
    }
}

/**
 * Maps a column type name to a SQLite column type: names holding int, Double, Decimal or Float
 * become REAL, and everything else, dates included, becomes TEXT. contains is case sensitive, so
 * "INT" alone gives TEXT.
 */
fun KolonTipKontrol(string: String): String {
    if (string.contains("int") ||
            string.contains("Double")||
    string.contains("Decimal")||
    string.contains("Float"))
    return "REAL"
    else if (string.contains("Date"))
    return "TEXT"

    return "TEXT"
}

/**
 * ay is 1-based and is turned into Calendar's zero-based month by ay-1; the result is written as
 * MM.dd.yyyy.
 */
fun AyBasTarih(ay : Int, yil : Int): String {
    val calendar = Calendar.getInstance()
    calendar.set(yil, ay-1, 1)
    calendar.set(Calendar.DAY_OF_MONTH, calendar.firstDayOfWeek-1)
    val dateFormat = java.text.SimpleDateFormat("MM.dd.yyyy")
    return dateFormat.format(calendar.time)
}

/**
 * Moves to the last day of the given 1-based month, so ay 2 with yil 2024 gives "02.29.2024" and
 * ay 4 gives a 30th.
 */
fun AySonGun(ay: Int, yil: Int) : String {
    val calendar = Calendar.getInstance()
    calendar.set(yil, ay-1, 1)
    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DATE))
    val dateFormat = java.text.SimpleDateFormat("MM.dd.yyyy")
    return dateFormat.format(calendar.time)
}

/**
 * hafta and yil are applied under the default locale's week rules from Calendar.getInstance, and
 * the date is written as MM.dd.yyyy.
 */
fun HaftaBasTarih(hafta: Int, yil : Int) : String {
    val tmpCal = Calendar.getInstance()
    tmpCal.set(Calendar.YEAR, yil)
    tmpCal.set(Calendar.WEEK_OF_YEAR, hafta)
    when(tmpCal.get(Calendar.DAY_OF_WEEK))
    {
        Calendar.SUNDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)-6)
        Calendar.MONDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK))
        Calendar.TUESDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)-1)
        Calendar.WEDNESDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)-2)
        Calendar.THURSDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)-3)
        Calendar.FRIDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)-4)
        Calendar.SATURDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)-5)
    }
    val dateFormat = java.text.SimpleDateFormat("MM.dd.yyyy")
    return dateFormat.format(tmpCal.time)
}

/**
 * Uses the same week setup and output format as HaftaBasTarih.
 */
fun HaftaSonTarih(hafta: Int, yil : Int) : String {
    val tmpCal = Calendar.getInstance()
    tmpCal.set(Calendar.YEAR, yil)
    tmpCal.set(Calendar.WEEK_OF_YEAR, hafta)
    when(tmpCal.get(Calendar.DAY_OF_WEEK))
    {
        Calendar.SUNDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK))
        Calendar.MONDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)+6)
        Calendar.TUESDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)+5)
        Calendar.WEDNESDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)+4)
        Calendar.THURSDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)+3)
        Calendar.FRIDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)+2)
        Calendar.SATURDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)+1)
    }
    val dateFormat = java.text.SimpleDateFormat("MM.dd.yyyy")
    return dateFormat.format(tmpCal.time)
}

// Lays out the buttons in horizontal rows, each button taking 108 dp of the screen width.
// Each entry is "text|image|tag", where an image of "*" means no image.
fun MakeList(layout: LinearLayout, listButtonList: ArrayList<String>, context: Context = appContext!!, isDialog: Boolean = false): ArrayList<BtListButton> {
    // Returns the buttons in list order; an empty list adds no rows to layout and returns an empty
    // result.
    var listToBeReturned = ArrayList<BtListButton>()
    var btOut: BtListButton
    var Cls: LinearLayout? = null
    var iWidthTotal = 0
    var metrics = DisplayMetrics()
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(metrics)
    // Screen width in dp, less a side margin of 16 dp, or 48 dp for dialogs. On a 360 dp screen
    // that leaves 344, room for three 108 dp buttons.
    var maxWidth: Int = Math.round(metrics.widthPixels / metrics.density)
    if (isDialog == false) {
        maxWidth -= 16
    } else {
        maxWidth -= 48
    }

    iWidthTotal = maxWidth
    for (i in 0..(listButtonList.size - 1)) {
        // When less than 108 dp is left, the finished row is added and a new one starts: with 344
        // dp, three buttons leave 20 dp, so the fourth button opens row two.
        if (iWidthTotal < 108) {
            layout.addView(Cls)
            Cls = null
            iWidthTotal = maxWidth
        }
        if (Cls == null) {
            Cls = LinearLayout(context)
            Cls.orientation = LinearLayout.HORIZONTAL
            // When fewer buttons remain than fit in a row, the row is left aligned and indented by
            // half the spare width, (344 - 3*108)/2 = 10 dp; fuller rows are centred.
            if (listButtonList.size - i < (maxWidth / 108)) {
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.setMarginStart(DpToPx(((maxWidth-((maxWidth / 108)*108)) / 2).toFloat(), context))
                Cls.setLayoutParams(lp)
                Cls.setGravity(Gravity.LEFT)
            } else
                Cls.setGravity(Gravity.CENTER)
        }
        btOut = BtListButton(context)
        // Labels over 27 characters are shortened through GetString and given "...", while
        // setBtFullText keeps the whole label.
        if (BtDelimitter(listButtonList[i], '|')[0].length > 27)
            btOut.setText(GetString(BtDelimitter(listButtonList[i], '|')[0], 0, 25) + "...")
        else
            btOut.setText(BtDelimitter(listButtonList[i], '|')[0])
        btOut.setBtFullText(BtDelimitter(listButtonList[i], '|')[0])
        // Each entry must have three '|' pieces, and an image piece of "*" leaves the button
        // without an image.
        if (BtDelimitter(listButtonList[i], '|')[1] != "*")
            btOut.setImage(BtDelimitter(listButtonList[i], '|')[1])
        // The third piece must be an integer, or parseInt throws and no list is returned.
        btOut.btTag = Integer.parseInt(BtDelimitter(listButtonList[i], '|')[2])
        Cls.addView(btOut)
        listToBeReturned.add(btOut)
        iWidthTotal -= 108
        // The last row is added here because the width check above only adds a row when a
        // following button needs room.
        if (i == listButtonList.size - 1)
            layout.addView(Cls)
    }

    return listToBeReturned
}

//endregion


fun PanelsToStr(panelList: ArrayList<BtPanel>, subeList:BtListBox?=null):String{

    // Serializes the values of the BtEdit, BtCheck, BtListBox and BtRadioGroup controls under the
    // panels, in getChildsBtPanel order, as one '|' separated string. StrToPanels reads it back,
    // so both must see the same panels in the same layout. An edit "abc", a checked box and an
    // empty edit give "abc|true|---".
    var panelChildren: (BtPanel) -> ArrayList<View> = {panel -> getChildsBtPanel(panel) }

    var Results = ""

    for(childList in panelList.asSequence().map(panelChildren))
    {
        childList.forEach {
            child ->
            //Triger Btcontrols
            if((Results.length > 0)&&((child is BtEdit)||((child is BtCheck))||(child is BtListBox)||(child is BtRadioGroup)) )
            {
                // The separator is written before a control only once some text has been written,
                // so no leading '|' appears.
                Results +="|"
            }
            // empty edits are written as "---"
            if( child is BtEdit)
            {
                Results += if(child.text.length > 0)child.text else "---"
            }

            if(child is BtCheck)
            {
                // A check box writes "true" or "false", the only texts StrToPanels compares
                // against.
                Results += "${child.isChecked}"
            }

            if(child is BtListBox)
            {
                // The list box's formatting settings are saved, switched to bare item indexes
                // joined by ',' without parentheses or quotes, and restored after reading, so the
                // string holds indexes such as "0,2" rather than values.
                val r = child.btInParantez
                val r1 = child.btInQuotes
                val r2 = child.btSeperator
                val r3 = child.btTypeOfData

                //Setting temp
                child.btInParantez = false
                child.btInQuotes = false
                child.btSeperator = ","
                child.btTypeOfData = TypeOfData.tdItemIndex.fieldType


                Results += TekKarakterCikar(child.BtDataText(),'\'')

                //Reseting
                child.btInParantez = r
                child.btInQuotes =  r1
                child.btSeperator = r2
                child.btTypeOfData = r3
            }

            if(child is BtRadioGroup)
            {
                // A radio group writes its BtDataText as it is; StrToPanels later needs it to be
                // integer text.
                Results += child.BtDataText()
            }
        }
    }

    // A trailing '|' is dropped, for example when the last control wrote an empty value.
    if((Results.length > 0)&&(Results[(Results.length )-1] == '|'))
    {
        Results  = GetString(Results,0,Results.length-1)
    }

    if(subeList != null)
    {
        //Triger
        if(Results.length > 0)
        {
            Results += "|"
        }

        // Only these three settings are switched here, so subeList keeps its own separator.
        val r1 = subeList.btInParantez
        val r2 = subeList.btInQuotes
        val r3 = subeList.btTypeOfData
        //Setting temp
        subeList.btInParantez = false
        subeList.btInQuotes = false
        subeList.btTypeOfData = TypeOfData.tdItemIndex.fieldType

        // no selection is written as "-"
        if(TekKarakterCikar(subeList.BtDataText(),'\'').length != 0)
        Results += TekKarakterCikar(subeList.BtDataText(),'\'')
        else
        Results +="-"

        //Restore
        subeList.btInParantez = r1
        subeList.btInQuotes = r2
        subeList.btTypeOfData = r3
    }
    return Results
}
fun StrToPanels(str:String, panelList: ArrayList<BtPanel>, subeList:BtListBox?=  null){

    var panelChildren: (BtPanel) -> ArrayList<View> = {panel -> getChildsBtPanel(panel) }

    // Walks the controls in the same order PanelsToStr wrote them, taking one field per control. A
    // string from other panels or from a changed layout puts values into the wrong controls.
    val Results = BtDelimitter(str,'|')
    var _pos = 0
    for(childList in panelList.asSequence().map(panelChildren))
    {
        childList.forEach {
            child ->
            if( (child is BtEdit)||((child is BtCheck))||(child is BtListBox)||(child is BtRadioGroup))

            {
                if(child is BtEdit)
                {
                    // "---" marks an empty edit in PanelsToStr, and here it leaves the edit's
                    // current text in place rather than clearing it.
                    if(Results[_pos] != "---")
                    {
                        // silKontrol is held true only around setText and cleared right after.
                        child.silKontrol = true
                        child.setText(Results[_pos])
                        child.silKontrol = false
                    }
                }

                if(child is BtCheck)
                {
                    // Only the exact text "true" checks the box; any other text clears it.
                    child.isChecked = Results[_pos] == "true"
                }

                if(child is BtListBox)
                {
                    //Temp
                    val r = child.btInParantez
                    val r1 = child.btInQuotes
                    val r2 = child.btSeperator
                    val r3 = child.btTypeOfData

                    //Setting temp
                    child.btInParantez = false
                    child.btInQuotes = false
                    child.btSeperator = ","
                    child.btTypeOfData = TypeOfData.tdItemIndex.fieldType

                    // The index settings are switched the same way as in PanelsToStr, so the saved
                    // list is read as item indexes.
                    child.SetSelectionIndex(Results[_pos])

                    //Reseting
                    child.btInParantez = r
                    child.btInQuotes =  r1
                    child.btSeperator = r2
                    child.btTypeOfData = r3

                }
                if(child is BtRadioGroup)
                {
                    // The field must be integer text, or toInt throws.
                    child.SetSelection(Results[_pos]!!.toInt())
                }
                // _pos advances once per control, matching the one field each control wrote.
                _pos++
            }
        }
    }

    // Reads the field just after the last control's field. "-" is the marker PanelsToStr writes
    // for no selection, and it leaves the current selection as it is. btTypeOfData is
    // restored after this call.
    if((subeList != null)&&(Results[_pos] != "-"))
    {
        val r3 = subeList.btTypeOfData
        //Setting temp
        subeList.btTypeOfData = TypeOfData.tdItemIndex.fieldType
        subeList.SetSelectionIndex(Results[_pos])
        //Restore
        subeList.btTypeOfData = r3
    }
}

//Cihaz localmesi
fun getLastKnownLocation():Location
{
    // Returns the most accurate last known fix among the enabled providers, where a smaller
    // accuracy radius wins. No fix, or an exception such as a missing location permission, gives a
    // Location with fixed coordinates instead.
    var Clocation = Location("")
    try {


        try {
            var mLocationManager = appContext!!.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // getProviders(true) lists only the enabled providers.
            var providers = mLocationManager.getProviders(true)
            var bestLocation:Location? = null
            for (provider in providers) {
                var l = mLocationManager.getLastKnownLocation(provider)
                when {
                    l == null ->{ }
                    // A null fix is skipped; the first real fix is kept and then replaced only by
                    // one with a smaller accuracy value.
                    bestLocation == null || l.accuracy < bestLocation.accuracy ->{ bestLocation = l }

                }

            }
            // Throwing here sends the no-fix case to the same fallback as a failure.
            if(bestLocation == null)throw  NullPointerException()

            return bestLocation

        }
        catch(ex:Exception)
        {
            Clocation.latitude = -19.188241
            Clocation.longitude = 29.730373
        }


    }
    catch(ex:Throwable)
    {
    }
    return Clocation

}

/**
 * Flattens every view under cl into one list, placing each container before its descendants, by
 * calling the matching getChilds function for each nested container; a null cl gives an empty
 * list.
 */
fun getChildsForm(cl: ConstraintLayout?): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = cl?.childCount ?: 0
    for (i in 0..(childCount - 1)) {
        var child: View = cl!!.getChildAt(i)
        // The ConstraintLayout and BtPanel checks stand apart from the else-if chain below, so
        // such a child also reaches the chain; ChildVarMi keeps it and its descendants from being
        // listed twice.
        if (child is ConstraintLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsForm(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsBtPanel(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        // A BtGrid is listed without its children, and it is tested ahead of the layout types so
        // it is never walked into.
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsLinearLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsRelativeLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            // ScrollView, NestedScrollView and TabHost all extend FrameLayout, so their branches
            // must stay ahead of the FrameLayout branch to get their own walk.
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsNestedScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsTabHost(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsFrameLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            // Any other view, including ViewGroup types not listed above, is added without its
            // children.
            if (!ChildVarMi(childList, child))
                childList.add(child)
        }
    }
    return childList
}

/**
 * Runs the same walk as getChildsForm over a LinearLayout's children; the other getChilds
 * functions call it for nested linear layouts.
 */
fun getChildsLinearLayout(ll: LinearLayout): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = ll.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = ll.getChildAt(i)

        if (child is ConstraintLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsForm(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsBtPanel(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsLinearLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsRelativeLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsNestedScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsTabHost(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsFrameLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        }
    }
    return childList
}

/**
 * Runs the same walk over a RelativeLayout's children.
 */
fun getChildsRelativeLayout(rl: RelativeLayout): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = rl.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = rl.getChildAt(i)

        if (child is ConstraintLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsForm(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsBtPanel(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsLinearLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsRelativeLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsNestedScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsTabHost(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsFrameLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        }
    }
    return childList
}

/**
 * Runs the same walk for a ScrollView, except that there is no ConstraintLayout case here, so a
 * ConstraintLayout child falls to the last else and is listed without its own children.
 */
fun getChildsScrollView(sv: ScrollView): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = sv.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = sv.getChildAt(i)

        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsBtPanel(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsLinearLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsRelativeLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsNestedScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsTabHost(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsFrameLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        }
    }
    return childList
}

/**
 * Runs the same walk for a NestedScrollView, again with no ConstraintLayout case.
 */
fun getChildsNestedScrollView(nsv: NestedScrollView): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = nsv.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = nsv.getChildAt(i)

        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsBtPanel(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsLinearLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsRelativeLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsNestedScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsTabHost(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsFrameLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        }
    }
    return childList
}

/**
 * Runs the same walk for a BtPanel. PanelsToStr, StrToPanels, the field copy functions and
 * BtFormCagir's button search all take their control order from this list.
 */
fun getChildsBtPanel(btPanel: BtPanel): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = btPanel.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = btPanel.getChildAt(i)

        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsBtPanel(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsLinearLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsRelativeLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsNestedScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsTabHost(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsFrameLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        }
    }
    return childList
}

/**
 * Runs the same walk for a TabHost's children, which holds its tab widget and content frame.
 */
fun getChildsTabHost(tabHost: TabHost): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = tabHost.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = tabHost.getChildAt(i)

        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsBtPanel(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsLinearLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsRelativeLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsNestedScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsTabHost(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsFrameLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        }
    }
    return childList
}

/**
 * Runs the same walk for a FrameLayout; subclasses that were not matched earlier in a caller's
 * chain end up here.
 */
fun getChildsFrameLayout(frameLayout: FrameLayout): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var childCount = frameLayout.childCount
    for (i in 0..(childCount - 1)) {
        var child: View = frameLayout.getChildAt(i)

        if (child is BtPanel) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsBtPanel(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        if (child is BtGrid) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        } else if (child is LinearLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsLinearLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is RelativeLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsRelativeLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is ScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is NestedScrollView) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsNestedScrollView(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is TabHost) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsTabHost(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else if (child is FrameLayout) {
            if (!ChildVarMi(childList, child))
                childList.add(child)
            for (x in getChildsFrameLayout(child)) {
                if (!ChildVarMi(childList, x))
                    childList.add(x)
            }
        }
        else {
            if (!ChildVarMi(childList, child))
                childList.add(child)
        }
    }
    return childList
}

/**
 * Membership uses equals, which for views is identity, and each call scans the list, so building
 * long lists costs quadratic time.
 */
fun ChildVarMi(childList: ArrayList<View>, child: View): Boolean {
    return childList.contains(child)
}

/**
 * True for any view of the listed Bt control types; other views, plain layouts included, give
 * false.
 */
fun isBtComponent(view: View): Boolean {
    if (view is BitekBt) return true
    if (view is BtBarChart) return true
    if (view is BtCheck) return true
    if (view is BtComboBox) return true

    if (view is BtDatePicker) return true
    if (view is BtEdit) return true
    if (view is BtGrid) return true
    if (view is BtLabel) return true

    if (view is BtLineChart) return true
    if (view is BtListBox) return true
    if (view is BtListButton) return true
    if (view is BtMapChart) return true

    if (view is BtMessageBox) return true
    if (view is BtPanel) return true
    if (view is BtPieChart) return true

    if (view is BtRadioGroup) return true
    if (view is BtStackedBarChart) return true

    if (view is BtImage) return true

    return false
}

/**
 * Only BtEdit and BtComboBox count as focusable, and only because they are Bt components.
 */
fun isFocusableComponent(view: View): Boolean {
    if (!isBtComponent(view)) return false
    if (view is BtEdit) return true
    if (view is BtComboBox) return true
    return false
}

/**
 * Filters the flattened form list down to Bt controls, keeping the traversal order.
 */
fun getBtChildsForm(cl: ConstraintLayout): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var allChilds = getChildsForm(cl)
    for (child in allChilds) {
        if (isBtComponent(child)) {
            childList.add(child)
        }
    }
    return childList
}

/**
 * Filters the flattened panel list down to Bt controls, keeping the traversal order.
 */
fun getBtChildsBtPanel(btPanel: BtPanel): ArrayList<View> {
    var childList : ArrayList<View> = ArrayList<View>()
    var allChilds = getChildsBtPanel(btPanel)
    for (child in allChilds) {
        if (isBtComponent(child)) {
            childList.add(child)
        }
    }
    return childList
}


/**
 * Sorts the form's Bt controls into the typed lists of a new BtComponents.
 */
fun getBtComponents(cl: ConstraintLayout): BtComponents {
    val list: ArrayList<View> = getBtChildsForm(cl);

    val btcom: BtComponents = BtComponents();

    // Each view goes to the first branch its type matches, in branch order, and views matching no
    // branch are dropped.
    for (view in list) {
        when (view) {
            is BitekBt -> btcom.listBitekBt.add(view)

            is BtBarChart -> btcom.listBtBarChart.add(view)
            is BtCheck -> btcom.listBtCheck.add(view)
            is BtComboBox -> btcom.listBtComboBox.add(view)
            is BtDatePicker -> btcom.listBtDatePicker.add(view)
            is BtEdit -> btcom.listBtEdit.add(view)
            is BtGrid -> btcom.listBtGrid.add(view)
            is BtLabel -> btcom.listBtLabel.add(view)
            is BtLineChart -> btcom.listBtLineChart.add(view)
            is BtListBox -> btcom.listBtListBox.add(view)
            is BtListButton -> btcom.listBtListButton.add(view)
            is BtMapChart -> btcom.listBtMapChart.add(view)
            is BtMessageBox -> btcom.listBtMessageBox.add(view)
            is BtPanel -> btcom.listBtPanel.add(view)
            is BtPieChart -> btcom.listBtPieChart.add(view)
            is BtRadioGroup -> btcom.listBtRadioGroup.add(view)
            is BtStackedBarChart -> btcom.listBtStackedBarChart.add(view)
            is BtImage -> btcom.listBtImage.add(view)

        }
    }
    return btcom;
}

// Yazıcı Dizayn
fun YaziciDizayn(xStr: String, childs: ArrayList<View>?, pnlList: ArrayList<BtPanel>): String {
    // Fills a printer text template line by line. A line holding a <grid{fields}> tag is replaced
    // by text from every row of the named grid in childs, and a plain line has its {FIELD} marks
    // filled from the first panel in pnlList that has that field. The filled text is returned.
    var str: String = "";
    // A newline is appended so the last line also comes out of the split.
    val xMetinler: ArrayList<String> = BtDelimitter(xStr + "\n", '\n');
    for (xMetin in xMetinler) {
        //Control yi Midye ayraclarıyla bul
        val xKontroller: ArrayList<String> = AradakileriGetir(xMetin, '<', '>');
        if (xKontroller.size > 0) {
            //Kontrol tağların içeriğini bul.
            //Kotrol ile bir grid.
            val xKontrol: String = xKontroller[0];
            // Only the first tag of a line is used: the text before '{' names the grid, and the
            // tag line itself is not copied to the output.
            val xGridAdi: String = xKontrol.XeKadar("{");
            val xGridAlanlari: ArrayList<String> = AradakileriGetir(xKontroller[0], '{', '}');
            val xAlanAdlari: ArrayList<String> = ArrayList<String>();

            for (xBAS in xGridAlanlari) {
                // Each field entry is cut with XdenSonra(".") and XeKadar("-"), matching the
                // Table.FIELD-T entries shown in the template note below.
                xAlanAdlari.add(xBAS.XdenSonra(".").XeKadar("-"));
            }

            //İlgili grid griş gridini bul.
            var gridCom: BtGrid? = null;

            // With a null childs or no grid of that name, the tag line produces no output.
            if (childs != null) {
                for (btCom in childs) {
                    if (btCom is BtGrid) {
                        if (btCom.btName == xGridAdi) {
                            gridCom = btCom;
                            break;
                        }
                    }
                }

            }
            //Griddeki Her kayıt için bir Satır oluştursun.
            val xron: String = "xTip"
            if (gridCom != null) {

                // Rows are read by index from 0 to RecordCount-1, and a row that comes back null
                // is skipped.
                val xKayitSayisi: Int = gridCom.RecordCount();
                for (xi in 0..xKayitSayisi - 1) {
                    val xGridDataCon: HashMap<String, String>? = gridCom.getRowByIndex(xi)

                    if (xGridDataCon != null) {
                        // The stored xTip flag picks the layout: false prints two lines per row
                        // from six fields, and true prints a name and count block from the first
                        // two fields.
                        if (!(KayitliVeriBool(xron))) {
                            // Padding fixes the widths that the substrings below rely on: column 0
                            // to 10 and column 1 to 42. A field missing from the row throws at the
                            // !!.
                            val xKolon0: String = SonunaEkle(xGridDataCon[xAlanAdlari[0]]!!, 10, ' ')
                            val xKolon1: String = "" + SonunaEkle(xGridDataCon[xAlanAdlari[1]]!!, 42, ' ')
                            // The comma and dot are swapped through "#" as a temporary mark, so
                            // 1234.5 prints as "1234,5".
                            val xKolon2: String = "" + BasinaEkle(xGridDataCon[xAlanAdlari[2]]!!.toDouble().toString().replace(",", "#").replace(".", ",").replace("#", "."), 6, ' ')
                            val xKolon3: String = "" + BasinaEkle(xGridDataCon[xAlanAdlari[3]]!!.toDouble().toString().replace(",", "#").replace(".", ",").replace("#", "."), 8, ' ')
                            val xKolon4: String = "" + BasinaEkle(xGridDataCon[xAlanAdlari[4]]!!.toDouble().toString().replace(",", "#").replace(".", ",").replace("#", "."), 8, ' ')
                            // The sixth field is right aligned to 6 without any number formatting.
                            val xKolon5: String = "" + BasinaEkle(xGridDataCon[xAlanAdlari[5]]!!, 6, ' ')

                            //Birinci Satır
                            val xStr3: String = "" + xKolon0.substring(0, 4) + xKolon1.substring(0, 20) + xKolon2 + xKolon3

                            // İkinci satır
                            val xStr4: String = "" + xKolon0.substring(5, 9) + xKolon1.substring(20, 42) + xKolon5 + xKolon4

                            // Ara Satır
                            val xStral: String = "\n - - - - - - - - - - - - - -  - - - - - - \n"
                            // Row one takes characters 0 to 3 of column 0, the first 20 of column
                            // 1, then columns 2 and 3. Row two takes characters 5 to 8 of column
                            // 0, the remaining 22 of column 1, then columns 5 and 4, followed by a
                            // dashed separator line.
                            str = str + xStr3 + "\n" + xStr4 + xStral

                        } else {

                            // In this layout each row is preceded by eight blank lines.
                            str = str + "\n\n\n\n\n\n\n\n"
                            str = str + " - - - - - - - - - - - - - -  - - - - - -\n" + "" + "Stok Adı  : " + xGridDataCon[xAlanAdlari[0]] + "\n" + "Stok Sayısı:" + xGridDataCon[xAlanAdlari[1]] + "\n" + " - - - - - - - - - - - - - -  - - - - - - " + "\n"
                        }

                    }


                }

            }


        } else {
            //Kontrol yoksa gerçeği yaz.
            //xGRCNo|b0s|Normal{STRRow.RECORDID-N}.{STRRow.RECORDID-A}.FieldName{STRMas.RECORDID-N}.{STRDet.TUTAR-N}.{STRDet.MIKTAR-N}.{STRMas.EVRAKNO-A}
            val xAlanlari: ArrayList<String> = AradakileriGetir(xMetin, '{', '}');
            // The line is copied first, and each {FIELD} mark is then replaced across the whole
            // output built so far.
            str = str + xMetin + "\n"


            for (xAlanAdi in xAlanlari) {
                for (pnl_sub in pnlList) {
                    if (pnl_sub.HasField(xAlanAdi)) {
                        // For the four amount fields, commas and dots are swapped, so "1,234.50"
                        // prints as "1.234,50", and the text is then right aligned to 17
                        // characters.
                        if (xAlanAdi == "BRUT_TOPLAM") {
                            var value: String = pnl_sub.GetFieldData(xAlanAdi)
                            value = value.replace(",", "#").replace(".", ",").replace("#", ".")
                            str = str.replace("{" + xAlanAdi + "}", BasinaEkle(value, 17, ' '))
                        }
                        if (xAlanAdi == "KDV_TUTARI") {
                            var value: String = pnl_sub.GetFieldData(xAlanAdi)
                            value = value.replace(",", "#").replace(".", ",").replace("#", ".")
                            str = str.replace("{" + xAlanAdi + "}", BasinaEkle(value, 17, ' '))
                        }
                        if (xAlanAdi == "GENEL_TOPLAM") {
                            var value: String = pnl_sub.GetFieldData(xAlanAdi)
                            value = value.replace(",", "#").replace(".", ",").replace("#", ".")
                            str = str.replace("{" + xAlanAdi + "}", BasinaEkle(value, 17, ' '))

                        }
                        if (xAlanAdi == "GENEL_TOPLAM_YAZI") {
                            var value: String = pnl_sub.GetFieldData(xAlanAdi)
                            value = value.replace(",", "#").replace(".", ",").replace("#", ".")
                            str = str.replace("{" + xAlanAdi + "}", BasinaEkle(value, 17, ' '))
                        }
                        // The customer name is padded to 69 characters and printed as three
                        // 23-character pieces, with the second and third indented by 19 spaces.
                        if (xAlanAdi == "CARI_ADI") {
                            var value: String = pnl_sub.GetFieldData(xAlanAdi)
                            value = SonunaEkle(value, 69, ' ')
                            str = str.replace("{CARI_ADI}", "" + value.substring(0, 23) + "\n                   " + value.substring(23, 46) + "\n                   " + value.substring(46, 69) + "\n")
                            //Sigmıyorsa 3 satıra yaz

                        } else {
                            // This else also runs for the amount fields, but their mark is already
                            // gone by then, so it changes nothing; the break stops at the first
                            // panel that has the field.
                            str = str.replace("{" + xAlanAdi + "}", pnl_sub.GetFieldData(xAlanAdi))
                        }
                        break
                    }
                }

            }
        }
    }

    // The result is also printed to standard output between <> marks.
    println("<>$str<>")
    return str
}

/**
 * Returns the first character, or defVal for an empty string.
 */
fun StrToChar(str: String, defVal: Char = '-'): Char {
    if (str.isNullOrEmpty()) {
        return defVal
    }
    return str.get(0)
}

/**
 * Parses as a float and truncates toward zero: "12.9" gives 12 and "-3.7" gives -3, while empty or
 * unparsable text gives defVal.
 */
fun BtStrToInt(str: String, defVal: Int = -1): Int {
    if (str.isNullOrEmpty()) {
        return defVal
    }
    var result: Float;
    try {
        result = str.toFloat()
    } catch (e: Exception) {
        return defVal
    }


    return result.toInt()
}

/**
 * Builds a number string from the letter positions of formAd after upper-casing and TurkceYap, so
 * "ABC" gives "123". Outputs are not fixed width, so "K" and "AA" both give "11".
 */
fun MenuNoCreate(formAd: String): String {
    fun IndexLetter(letter: Char): Int {
        val list: ArrayList<Char> = ArrayList<Char>()
        list.add('A') //1
        list.add('B') //2
        list.add('C') //3
        list.add('D') //4
        list.add('E') //5
        list.add('F') //6
        list.add('G') //7
        list.add('H') //8
        list.add('I') //9
        list.add('J') //10
        list.add('K')//11
        list.add('L')//12
        list.add('M')//13
        list.add('N');//14
        list.add('O');//15
        list.add('P');//16
        list.add('Q');//17
        list.add('R');//18
        list.add('S');//19
        list.add('T');//20
        list.add('U');//21
        list.add('V');//22
        list.add('X');//23
        list.add('Y');//24
        list.add('Z');//25
        // indexOf gives -1 for a letter not in the list, so the +1 turns digits, spaces and such
        // letters into 0.
        return list.indexOf(letter) + 1
    }

    var str = ""
    val strUpperCase = formAd.toUpperCase()
    for (letter in strUpperCase.TurkceYap()) {
        str += IndexLetter(letter).toString()
    }
    return str
}

/**
 * Gives the whole days from edit2's date to edit1's date, both read as MM.dd.yyyy: 03.10.2024 and
 * 03.01.2024 give 9, and swapping them gives -9. It returns -1 when either edit is not a date
 * field or is empty.
 */
fun DateDiffEdits(edit1: BtEdit, edit2: BtEdit): Int {
    var result: Long = -1
    if ((edit1.btTypeOfField == FieldType.taDate.fieldType) && (edit2.btTypeOfField == FieldType.taDate.fieldType)) {
        val strTarih1 = edit1.BtDataText()
        val strTarih2 = edit2.BtDataText()
        if (strTarih1.isNotEmpty()) {
            if (strTarih2.isNotEmpty()) {

                val dateFormat = SimpleDateFormat("MM.dd.yyyy")
                val date1 = dateFormat.parse(strTarih1)
                val date2 = dateFormat.parse(strTarih2)

                val iCalender1 = Calendar.getInstance()
                val iCalender2 = Calendar.getInstance()
                iCalender1.time = date1
                iCalender2.time = date2

                // Long division truncates toward zero, so any hours left over are dropped.
                val diffTime = iCalender1.timeInMillis - iCalender2.timeInMillis
                result = diffTime / 86400000 //1 GÜNDE (24*60*60*1000) 86400000 MİLİ SANİYE EDER
            }
        }
    }
    return result.toInt()
}

/**
 * Adds day days to the edit's MM.dd.yyyy date and returns the result as dd.MM.yyyy: "03.30.2024"
 * plus 2 gives "01.04.2024". A non-date or empty edit gives "".
 */
fun DateAddDayEdit(edit: BtEdit, day: Long): String {
    var result = ""
    if ((edit.btTypeOfField == FieldType.taDate.fieldType)) {
        val strTarih = edit.BtDataText()
        if (strTarih.isNotEmpty()) {

            val dateFormat = SimpleDateFormat("MM.dd.yyyy")
            val date = dateFormat.parse(strTarih)

            val iCalender = Calendar.getInstance()
            iCalender.time = date
            iCalender.timeInMillis += day * 86400000

            val strFormat = SimpleDateFormat("dd.MM.yyyy")
            result = strFormat.format(iCalender.time)
        }
    }
    return result
}


// This file shows part 7 of 8 of the top-level members of the BitekLib file.
// This part holds the date helpers, the copy between panels, forms and queries,
// string and list conversions, the distance calculation and the SQL helpers.
// It uses these members, declared in other parts:
//   fun getChildsBtPanel(btPanel: BtPanel): ArrayList<View>
//   fun getBtChildsForm(cl: ConstraintLayout): ArrayList<View>
//   fun getHizliFaturaBelgeTipi(): Int


fun DateAddDay(date: String, day: Long, dateFormat2: SimpleDateFormat = SimpleDateFormat("dd.MM.yyyy")): String {
    // Shifts a plain MM.dd.yyyy string the same way as DateAddDayEdit, with the output format
    // chosen by dateFormat2; an empty date gives "", and a negative day moves backward.
    val dateString3: String
    if (date.length > 0) {
        val sdf: SimpleDateFormat = SimpleDateFormat("MM.dd.yyyy")
        val convertedDate = sdf.parse(date)
        val c = Calendar.getInstance()
        c.time = convertedDate
        // day is a Long, so the product is computed as a Long and does not overflow Int for large
        // day counts.
        val r = day * (24 * 60 * 60 * 1000)

        c.setTimeInMillis(c.getTimeInMillis() + r)

        dateString3 = dateFormat2.format(c.time)
    }

    else
        dateString3 = ""

    return dateString3
}

/**
 * Copies each named control's value under pnl into the query field of the same name. The copy runs
 * on the UI thread, and btLibServiceCheck stays false from this call until the copy ends, so a
 * caller on another thread can wait for it to turn true.
 */
fun BtPanelToFields(pnl: BtPanel, qry: BtQuery){
    btLibServiceCheck = false
    (appContext as Activity).runOnUiThread {
        getChildsBtPanel(pnl).forEach {
            view ->
            if (view is BtEdit) {
                // Unnamed edits and the REC_NO edit are skipped.
                if (view.btName.length > 0 && view.btName != "REC_NO") {
                    if (view.btTypeOfField == FieldType.taFloat.fieldType)
                        // Float edits with the custom decimal type go in as integers, other float
                        // edits go in as floats, and all other edits go in as text.
                        if (view.btDecimalType == DecimalType.dftCustom.fieldType)
                            qry.FieldByName(view.btName).setAsInteger(view.GetAsInteger())
                        else
                            qry.FieldByName(view.btName).setAsFloat(view.GetAsFloat())
                    else
                        qry.FieldByName(view.btName).setAsString(view.GetAsString())
                }
            }
            else if (view is BtComboBox) {
                if (view.btName.length > 0) {
                    // A combo box writes a float for float fields, and its data text otherwise.
                    if (view.btTypeOfField == FieldType.taFloat.fieldType)
                        qry.FieldByName(view.btName).setAsFloat(view.GetAsFloat())
                    else
                        qry.FieldByName(view.btName).setAsString(view.BtDataText())
                }
            }
            else if (view is BtCheck) {
                if (view.btName.length > 0) {
                    // A check box writes its checked or unchecked value text, not a boolean.
                    if (view.isChecked())
                        qry.FieldByName(view.btName).setAsString(view.btValueChecked)
                    else
                        qry.FieldByName(view.btName).setAsString(view.btValueUnChecked)
                }
            }
            else if (view is BtListBox) {
                if (view.btName.length > 0) {
                    qry.FieldByName(view.btName).setAsString(view.BtDataText())
                }
            }
            else if (view is BtRadioGroup) {
                if (view.btName.length > 0) {
                    qry.FieldByName(view.btName).setAsString(view.BtDataText())
                }
            }
            else if (view is BtImage) {
                if (view.btName.length > 0) {
                    if (view.bitmap != null) {
                        val stream: ByteArrayOutputStream = ByteArrayOutputStream()
                        // The image is stored as JPEG at quality 25 and written as upper-case hex,
                        // two characters per byte. %02X on a negative byte adds 256 first, so -1
                        // becomes "FF"; BtFieldsToPanel decodes this form.
                        view.bitmap!!.compress(Bitmap.CompressFormat.JPEG, 25, stream)
                        val byteArray: ByteArray = stream.toByteArray()
                        var hexString: String = ""
                        for (b in byteArray) {

                            val st = String.format("%02X", b)
                            hexString += st
                        }
                        qry.FieldByName(view.btName).setAsString(hexString)
                    }
                }
            }
        }
        btLibServiceCheck = true
    }
}

/**
 * Joins the items with chr and cuts the trailing separator through GetString: [1, 2, 3] gives
 * "1;2;3", and an empty Iterable gives "".
 */
fun <T> Iterable<T>.toStr(chr: Char=';') : String
{
    var result = ""
    this.forEach { result += "${it}${chr}" }

    if (result.length == 0)
        return ""
    else
        return GetString(result, 0, result.length-1)
}

/**
 * Returns the names of the app's private databases as an ArrayList.
 */
fun DBList() = ((appContext)!!.databaseList()).toArrayList()

fun String.toArrayList(chr: Char) = BtDelimitter(this, chr)

fun ArrayList<Char>.toStr(): String {
    var ret = ""
    for (i in 0..this.size-1)
        ret += this[i]
    return ret
}

fun AyoDecodeUser(str: String): String {
    var res = ""
    var n = 0
    str.forEach {
        chr ->
        var code = chr.code
        if ((n % 2) == 0) {
            code++
        } else {
            code--
        }
        res += code.toChar()
        n++
    }
    return res
}

/**
 * Inverse of AyoDecodeUser: characters at even positions move down one and those at odd positions
 * move up one.
 */
fun AyoEncodeUser(str: String): String {
    var res = ""
    var n = 0

    str.forEach {
        chr ->
        var code = chr.code
        if ((n % 2) == 1)
            code++
        else
            code--
        res += code.toChar()
        n++
    }
    return res
}

/**
 * Copies the array into a new ArrayList.
 */
fun Array<String>.toArrayList(): ArrayList<String> {

    val list: ArrayList<String> = ArrayList<String>()
    list.addAll(this)

    return list

}

/**
 * Splits str on chr, which is ';' by default.
 */
fun toList(str: String, chr: Char = ';') = BtDelimitter(str, chr)

/**
 * True when every given element is in this collection; with no elements it gives true.
 */
fun <T> Iterable<T>.containsAll(vararg elements: T): Boolean {
    for (element in elements) {
        if (!this.contains(element))
            return false
    }
    return true
}

/**
 * True when this equals any given element, compared with ==, so null matches a null element.
 */
fun <T> T.inList(vararg elements: T): Boolean {
    for (element in elements) {
        if (element == this)
            return true
    }
    return false
}

/**
 * The opposite of inList; with no elements it gives true.
 */
fun <T> T.notInList(vararg elements: T): Boolean {
    for (element in elements) {
        if (element == this)
            return false
    }
    return true
}

/**
 * Fills the named controls under pnl from the query's current record on the UI thread; with
 * qToFirst it first moves to the first record. Nothing happens when Found is false.
 */
fun BtFieldsToPanel(pnl: BtPanel, qry: BtQuery, qToFirst: Boolean = true) {
    (appContext as Activity).runOnUiThread {
        if (qToFirst)
            qry.First()

        if(qry.Found()) {
            // For each column the panel is walked again, and every control with that name receives
            // the value.
            qry.kolonListe.forEach { kname ->
                getChildsBtPanel(pnl).forEach {
                    view ->
                    if (view is BtEdit) {
                        if (view.btName == kname) {
                            if (view.btTypeOfField == FieldType.taFloat.fieldType) {
                                // Float edits show the float text unless their decimal type is
                                // none or custom, in which case they show the integer value.
                                if (view.btDecimalType != DecimalType.dftNone.fieldType &&
                                    view.btDecimalType != DecimalType.dftCustom.fieldType)
                                    view.SetText(qry.FieldByName(kname).AsFloat().toString())
                                else
                                    view.SetText(qry.FieldByName(kname).AsInteger().toString())
                            }
                            else
                                view.SetText(qry.FieldByName(kname).AsString())
                        }
                    }
                    else if (view is BtComboBox) {
                        if (view.btName == kname)
                            // A combo box is handed the field text through BtComboData.
                            view.BtComboData(qry.FieldByName(kname).AsString())
                    }
                    else if (view is BtCheck) {
                        if (view.btName == kname)
                            // The box is checked only when the field equals btValueChecked, the
                            // same text BtPanelToFields writes.
                            view.setChecked(qry.FieldByName(kname).AsString() == view.btValueChecked)
                    }
                    else if (view is BtListBox) {
                        // List boxes are not filled from the query
                        if (view.btName == kname) {
                        }
                    }
                    else if (view is BtRadioGroup) {
                        // Radio groups are not filled from the query
                        if (view.btName == kname) {
                        }
                    }
                    else if (view is BtImage) {
                        if (view.btName == kname) {
                            val hStr: String = qry.FieldByName(kname).AsString()
                            // Empty text, or text that StrHexMi rejects, clears the image;
                            // otherwise the hex is turned back into bytes and decoded.
                            if (hStr.length == 0) {
                                view.setImage(null)
                            }
                            else if (StrHexMi(hStr)) {
                                val imgBytes: ByteArray = hexStringToByteArray(hStr)
                                val btmObj = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.size)
                                view.setImage(btmObj)
                            } else {
                                view.setImage(null)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Copies the form's panels into the query. It uses the panels found in the form's layout cl when
 * that exists, and otherwise each panel of pnlList. Each BtPanelToFields call toggles
 * btLibServiceCheck for its own panel.
 */
fun BtFormToFields(form: BtAltForm, qry: BtQuery) {
    (appContext as Activity).runOnUiThread {
        val cl = form.cl
        if (cl != null) {
            getBtChildsForm(cl).forEach {
                if (it is BtPanel)
                    BtPanelToFields(it, qry)
            }
        } else if (form.pnlList.size > 0) {
            form.pnlList.forEach {
                BtPanelToFields(it, qry)
            }
        }
    }
}

/**
 * Copies every field except REC_NO from qry1's current record into qry2 according to its type.
 * Nothing is copied when qry1 uses the web service, and other type codes are skipped. Off the UI
 * thread the copy is only posted, so qry2 can be returned before it is filled.
 */
fun BtXCopyRecord(qry1: BtQuery, qry2: BtQuery): BtQuery {
    (appContext as Activity).runOnUiThread {
        qry1.Fields().forEach { field ->
            if (field != "REC_NO" && !qry1.btUseWebServis) {
                // Field type codes: 1 integer, 2 float, 3 text
                when (qry1.GetFieldType(field)) {
                    1 ->
                        qry2.FieldByName(field).setAsInteger(qry1.FieldByName(field).AsInteger())
                    2 ->
                        qry2.FieldByName(field).setAsFloat(qry1.FieldByName(field).AsFloat())
                    3 ->
                        qry2.FieldByName(field).setAsString(qry1.FieldByName(field).AsString())
                }
            }
        }
    }

    return qry2
}

/**
 * Rounds with String.format in the default locale. KarakterDegistir is given ',' and '.' so that
 * text formatted with a decimal comma can still be parsed: 3.14159 with 2 gives 3.14.
 */
fun BtFloatToDecimal(number: Double, decimal: Int = 2) =
    KarakterDegistir(String.format("%.${decimal}f", number),',', '.').toDouble()

/**
 * Same as BasinaEkle with the same arguments.
 */
fun BtDoldur_Chr(str: String, len: Int, chr: Char) = BasinaEkle(str, len, chr)

/**
 * Haversine great-circle distance in kilometres on a 6371 km sphere; two points one degree of
 * latitude apart on the same meridian are about 111.19 km apart.
 */
fun CalculationByDistance(startP: LatLng, endP: LatLng): Double{
    val Radius = 6371 //radius of earth in Km
    val lat1 = startP.latitude
    val lat2 = endP.latitude
    val lon1 = startP.longitude
    val lon2 = endP.longitude
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = (sin(dLat / 2) * sin(dLat / 2) + (cos(Math.toRadians(lat1)) * cos(Math.toRadians(
        lat2
    )) * sin(dLon / 2) * sin(dLon / 2)))
    // The asin of the root of a is half the central angle, so c is that angle in radians.
    val c = 2 * asin(Math.sqrt(a))
    val result: Double = Radius * c

    return result
}

/**
 * Creates a query on dbName, the current company by default, opens it and returns it. It does not
 * poll a service flag, so callers read the result right away.
 */
fun SQLQuery(text: String, dbName: String = appInfo.appSirket) : BtQuery {
    val qry: BtQuery = BtQuery(dbName)
    qry.sql.setText(text)
    qry.Open()
    return qry
}

/**
 * Runs a statement that returns no rows against the company database sirket.
 */
fun ExecuteSQL(text: String, sirket: String = appInfo.appSirket) {
    val qry: BtQuery = BtQuery(sirket)
    qry.sql.setText(text)
    qry.ExecSQL()
}

/**
 * Reads the document name for the belge type that getHizliFaturaBelgeTipi returns; IFNULL turns a
 * null name into "".
 */
fun getHizliFaturaAdi() = SQLQuery(
    "SELECT IFNULL(BELGE_ADI, '') AS BELGE_ADI FROM TBLSTOKBELGETIPSB " +
            "WHERE BELGE_TIPI = " + getHizliFaturaBelgeTipi()
).FieldByName("BELGE_ADI").AsString()

/**
 * Same lookup for an explicit belgeTipi.
 */
fun getFaturaAdiWithBelgeTipi(belgeTipi: Int) = SQLQuery(
    "SELECT IFNULL(BELGE_ADI, '') AS BELGE_ADI FROM TBLSTOKBELGETIPSB " +
            "WHERE BELGE_TIPI = " + belgeTipi
).FieldByName("BELGE_ADI").AsString()

