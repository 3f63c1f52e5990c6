/*
 * Lists the documents that ZZ_MOB_DETAYLITAHSILAT returns for the signed-in user, prints a receipt
 * for a tapped document, and deletes documents. onCreate fills the list through Raporla, reads the
 * user's BELGE_SILME permission, and sends a tap to Yazdir and a long press to
 * TahsilatItemLongClickListener. Yazdir collects company parameters, the document's customer,
 * amount and salesperson, and the customer balance, then lays them out as fixed-width text in a
 * print dialog. belgeSil runs the delete procedure; on success it logs the deletion and reloads
 * ZZ_PRG_VIEWMOBCARIRISKLERI through InsertTablolar, ParamOku and qrySorgu. Most queries use the
 * web service, and the code waits for each by sleeping 50 ms at a time until getServiceCheck() is
 * true.
 */
package com.obvatia.atikerp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.GetCariRecID
import com.obvatia.atikerp.Libs.SayiyiYaziyaCevir
import com.obvatia.atikerp.adapters.PlasiyerTahsilatAdapter
import com.obvatia.atikerp.adapters.PlasiyerTahsilatBilgileri
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.SaatKisitVarMi
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.SorguDuzenle
import com.obvatia.bitekmobil.YaziciDizayn
import com.obvatia.bitekmobil.getChildsForm
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.GetString
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar

class PlasiyerTahsilatRaporu : BtAltForm() {
    /**
     * Set once in onCreate. It is true only when the user's BELGE_SILME value is exactly "E". A
     * missing row gives false, and so does a NULL value, because the query maps NULL to 'H'.
     */
    var silmeYetkisi:Boolean = false
    private var tahsilatAdapter: PlasiyerTahsilatAdapter? = null
    /**
     * Adds one for each row that qrySorgu reads, across every call on this instance. Nothing in
     * this class resets it.
     */
    var topKayitSayisi = 0

