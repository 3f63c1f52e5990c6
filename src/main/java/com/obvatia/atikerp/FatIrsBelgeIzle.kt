/*
 * Shows one document from TBLFATSB with its item lines, lets the user delete it, and prints it as
 * a receipt on a paired Bluetooth CPCL printer. onCreate reads values saved by an earlier screen
 * and refreshes them from the server on worker threads. It then fills the item grid and only then
 * enables the options menu. Printing has two steps: yazdirA builds receipt text from design rows,
 * expanding placeholders through FisDegerAl, GetFisValue and FisQry, then yazdir picks a printer
 * and yaz sends an image strip and the text. The document fields (belgeNo, belgeTipi, the totals,
 * tarih, saat) are state that all of these read.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp.Libs.GetCariRecID
import com.obvatia.atikerp.Libs.SayiyiYaziyaCevir
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.SaatKisitVarMi
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.SorguDuzenle
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.StringOrtala
import com.obvatia.bitekmobil.Text
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.XdenSonra
import com.obvatia.bitekmobil.XeKadar
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.hexStringToByteArray
import com.obvatia.bitekmobil.saatKisit
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.zebra.sdk.comm.BluetoothConnection
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.graphics.internal.ZebraImageAndroid
import com.zebra.sdk.printer.PrinterLanguage
import com.zebra.sdk.printer.ZebraPrinter
import com.zebra.sdk.printer.ZebraPrinterFactory
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Extends BtAltForm, whose ProgressStart and ProgressStop calls drive the wait indicator here.
 * Most server reads call setBtUseWebServis(true) and are then polled with getServiceCheck in a 50
 * ms sleep loop, so every method that does this blocks the thread it runs on until the answer
 * arrives.
 */
class FatIrsBelgeIzle : BtAltForm() {

    /**
     * Set in onCreate from the CARI_EARSIV_UYGULAMASI parameter. When true, belgeSil refuses to
     * delete F01, F55 and F03 documents that have a later evrak number in the same series.
     */
    var eArsivUygulaması : Boolean = false
    /**
     * Filled on the grid worker thread in onCreate from the BELGE_SILME row of TBLMOBKULYETKI. Any
     * value other than "E", or no row at all, leaves it false, and false hides the delete menu
     * item.
     */
    private var silmeYetkisi : Boolean = false
    /**
     * Counts every row that qrySorgu inserts, added up over all its calls on this screen; nothing
     * here resets it.
     */
    var topKayitSayisi  = 0;
    /**
     * Document values start from what KayitliVeriString returns in onCreate. When IptalEtme is "H"
     * they are overwritten from the server row. They are all plain strings, including the totals,
     * which GetFisValue later parses as decimals.
     */
    var belgeNo         : String = ""
    var belgeTipi       : String = ""
    var evrakNo         : String = ""
    var cariKodu        : String = ""
    var plasiyer        : String = ""
    var genelToplam     : String = ""
    var brutToplam      : String = ""
    var mobUID          : String = ""
    var cariAdi         : String = ""
    var belgeAciklama   : String = ""
    var kdvTutar        : String = ""
    var plasiyerAdi     : String = ""
    /**
     * tarih holds the document date as day.month.year, and saat holds the time part of REC_DATE.
     * FisDegerAl falls back to the current clock only while they are still empty.
     */
    var tarih           : String = ""
    var saat               : String = ""
    /**
     * Number of decimal places for quantities on the receipt. It is -1 until onCreate reads
     * MIKTAR_ONDALIK, which sets 2 when no parameter row exists, and {URUNLER} also treats any
     * value of 0 or less as 2.
     */
    var belgeOndalik    : Int = -1

    /**
     * Width used only for centred heading rows in yazdirA; all other receipt lines wrap at 42
     * characters.
     */
    var fisKarakterSayisi   : Int = 45

    /**
     * Parallel lists for the item grid: index i of sahaBaslikSorgu is a view column and index i of
     * sahaBaslikText is its heading, so entries must always be added together.
     */
    private var sahaBaslikSorgu  = ArrayList<String>()
    private var sahaBaslikText   = ArrayList<String>()
    private var sahaBaslikAktif  = ArrayList<Boolean>()
    /**
     * View columns that the grid keeps hidden.
     */
    private var sahaBaslikInVisi = ArrayList<String>()

    /**
     * Customer balance, formatted by yazdirA before the design rows are expanded. {CARI_BAKIYE}
     * and {CARI_BAKIYE_YAZI} read it. It stays as it was if PrgFn_MOBCARIFISYAZDIR returns no row.
     */
    var carininBakiyesi : String = ""
    // The menu is shown once onCreate's load (on worker threads) has filled the document's values.
    private var yuklendi = false
    /**
     * Column names of the table being copied in qrySorgu, split from its semicolon list; replaced
     * on each call.
     */
    private var kolonTblList : ArrayList<String> = ArrayList()

