package com.obvatia.bitekmobil

import android.content.Context
import android.net.ConnectivityManager
import android.os.StrictMode
import com.obvatia.BitekTools.BtMessageBox
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

private val TAG: String = "BitekLib"

private fun sqlMetin(deger: String): String = deger.replace("'", "''")

fun SaatKisitVarMi() {
    var query: BtQuery = BtQuery();
    query.SQL.Text = "SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM = 'SAAT_KISIT' AND KULLANICI_NO = " + appInfo.AppUserID;
    query.BtUseWebServis = true;
    query.Open();
    while(!query.serviceCheck)
        Thread.sleep(50);

    if (query.Found()){
        println("saatKisit : " + saatKisit);
        saatKisituygulaması = true;
        // VALUE_STR holds the allowed interval as "start-end"
        var array: List<String> = query.FieldByName("VALUE_STR").AsString().split("-");
        kisitBaslangicSaati  = array.get(0);
        kisitBitisSaati = array.get(1);
    }else{
        saatKisituygulaması = false;
    }

    if(saatKisituygulaması){
        var query: BtQuery = BtQuery();
        query.BtUseWebServis = true;
        query.SQL.Text = "SELECT CASE WHEN CONVERT(VARCHAR(5),getdate(),108) BETWEEN '${sqlMetin(kisitBaslangicSaati)}' AND '${sqlMetin(kisitBitisSaati)}' THEN 1 ELSE 0 END AS DURUM";
        query.Open();
        while(!query.serviceCheck)
            Thread.sleep(50);

        // the restriction applies when the server time is outside the interval
        if(query.Found()){
            saatKisit = if(query.FieldByName("DURUM").AsString() == "0")  true else false;
        }

    }
}

var sonSorgu: String = "";
var sonBelgeGetir: Boolean = false;
var saatKisituygulaması: Boolean = false;
var saatKisit: Boolean = false;
var kisitBaslangicSaati: String = "";
var kisitBitisSaati: String = "";

fun BaglantiKontrol(context: Context = appContext!!) {
    try {
        val kunye: String = KayitliVeriString(
            if (KayitliVeriBool("LOKAL SERVIS2"))
                "LocalServiceCheck2"
            else if (KayitliVeriBool("LOKAL SERVIS"))
                "LocalServiceCheck"
            else
                "CenterServiceCheck",
        )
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

fun BaglantiKontrol2(context: Context = appContext!!): Boolean {

    val deviceNetworkControl: Boolean = getDeviceNetworkControl();
    if(!deviceNetworkControl)
        return false;

    val usServerControl: Boolean = getUsServerControl()
    if(!usServerControl)
        return false;

    val st: String = getCustomerNetworkAddres();
    if(st.isNullOrEmpty()){
        return true
    }else{
        val customerServerControl: Boolean = getCustomerServerControl(st);
        return customerServerControl;
    }
}

fun getDeviceNetworkControl(): Boolean {
    val manager = appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    if (manager == null) {
        throw NullPointerException()
    } else {
        return manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo()!!
            .isAvailable && manager.getActiveNetworkInfo()!!.isConnected
    }
}
fun getUsServerControl(): Boolean {
    try {
        // allows network access on the calling thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
        val urlc =
            URL("http://login.vendor.example").openConnection() as HttpURLConnection
        urlc.setRequestProperty("User-Agent", "Android Aplication:")
        urlc.setRequestProperty("Connection", "close")
        urlc.connectTimeout = 3000
        urlc.connect();
        return if (urlc.responseCode == 200) true else false
    } catch (e: Exception) {
        return false
    }
}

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
        return if (urlc.responseCode == 200) true else false
    } catch (e: Exception) {
        return false
    }
}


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
        urlc.responseCode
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

@Throws(IOException::class)
fun sendGet(servisUrl: String):Boolean{
    val urlc = URL(servisUrl).openConnection() as HttpURLConnection
    return if (urlc.responseCode == 200) true else false
}

fun BtMes(baslik: String, mesaj: String, mesajTip: MesType = MesType.mtMes,
          context: Context = appContext!!, mListener: BtMesEventListener? = null) {
    val msg = BtMessageBox(context);
    mListener?.let {  msg.setBtMesEventListener(object : BtMesEventListener{
        override fun BtMesTamamClick() {
            mListener.BtMesTamamClick();
        }

        override fun BtMesIptalClick() {
            mListener.BtMesIptalClick();
        }
    })}

    msg.Show(baslik, mesaj, mesajTip.fieldType)
}

fun BtMes(mesaj: String, mesajTip: MesType = MesType.mtMes,
          context: Context = appContext!!, mListener: BtMesEventListener? = null) {
    val msg = BtMessageBox(context);
    mListener?.let {  msg.setBtMesEventListener(object : BtMesEventListener{
        override fun BtMesTamamClick() {
            mListener.BtMesTamamClick();
        }

        override fun BtMesIptalClick() {
            mListener.BtMesIptalClick();
        }
    })}

    msg.Show("Mesaj", mesaj, mesajTip.fieldType)
}

fun Sor(baslik: String = "Onay", mesaj: String,
        context: Context = appContext!!, mListener: BtMesEventListener? = null){
    val msg = BtMessageBox(context);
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

    msg.Show(baslik, mesaj, 1)
}

fun Sor2(baslik: String = "Onay", mesaj: String,
        context: Context = appContext!!, mListener: BtMesEventListener? = null){
    val msg = BtMessageBox(context);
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

    msg.Show(baslik, mesaj, 2)
}

var versionThrdKontrol: Boolean = false

private var btLibServiceCheck: Boolean = true;

var appContext: Context? = null;
var appUserLocation: LatLng? = null;

var depoTransferMiktarOndalik: Int = -1;