    /**
     * Backs lvBelgeler. The adapter is built on this same list, and the tap handler indexes it by
     * the clicked position, so its order must match what the adapter shows.
     */
    var tahsilatList: ArrayList<PlasiyerTahsilatBilgileri> = ArrayList()

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plasiyer_tahsilat_raporu)
        VeriKaydetString("Tahsilat","PlasiyerTip")
        setTitle("Tahsilat Raporu")
        Raporla()

        // Reads the permission after Raporla has already run, so the list is shown before
        // silmeYetkisi is known.
        val belgeSilmeQry = BtQuery()
        belgeSilmeQry.setBtUseWebServis(true)
        belgeSilmeQry.getSQL().setText(
            """
SELECT ISNULL(VALUE_STR,'H') AS VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM= 'BELGE_SILME' AND KULLANICI_NO = ${appInfo.appUserID}"""
        )
        belgeSilmeQry.Open()
        // Open on a web-service query returns before the result is ready. This loop blocks in 50
        // ms sleeps until getServiceCheck() reports true, and only then are Found and FieldByName
        // read.
        while (belgeSilmeQry.getServiceCheck() != true)
        {
            Thread.sleep(50)
        }
        silmeYetkisi = if (belgeSilmeQry.Found()) {
            belgeSilmeQry.FieldByName("VALUE_STR").AsString() == "E"
        } else {
            false
        }
        SaatKisitVarMi()

        // A tap prints the document at that position. belgeTipAdi holds MODUL_KOD, and Yazdir uses
        // it to choose between the cash and card receipt.
        findViewById<ListView>(R.id.lvBelgeler).setOnItemClickListener { parent, view, position, id ->
            val listView = findViewById<ListView>(R.id.lvBelgeler)
            val listItem = listView.adapter.getItem(position)
            println("position2 $position")
            println("id2       $id")
            if (listItem != null) {
                Yazdir(view,tahsilatList[position].belgeNo,tahsilatList[position].belgeTipAdi)
            }
        }


        // The listener gets this activity so it can call back into it, for example belgeSil or
        // silmeYetkisi.
        findViewById<ListView>(R.id.lvBelgeler)
            .setOnItemLongClickListener(TahsilatItemLongClickListener(this))


    }

    /**
     * Deletes one document and returns the SONUC text from ZZ_MOBBELGESIL, or "" when the
     * procedure returns no row. The customer code, amount and type are read first so the deletion
     * can be logged. A progress indicator is shown from start to end.
     */
    fun belgeSil(belgeNo: String, modul: String): String {
        var sonuc = ""
        // These defaults are what reach the procedure and the log row when modul matches neither
        // branch or the lookup finds no row.
        var firma_kod = "-"
        var tutar:String = "0.00"
        var belge_tipi = "-"
        ProgressStart("Silme İşlemi Başlıyor.")
        if (modul == "NAKİT"){
            val tutarQry = BtQuery()
            tutarQry.setBtUseWebServis(true)
            // The cash branch builds BELGE_TIPI as MODUL_KOD followed by the numeric type cast to
            // text. The card branch below takes BELGE_TIPI as it is.
            tutarQry.getSQL().setText(
                """SELECT 
 CSB.CARI_KODU
,KHR.GIREN_TUTAR AS TUTAR
,MODUL_KOD + CAST (BELGE_TIPI AS VARCHAR(3)) AS BELGE_TIPI
FROM 
TBLKASAHR KHR
INNER JOIN TBLCARISB CSB ON CSB.CARI_KODU = KHR.CMBK_KODU
WHERE BELGE_NO = '${belgeNo}'"""
            )
            tutarQry.Open()
            while (tutarQry.getServiceCheck() != true)
            {
                Thread.sleep(50)
            }
            if(tutarQry.Found()){
                firma_kod = tutarQry.FieldByName("CARI_KODU").AsString()
                tutar = tutarQry.FieldByName("TUTAR").AsString()
                belge_tipi = tutarQry.FieldByName("BELGE_TIPI").AsString()
            }

        }
        if (modul == "POS İŞLEMİ"){
            val tutarQry = BtQuery()
            tutarQry.setBtUseWebServis(true)
            tutarQry.getSQL().setText(
                """SELECT 
 CSB.CARI_KODU
,BHR.KK_CEKILEN_TUTAR AS TUTAR
,BELGE_TIPI
FROM 
TBLBANKAKKHR BHR
INNER JOIN TBLCARISB CSB ON CSB.CARI_KODU = BHR.CARI_KODU
WHERE BELGE_NO = '${belgeNo}'"""
            )
            tutarQry.Open()
            while (tutarQry.getServiceCheck() != true)
            {
                Thread.sleep(50)
            }
            if(tutarQry.Found()){
                firma_kod = tutarQry.FieldByName("CARI_KODU").AsString()
                tutar = tutarQry.FieldByName("TUTAR").AsString()
                belge_tipi = tutarQry.FieldByName("BELGE_TIPI").AsString()
            }

        }
        // Only "NAKİT" maps to "KS". Every other modul, including "POS İŞLEMİ", sends "KK".
        val tabloVal = if(modul=="NAKİT") "KS" else "KK"
        val belgeSilQry = BtQuery()
		belgeSilQry.setBtUseWebServis(true)
        belgeSilQry.getSQL().setText("EXEC ZZ_MOBBELGESIL '$belgeNo','','$firma_kod','$tabloVal'")
        belgeSilQry.Open()
        while (belgeSilQry.getServiceCheck() != true)
        {
            Thread.sleep(50)
        }
        sonuc = if (belgeSilQry.Found()) belgeSilQry.FieldByName("SONUC").AsString() else ""
        // Only this exact result text triggers the refresh and the log insert. Any other text is
        // still returned to the caller.
        if(sonuc == "Belge Silindi"){
			InsertTablolar("ZZ_PRG_VIEWMOBCARIRISKLERI")
			val belgeEklQry = BtQuery()
			belgeEklQry.setBtUseWebServis(true)
			// tutar is placed into the SQL without quotes, as a numeric value. If the lookup found
			// nothing, the default "0.00" is used.
			belgeEklQry.getSQL().setText(
					"""INSERT INTO ZZ_MOBSILINENBELGE (
  REC_DATE
 ,REC_USER 
 ,CARI_KODU
 ,BELGE_NO 
 ,BELGE_TIPI 
 ,GENEL_TOPLAM 
 )
 VALUES(
  GETDATE()
 ,'${appInfo.appUserName}'
 ,'${firma_kod}'
 ,'$belgeNo'
 ,'$belge_tipi'
 ,$tutar
 )"""

            )
            belgeEklQry.Open()
            while (belgeEklQry.getServiceCheck() != true)
            {
                Thread.sleep(50)
            }

        }
        ProgressStop()
        return sonuc
    }

    /**
     * Rebuilds tahsilatList from ZZ_MOB_DETAYLITAHSILAT for appUserID and binds a new adapter. The
     * "no record" text stays visible and the header stays hidden unless at least one row is added.
     */
    private fun Raporla() {
        tahsilatList.clear()
        findViewById<TextView>(R.id.tvKayitYok).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llBaslik).visibility = View.GONE
        val sql = "EXEC ZZ_MOB_DETAYLITAHSILAT '"+appInfo.appUserID+"'"

        val query = BtQuery()
        query.setBtUseWebServis(true)
        query.getSQL().setText(sql)
        query.Open()

        while (query.getServiceCheck() != true)
        {
            Thread.sleep(50)
        }

        if (query.Found()) {
            if (query.Found()) {
                query.First()
                // Walks the result from First, reading RecordCount rows and calling Next after
                // each, so each row becomes one list entry in server order.
                for (i in 0 until query.RecordCount()) {
                    val satisBilgileri = PlasiyerTahsilatBilgileri()
                    satisBilgileri.cariAdi = query.FieldByName("CARI_ADI").AsString()
                    satisBilgileri.belgeTipAdi = query.FieldByName("MODUL_KOD").AsString()
                    satisBilgileri.belgeTutar = query.FieldByName("GIREN_TUTAR").AsString()
                    satisBilgileri.belgeNo = query.FieldByName("BELGE_NO").AsString()
                    satisBilgileri.cariKodu = query.FieldByName("CARI_KODU").AsString()

                    tahsilatList.add(satisBilgileri)
                    // Switched inside the loop, so the first added row is enough to show the
                    // header and hide the empty message.
                    findViewById<TextView>(R.id.tvKayitYok).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llBaslik).visibility = View.VISIBLE
                    query.Next()
                }
            }
            query.Close()
        }

        // The adapter gets appContext cast to Activity rather than this form, so appContext must
        // hold an Activity while this screen is active.
        tahsilatAdapter = PlasiyerTahsilatAdapter(appContext as Activity,tahsilatList)

        findViewById<ListView>(R.id.lvBelgeler).setAdapter(tahsilatAdapter)

    }

    /**
     * Builds a fixed-width receipt for belgeNumarasi and opens it in a print dialog. modul must be
     * "NAKİT" or "POS İŞLEMİ", and the document must be found. Otherwise tutar stays "", and
     * BigDecimal(tutar) below throws NumberFormatException.
     */
    fun Yazdir(view: View,belgeNumarasi:String,modul: String)
    {

        val viewTag: ConstraintLayout? = null
        var bakiye = ""
        var parametreler:ArrayList<BtPanel> = ArrayList()


        var tarih = Calendar.getInstance().time
        var df = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        val formattedDate: String = df.format(tarih)

        var firma_adi: String = ""
        var web_sitesi: String = ""
        var firma_tel: String = ""
        var firma_ad: String = ""
        var raporDizayn: String = ""

        // One query object is reused for four branch parameters. Each field is read right after
        // Open, without the web-service flag or the polling loop used elsewhere.
        val prmQry = BtQuery()
        prmQry.getSQL().setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TICARI_UNVAN' AND SUBE_KODU = " + appInfo.appSube_Kodu)
        prmQry.Open()
        firma_adi = prmQry.FieldByName("VALUE_STR").AsString()

        prmQry.getSQL().setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_WEB_SITESI' AND SUBE_KODU = " + appInfo.appSube_Kodu + " ")
        prmQry.Open()
        web_sitesi = prmQry.FieldByName("VALUE_STR").AsString()

        prmQry.getSQL().setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TELEFON' AND SUBE_KODU = " + appInfo.appSube_Kodu)
        prmQry.Open()
        firma_tel = prmQry.FieldByName("VALUE_STR").AsString()

        prmQry.getSQL().setText("SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_ADRES' AND SUBE_KODU = " + appInfo.appSube_Kodu)
        prmQry.Open()
        firma_ad = prmQry.FieldByName("VALUE_TEXT").AsString()

        var musteri_adi = ""
        var plsyr_adi = ""
        var firmaKod = ""
        var tutar:String = ""
        var islem_tipi:String = ""

        /// NAKİT ///
        if (modul=="NAKİT"){
            var qry = BtQuery()
            qry.setBtUseWebServis(true)
            qry.getSQL().setText("""
SELECT 
 PSB.PLASIYER_ADI
,CSB.CARI_KODU
,CSB.CARI_ADI
,KHR.GIREN_TUTAR AS TUTAR
,'Cari Tahsil' AS ISLEM_TIPI
FROM 
TBLKASAHR KHR
INNER JOIN TBLCARISB CSB ON CSB.CARI_KODU = KHR.CMBK_KODU
INNER JOIN TBLPLASIYERSB PSB ON PSB.PLASIYER_KODU = KHR.PLASIYER_KODU 
WHERE BELGE_NO = '${belgeNumarasi}'""")
            qry.Open()
            while (qry.getServiceCheck() != true)
            {
                Thread.sleep(50)
            }
            if(qry.Found()){
                plsyr_adi = qry.FieldByName("PLASIYER_ADI").AsString()
                musteri_adi = qry.FieldByName("CARI_ADI").AsString()
                firmaKod = qry.FieldByName("CARI_KODU").AsString()
                tutar = qry.FieldByName("TUTAR").AsString()
                islem_tipi = qry.FieldByName("ISLEM_TIPI").AsString()
            }

        }

        /// POS İŞLEMİ///
        if (modul=="POS İŞLEMİ"){
            var qry = BtQuery()
			qry.setBtUseWebServis(true)
            qry.getSQL().setText("""SELECT 
 PSB.PLASIYER_ADI
,CSB.CARI_KODU
,CSB.CARI_ADI
,BHR.KK_CEKILEN_TUTAR AS TUTAR
,'Tahsil' AS ISLEM_TIPI
FROM 
TBLBANKAKKHR BHR
INNER JOIN TBLCARISB CSB ON CSB.CARI_KODU = BHR.CARI_KODU
INNER JOIN TBLPLASIYERSB PSB ON PSB.PLASIYER_KODU = BHR.PLASIYER_KODU 
WHERE BELGE_NO = '${belgeNumarasi}'""")
            qry.Open()
            while (qry.getServiceCheck() != true)
            {
                Thread.sleep(50)
            }
            if(qry.Found()){
                plsyr_adi = qry.FieldByName("PLASIYER_ADI").AsString()
                musteri_adi = qry.FieldByName("CARI_ADI").AsString()
                firmaKod = qry.FieldByName("CARI_KODU").AsString()
                tutar = qry.FieldByName("TUTAR").AsString()
                islem_tipi = qry.FieldByName("ISLEM_TIPI").AsString()
            }

        }


        /// Cari Bakiye ////
        var qry = BtQuery()
        qry.setBtUseWebServis(true)
        // The customer's record ID comes from GetCariRecID using the code found above, and the
        // table function returns BAKIYE for that customer.
        qry.getSQL().setText("SELECT * FROM dbo.PrgFn_MOBCARIFISYAZDIR("+ GetCariRecID(firmaKod) +")")
        qry.Open()
        while (qry.getServiceCheck() != true)
        {
            Thread.sleep(50)
        }
        if(qry.Found()) {
            // setScale(2, 4) rounds half-up to two decimals. For example, "1234.567" becomes
            // "1234.57" before BtFloatToStrOnd formats it. If no row is found, the balance stays
            // "".
            bakiye = BigDecimal(qry.FieldByName("BAKIYE").AsString()).setScale(2, 4).toPlainString()
            bakiye = BtFloatToStrOnd(bakiye)
        }else{
            bakiye = ""
        }
        if (modul=="NAKİT"){
            raporDizayn = raporDizayn + " -----------KASA TAHSILAT MAKBUZU-----------  \n"
        }
        if (modul=="POS İŞLEMİ"){
            raporDizayn = raporDizayn + " ---------KREDİ KARTI TAHSILAT MAKBUZU--------\n"
        }

        raporDizayn = raporDizayn + "  " + SonunaEkle(firma_adi,42,' ') + "\n"

        // Adres 42 karakterlik satırlara bölünerek yazılır
        if(firma_ad.length < 42){
            raporDizayn = raporDizayn + firma_ad.substring(0,firma_ad.length) + "\n"
        }else {
            // Addresses of 42 or more characters are cut into 42-character lines. For a length of
            // 100, the first line is 0–42, and the loop runs for i = 0..1, adding 42–84 and
            // 84–100. Shorter addresses are written whole, without the two-space indent.
            raporDizayn = raporDizayn + "  " + firma_ad.substring(0, 42) + "\n"
            if(firma_ad.length > 42){
                for(i in 0..((firma_ad.length - 1) / 42)-1){
                    raporDizayn = raporDizayn + "  " + firma_ad.substring((i+1)*42,minOf((i+2)*42,firma_ad.length)) + "\n"
                }

            }
        }
        raporDizayn = raporDizayn + "  " + SonunaEkle(web_sitesi,21,' ') +
                "TEL: " + BasinaEkle(firma_tel,16,' ') + "\n"


        raporDizayn = raporDizayn + " -------------- BELGE BİLGİLERİ -------------- \n"
        raporDizayn = raporDizayn + "  Belge Numarası : " + belgeNumarasi + "\n"
        raporDizayn = raporDizayn + "  Tarih          : " + formattedDate + "\n"
        raporDizayn = raporDizayn + " ------------- Müşteri BİLGİLERİ ------------- \n"
        raporDizayn = raporDizayn + "   Müşteri Adı      : "+BasinaEkle(musteri_adi,21,' ') + "\n"
        raporDizayn = raporDizayn + "   Belge Tipi       : "+BasinaEkle(islem_tipi,21,' ') + "\n"
        // The amount is rounded half-up to two decimals, and its dot becomes a comma. For example,
        // 150.5 prints as "150,50".
        var tutar_duz = BigDecimal(tutar).setScale(2, 4)
        var str_tutar_duz = tutar_duz.toString()
        raporDizayn = raporDizayn + "   Tutar            : "+BasinaEkle(str_tutar_duz.replace('.',','),18,' ') + " TL\n"
        raporDizayn = raporDizayn + " \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\n"
        raporDizayn = raporDizayn + "  Ödenmemiş Bakiye : " + BasinaEkle(bakiye,19,' ') + " TL\n"
        // The balance in words goes through SonunaEkle with width 66 and is then cut into two
        // 33-character halves. substring(33,66) needs the result to be at least 66 characters
        // long.
        var yaziyla = SayiyiYaziyaCevir(bakiye)
        yaziyla = SonunaEkle(yaziyla,66,' ')
        raporDizayn = raporDizayn + "  Yalnız:" + yaziyla.substring(0,33) + "\n"
        raporDizayn = raporDizayn + "          " + yaziyla.substring(33,66) + "\n"
        raporDizayn = raporDizayn + "  \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\n"
        raporDizayn = raporDizayn + "  TESLIM EDEN                TESLIM ALAN  \n"
        // The salesperson's name and then the current user's name are printed under the signature
        // headings. Both sit at the same 29-space offset.
        raporDizayn = raporDizayn + "                             " + plsyr_adi + "\n\n"
        raporDizayn = raporDizayn + "                             " + appInfo.appUserName + "\n"
        raporDizayn = raporDizayn + "      IMZA                       IMZA\n\n\n\n"

        // The finished text goes to YaziciDizayn along with getChildsForm(null) and an empty
        // parameter list. The returned string is what the dialog shows and what the Bluetooth
        // print button receives.
        val yazici = YaziciDizayn(raporDizayn, getChildsForm(viewTag), parametreler)

        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this)
        val inflater: LayoutInflater =
            (appContext as Activity).getLayoutInflater()
        val dialogView: View = inflater.inflate(R.layout.yazici_dizayn, null)
        val alertDialogx: AlertDialog = builder.create()
        val window = alertDialogx.window
        window!!.setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog cannot be cancelled, so it closes only through the listener on BtnKapat,
        // which receives this dialog.
        alertDialogx.setCancelable(false)
        alertDialogx.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialogx.setView(dialogView)

        dialogView.findViewById<BtEdit>(R.id.edtYazici).setText(yazici)
        dialogView.findViewById<BtEdit>(R.id.edtYazici).keyListener = null
        val BtnPaylas: Button = dialogView.findViewById<Button>(R.id.BtnPaylas)
        BtnPaylas.setOnClickListener(YazdirPdfClickListener(this,belgeNumarasi,dialogView))

        val BtnYazdir: Button = dialogView.findViewById<Button>(R.id.BtnYazdir)
        BtnYazdir.setOnClickListener(YazdirBluetoothClickListener(this,alertDialogx,yazici))

        dialogView.findViewById<Button>(R.id.BtnPDF).setOnClickListener(YazdirClickListener(this,belgeNumarasi,dialogView))

        dialogView.findViewById<Button>(R.id.BtnKapat).setOnClickListener(YaziciKapatClickListener(alertDialogx))
        // The PDF and share buttons get listeners but are then hidden, so only print and close are
        // offered.
        var btnPdf = dialogView.findViewById<Button>(R.id.BtnPDF)
        btnPdf.visibility = View.GONE
        var btnPaylas = dialogView.findViewById<Button>(R.id.BtnPaylas)
        btnPaylas.visibility = View.GONE

        alertDialogx.show()
        // The text size is set after show().
        dialogView.findViewById<BtEdit>(R.id.edtYazici).textSize = 10F

    }

	/**
	 * Reloads each table listed in TBLMOBTABLENAME. An empty tabloAdi loads every listed table,
	 * and a name limits the load to that table. Each row's TABLO_SART condition goes to ParamOku
	 * along with the table name.
	 */
	fun InsertTablolar(tabloAdi:String)
	{
        val mobTblQry = BtQuery()
        mobTblQry.setBtUseWebServis(true)
        mobTblQry.getSQL().setText("SELECT TABLO_ADI,TABLO_SART FROM TBLMOBTABLENAME WHERE 1=1")
        if(tabloAdi != "")
			mobTblQry.getSQL().setText(mobTblQry.getSQL().getText() + " AND TABLO_ADI = '" + tabloAdi + "'")
        mobTblQry.Open()
        while (mobTblQry.getServiceCheck() != true)
        {
            Thread.sleep(50)
        }
        if (mobTblQry.Found()) {
            if (mobTblQry.Found()) {
                mobTblQry.First()
                for (i in 0 until mobTblQry.RecordCount()) {
                    
                    // Single quotes are doubled because qrySorgu embeds this condition inside a
                    // quoted argument of the EXEC statement.
                    val sql = SorguDuzenle(mobTblQry.FieldByName("TABLO_SART").AsString()).replace("'","''")
                    ParamOku(mobTblQry.FieldByName("TABLO_ADI").AsString(),sql)
                    mobTblQry.Next()
                }
            }
            
        }
	}
	
	/**
	 * Empties the target table with a query that does not set the web-service flag, then refills
	 * it through qrySorgu. The delete must come first, or the inserts would add to the old rows.
	 */
	fun ParamOku(tabloAdi:String,sql:String)
	{
        var insertQry = BtQuery()
        insertQry.getSQL().setText("DELETE FROM "+tabloAdi)
        insertQry.Open()
        qrySorgu(tabloAdi,sql)

    }

    /**
     * The column names of the table most recently loaded by qrySorgu. It is overwritten on each
     * call.
     */
    private var kolonTblList:ArrayList<String> = ArrayList()
    /**
     * Fetches the column list for tabloAdi, asks PrgProc_MobInsertGen for row values, and writes
     * them back as multi-row INSERT statements of at most 100 rows each. The INSERTs run through
     * ExecSQL on queries that do not set the web-service flag.
     */
    fun qrySorgu(tabloAdi:String,sql: String)
	{
		val colPrmsQry1: BtQuery = BtQuery()
        colPrmsQry1.setBtUseWebServis(true)
		// COALESCE joins the KOLON_ADI values with ';'. For example, A, B and C give "A;B;C". With
		// no matching rows, @FIELDS stays NULL.
		colPrmsQry1.getSQL().setText(
            "DECLARE @FIELDS NVARCHAR(MAX)\n" +
                    "SELECT\n" +
                    "\t@FIELDS  =COALESCE(@FIELDS  +';'+KOLON_ADI,KOLON_ADI)\n" +
                    "FROM TBLMOBTABLECOLUMN WITH(NOLOCK) WHERE TABLO_ADI='" + tabloAdi + "'\n" +
                    "SELECT @FIELDS AS A"
        )
        colPrmsQry1.Open()
        while (colPrmsQry1.getServiceCheck() != true)
        {
            Thread.sleep(50)
        }
        var columns:String? = ""
        if (colPrmsQry1.Found())
            columns = colPrmsQry1.FieldByName("A").AsString()

        kolonTblList = BtDelimitter(columns!!,';')

        colPrmsQry1.Close()

        val sorgu: BtQuery = BtQuery()
        sorgu.setBtUseWebServis(true)
		// An empty condition is passed as SQL NULL rather than as an empty string literal.
		if(sql != "")
			sorgu.getSQL().setText("EXEC PrgProc_MobInsertGen '"+ tabloAdi +"','"+ columns +"','"+ sql +"',NULL\n")
		else
			sorgu.getSQL().setText("EXEC PrgProc_MobInsertGen '"+ tabloAdi +"','"+ columns +"',NULL,NULL\n")
        sorgu.Open()
        while (sorgu.getServiceCheck() != true)
        {
            Thread.sleep(50)
        }      	
		if (sorgu.Found()) 
		{
            // The header lists kolonTblList in order. GetString with length-1 drops the final
            // comma. For example, columns A and B give "INSERT INTO T(A,B) VALUES \n".
            var sorgu_text = "INSERT INTO "+ tabloAdi+"("
			for (strKolon in kolonTblList) {
                sorgu_text += strKolon+","
			}
            sorgu_text = GetString(sorgu_text,0,sorgu_text.length - 1)+") VALUES \n"

			// Kept as the unchanged header, so later comparisons can tell whether any values were
			// added since the last flush.
			var sorgu_text_prev = sorgu_text
			
			var dbSorguIndex = 0
			var i: Int = 0
			while (!sorgu.EOF()) {
                var firma_mob:String =  sorgu.FieldByName("KOLON").AsString()
                // Pipes in each KOLON value become commas. The result is appended as one row's
                // entry in the VALUES list, followed by a comma.
                firma_mob = firma_mob.replace("|",",")
                sorgu_text += firma_mob +","
                ++dbSorguIndex
				// Kayıtlar 100'erli gruplar halinde yazılır
				if(dbSorguIndex == 100)
				{
					// On the 100th row, the trailing comma is dropped and quoted 'NULL' becomes a
					// real NULL. The batch is executed, and the text resets to the header.
					sorgu_text = GetString(sorgu_text,0,sorgu_text.length - 1);
                    sorgu_text = sorgu_text.replace("'NULL'", "NULL")

					val dbPrmSorgu: BtQuery = BtQuery()
                    dbPrmSorgu.getSQL().setText(sorgu_text)
                    dbPrmSorgu.ExecSQL()
                    sorgu_text = sorgu_text_prev
                    dbSorguIndex  = 0;
				}
                // The progress text shows the running row count against RecordCount, labelled
                // through TabloAciklama.
                topKayitSayisi += 1
                i += 1
                (appContext as BtAltForm).ProgressTextChange(TabloAciklama(tabloAdi)+"... \nKayıt Sayısı: "+i+"/"+sorgu.RecordCount())
                sorgu.Next()
            }
			
			// After the loop, any leftover rows are flushed. With 250 rows, two batches run inside
			// the loop and the last 50 run here. With exactly 200 rows, the text equals the header
			// and nothing more runs.
			if(sorgu_text != sorgu_text_prev)
			{
				sorgu_text = GetString(sorgu_text,0,sorgu_text.length - 1)
                sorgu_text = sorgu_text.replace("'NULL'","NULL");
            }
			if(sorgu_text != sorgu_text_prev)
			{
				val dbPrmSorgu: BtQuery = BtQuery()
                dbPrmSorgu.getSQL().setText(sorgu_text);
                dbPrmSorgu.ExecSQL();
			}

        }
	}    
    /**
     * Maps a table name to a loading message for the progress text. Any other name is returned as
     * it is.
     */
    fun TabloAciklama(tabloAdi:String): String
    {
        var strRet = ""
        when(tabloAdi){
            "TBLCARISB" -> strRet = "Cariler Yükleniyor"
            "TBLCARITIP" -> strRet = "Cari Tipleri Yükleniyor"
            "TBLMENUSB" -> strRet = "Menüler Yükleniyor"
            "TBLMENUSB" -> strRet = "Stok Birimleri Yükleniyor"
            "TBLBANKISLEM" -> strRet = "Banka İşlemleri Yükleniyor"
            "TBLKULLYETKI" -> strRet = "Kullanıcı Yetkileri Yükleniyor"
            "TBLNUMMAS" -> strRet = "Belge Numaraları Yükleniyor"
            "TBLSTOKSB" -> strRet = "Stoklar Yükleniyor"
            "TBLKASASB" -> strRet = "Kasalar Yükleniyor"
            "ATBLPROGPRMS" -> strRet = "Parametreler Yükleniyor"
            "TBLPLASIYERSB" -> strRet = "Plasiyerler Yükleniyor"
            "TBLBANKATAKSIT" -> strRet = "Banka Taksitleri Yükleniyor"
            "TBLSTOKTIP" -> strRet = "Stok Tipleri Yükleniyor"
            "TBLSUBELER" -> strRet = "Şubeler Yükleniyor"
            "TBLFATBELGENUMSB" -> strRet = "Evrak Numaraları Yükleniyor"
            "TBLBANKASB" -> strRet = "Bankalar Yükleniyor"
            "TBLSTBAKIYE" -> strRet = "Stok Bakiyeleri Yükleniyor"
            "TBLSTOKBARSB" -> strRet = "Stok Barkodları Yükleniyor"
            "TBLSTOKBARSB" -> strRet = "Stok Barkodları Yükleniyor"
            else -> strRet = tabloAdi
        }
        return strRet
    }
}