    /**
     * Loading order matters. The saved values and the two parameter reads without the web service
     * happen at once. A worker thread then waits for the server date, the title and, when
     * IptalEtme is "H", the full document row. Only after that does it post the grid setup to the
     * UI thread, so the grid SQL uses the refreshed belgeTipi and belgeNo.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fat_irs_belge_izle)

        var query : BtQuery = BtQuery()
        // This query does not use setBtUseWebServis and is checked right after Open, unlike the
        // server queries below, which are polled.
        query.SQL.Text = "SELECT VALUE_STR  FROM ATBLPROGPRMS WHERE PARAM = 'CARI_EARSIV_UYGULAMASI' AND SUBE_KODU = 0"
        query.Open()
        if(query.Found()){
            eArsivUygulaması = (query.FieldByName("VALUE_STR").AsString() == "E")
        }
        belgeNo = KayitliVeriString("FatIrsBelgeNo")
        belgeTipi = KayitliVeriString("FatIrsBelgeTipi")
        evrakNo = KayitliVeriString("FatIrsEvrakNo")
        cariKodu = KayitliVeriString("FatIrsCariKodu")
        cariAdi = KayitliVeriString("Cari")
        plasiyer = KayitliVeriString("FatIrsPlasiyer")
        genelToplam = KayitliVeriString("FatIrsGenelToplam")
        brutToplam = KayitliVeriString("FatIrsBrutToplam")
        mobUID = KayitliVeriString("FatIrsMobUID")
        belgeAciklama = KayitliVeriString("FatIrsBelgeAciklama")
        kdvTutar = KayitliVeriString("FatIrsKdvTutari")
        plasiyerAdi = KayitliVeriString("FatIrsPlasiyerAdi")


        title="Belge Detay"

        findViewById<BtEdit>(R.id.BELGE_NO).setString(belgeNo)
        findViewById<BtEdit>(R.id.EVRAK_NO).setString(evrakNo)

        var query2 = BtQuery()
        // The module name is "FAT" followed by the document type, so type 1 is looked up under
        // FAT1.
        query2.SQL.Text =
                """SELECT VALUE_FLT FROM ATBLPROGPRMS WHERE MODUL = 'FAT${belgeTipi}' AND PARAM = 'MIKTAR_ONDALIK' AND SUBE_KODU = ${appInfo.appSube_Kodu}"""
        query2.Open()
        if(query2.Found()){
            belgeOndalik = query2.FieldByName("VALUE_FLT").AsInteger()
        }else{
            // No parameter row means two decimals.
            belgeOndalik = 2
        }

        var qryBelgeSaat = BtQuery()

        qryBelgeSaat.setBtUseWebServis(true)
        // sqlMetin doubles any quotes in belgeNo so the value stays inside the SQL literal.
        qryBelgeSaat.SQL.Text="SELECT REC_DATE FROM TBLFATSB WHERE BELGE_NO = '${sqlMetin(belgeNo)}'"
        qryBelgeSaat.Open()

        // Everything from here on runs off the UI thread, because each server query is waited for
        // with a sleep loop. Every view change is posted back with runOnUiThread.
        Thread {
        while (!qryBelgeSaat.getServiceCheck()) { Thread.sleep(50L) }

        if(qryBelgeSaat.Found()){
            runOnUiThread {
                println("tarihhh :" + qryBelgeSaat.FieldByName("REC_DATE").AsString())
                var tarihText = qryBelgeSaat.FieldByName("REC_DATE").AsString()
                // REC_DATE arrives shaped as year-month-dayTtime+offset. The text is cut at "+"
                // and at "T", and its three '-' parts are joined in reverse order with dots,
                // giving day.month.year. saat keeps the part between "T" and "+".
                tarihText = tarihText.XeKadar("+")
                tarihText = tarihText.XeKadar("T")
                tarihText = tarihText.BtDelimitter('-')[2]+"."+tarihText.BtDelimitter('-')[1]+"."+tarihText.BtDelimitter('-')[0]
                tarih = tarihText
                saat = qryBelgeSaat.FieldByName("REC_DATE").AsString()
                saat = saat.XeKadar("+").XdenSonra("T")
                println("<tempp> :" + tarihText  + "  " + saat)
            }
        }

        var qryBelgeAdi = BtQuery()
        qryBelgeAdi.setBtUseWebServis(true)
        // Reads the saved type key again rather than belgeTipi; at this point both hold the same
        // value.
        qryBelgeAdi.SQL.Text="SELECT BELGE_ADI FROM TBLSTOKBELGETIPSB WHERE BELGE_TIPI = '${sqlMetin(KayitliVeriString("FatIrsBelgeTipi"))}'"
        qryBelgeAdi.Open()
        while (!qryBelgeAdi.getServiceCheck()) { Thread.sleep(50L) }
        if(qryBelgeAdi.Found()){
            runOnUiThread {
                // The title shows the type's name, the document number and the customer name on
                // three lines.
                findViewById<BtLabel>(R.id.lblTitle).text=qryBelgeAdi.getFieldByName("BELGE_ADI")+"\n" +
                        "${KayitliVeriString("FatIrsBelgeNo")}\n" +
                        "${KayitliVeriString("Cari")}"
            }
        }

        // The document is reloaded from the server only when IptalEtme is "H". The reload also
        // fills tarih and saat from the row's REC_DATE.
        if(KayitliVeriString("IptalEtme") == "H" ) {
            query = BtQuery()
            // Both joins are LEFT joins, so a document with no matching customer or salesperson
            // still returns a row, with those columns empty.
            query.SQL.Text = """
                    SELECT 
                      FSB.REC_DATE
                     ,BELGE_NO
                     ,EVRAK_NO
                     ,BELGE_TIPI 
                     ,CASE BELGE_TIPI WHEN 1 THEN 'E-ARŞİV' WHEN 55 THEN 'E-FATURA' WHEN 101 THEN 'SİPARİŞ' WHEN 3 THEN 'E-İRSALİYE' WHEN 50 THEN 'Sarf Çıkış' WHEN 51 THEN 'Sarf Giriş' END AS BELGE_TIP_ISIM
                     ,CSB.CARI_ADI
                     ,CSB.CARI_KODU
                     ,TOP_KALEM
                     ,ISNULL(GENEL_TOPLAM, 0.0) AS GENEL_TOPLAM
                     ,EFATURA_GUID
                     ,BELGE_ACIKLAMA
                     ,ISNULL(BRUT_TOPLAM, 0.0) AS  BRUT_TOPLAM
                     ,CSB.CARI_KODU
                     ,FSB.KDV_TUTARI
                     ,PSB.PLASIYER_ADI
                     ,PSB.PLASIYER_KODU
                     FROM TBLFATSB FSB 
                     LEFT JOIN TBLCARISB CSB ON FSB.CARI_KODU_RECID = CSB.REC_NO
                     LEFT JOIN TBLPLASIYERSB PSB ON FSB.BELGE_PLASIYER_KODU = PSB.PLASIYER_KODU
                     WHERE BELGE_NO = '${sqlMetin(belgeNo)}'"""

            query.setBtUseWebServis(true)

            query.Open()
            while (!query.getServiceCheck()) { Thread.sleep(50L) }
            // If no row is found, the saved values stay as they are.
            if (query.Found()) {
                belgeNo = query.FieldByName("BELGE_NO").AsString()
                belgeTipi = query.FieldByName("BELGE_TIPI").AsString()
                evrakNo = query.FieldByName("EVRAK_NO").AsString()
                cariAdi = query.FieldByName("CARI_ADI").AsString()
                cariKodu = query.FieldByName("CARI_KODU").AsString()
                plasiyer = query.FieldByName("PLASIYER_KODU").AsString()
                genelToplam = query.FieldByName("GENEL_TOPLAM").AsString()
                brutToplam = query.FieldByName("BRUT_TOPLAM").AsString()
                mobUID = query.FieldByName("EFATURA_GUID").AsString()
                belgeAciklama = query.FieldByName("BELGE_ACIKLAMA").AsString()
                kdvTutar = query.FieldByName("KDV_TUTARI").AsString()
                plasiyerAdi = query.FieldByName("PLASIYER_ADI").AsString()
                tarih = query.FieldByName("REC_DATE").AsString()
                println("tarihhh :" + tarih)
                tarih = tarih.XeKadar("+")
                tarih = tarih.XeKadar("T")
                tarih = tarih.BtDelimitter('-')[2]+"."+tarih.BtDelimitter('-')[1]+"."+tarih.BtDelimitter('-')[0]
                saat = query.FieldByName("REC_DATE").AsString()
                saat = saat.XeKadar("+").XdenSonra("T")
                println("tempp :" + tarih  + "  " + saat)

                }
        }

        // Grid setup has to run on the UI thread. It is posted after the reload, so belgeTipi and
        // belgeNo are already final.
        runOnUiThread {
        sahaBaslikSorgu.add("STOK_KODU") ; sahaBaslikText.add(getString(R.string.Stok_Kodu)); sahaBaslikAktif.add(true)
        sahaBaslikSorgu.add("STOK_ADI") ; sahaBaslikText.add(getString(R.string.Stok_Adi)) ; sahaBaslikAktif.add(true)
        // Warehouse columns appear only when the saved DEPO_UYGULAMASI value is "E".
        if(KayitliVeriString("DEPO_UYGULAMASI") == "E"){
            sahaBaslikSorgu.add("DEPO_KODU") ; sahaBaslikText.add(getString(R.string.Depo_Kodu)) ; sahaBaslikAktif.add(true)
            sahaBaslikSorgu.add("DEPO_ADI") ; sahaBaslikText.add("Depo Adı") ; sahaBaslikAktif.add(true)
        }
        sahaBaslikSorgu.add("GCMIK") ; sahaBaslikText.add(getString(R.string.Miktar)) ; sahaBaslikAktif.add(true)
        sahaBaslikSorgu.add("STOK_BF") ; sahaBaslikText.add("Birim Fiyatı") ; sahaBaslikAktif.add(true)
        sahaBaslikSorgu.add("STOK_NF") ; sahaBaslikText.add("Stok NF") ; sahaBaslikAktif.add(true)
        sahaBaslikSorgu.add("TUTAR") ; sahaBaslikText.add("Tutar") ; sahaBaslikAktif.add(true)
        sahaBaslikSorgu.add("TARIH") ; sahaBaslikText.add("Tarih") ; sahaBaslikAktif.add(false)
        sahaBaslikSorgu.add("DOVIZ_TIPI") ; sahaBaslikText.add(getString(R.string.Doviz_Tipi)) ; sahaBaslikAktif.add(false)

            // belgeTipi goes into the SQL unquoted, so it must be numeric text for this filter.
            // Rows come in REC_NO order.
            findViewById<BtGrid>(R.id.GrdKalem).getBtSQL().setText("SELECT * FROM zz_Prg_VIEW_MOBBELGEKALEMDETAY WHERE BELGE_TIPI = ${belgeTipi} AND BELGE_NO = '${belgeNo}' ORDER BY REC_NO ")
            findViewById<BtGrid>(R.id.GrdKalem).lblKayitAdet = findViewById<BtLabel>(R.id.GrdKalem_L)
            findViewById<BtGrid>(R.id.GrdKalem).baslikSorguList = sahaBaslikSorgu
            findViewById<BtGrid>(R.id.GrdKalem).baslikTextList = sahaBaslikText
            sahaBaslikInVisi.add("TARIH")
            sahaBaslikInVisi.add("BELGE_NO")
            sahaBaslikInVisi.add("REC_NO")
            sahaBaslikInVisi.add("BELGE_TIPI")
        findViewById<BtGrid>(R.id.GrdKalem).baslikInvisibleList = sahaBaslikInVisi

                // Clear and then Open reload the grid. The thread below reads the grid's fqr query
                // and its serviceCheck flag.
                findViewById<BtGrid>(R.id.GrdKalem).Clear()
            findViewById<BtGrid>(R.id.GrdKalem).Open()
        Thread {
        var qry: BtQuery
        // Waits until the grid's own load has finished, then shows the first line's TARIH as the
        // document date. This step is skipped when that field is null.
        while (!findViewById<BtGrid>(R.id.GrdKalem).serviceCheck) { Thread.sleep(50L) }
        qry = findViewById<BtGrid>(R.id.GrdKalem).fqr
        qry.First()
        runOnUiThread(){
            if(qry.FieldIsNull("TARIH")==false){
                findViewById<BtEdit>(R.id.BELGE_TARIHI).setString(qry.getFieldByName("TARIH"))
            }
        }



        var query4 = BtQuery()
        // ISNULL turns a null value into "H". A missing row, or any value other than "E", leaves
        // deletion off.
        query4.SQL.setText("\nSELECT ISNULL(VALUE_STR,'H') AS VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM= 'BELGE_SILME' AND KULLANICI_NO = ${appInfo.appUserID}" )
        query4.setBtUseWebServis(true)
        query4.Open()
        while(!query4.getServiceCheck()){Thread.sleep(50L)}
        silmeYetkisi = if(query4.Found()) ( query4.FieldByName("VALUE_STR").AsString() == "E" ) else false

        // Runs before the menu is rebuilt; onCreateOptionsMenu then reads saatKisit.
        SaatKisitVarMi()
        // Setting yuklendi and invalidating the menu on the UI thread makes Android call
        // onCreateOptionsMenu again, this time with loading finished.
        runOnUiThread { yuklendi = true; invalidateOptionsMenu() }
        }.start()
        }
        }.start()
    }

    /**
     * Returning false while loading keeps the menu hidden. Delete is hidden when the saved
     * IptalEtme value is "H", when saatKisit is set, or when silmeYetkisi is false; print stays
     * available in every case.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        if (!yuklendi) return false
        menuInflater.inflate( com.obvatia.atikerp.R.menu.fatura_hareket_menu, menu)
        println("saatKisit : " +saatKisit + " " + !silmeYetkisi)
        if (KayitliVeriString("IptalEtme") == "H" || saatKisit || !silmeYetkisi) {
            if(menu != null) {
                menu.findItem(R.id.menu_sil).isVisible = false
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * item is forced non-null. Print builds the preview from the current belgeTipi and belgeNo.
     * Delete only asks for confirmation here and hands the answer to FatIrsBelgeIzleMsgListener.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean
    {
        if(item!!.itemId == R.id.menu_yazdir) {
            yazdirA(belgeTipi,belgeNo)
        }else if (item.itemId == R.id.menu_sil){

            Sor("Onay","Belge Silinecek Emin misiniz?",null, FatIrsBelgeIzleMsgListener(this))

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the receipt preview text and shows it in a read-only dialog whose print button sends
     * the text to yazdir. It runs on the calling thread and blocks there while each server query
     * is polled.
     */
    private fun yazdirA(belgeTipi: String,belgeNo:String){

        var yazdirStr = ""
        ProgressStart("Lütfen Bekleyiniz...")

        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        val calendar = Calendar.getInstance()

        simpleDateFormat.format(calendar.time)

        var query = BtQuery()
        query.SQL.Text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TICARI_UNVAN' AND SUBE_KODU = ${ appInfo.appSube_Kodu}"
        query.Open()
        val firmaTicari = query.FieldByName("VALUE_STR").AsString()

        query.SQL.Text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_WEB_SITESI' AND SUBE_KODU = ${ appInfo.appSube_Kodu} "
        query.Open()
        val firmaWeb = query.FieldByName("VALUE_STR").AsString()

        query.SQL.Text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TELEFON' AND SUBE_KODU = ${ appInfo.appSube_Kodu}"
        query.Open()
        val firmaTel = query.FieldByName("VALUE_STR").AsString()

        query.SQL.Text = "SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_ADRES' AND SUBE_KODU = ${ appInfo.appSube_Kodu}"
        query.Open()
        val firmaAdres = query.FieldByName("VALUE_TEXT").AsString()

        query = BtQuery()
        query.setBtUseWebServis(true)
        // GetCariRecID turns the customer code into the record id that the balance function takes.
        query.SQL.Text="SELECT * FROM dbo.PrgFn_MOBCARIFISYAZDIR(${GetCariRecID(cariKodu)})"
        query.Open()
        while(!query.getServiceCheck()){ Thread.sleep(50L)}
        if(query.Found()){
            // BAKIYE is rounded half up to two places before formatting, so 10.005 becomes 10.01.
            // This must happen before the design loop, because the balance placeholders read
            // carininBakiyesi.
            val bakiye =  BigDecimal(query.FieldByName("BAKIYE").AsString())
            val nf = bakiye.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
            carininBakiyesi = nf.BtFloatToStrOnd()
        }

        var qryDizayn = BtQuery()
        qryDizayn.setBtUseWebServis(true)
        // Design rows for this type come in GENEL_SIRA order. Rows whose VALUE_STR is IMAGE are
        // left out; a null VALUE_STR counts as empty and is kept.
        qryDizayn.SQL.Text="SELECT * FROM TBLMOBFISDIZAYNI WHERE ISNULL(VALUE_STR,'') <> 'IMAGE' AND  BELGE_TIPI = '${sqlMetin(KayitliVeriString("FatIrsBelgeTipi"))}'  ORDER BY GENEL_SIRA"
        qryDizayn.Open()
        while(!qryDizayn.getServiceCheck()) { Thread.sleep(50L)}
        if(qryDizayn.Found()){
            if(qryDizayn.Found()){
                qryDizayn.First()
                // Each design row adds one or more lines in one of three ways. A row with QRY_TEXT
                // runs that query. A row whose VALUE_STR contains BASLIK becomes a centred
                // heading. Any other row prints VALUE_STR followed by FisDegerAl's value for
                // VALUE_TEXT. With zero records the range 0..-1 is empty.
                for(i in 0..qryDizayn.RecordCount()-1){

                    if(qryDizayn.FieldByName("QRY_TEXT").AsString().length>0){
                        // VALUE_STR is printed as the label, and the query result is taken from
                        // the column named by VALUE_TEXT. The two-space indent counts toward the
                        // 42-character width.
                        var temp = "  "+qryDizayn.FieldByName("VALUE_STR").AsString()+FisQry(qryDizayn.FieldByName("QRY_TEXT").AsString(),qryDizayn.FieldByName("VALUE_TEXT").AsString())
                        if(temp.length<42){
                            yazdirStr+=  ( temp +"\n" )
                        }else {
                            // Text of 42 characters or more is split. For a 100-character temp,
                            // the first line holds characters 0–41, and (100-1)/42 = 2 more lines
                            // hold 42–83 and 84–99. Each of those lines gets its own two-space
                            // indent, so it can reach 44 characters.
                            yazdirStr+= (temp.substring(0,42)+"\n" )
                            if(temp.length>42){
                                // kalan metin 42 karakterlik satırlar halinde eklenir
                                for ( k in 0..( (temp.length - 1)/42 ) - 1 ){
                                    yazdirStr+= ("  "+temp.substring(((k+1) * 42),minOf((k+2) * 42, temp.length))+"\n")
                                }
                            }
                        }
                    }else{
                        if(qryDizayn.FieldByName("VALUE_STR").AsString().contains("BASLIK")){
                            // Headings are passed to StringOrtala with fisKarakterSayisi and '-'
                            // as filler. A heading with text gets a blank line above it; an empty
                            // heading is added without that blank line.
                            var temp = qryDizayn.FieldByName("VALUE_TEXT").AsString().StringOrtala(fisKarakterSayisi,'-')
                            if(qryDizayn.FieldByName("VALUE_TEXT").AsString().length == 0){
                                yazdirStr+= (temp+ "\n" )
                            }else{
                                yazdirStr+= ("\n"+temp+ "\n" )
                            }

                        }else{
                            yazdirStr+= ("  "+qryDizayn.FieldByName("VALUE_STR").AsString()+FisDegerAl(qryDizayn.FieldByName("VALUE_TEXT").AsString())+ "\n" )
                        }
                    }
                    qryDizayn.Next()
                }
            }
        }

        // Progress is stopped before the dialog is built, so the indicator is gone while the
        // preview is shown.
        ProgressStop()

        val builder = AlertDialog.Builder(this)

        // The inflater comes from appContext cast to Activity, so that context must be an Activity
        // when this runs.
        val inflater : LayoutInflater = (appContext as Activity).layoutInflater
        val v = inflater.inflate(R.layout.yazici_dizayn,null)
        val dlg                 =   builder.create()
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setView(v)
        v.findViewById<BtEdit>(R.id.edtYazici).setText(yazdirStr)

        // Clearing the key listener stops typing in the preview while still showing the text.
        v.findViewById<BtEdit>(R.id.edtYazici).keyListener = null

        v.findViewById<Button>(R.id.BtnKapat).setOnClickListener (View.OnClickListener {
            dlg.dismiss()
        })
        // Print passes the exact preview text, so the printout matches what is shown, apart from
        // the letter conversion that yaz applies.
        v.findViewById<Button>(R.id.BtnYazdir).setOnClickListener (View.OnClickListener {
            yazdir(yazdirStr)
        })

        dlg.show()
        v.findViewById<BtEdit>(R.id.edtYazici).textSize = 10f
    }

    /**
     * Deletes the document on the server and returns a message. It returns "Belge Silinemedi!"
     * when it refuses before calling the procedure, the SONUC value when the procedure returns a
     * row, or an empty string when it returns none. Nothing is shown here; the caller must display
     * the result.
     */
    internal fun belgeSil(belgeNo : String): String {

        ProgressStart("Silme işlemi başlıyor")

        if(KayitliVeriString("IptalEtme") == "H" ){
            ProgressStop()
            return "Belge Silinemedi!"
        }
        // Characters 3 to 5 of the number select the type, so a number whose fourth to sixth
        // characters are F01 counts as type F01. A number shorter than six characters makes
        // substring throw.
        var belgeTip = belgeNo.substring(3,6)

        // The series is the first three characters of the shown EVRAK_NO, so that text must be at
        // least three characters long.
        var evrakNoTxt = findViewById<BtEdit>(R.id.EVRAK_NO).BtDataText()
        var evrakSeri = evrakNoTxt.substring(0,3)
        println("evrakSeri: ${evrakSeri} belgeTip: ${belgeTip}")
        if(eArsivUygulaması){
            // For these types with e-archive on, only the highest number in a series may be
            // deleted. Any row whose EVRAK_NO is larger and starts with the same series blocks the
            // deletion. The comparison is done on strings, so it follows text order.
            if(belgeTip == "F01" || belgeTip == "F55" || belgeTip == "F03"){
                var query2 = BtQuery()
                query2.setBtUseWebServis(true)
                query2.SQL.Text = "SELECT * FROM TBLFATSB WHERE EVRAK_NO > '${sqlMetin(evrakNoTxt)}' AND EVRAK_NO LIKE '${sqlMetin(evrakSeri)}%' ORDER BY REC_NO DESC"
                query2.Open()
                while (!query2.getServiceCheck()) { Thread.sleep(50L)}
                if(query2.Found()){
                    ProgressStop()
                    return "Belge Silinemedi!"
                }
            }
        }

        var query = BtQuery()
        query.setBtUseWebServis(true)
        // The procedure gets the document number and the series; its two trailing arguments are
        // passed as empty strings.
        query.SQL.Text = "EXEC ZZ_MOBBELGESIL '${sqlMetin(belgeNo)}','${sqlMetin(evrakSeri)}','',''"
        query.Open()
        while(!query.getServiceCheck()){ Thread.sleep(50L)}
        var sonuc = if(query.Found()) query.FieldByName("SONUC").AsString() else ""

        // Only the exact text "Belge Silindi" counts as success. On success the TBLSTBAKIYE and
        // ZZ_PRG_VIEWMOBCARIRISKLERI copies are rebuilt through InsertTablolar and the deletion is
        // logged.
        if( sonuc == "Belge Silindi" ){
            InsertTablolar("TBLSTBAKIYE")
            InsertTablolar("ZZ_PRG_VIEWMOBCARIRISKLERI")

            query = BtQuery()
            // The log row stores the type with an F prefix and puts genelToplam in as a bare
            // number, so genelToplam must be numeric text.
            query.SQL.Text = """INSERT INTO ZZ_MOBSILINENBELGE (
  REC_DATE
 ,REC_USER 
 ,CARI_KODU
 ,BELGE_NO 
 ,BELGE_TIPI 
 ,GENEL_TOPLAM 
 )
 VALUES(
  GETDATE()
 ,'${sqlMetin(appInfo.appUserName)}'
 ,'${sqlMetin(cariKodu)}'
 ,'${sqlMetin(belgeNo)}'
 ,'F${sqlMetin(belgeTipi)}'
 ,${genelToplam}
 )"""
            query.setBtUseWebServis(true)
            query.Open()
            while(!query.getServiceCheck()){ Thread.sleep(50L)}

        }

        ProgressStop()
        return sonuc
    }

    /**
     * Chooses a paired Bluetooth printer and hands the text to yaz. Each missing precondition ends
     * the call, and the user must start printing again afterwards. With no adapter it shows a
     * message; with the adapter off it starts the system enable request; with no bonded device it
     * shows a message.
     */
    fun yazdir(yaziciStr: String) {

        try {

            var bAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
            if (bAdapter == null) {// cihazda bluetooth yok
                BtMes(appContext!!.getString(R.string.Bilgi), appContext!!.getString(R.string.Bluetooth_Adapter_Bulunamadi))
            } else {
                //cihazdaBluetoothVarsa butooth açık mı ?
                if (!bAdapter.isEnabled()) {
                    // The enable request is started from appContext cast to BtAltForm, with
                    // request code 0.
                    val blueToothintent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    (appContext as BtAltForm).startActivityForResult(blueToothintent, 0)
                } else {
                    val pairedDevices = bAdapter.bondedDevices
                    if (pairedDevices.size <= 0) { //Cihaz daha önceden eşleşmemiş
                        BtMes(appContext!!.getString(R.string.Bilgi), appContext!!.getString(R.string.Eslestirilmis_Bluetooth_Cihazi_Bulunamadi))
                    } else {
                        // The list shows device names only. A click maps the name back to the
                        // first bonded device with that name, so two devices that share a name
                        // both lead to the first one.
                        val deviceList = ArrayList<String>()
                        for (device in pairedDevices) {
                            deviceList.add(device.name)
                        }

                        //region Yazdırma Dlg Ekranı
                        val builder = android.app.AlertDialog.Builder(appContext)
                        val v = layoutInflater.inflate(R.layout.yazici_liste, null)
                        val dlg = builder.create()
                        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dlg.setView(v)
                        val adp = ArrayAdapter(appContext as Activity, android.R.layout.simple_expandable_list_item_1, deviceList)
                        v.findViewById<ListView>(R.id.lvYaziciListe).setAdapter(adp)
                        var mmDevice: BluetoothDevice? = null
                        v.findViewById<ListView>(R.id.lvYaziciListe).setOnItemClickListener(object : AdapterView.OnItemClickListener {
                            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                (appContext as BtAltForm).ProgressStart(appContext!!.getString(R.string.Lutfen_Bekleyiniz));
                                for (device in pairedDevices) {
                                    if (deviceList.get(position).equals(device.name)) {
                                        mmDevice = device
                                        break
                                    }
                                }
                                // yaz returns as soon as its thread starts, so this catch sees
                                // only failures before that point. One example is no device
                                // matching the name, where mmDevice!! throws and the Bluetooth
                                // connection message is shown. Errors during the connection are
                                // reported by yaz itself.
                                try {

                                    yaz(mmDevice!!.address,yaziciStr)
                                    (appContext as BtAltForm).ProgressStop()
                                    dlg.dismiss()
                                } catch (e: Exception) {
                                    BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata));
                                } finally {
                                    (appContext as BtAltForm).ProgressStop()
                                }
                                return
                            }
                        })
                        dlg.show()
                        //endregion

                    }

                }//.kapalı / açık

            }//.Cihaz da bluetootu yok mu var mı
        } catch (Ex: Exception) {
            // Falls back to the exception's own text when it has no message.
            val a = Ex.message
            println(">>$a")
            BtMes(appContext!!.getString(R.string.Hata), a ?: Ex.toString())
        }


    }//.fun yazdır

    //region yaz
    fun yaz(bAdress: String,icerik : String){
        // On a new thread, builds a 550-pixel-wide image strip and prints it. It then writes the
        // receipt text line by line over a Bluetooth connection to the given address. Finally it
        // closes the connection and stops the progress indicator.
        Thread(Runnable {
            ProgressStart("Belge Yazdırılıyor...")

            var filePics : ArrayList<String> = ArrayList()
            var resimDolu = false
            var query : BtQuery = BtQuery()
            //region Resimler
            query.setBtUseWebServis(true)
            // Image rows for this document type come in SIRA order. VALUE_TEXT holds the image
            // text; when it is empty, RESIM_DOSYA is saved under RESİM_DOSYA with VeriKaydetString
            // and read back with KayitliVeriString.
            query.SQL.Text = "SELECT * FROM TBLMOBFISRESIM WHERE BELGE_TIPI = ${belgeTipi} ORDER BY SIRA"
            query.Open()
            while (!query.getServiceCheck()){Thread.sleep(50L)}

            if(query.Found()) {

                if(query.Found()){

                    query.First()
                    for(i in 0..query.RecordCount()-1) {
                        if(query.FieldByName("VALUE_TEXT").AsString() != ""){
                            filePics.add(query.FieldByName("VALUE_TEXT").AsString())
                        }else {
                            VeriKaydetString(query.FieldByName("RESIM_DOSYA").AsString(), "RESİM_DOSYA")
                            filePics.add(KayitliVeriString("RESİM_DOSYA"))
                        }

                        query.Next()
                    }
                }
                // Set only when at least one image row exists.
                resimDolu = true
            }
            //endregion
            //region doldur
            val logo: Bitmap
            val merged: Bitmap
            val barkod: Bitmap
            if(resimDolu){
                // Up to three images are used, and any position without a row falls back to the
                // BEYAZ placeholder. Each tile is drawn grey through a zero-saturation filter at x
                // 0, 185 and 370 on a 550 by 185 bitmap, which takes its config from the second
                // image. A 200-pixel ETTN QR tile at x 185 reaches x 385, so the third tile, drawn
                // later at x 370, covers its right edge.
                logo = FisResimDongu(filePics.getOrElse(0) { "BEYAZ" })
                barkod = FisResimDongu(filePics.getOrElse(1) { "BEYAZ" })
                val Imei3Bm = FisResimDongu(filePics.getOrElse(2) { "BEYAZ" })

                val ColoredParts = ColorMatrix()
                ColoredParts.setSaturation(0f)

                val paint = Paint()
                paint.colorFilter = ColorMatrixColorFilter(ColoredParts)

                merged = Bitmap.createBitmap(550, 185, barkod.config)
                val canvas = Canvas(merged)
                canvas.drawBitmap(logo, 0f, 0f, paint)
                canvas.drawBitmap(barkod, 185f, 0f, paint)
                canvas.drawBitmap(Imei3Bm, 370f, 0f, paint)
            }else{
                logo = FisResimDongu("BEYAZ")
                barkod = FisResimDongu("BEYAZ")
                val Imei3Bm = FisResimDongu("BEYAZ")
                val ColoredParts = ColorMatrix()
                ColoredParts.setSaturation(0f)

                val paint = Paint()
                paint.colorFilter = ColorMatrixColorFilter(ColoredParts)
                // Without image rows the strip is only 10 pixels high, so only the top rows of the
                // three placeholders are kept.
                merged = Bitmap.createBitmap(550, 10, barkod.config)
                val canvas = Canvas(merged)
                canvas.drawBitmap(logo, 0f, 0f, paint)
                canvas.drawBitmap(barkod, 185f, 0f, paint)
                canvas.drawBitmap(Imei3Bm, 370f, 0f, paint)
            }
            //endregion

            val connection = BluetoothConnection(bAdress)
            try {
                // Waits half a second before opening the connection, and two more seconds after
                // setting the media variables before sending the image.
                Thread.sleep(500)
                connection.open()
                var zebraPrinter: ZebraPrinter
                zebraPrinter = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, connection)
                // These set-variable commands set the media type to journal, the sensing to bar
                // and the feed length to 0 before anything is printed.
                zebraPrinter.sendCommand("! U1 setvar \"media.type\" \"journal\"")
                zebraPrinter.sendCommand("! U1 setvar \"media.sense_mode\" \"bar\"")
                zebraPrinter.sendCommand("! U1 setvar \"media.feed_length\" \"0\"")

                val image = ZebraImageAndroid(merged)

                Thread.sleep(2000)
                // The strip is placed 10 dots from the left edge, at the top.
                zebraPrinter.printImage(image, 10, 0, -1, -1, false)


                val str = icerik.replace("ş", "s")
                        .replace("Ş", "s")
                        .replace("ü", "u")
                        .replace("ö", "o")
                        .replace("ğ", "g")
                        .replace("ç", "c")
                        .replace("Ü", "u")
                        .replace("Ö", "o")
                        .replace("Ğ", "g")
                        .replace("Ç", "c")
                        .replace("i", "ı")
                        .replace("İ", "ı").toUpperCase()

                // The text is split on line feeds. Each line is written as windows-1254 bytes
                // followed by a carriage return and a line feed, so every line reaches the printer
                // ending in CR LF.
                val fisSatir = str.BtDelimitter('\n')


                for(item in fisSatir) {

                    var bytes: ByteArray = item.toByteArray(charset("windows-1254"))
                    connection.write(bytes)

                    bytes = "\r".toByteArray(charset("windows-1254"))
                    connection.write(bytes)

                    bytes = "\n".toByteArray(charset("windows-1254"))
                    connection.write(bytes)

                }

                // Waits five seconds after the last write before the finally block closes the
                // connection.
                Thread.sleep(5000)
            } catch (e: ConnectionException) {
                Log.d("ERROR - ", e.message)
                runOnUiThread {
                    BtMes(getString(R.string.Hata), getString(R.string.Bluetooth_Baglanti_Hata))
                }
            } finally {
                try {
                    connection.close()
                } catch (e: ConnectionException) {
                    Log.d("ERROR - ", e.message)
                }
            }
            ProgressStop()
        }).start()

    }
    //endregion

    private fun FisQry(asString: String, asString1: String): String {
        // Runs a design row's query after GetFisValue fills in its placeholders. It returns the
        // column named by the second argument from the first row, or "-" when the query finds
        // nothing, and blocks while the server is polled.
        var q = BtQuery()
        println("fisqry")
        q.setBtUseWebServis(true)
        q.SQL.Text = GetFisValue(asString)
        println("sqltext"+q.SQL.Text)
        q.Open()
        while (!q.getServiceCheck()) { Thread.sleep(50L) }

        if(q.Found()){
            return q.FieldByName(asString1).AsString()
        }
        return "-"

    }

    /**
     * Replaces each known {NAME} placeholder in the text with the document's value; unknown
     * placeholders are left as they are. Text values have their quotes doubled, because FisQry
     * runs the result as SQL. The amounts get a " TL" suffix and go through BasinaEkle with width
     * 24, or 22 for the balance.
     */
    private fun GetFisValue(rpStr : String): String {
        // genelToplam, brutToplam and kdvTutar must all parse as decimals, or the BigDecimal
        // constructor throws before any replacement is made. Values are rounded half up to two
        // places, so 99.995 becomes 100.00.
        val bg = BigDecimal(genelToplam)
        val bb = BigDecimal(brutToplam)

        val nf = bg.setScale(2, BigDecimal.ROUND_HALF_UP)
        val bb1 = bb.setScale(2, BigDecimal.ROUND_HALF_UP)

        val genelToplamText = nf.toPlainString().BtFloatToStrOnd()
        val brutToplamText = bb1.toPlainString().BtFloatToStrOnd()

        val bgKdv = BigDecimal(kdvTutar)
        val nfKdv = bgKdv.setScale(2, BigDecimal.ROUND_HALF_UP)
        val kdvText = nfKdv.toPlainString().BtFloatToStrOnd()

        // adresBaslikDon runs its server queries on every call, because its result is computed for
        // the last replace whether or not {CARI_ADRES_BASLIK} appears in the text.
        var returnMes = rpStr.replace("{CARI_KODU}",sqlMetin(cariKodu))
            .replace("{CARI_ADI}",sqlMetin(cariAdi))
            .replace("{BELGE_NO}",sqlMetin(belgeNo))
            .replace("{EVRAK_NO}",sqlMetin(evrakNo))
            .replace("{PLASIYER_KODU}",sqlMetin(plasiyer))
            .replace("{KULLANICI_NO}",appInfo.appUserID.toString())
            .replace("{KULLANICI_ADI}",sqlMetin(appInfo.appUserName))
            .replace("{SUBE_KODU}",appInfo.appSube_Kodu.toString())
            .replace("{GENEL_TOPLAM}", (genelToplamText + " TL").BasinaEkle(24,' '))
            .replace("{BRUT_TOPLAM}", (brutToplamText + " TL").BasinaEkle(24,' '))
            .replace("{KDV_TOPLAM}", (kdvText + " TL").BasinaEkle(24,' '))
            .replace("{BELGE_ACIKLAMA}",sqlMetin(belgeAciklama))
            .replace("{CARI_BAKIYE}", (carininBakiyesi + " TL").BasinaEkle(22,' '))
            .replace("{CARI_ADRES_BASLIK}",adresBaslikDon())
        return returnMes
    }

    /**
     * Turns an image entry into a bitmap. BEYAZ gives the aaa drawable, and ETTN gives a QR code
     * of mobUID, or the placeholder when mobUID is empty. Any other text is decoded as hex when
     * StrHexMi says so, and as Base64 otherwise. Every result is scaled to 185 by 185 except the
     * QR, which stays 200 by 200.
     */
    fun FisResimDongu(stringS: String): Bitmap {

        if(stringS == "BEYAZ"){
            val bmpO: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.aaa)
            return  Bitmap.createScaledBitmap(bmpO, 185, 185, false)
        }

        if(stringS == "ETTN"){
            if(mobUID.length != 0){
                val barcodeEncoder = BarcodeEncoder()
                val bitmap = barcodeEncoder.encodeBitmap(mobUID, BarcodeFormat.QR_CODE, 200, 200)
                // The QR is redrawn onto an ARGB_8888 bitmap through a zero-saturation filter.
                val ett = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(ett)
                val ColoredParts = ColorMatrix()
                ColoredParts.setSaturation(0f)

                val paint = Paint()
                paint.colorFilter = ColorMatrixColorFilter(ColoredParts)
                canvas.drawBitmap(bitmap, 0f, 0f, paint)
                return ett
            }else{
                val bmpO: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.aaa)
                return  Bitmap.createScaledBitmap(bmpO, 185, 185, false)
            }
        }

        var decodedByte : ByteArray? = null
        var bitmap  : Bitmap? = null

        if(stringS.StrHexMi()){
            decodedByte = stringS.hexStringToByteArray()
            bitmap  = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte!!.size)
        }else {
            // Flag 0 is Base64's DEFAULT mode.
            decodedByte = Base64.decode(stringS, 0)
            bitmap  = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.size)
        }

        // bitmap!! throws when the bytes do not decode to an image.
        return  Bitmap.createScaledBitmap(bitmap!!, 185, 185, false)
    }

    /**
     * Pads or splits text into 42-character lines for the {URUNLER} block. Each line starts with a
     * space and ends with a line feed plus a space, so the next text begins indented by one. With
     * boslukAt false, the single short line has no leading space.
     */
    private fun satirDuzenle(text: String,boslukAt : Boolean = true): String {
        val emptyChar = ' '
        val lineLength = 42
        val textLength = text.length
        println("textLength "+textLength)
        return if (textLength <= lineLength)
        {
            if(boslukAt)
            {
                " ${text.SonunaEkle(lineLength, emptyChar)}"+"\n "
            }else{
                "${text.SonunaEkle(lineLength, emptyChar)}"+"\n "
            }

        }
        else
        {

            var newText = ""
            // The number of extra lines is (length - 1) / 42. For a 43-character name that is 1,
            // so the text is padded to 84 and cut into two lines. For 100 characters it is 2,
            // giving three lines from a 126-character padded text.
            val textDelimTheEmpties = (textLength - 1).div(lineLength)
            val textDelimTheEmptiesText = text.SonunaEkle((textDelimTheEmpties + 1) * lineLength, emptyChar)
            println("textLength "+textDelimTheEmptiesText)
            println("textLength "+textDelimTheEmptiesText.length)

            for (index in 0 until textDelimTheEmpties + 1)
            {
                newText += ( " "+textDelimTheEmptiesText.substring((index * lineLength), (index + 1) * lineLength).SonunaEkle(lineLength, emptyChar) +"\n ")
            }

            newText

        }

    }

    /**
     * Maps a design row's VALUE_TEXT to the text printed after its label. Known placeholders
     * return document values, mostly with one leading space, and amount placeholders are formatted
     * by GetFisValue. Anything else, including plain text, is returned unchanged.
     */
    private fun FisDegerAl(s: String): String {
        when(s)
        {
            "{TARIH}" ->
            {
                // The current date is used only while tarih is still empty.
                val simpleDateFormat = SimpleDateFormat("dd-MM-yyy")
                val calendar = Calendar.getInstance()
                val dateTime = simpleDateFormat.format(calendar.time)
                if(tarih != ""){
                    return " ${tarih}"
                }else {
                    return " ${dateTime}"
                }
            }
            "{CARI_KODU}" ->
            {
                return cariKodu
            }
            "{BELGE_NO}" ->
            {
                    return " ${belgeNo}"

            }
            "{EVRAK_NO}" ->
            {
                    return " ${evrakNo}"
            }
            "{SAAT}" ->
            {
                val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
                val calendar = Calendar.getInstance()
                val dateTime = simpleDateFormat.format(calendar.time)
                if(saat != ""){
                    return " ${saat}"
                }else {
                    return " ${dateTime}"
                }
            }
            "{ETTN}" ->
            {
               // mobUID is padded to 36 characters. Characters 0–17 are printed first, then, on a
               // new line, characters 19–35 passed through BasinaEkle with width 34. In a GUID of
               // the standard 8-4-4-4-12 form, index 18 is the third hyphen, and it is the one
               // character left out.
               return  " "+mobUID.SonunaEkle(36,' ').substring(0,18)+"\n ${(mobUID.SonunaEkle(36,' ').substring(19,36)).BasinaEkle(34,' ')}"
            }
            "{URUNLER}" ->
            {
                var resultFinalStr = ""
                // Types other than 3, 4 and 90 print the name, quantity × unit price and the line
                // total. Those three types print code, name, quantity and unit, without prices.
                if(belgeTipi != "3" && belgeTipi != "4" && belgeTipi != "90"){

                    var belgeOndalikMiktar = belgeOndalik

                    // A belgeOndalik of 0 or less, including the initial -1, becomes 2.
                    if(belgeOndalikMiktar <= 0){
                        belgeOndalikMiktar = 2
                    }

                    var qry = BtQuery()
                    qry.setBtUseWebServis(true)
                    qry.SQL.Text = """SELECT STOK_ADI,GCMIK,OLCU_BR,STOK_BF,(STOK_BF*GCMIK) AS TOTAL FROM TBLSTOKHR,TBLSTOKSB WHERE BELGE_NO = '${sqlMetin(belgeNo)}' AND TBLSTOKSB.REC_NO = STOK_KODU_RECID """
                    qry.Open()
                    while (!qry.getServiceCheck()){ Thread.sleep(50L)}

                    if(qry.Found()){
                        if(qry.Found()){
                            qry.First()
                            for(i in 0..qry.RecordCount()-1){

                                resultFinalStr+= satirDuzenle(qry.FieldByName("STOK_ADI").AsString())
                                // GCMIK is read as a float and rounded half up to the document's
                                // decimals, so 2.5 with 3 decimals shows as 2.500.
                                var nf = BigDecimal(qry.FieldByName("GCMIK").AsFloat()).setScale(belgeOndalikMiktar, BigDecimal.ROUND_HALF_UP).toString()

                                // The left part (quantity, unit, X and unit price) goes through
                                // SonunaEkle to 21 characters. The line total with TL goes through
                                // BasinaEkle to 22, making a 43-character row. A dashed rule and a
                                // two-space indent follow each item.
                                resultFinalStr+=((("  " +
                                        nf.BtFloatToStrOnd(belgeOndalikMiktar) +" "+
                                        qry.FieldByName("OLCU_BR").AsString()  +" X " + BigDecimal(qry.FieldByName("STOK_BF").AsString()).setScale(2, BigDecimal.ROUND_HALF_UP).toString()).SonunaEkle(21,' ')) + (("${BigDecimal(qry.FieldByName("TOTAL").AsString()).setScale(2, BigDecimal.ROUND_HALF_UP).toString()} TL").BasinaEkle(22,' ')))

                                resultFinalStr+="\n --- --- --- --- --- --- --- --- --- --- ---\n"
                                resultFinalStr+="  "
                                qry.Next()
                            }
                        }
                        // When no item row exists, the when falls through and the placeholder text
                        // itself is returned.
                        return resultFinalStr

                    }
                }else{

                    var qry = BtQuery()
                    qry.setBtUseWebServis(true)
                    qry.SQL.Text = """SELECT STOK_ADI,GCMIK,STOK_KODU,OLCU_BR FROM TBLSTOKHR,TBLSTOKSB WHERE BELGE_NO = '${sqlMetin(belgeNo)}' AND TBLSTOKSB.REC_NO = STOK_KODU_RECID AND BELGE_TIPI = ${belgeTipi} """
                    qry.Open()
                    while (!qry.getServiceCheck()){ Thread.sleep(50L)}

                    if(qry.Found()){
                        if(qry.Found()){
                            qry.First()
                            for(i in 0..qry.RecordCount()-1){

                                // The first item's code skips satirDuzenle's leading space,
                                // because the design label with its two-space indent already comes
                                // before it. Later items follow the single space left after the
                                // rule.
                                if(i != 0){
                                    resultFinalStr+= satirDuzenle(qry.FieldByName("STOK_KODU").AsString())
                                }else{
                                    resultFinalStr+= satirDuzenle(qry.FieldByName("STOK_KODU").AsString(),false)
                                }

                                resultFinalStr+= satirDuzenle(qry.FieldByName("STOK_ADI").AsString())


                                // Quantities for these types always use two decimals, not
                                // belgeOndalik.
                                resultFinalStr+=" "+BigDecimal(qry.FieldByName("GCMIK").AsString()).setScale(2, BigDecimal.ROUND_HALF_UP).toString()+" "

                                resultFinalStr+=" "+qry.FieldByName("OLCU_BR").AsString()

                                resultFinalStr+="\n --- --- --- --- --- --- --- --- --- --- ---\n"
                                resultFinalStr+=" "
                                qry.Next()
                            }
                        }
                        return resultFinalStr

                    }
                }

            }
            "{GENEL_TOPLAM}" ->
            {
                // Passing the placeholder itself lets GetFisValue replace it with the formatted
                // amount.
                return " "+GetFisValue(s)
            }
            "{BRUT_TOPLAM}" ->
            {
                return " "+GetFisValue(s)
            }
            "{BELGE_ACIKLAMA}" ->
            {
                return belgeAciklama
            }
            "{KDV_TOPLAM}" ->
            {
                return " "+GetFisValue(s)
            }
            "{CARI_BAKIYE}" ->
            {
                return " "+GetFisValue(s)
            }
            "{KULLANICI_ADI}" ->
            {
                return " "+appInfo.appUserName
            }
            "{PLASIYER_ADI}" ->
            {
                return " "+plasiyerAdi
            }
            "{CARI_BAKIYE_YAZI}" ->
            {
                // SayiyiYaziyaCevir output longer than 33 characters is padded to 66 and split
                // into two 33-character lines, the second indented by ten spaces. Anything beyond
                // 66 characters is cut off. Shorter text is padded to 33 after the Yalnız prefix.
                val yazi = SayiyiYaziyaCevir(carininBakiyesi)
                if(yazi.length>33){
                    var res = yazi.SonunaEkle(66,' ')
                    return "Yalnız ${res.substring(0,33)}\n          ${res.substring(33,66)}"
                }else{
                    return "Yalnız ${yazi.SonunaEkle(33,' ').substring(0,33)}"
                }

            }
            "{CARI_ADRES_BASLIK}" ->
            {
                return adresBaslikDon()
            }
            
            
            else-> return s
        }
        // Reached when the {URUNLER} query finds no rows.
        return s
    }


    /**
     * Rebuilds copies of the tables listed in TBLMOBTABLENAME. Each listed table is emptied and
     * refilled by ParamOku using its TABLO_SART condition. An empty name processes every listed
     * table. Quotes in the condition are doubled after SorguDuzenle, because qrySorgu places it
     * inside a quoted procedure argument.
     */
    fun InsertTablolar(tabloAdi : String){
        var query = BtQuery()
        query.setBtUseWebServis(true)
        query.SQL.Text="SELECT TABLO_ADI,TABLO_SART FROM TBLMOBTABLENAME WHERE 1=1"
        if(tabloAdi != ""){
            query.SQL.Text += " AND TABLO_ADI = '${tabloAdi}'"
        }
        query.Open()
        while(!query.getServiceCheck()){ Thread.sleep(50L)}
        if(query.Found()){
            if(query.Found()){
                query.First()
                for(i in 0..query.RecordCount()-1){
                    ParamOku(query.FieldByName("TABLO_ADI").AsString(),SorguDuzenle(query.FieldByName("TABLO_SART").AsString()).replace("'","''"))
                    query.Next()
                }
            }
        }
    }

    /**
     * The DELETE runs without setBtUseWebServis, the same kind of query qrySorgu later uses for
     * its INSERTs, so the table is empty before it is refilled.
     */
    fun ParamOku(tabloAdi: String,s : String) {
        var query: BtQuery = BtQuery()
        query.SQL.Text="DELETE FROM "+tabloAdi
        query.Open()
        qrySorgu(tabloAdi,s)
    }

    /**
     * Copies rows into tabloAdi in three steps. It reads the table's column list, asks
     * PrgProc_MobInsertGen for the row values, and executes them as multi-row INSERT statements of
     * up to 100 rows each, using queries without the web service.
     */
    fun qrySorgu(tabloAdi : String, whereStr : String) {

        var query: BtQuery = BtQuery()

        query.setBtUseWebServis(true)

            // COALESCE starts the list with the first name and puts ';' before each later one, so
            // columns A, B and C give "A;B;C". With no column rows, A is null and stmp ends up
            // empty.
            query.SQL.Text=
                """DECLARE @FIELDS NVARCHAR(MAX)
SELECT
	@FIELDS  =COALESCE(@FIELDS  +';'+KOLON_ADI,KOLON_ADI)
FROM TBLMOBTABLECOLUMN WITH(NOLOCK) WHERE TABLO_ADI='${tabloAdi}'
SELECT @FIELDS AS A"""
        query.Open()
        while(!query.getServiceCheck()){ Thread.sleep(50L)}
        var stmp : String = if(query.Found()) query.FieldByName("A").AsString() else ""
        kolonTblList = stmp.BtDelimitter(';')
        query.Close()


            query = BtQuery()
            query.setBtUseWebServis(true)

            // An empty condition is sent as SQL NULL instead of an empty string.
            if(whereStr.length != 0){
                query.SQL.Text =
                    """EXEC PrgProc_MobInsertGen '${tabloAdi}','${stmp}','${whereStr}',NULL
"""
            }else{
                query.SQL.Text =
                    """EXEC PrgProc_MobInsertGen '${tabloAdi}','${stmp}',NULL,NULL
"""
            }


            query.Open()
            while(!query.getServiceCheck()){ Thread.sleep(50L)}
                if(query.Found()){
                    // The header lists kolonTblList in order, so each KOLON value must give its
                    // values in that same order. GetString(0, length - 1) drops the comma after
                    // the last column name.
                    var s : String = "INSERT INTO ${tabloAdi}("
                    kolonTblList.forEach(){
                        s += ("${it}" +",")
                    }
                    s = "${s.GetString(0,s.length  - 1)}) VALUES \n"
                    var tmp : String = s
                    var adet = 0
                    var gelenAdet = 0
                    while (!query.EOF()) {
                        // Every '|' in the KOLON text is turned into a comma and a comma is
                        // appended, so rows pile up one after another following VALUES.
                        tmp += (query.FieldByName("KOLON").AsString()).replace("|",",")+","
                        adet++
                        val sdkInt = Build.VERSION.SDK_INT
                        // her 100 kayıtta bir toplu insert çalıştırılır
                        if ((adet) == 100) {
                            // Before a batch runs, the final comma is dropped and every quoted
                            // 'NULL' becomes a bare NULL. With 250 rows, batches of 100, 100 and
                            // 50 are executed; the last batch runs after the loop.
                            tmp = "${tmp.GetString(0, tmp.length - 1)}"
                                .replace("'NULL'", "NULL")
                            var qryI : BtQuery  = BtQuery()
                            qryI.SQL.Text = tmp
                            qryI.ExecSQL()
                            adet = 0
                            tmp = s
                        }
                        // The count and the progress text are updated for every row, showing rows
                        // read so far against RecordCount.
                        topKayitSayisi++

                        gelenAdet++;
                        (appContext!!as BtAltForm).ProgressTextChange(TabloAciklama(tabloAdi)+"... \nKayıt Sayısı: ${gelenAdet}/"+query.RecordCount());
                        query.Next();
                    }
                    // tmp equals s only when no row has been added since the last batch, in which
                    // case nothing is executed.
                    if(tmp != s){
                        tmp = "${tmp.GetString(0, tmp.length - 1)}".replace("'NULL'", "NULL")
                    }

                    if(tmp != s){
                        var qryI = BtQuery()
                        qryI.SQL.Text = tmp
                        qryI.ExecSQL()
                    }
                }
    }

    /**
     * Gives the progress caption for a copied table; names not listed are returned as they are.
     */
    fun TabloAciklama(tabloAdi: String): String {

        when(tabloAdi)
        {
            "TBLMENUSB" ->
                return "Menüler Yükleniyor"
            "TBLSTOKSB" ->
                return "Stoklar Yükleniyor"
            "TBLSTOKTIP" ->
                return "Stok Tipleri Yükleniyor"
            "TBLSTOKBARSB" ->
                return "Stok Barkodları Yükleniyor"
            "TBLSTOKBARSB" ->
                return "Stok Barkodları Yükleniyor"
            "TBLMENUSB" ->
                return "Stok Birimleri Yükleniyor"
            "TBLCARISB" ->
                return "Cariler Yükleniyor"
            "TBLCARITIP" ->
                return "Cari Tipleri Yükleniyor"
            "TBLKASASB" ->
                return "Kasalar Yükleniyor"
            "TBLBANKISLEM" ->
                return "Banka İşlemleri Yükleniyor"
            "TBLBANKASB" ->
                return "Bankalar Yükleniyor"
            "TBLPLASIYERSB" ->
                return "Plasiyerler Yükleniyor"
            "ATBLPROGPRMS" ->
                return "Parametreler Yükleniyor"
            "TBLSUBELER" ->
                return "Şubeler Yükleniyor"
            "TBLBANKATAKSIT" ->
                return "Banka Taksitleri Yükleniyor"
            "TBLKULLYETKI" ->
                return "Kullanıcı Yetkileri Yükleniyor"
            "TBLSTBAKIYE" ->
                return "Stok Bakiyeleri Yükleniyor"
            "TBLNUMMAS" ->
                return "Belge Numaraları Yükleniyor"
            "TBLFATBELGENUMSB" ->
                return "Evrak Numaraları Yükleniyor"

        }
        return tabloAdi
    }

    /**
     * Looks up the document's ADRES_KODU on the server, then the matching CARI_ADRES_BASLIK
     * through SQLQuery. Returns an empty string when either lookup finds nothing.
     */
    private fun adresBaslikDon(): String {

        var query = BtQuery()
        query.setBtUseWebServis(true)
        query.SQL.Text="SELECT ADRES_KODU FROM TBLFATSB WHERE BELGE_NO = '${sqlMetin(belgeNo)}'"
        query.Open()
        while(!query.getServiceCheck()){ Thread.sleep(50L)}

        var adresBaslik = ""

        if(query.Found()){
            query = SQLQuery("SELECT CARI_ADRES_BASLIK FROM TBLCARIADRESHR WHERE CARI_ADRES_KODU = '${sqlMetin(query.FieldByName("ADRES_KODU").AsString())}'")
            if(query.Found()){
                adresBaslik = query.FieldByName("CARI_ADRES_BASLIK").AsString()
            }
        }
        return adresBaslik
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal: a'b becomes
     * a''b.
     */
    private fun sqlMetin(deger: String): String {
        return deger.replace("'", "''")
    }


}
