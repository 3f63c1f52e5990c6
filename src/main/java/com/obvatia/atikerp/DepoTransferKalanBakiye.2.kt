/*
 * Lists the remaining stock a salesperson holds in a depot, lets the user pick rows, transfers the
 * picked rows through stored procedures, builds an invoice from them and prints a receipt on a
 * paired Bluetooth printer. onCreate starts a background load that fills stokVeriler; row and
 * checkbox clicks flip stokSecim and recompute the total. The transfer button runs the per-row
 * transfer, which then chains into invoice creation, and both are tied together by mobGuid. Depot,
 * branch, salesperson and screen kind live in the shared DepoTransferBilgileri object. Every
 * BtQuery is awaited by polling serviceCheck every 50 ms, so any method that queries must run off
 * the UI thread.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.ListView

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp.Libs.SayiyiYaziyaCevir
import com.obvatia.atikerp.adapters.DepoKalanBakiyeBilgileri
import com.obvatia.atikerp.adapters.DepoTransferKalanBakiyeAdapter
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.hexStringToByteArray
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.graphics.internal.ZebraImageAndroid
import com.zebra.sdk.printer.PrinterLanguage
import com.zebra.sdk.printer.ZebraPrinterFactory
import kotlinx.android.synthetic.main.activity_depo_transfer_kalan_bakiye.*

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID

/**
 * Activity screen; every worker task holds this instance and reads and writes its fields directly,
 * so field values set by one task (belgeNo, cihazAdres) are what later receipt and print steps
 * see.
 */
class DepoTransferKalanBakiye : BtAltForm() {

    /**
     * Only dismissed at the end of yaz, and only when it has been assigned.
     */
    lateinit var dialo2 : Dialog
    /**
     * Rebuilt rather than notified each time the selection changes, so the list view always shows
     * a fresh adapter over stokVeriler.
     */
    private var stokAdapter : DepoTransferKalanBakiyeAdapter? = null
    /**
     * Filled with the reserved TEMPBELGENO during invoice creation; receipt item and address
     * queries look rows up by this number.
     */
    var belgeNo =  ""
    /**
     * Value "4" picks a different report id in invoice creation; values "3", "4" and "90" switch
     * the {URUNLER} receipt layout to stock codes without prices.
     */
    var belgeTipi = ""
    var evrakNo = ""
    var cariKodu = ""
    var plasiyer = ""
    /**
     * Kept as text; GetFisValue treats an empty value as 0 before rounding.
     */
    var genelToplam = ""
    var brutToplam = ""
    /**
     * Source of the {ETTN} receipt text and QR image; separate from mobGuid.
     */
    var mobUID = ""
    var cariAdi = ""
    var belgeAciklama = ""
    var kdvTutar = ""
    var plasiyerAdi = ""
    var tarih = ""
    var carininBakiyesi = ""
    var saat = ""
    /**
     * Random per activity instance; marks the transfer rows (MOB_UID in FAT2DEV) and is passed to
     * SP_MOBFATURA and SP_RAPOR so only this session's rows are invoiced.
     */
    val mobGuid : String = UUID.randomUUID().toString()
    var fisKarakterSayisi = 45
    /**
     * When true the list query selects a constant 0 as STOK_STOK instead of the column.
     */
    var depoDurum = false
    /**
     * Set by yaz to the chosen printer's address; yazdirA only prints when it is non-empty.
     */
    var cihazAdres: String? = ""
    /**
     * Uppercase two-digit hex of each byte of the string in the platform default charset, e.g.
     * "AB" gives "4142".
     */
    fun StrHexBul(key: String): String = key.toByteArray().joinToString("") { "%02X".format(it) }
    /**
     * Replaced as a whole on the UI thread by the loader; the handlers and tasks index into it by
     * position.
     */
    private var stokVeriler = arrayListOf<DepoKalanBakiyeBilgileri>()

    /**
     * Process-wide singleton, so its values outlive this activity and are shared with every
     * instance; the list loader overwrites plasiyer with each row it reads.
     */
    object DepoTransferBilgileri{
        var seciliToplamFiyat : Double = 0.0 ; var plasiyer : String = ""  ; var sube : String = ""  ; var depo : String = "" ; var sinifAdi : String = ""
    }


    /**
     * Wires the list and buttons; data arrives asynchronously, so the list starts empty until the
     * loader posts its result.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_depo_transfer_kalan_bakiye)
        this.title = "Plasiyer Bakiye Aktarım"


        // Runs the query on a worker thread; the UI is filled later through runOnUiThread.
        GirisListOlustur()

        // Sets every row to the checkbox state; when the loader sets isChecked to true from false,
        // this listener fires and selects all rows.
        checkSecim.setOnCheckedChangeListener { buttonView, isChecked ->
            for (i in 0 until stokVeriler.size){
                stokVeriler[i].stokSecim = isChecked
            }
            stokAdapter = DepoTransferKalanBakiyeAdapter(appContext as Activity, stokVeriler)
            lvStokList.adapter = stokAdapter
            ListToplamFiyat()
        }

        // Toggles one row; position comes straight from the adapter, which is always built over
        // the current stokVeriler.
        lvStokList.setOnItemClickListener { parent, view, position, id ->
            stokVeriler[position].stokSecim = !stokVeriler[position].stokSecim

            stokAdapter = DepoTransferKalanBakiyeAdapter(appContext as Activity, stokVeriler)
            lvStokList.adapter = stokAdapter
            ListToplamFiyat()
        }

        btnFaturaAktar.setOnClickListener {
            SecilenStoklariAktar()
        }

        btnIptal.setOnClickListener {
            finish()
        }
    }

    /**
     * Sums stokSatisFiyat of the selected rows into the shared total and shows it; e.g. selected
     * prices 10.5 and 4.25 give 14.75.
     */
    fun ListToplamFiyat(){
        DepoTransferBilgileri.seciliToplamFiyat = 0.0
        for (i in 0 until stokVeriler.size){
            if (stokVeriler[i].stokSecim){
                DepoTransferBilgileri.seciliToplamFiyat += stokVeriler[i].stokSatisFiyat
            }
        }
        // BigDecimal(Double) takes the exact binary value and rounding mode 4 is half-up, so the
        // shown figure has two decimals before BtFloatToStrOnd formats it.
        tvToplamFiyat.text = "Toplam Tutar: ${(BigDecimal(DepoTransferBilgileri.seciliToplamFiyat).setScale(2,4).toString()).BtFloatToStrOnd()} ₺"
    }

    /**
     * Starts the transfer on a worker thread because every query inside blocks while polling.
     */
    fun SecilenStoklariAktar(){
            Thread(secilenStoklariAktarTask( this )).start()
    }

    /**
     * First checks that the first row's barcode is known; only then runs SP_MOBDEPOTRANSFER once
     * per selected row, in list order, and finally starts invoice creation.
     */
    private class secilenStoklariAktarTask(private val activity: DepoTransferKalanBakiye) : Runnable {
        override fun run() {
            var query = BtQuery()
            query.btUseWebServis = true

            // With no rows nothing is queried and no invoice is started.
            if (activity.stokVeriler.isEmpty()) return
            // Only the first row's barcode is looked up and only Found() is used; the returned
            // columns are not read.
            query.SQL.text = "SELECT REC_NO, TBLSTOKSB.STOK_KODU as STOK_KODU, TBLSTOKSB.BIRIMI as BIRIMI FROM RPREF,TBLSTOKSB WHERE BARKOD_TIPI = '" + "BARKOD" + "' AND BARKOD = '" + activity.stokVeriler[0].stokBarkod.replace("'", "''") + "' AND RPREF.STOK_RECID = TBLSTOKSB.REC_NO "
            query.Open()

            // Blocks this worker thread until the web service answers.
            while (!query.serviceCheck){Thread.sleep(50)}

            if (query.Found()){
                for (i in 0 until activity.stokVeriler.size){
                    if (!activity.stokVeriler[i].stokSecim){
                        continue
                    }
                    var strDepo = ""

                    // The source depot is plasiyerAdi when set, otherwise the shared salesperson
                    // code the loader stored.
                    if (activity.plasiyerAdi != ""){
                        strDepo = activity.plasiyerAdi
                    }
                    else{
                        strDepo = DepoTransferBilgileri.plasiyer
                    }
                    val strFromDepo = strDepo
                    val toDepo = DepoTransferBilgileri.depo
                    val stokKodu = activity.stokVeriler[i].stokKodu
                    val birimi = activity.stokVeriler[i].stokBirim
                    // BigDecimal(String) throws NumberFormatException when stokMiktar is not a
                    // plain number, which ends this thread.
                    val miktar = BigDecimal(activity.stokVeriler[i].stokMiktar)
                    // The procedure receives this hex text, not the plain word.
                    val stokCinsKepYazma = activity.StrHexBul("KEP_YAZ")


                    val strMobGuid = activity.mobGuid

                    var q = BtQuery()
                    q.btUseWebServis = true

                    // Text arguments are quoted with single quotes doubled; miktar is written
                    // through BigDecimal.toString.
                    q.SQLExecDirect("EXEC SP_MOBDEPOTRANSFER '${strFromDepo.replace("'", "''")}', '${toDepo.replace("'", "''")}', '${stokKodu.replace("'", "''")}', '${birimi.replace("'", "''")}', '${miktar}', '$stokCinsKepYazma', '${appInfo.appUserID}', '${strMobGuid}'")
                    // Waiting for each call before the next keeps the transfers in row order, one
                    // at a time.
                    while (!q.serviceCheck) { Thread.sleep(50) }
                }

                // Shown once after the loop; the procedure results are not read.
                BtMes("Bilgi", "Belge Başarıyla Oluşturuldu")
                // Invoice creation is started only on this path, after every selected row has been
                // sent.
                activity.FaturaOlustur()

            }
        }
    }

    fun FaturaOlustur(){
        Thread(faturaOlusturTask( this )).start()
    }

    /**
     * Chain of five server steps: check for this session's FAT2DEV rows, reserve a document
     * number, build the invoice, list its record numbers through a report, push them with
     * SP_FAT2TBL, then add sub-stock movement rows for selected items.
     */
    private class faturaOlusturTask(private val activity: DepoTransferKalanBakiye) : Runnable {
        override fun run() {

                var query = BtQuery()
                query.btUseWebServis = true

                // Type 16 rows carrying this session's mobGuid; with none found the whole chain is
                // skipped.
                query.SQL.text =
                    """SELECT * FROM FAT2DEV WHERE (BELGE_TIPI = 16) AND (MOB_UID = '${activity.mobGuid}') """.trimMargin()
                query.Open()
                while (!query.serviceCheck) {
                    Thread.sleep(50)
                }

                if (query.Found()) {
                    if (activity.mobGuid != "") {


                        query = BtQuery()
                        query.btUseWebServis = true

                        // Declares the procedure's output variables and selects them, so the
                        // result comes back as one row readable through FieldByName.
                        var strFaturaKontrol = """DECLARE @KAYITBS AS BIT
                   DECLARE @KAYITGRIDID AS INT
                   DECLARE @TEMPBELGENO AS VARCHAR(12)
                   EXEC [dbo].[GB_FAT_KULLAN] '${appInfo.appUserName}', @KAYITBS OUTPUT, @KAYITGRIDID = @KAYITGRIDID OUTPUT, @TEMPBELGENO = @TEMPBELGENO OUTPUT, @BELGETIPI = ${FATURA_BELGE_TIPI}
                   SELECT @KAYITBS KAYITBS, @KAYITGRIDID KAYITGRIDID, @TEMPBELGENO TEMPBELGENO  """

                        query.SQLExecDirect(strFaturaKontrol)
                        while (!query.serviceCheck) {
                            Thread.sleep(50)
                        }

                        // True only when KAYITBS is 1; later written as text into
                        // ALT_STOK_LISTE_BS.
                        val KayitBs : Boolean = query.FieldByName("KAYITBS").AsInteger() == 1
                        // trimEnd drops the padding of the returned fixed-width number.
                        val tempBelgeNo : String = query.FieldByName("TEMPBELGENO").AsString().trimEnd()

                        // Stored so receipt placeholders and adresBaslikDon query the invoice just
                        // created.
                        activity.belgeNo = tempBelgeNo
                        val sube: String = DepoTransferBilgileri.sube

                        var strBarkod = ""

                        // The same value becomes both the customer code and the salesperson code
                        // of the invoice.
                        if (activity.plasiyerAdi != ""){
                            strBarkod = activity.plasiyerAdi
                        }
                        else{
                            strBarkod = DepoTransferBilgileri.plasiyer
                        }
                        var strDepo = DepoTransferBilgileri.depo

                        var StrSP = "EXEC [SP_MOBFATURA]" ;
                        StrSP += " @BELGE_NO = '${tempBelgeNo.replace("'", "''")}'"   ;
                        StrSP += ", @CARI_KODU = '${strBarkod.replace("'", "''")}'"  ;
                        StrSP += ", @CARI_PLSYR = '${strBarkod.replace("'", "''")}'"     ;
                        StrSP += ", @DEPO = '${strDepo.replace("'", "''")}'"               ;
                        StrSP += ", @SUBE_KODU = '${sube.replace("'", "''")}'"    ;
                        // The date is taken on the server; style 23 gives yyyy-mm-dd.
                        StrSP += ", @TARIH = convert(varchar,getdate(),23)" ;
                        StrSP += ", @MOBUID = '${activity.mobGuid}'" ;
                        StrSP += ", @BELGE_TIPI = ${FATURA_BELGE_TIPI}" ;
                        StrSP += ", @UPDATE = 1" ;
                        StrSP += ", @CURRENCY = 'TL'"      ;

                        query.SQLExecDirect(StrSP)
                        while (!query.serviceCheck) { Thread.sleep(50) }

                        // Report id is chosen by belgeTipi: "4" takes the second value, any other
                        // value the first.
                        var rapor_UID = "1DCC1831-A118-407C-A8ED-E885AD78FCEC"

                        if (activity.belgeTipi == "4"){
                            rapor_UID = "745F87E9-3219-4E12-B02F-93D5BCCE4E81"
                        } else{
                            rapor_UID = "1DCC1831-A118-407C-A8ED-E885AD78FCEC"
                        }

                        query = BtQuery()
                        query.btUseWebServis = true

                        // The last argument filters the report to rows of this mobGuid.
                        var sprSQl = "EXEC SP_RAPOR '0', '0', '$rapor_UID', '', '', '', '', 'TL', '', '', '', 'FAT2DEV_BRW', '${activity.mobGuid}'"
                        query.SQLExecDirect(sprSQl)
                        while (!query.serviceCheck){ Thread.sleep(50) }

                        // Joins every REC_NO into one comma list; rows 101, 102 and 105 give
                        // "101,102,105".
                        if (query.Found()) {
                            query.First()
                            var fatAktarRecnoSQL = ""
                            while (!query.RecEOF) {
                                val belgeRecno = query.FieldByName("REC_NO").AsInteger().toString()
                                if (fatAktarRecnoSQL == "") {
                                    fatAktarRecnoSQL += belgeRecno
                                } else {
                                    fatAktarRecnoSQL += ",${belgeRecno}"
                                }
                                query.Next()
                            }

                            //Aktarım
                            val fatSQLAktar = """DECLARE @KayitDurum AS INT
                            DECLARE @UrunKayitDurum AS INT
                            EXEC [dbo].SP_FAT2TBL '', ${FATURA_BELGE_TIPI}, 'FAT2TBL', @REC_NOS = '$fatAktarRecnoSQL', @KAYITDURUM = @KayitDurum output, @URUNKAYITDURUM = @UrunKayitDurum output
                            SELECT @KayitDurum KayitDurum, @UrunKayitDurum UrunKayitDurum"""
                            // Returns KayitDurum and UrunKayitDurum as one row; only
                            // UrunKayitDurum is used below.
                            query.SQLExecDirect(fatSQLAktar)
                            while (!query.serviceCheck) {
                                Thread.sleep(50)
                            }

                            if (query.Found()) {
                                // Chooses the movement table: 1 sends rows to
                                // UR_GNLT_DETSTOK_GCMIK, any other value to MOB_STHAR_GCMIK.
                                val unurKayitDurum: Int = query.FieldByName("UrunKayitDurum").AsInteger()

                                for (i in 0 until activity.stokVeriler.size){
                                    if (!activity.stokVeriler[i].stokSecim) continue
                                    val strSubeKodu = sube
                                    val strCariKodu = strBarkod
                                    // Client-side local date, while the inserted TARIH column uses
                                    // the server's GETDATE().
                                    val fTarih = getTimeDateAsString("yyyy-MM-dd")
                                    val strStokKodu = activity.stokVeriler[i].stokKodu
                                    // A Boolean, so the insert writes the text true or false into
                                    // ALT_STOK_LISTE_BS.
                                    val strRecNo = KayitBs
                                    val strBirimi = activity.stokVeriler[i].stokBirim

                                    // Kept as text and embedded as a subquery that initialises
                                    // @STOK_RECNO.
                                    val strStokRecno = "SELECT REC_NO FROM TBLSTOKSB WHERE STOK_KODU = '${strStokKodu.replace("'", "''")}'"


                                    // Only rows whose OTV and OIV are both zero get a movement
                                    // row; others are skipped.
                                    if (activity.stokVeriler[i].stokOTV == 0.0 && activity.stokVeriler[i].stokOIV == 0.0 ){
                                        val fStokMiktar = activity.stokVeriler[i].stokMiktar
                                        // SP_SEL_990 supplies the document number written into the
                                        // movement row.
                                        val strFaturaAltStokHarSQL = "DECLARE @STOK_RECNO INT = ($strStokRecno) EXEC SP_SEL_990 '${strSubeKodu.replace("'", "''")}', '${strCariKodu.replace("'", "''")}', '$fTarih', @STOK_RECNO"

                                        val query_sp = BtQuery()
                                        query_sp.btUseWebServis = true
                                        query_sp.SQLExecDirect(strFaturaAltStokHarSQL)
                                        while (!query_sp.serviceCheck) {
                                            Thread.sleep(50)
                                        }

                                        if (query_sp.Found()) {
                                            query_sp.First()
                                            var sistemAltStokHarGirBelgeNo = query_sp.FieldByName("SISTEM_ALTSTOKHR_GIR_BELGENO").AsString().trimEnd()
                                            var strHRTablo = "MOB_STHAR_GCMIK"
                                            if (unurKayitDurum == 1) {
                                                strHRTablo = "UR_GNLT_DETSTOK_GCMIK"
                                            }

                                            // Quantity is inserted as quoted text; the other
                                            // literal values are fixed for every row.
                                            val sql =
                                                "INSERT INTO $strHRTablo (ADRES_KODU, ALT_STOK_DETAYLI, ALT_STOK_LISTE_BS, ALT_STOK_LISTE_NO, ALT_SUBE_KODU, TARIH, TOPLAM_MIKTAR, MIKTAR_BIRIMI, BELGE_NO, STATUS, KAYIT_DEPO, KAYIT_KULLANICI) VALUES ('" + strCariKodu.replace("'", "''") + "', 'False', '" + strRecNo + "', '1', '" + strSubeKodu.replace("'", "''") + "', GETDATE(), '" + fStokMiktar + "', '" + strBirimi.replace("'", "''") + "', '" + sistemAltStokHarGirBelgeNo.replace("'", "''") + "', 'AÇIK', '" + DepoTransferBilgileri.depo.replace("'", "''") + "', '" + appInfo.appUserID + "')"

                                            val query_insert = BtQuery()
                                            query_insert.btUseWebServis = true
                                            query_insert.SQL.text = sql
                                            // InsertSQL is not followed by a serviceCheck wait, so
                                            // the loop moves to the next item right after issuing
                                            // it.
                                            query_insert.InsertSQL()

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }

    /**
     * Starts the list load on a worker thread; called once from onCreate.
     */
    fun GirisListOlustur(){
        Thread(girisListOlusturTask( this )).start()
    }

    /**
     * Builds one query over TBLMOBUYG and the depot-balance rows of FN_PLASIYERBAKIYE, maps each
     * row to a DepoKalanBakiyeBilgileri and hands the new list to the UI thread.
     */
    private class girisListOlusturTask(private val activity: DepoTransferKalanBakiye) : Runnable {
        override fun run() {
                var query = BtQuery()
                query.btUseWebServis = true

                var strMobGrubu = ""

                // "Mobil" screens send the code AY, any other screen kind sends *AY.
                if (DepoTransferBilgileri.sinifAdi == "Mobil"){
                    strMobGrubu = "AY"
                }
                else{
                    strMobGrubu = "*AY"
                }

                var strPlasiyer = ""

                // An empty salesperson becomes the SQL literal '' so both function calls still get
                // a text argument.
                if (DepoTransferBilgileri.plasiyer == ""){
                    strPlasiyer = "''"
                }
                else{
                    strPlasiyer = "'" + DepoTransferBilgileri.plasiyer.replace("'", "''") + "'"
                }

                var strStokStokGcmik = "SELECT ''"

                if (activity.depoDurum){
                    strStokStokGcmik = "0 STOK_STOK"
                }
                else{
                    strStokStokGcmik = "STOK_STOK"
                }

                // With sinifAdi "Mobil", plasiyer "P01" and depo "D1" this reads ...'AY' AS KOD,
                // 'P01' AS PLSYR, (SELECT TUTAR FROM dbo.FN_PLASIYERBAKIYE(1,'','P01')) AS KALAN
                // ... FROM TBLMOBUYG, dbo.FN_PLASIYERBAKIYE(2,'D1','P01') K.
                var strSql = "SELECT CONVERT(BIT,0) STOK_STOK , '" + strMobGrubu + "' AS KOD, " + strPlasiyer + " AS PLSYR, (SELECT TUTAR FROM dbo.FN_PLASIYERBAKIYE(1,''," + strPlasiyer + "))  AS KALAN, CONVERT(VARCHAR,GETDATE(),104) AS TARIH, " +  strStokStokGcmik + ", K.* FROM TBLMOBUYG, dbo.FN_PLASIYERBAKIYE(2,'" + DepoTransferBilgileri.depo.replace("'", "''") + "'," + strPlasiyer + ") K"

                query.SQL.text = strSql
                query.Open()
                while (!query.serviceCheck) {
                    Thread.sleep(50)
                }

                if (query.Found()) {
                    query.First()
                    val yeniVeriler = arrayListOf<DepoKalanBakiyeBilgileri>()
                    while (!query.RecEOF) {

                        val newRecord = DepoKalanBakiyeBilgileri()

                        newRecord.plasiyer = query.FieldByName("PLSYR").AsString()
                        newRecord.plasiyerKalanBakiye = query.FieldByName("KALAN").AsString().toDouble()
                        newRecord.tarih = query.FieldByName("TARIH").AsString()
                        newRecord.stokStok = query.FieldByName("STOK_STOK").AsBoolean()
                        newRecord.stokKodu = query.FieldByName("STOK_KODU").AsString()
                        newRecord.stokAdi = query.FieldByName("STOK_ADI").AsString()
                        newRecord.stokBirim = query.FieldByName("OLCU_BIRIMI_KODU").AsString()
                        newRecord.stokMiktar = query.FieldByName("GCMIK").AsString()
                        newRecord.stokSatisFiyat = query.FieldByName("TUTAR").AsFloat()
                        newRecord.stokBarkod = query.FieldByName("BARKOD").AsString()


                        // Runs for every row, so after the loop the shared salesperson is the last
                        // row's PLSYR; transfer and invoice use it when plasiyerAdi is empty.
                        DepoTransferBilgileri.plasiyer = query.FieldByName("PLSYR").AsString()

                        yeniVeriler.add(newRecord)

                        query.Next()
                    }
                    // List and adapter are swapped on the UI thread; if no row was found this
                    // block never runs and the old list stays.
                    activity.runOnUiThread {
                        activity.stokVeriler = yeniVeriler
                        activity.stokAdapter = DepoTransferKalanBakiyeAdapter(appContext as Activity, activity.stokVeriler)
                        activity.lvStokList.adapter = activity.stokAdapter
                        activity.checkSecim.isChecked = true

                        // Called last so the total reflects the selection made by setting
                        // isChecked.
                        activity.ListToplamFiyat()
                    }
                }
            }
    }



    /**
     * Starts yazdirATask; the task reads evrakNo from the activity as the text to print.
     */
    public fun yazdirA(belgeTipi: String, belgeNo: String){
        Thread(yazdirATask( this )).start()
    }

    /**
     * Prints only when receipt image rows exist for the invoice type and a printer address was
     * already stored by yaz.
     */
    private class yazdirATask(private val activity: DepoTransferKalanBakiye) : Runnable {
        override fun run() {
               var query = BtQuery()
                query.btUseWebServis = true

                query.SQL.text =
                    "SELECT * FROM TBLMOBFISRESIM WHERE BELGE_TIPI = $FATURA_BELGE_TIPI ORDER BY SIRA"
                query.Open()
                while (!query.serviceCheck) {
                    Thread.sleep(50)
                }
                var cihazEslesmis = false

                if (query.Found()) {

                    query.First()

                    // cihazAdres is nullable; the !! throws if it has been set to null.
                    if (!activity.cihazAdres!!.isNullOrEmpty()) {
                        cihazEslesmis = true
                    }
                }
                if (cihazEslesmis) {
                    // yazdir shows a dialog, so it is posted to the UI thread.
                    activity.runOnUiThread { activity.yazdir(activity.evrakNo) }

                } else {
                    activity.ToastMessage("Cihaz Eşleşmemiş")
                }
            }
    }


    /**
     * Substitutes the receipt placeholders into sql, runs it and returns column fld of the first
     * row, or "-" when nothing is found; blocks while polling.
     */
    fun FisQry(sql: String, fld: String): String {
            var query = BtQuery()
            query.btUseWebServis = true


            query.SQL.text = GetFisValue(sql)
            query.Open()
            while (!query.serviceCheck) {
                Thread.sleep(50)
            }

            if (query.Found()) {
                return query.FieldByName(fld).AsString()
            }
            return "-"
    }

    /**
     * Replaces every known placeholder in rpStr; amounts are rounded half-up to two decimals,
     * formatted, suffixed with TL and passed through BasinaEkle with width 24.
     */
    private fun GetFisValue(rpStr: String): String {
            var rp = rpStr

            // Local copies shadow the fields; an empty field counts as 0, so "" becomes 0.00 and
            // "1234.5" becomes 1234.50.
            var genelToplam = genelToplam.ifEmpty { "0" }.toBigDecimal()
            var brutToplam = brutToplam.ifEmpty { "0" }.toBigDecimal()

            genelToplam = genelToplam.setScale(2, 4)
            brutToplam = brutToplam.setScale(2, 4)

            var bedelStrConv = genelToplam.toPlainString().BtFloatToStrOnd()
            var bedelStrBrut = brutToplam.toPlainString().BtFloatToStrOnd()


            rp = rp.replace("{CARI_KODU}", this.cariKodu)
            rp = rp.replace("{CARI_ADI}", this.cariAdi)
            rp = rp.replace("{BELGE_NO}", this.belgeNo)
            rp = rp.replace("{EVRAK_NO}", this.evrakNo)
            rp = rp.replace("{PLASIYER_KODU}", this.plasiyer)
            rp = rp.replace("{KULLANICI_NO}", appInfo.appUserID.toString())
            rp = rp.replace("{KULLANICI_ADI}", appInfo.appUserName)
            rp = rp.replace("{SUBE_KODU}", appInfo.appSube_Kodu.toString())
            rp = rp.replace(
                "{GENEL_TOPLAM}",
                "${bedelStrConv} TL".BasinaEkle(24, ' ')
            )
            rp = rp.replace(
                "{BRUT_TOPLAM}",
                "${bedelStrBrut} TL".BasinaEkle(24, ' ')
            )
            rp = rp.replace(
                "{KDV_TOPLAM}",
                "${(this.kdvTutar.ifEmpty { "0" }.toBigDecimal().setScale(2, 4).toPlainString()).BtFloatToStrOnd()} TL".BasinaEkle(
                    24,
                    ' '
                )
            )
            rp = rp.replace("{BELGE_ACIKLAMA}", this.belgeAciklama)
            // The balance is used as stored, not rounded, and uses width 22.
            rp = rp.replace(
                "{CARI_BAKIYE}",
                "${this.carininBakiyesi} TL".BasinaEkle(22, ' ')
            )
            // adresBaslikDon runs two queries on every call, even when the placeholder is absent,
            // so this method must not run on the UI thread.
            rp = rp.replace("{CARI_ADRES_BASLIK}", adresBaslikDon())


            return rp
    }

    /**
     * Turns a receipt image entry into a bitmap: BEYAZ gives the bundled drawable, ETTN a
     * desaturated QR of mobUID, anything else is decoded from hex or Base64; all but the QR are
     * scaled to 185 by 185.
     */
    public fun FisResimDongu(stringS: String): Bitmap {
            if (stringS == "BEYAZ"){
                return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.aaa), 185, 185, false)
            }
            else{
                if (stringS == "ETTN"){
                    // Without mobUID the ETTN slot falls back to the bundled drawable.
                    if (mobUID.length != 0) {
                        val bitmap = BarcodeEncoder().encodeBitmap(
                            mobUID,
                            BarcodeFormat.QR_CODE, 200, 200
                        )
                        // Redraws the QR through a zero-saturation colour matrix to get a
                        // grayscale copy.
                        val bmpGrayscale = Bitmap.createBitmap(
                            bitmap.width,
                            bitmap.height,
                            Bitmap.Config.ARGB_8888
                        )
                        val c = Canvas(bmpGrayscale)
                        val paint = Paint()
                        val cm = ColorMatrix()
                        cm.setSaturation(0f)
                        val f = ColorMatrixColorFilter(cm)
                        paint.colorFilter = f
                        c.drawBitmap(bitmap, 0f, 0f, paint)

                        return bmpGrayscale
                    }
                    else{
                        val bmp = BitmapFactory.decodeResource(resources, R.drawable.aaa)
                        return Bitmap.createScaledBitmap(bmp, 185, 185, false)
                    }

                }
                else{
                    var sProfileImage = ""

                    var bi : ByteArray

                    // Text that passes StrHexMi is read as hex; everything else is taken as
                    // Base64.
                    if (stringS.StrHexMi()){
                        sProfileImage = stringS
                        bi = sProfileImage.hexStringToByteArray()
                    }
                    else{
                        bi = Base64.decode(stringS, Base64.DEFAULT)
                    }

                    // decodeByteArray returns null for bytes that are not an image, and the
                    // scaling call then fails.
                    val bM = BitmapFactory.decodeByteArray(bi,0,bi.size)
                    return Bitmap.createScaledBitmap(bM, 185, 185, false)

                }
            }
    }
    /**
     * Pads text into 42-character lines, each starting with a space (unless boslukAt is false on
     * the short path) and ending with newline plus space; the debug println calls write to
     * standard output.
     */
    private fun satirDuzenle(text: String, boslukAt: Boolean = true): String{

            val textLength = text.length
            println("textLength ${textLength}")
            var delimittedSatirlar = "";

            if (textLength <= 42){
                delimittedSatirlar = if (boslukAt) " " +"${text.SonunaEkle(42, ' ')}" + "\n "
                else "${text.SonunaEkle(42, ' ')}" + "\n "
                return delimittedSatirlar
            }

            // Number of extra lines: 50 characters give (49)/42 = 1, so two lines after padding to
            // 84; exactly 42 takes the short path above.
            val satir = (textLength - 1) / 42
            val yeniText = text.SonunaEkle((satir + 1)* 42, ' ')
            println("textLength ${yeniText}")
            println("textLength ${yeniText.length}")

            // Pad the text to full 42-character lines and emit them one by one
            for (i in 0 until satir + 1){
                var s = yeniText.substring((i) * 42, (i + 1) * 42)
                delimittedSatirlar = delimittedSatirlar + " " + "${s.SonunaEkle(42, ' ')}" + "\n "
            }

            return delimittedSatirlar
    }

    /**
     * Maps one receipt token to its printed text, running queries for {URUNLER} and the address
     * title; any unknown token is returned unchanged.
     */
    public fun FisDegerAl(alan: String): String{
            var rp = alan

            when (rp) {
                "{TARIH}" -> {
                    // Three y letters still print the full year; the stored tarih wins when set.
                    val simpleDateFormat = SimpleDateFormat("dd-MM-yyy")
                    val cal = Calendar.getInstance()
                    var today = cal.getTime()
                    val tarihAl = simpleDateFormat.format(today.time)

                    if (tarih != ""){
                        return " " + tarih
                    }
                    else{
                        return " " + tarihAl
                    }
                }

                "{CARI_KODU}" -> return cariKodu


                "{BELGE_NO}" -> return " " + belgeNo


                "{EVRAK_NO}" -> return " " + evrakNo


                "{SAAT}" -> {
                    val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
                    val cal = Calendar.getInstance()
                    val today = cal.getTime()
                    val saatAl = simpleDateFormat.format(today.time)


                    if (saat != ""){
                        return " " + saat
                    }
                    else{
                        return " " + saatAl
                    }
                }

                "{ETTN}" -> {

                    val s: String = mobUID
                    val mobG = s.SonunaEkle(36, ' ')
                    // Pads to 36 characters, prints 0-17 on one line and 19-35 right-aligned on
                    // the next; index 18, a hyphen in a UUID string, is not printed.
                    return " ${mobG.substring(0, 18)}\n ${mobG.substring(19, 36).BasinaEkle(34, ' ')}"

                }

                "{URUNLER}" -> {
                    var u = ""

                    // Document types other than 3, 4 and 90 print name, quantity times unit price
                    // and line total.
                    if (belgeTipi != "3" && belgeTipi != "4" && belgeTipi != "90") {
                        var query = BtQuery()
                        query.btUseWebServis = true
                        query.SQL.text =
                            "SELECT STOK_ADI,GCMIK,OLCU_BR,STOK_BF,(STOK_BF*GCMIK) AS TOTAL FROM TBLSTOKHR,TBLSTOKSB WHERE BELGE_NO = '${belgeNo.replace("'", "''")}' AND TBLSTOKSB.REC_NO = STOK_KODU_RECID "
                        query.Open()

                        while (!query.serviceCheck) {
                            Thread.sleep(50)
                        }

                        if (query.Found()) {

                            query.First()

                            // Loops RecordCount times, moving with Next after each row.
                            val fields = query.RecordCount().toInt()
                            for (i in 0 until fields) {

                                u += satirDuzenle(query.FieldByName("STOK_ADI").AsString())
                                // E.g. GCMIK 3, OLCU_BR AD and STOK_BF 12.5 give "  3.00 AD X
                                // 12.50" padded by SonunaEkle to 21.
                                u += ("  " +
                                        ((query.FieldByName("GCMIK").AsString()).toBigDecimal())
                                            .setScale(
                                                2,
                                                4
                                            )
                                            .toString() + " " +
                                        query.FieldByName("OLCU_BR").AsString() + " X " +
                                        ((query.FieldByName("STOK_BF").AsString()).toBigDecimal())
                                            .setScale(
                                                2,
                                                4
                                            )
                                            .toString()).SonunaEkle(
                                    21,
                                    ' '
                                )
                                // TOTAL 37.5 gives "37.50 TL" passed through BasinaEkle with width
                                // 22.
                                u += (((query.FieldByName("TOTAL").AsString()).toBigDecimal())
                                    .setScale(
                                        2,
                                        4
                                    )
                                    .toString() + " TL").BasinaEkle(
                                    22,
                                    ' '
                                )

                                u += "\n --- --- --- --- --- --- --- --- --- --- ---\n  "

                                query.Next()
                            }
                            return u
                        }
                    }
                    else{
                        // Types 3, 4 and 90 print stock code, name, quantity and unit, without
                        // prices, filtered by BELGE_TIPI as well.
                        var query = BtQuery()
                        query.btUseWebServis = true

                        query.SQL.text = "SELECT STOK_ADI,GCMIK,STOK_KODU,OLCU_BR FROM TBLSTOKHR,TBLSTOKSB WHERE BELGE_NO = '${belgeNo.replace("'", "''")}' AND TBLSTOKSB.REC_NO = STOK_KODU_RECID AND BELGE_TIPI = ${belgeTipi} "
                        query.Open()
                        while (!query.serviceCheck) {
                            Thread.sleep(50)
                        }

                        if (query.Found()) {

                            query.First()
                            val fields = query.RecordCount().toInt()
                            var stokYaz = 0;

                            for (i in 0 until fields) {

                                // Only the first row's stock code is written without the leading
                                // space.
                                if (stokYaz != 0) {
                                    u += satirDuzenle(query.FieldByName("STOK_KODU").AsString())
                                } else {
                                    u += satirDuzenle(
                                        query.FieldByName("STOK_KODU").AsString(),
                                        false
                                    )
                                }
                                u += satirDuzenle(query.FieldByName("STOK_ADI").AsString())

                                u += " " + ((query.FieldByName("GCMIK").AsString()).toBigDecimal().setScale(2, 4)
                                    .toString()) + " "
                                u += " " + query.FieldByName("OLCU_BR").AsString()

                                u += "\n --- --- --- --- --- --- --- --- --- --- ---\n "

                                query.Next()
                                stokYaz += 1
                            }
                            return u
                        }
                    }
                    // Reached when no rows were found, so the token itself is printed.
                    return alan
                }

                "{GENEL_TOPLAM}" -> {


                    // GetFisValue on the bare token yields just the formatted amount, with a space
                    // before it.
                    return " " + this.GetFisValue(alan)

                }

                "{BRUT_TOPLAM}" -> {


                    return " " + this.GetFisValue(alan)

                }

                "{BELGE_ACIKLAMA}" -> return belgeAciklama


                "{KDV_TOPLAM}" -> {


                    return " " + this.GetFisValue(alan)

                }

                "{CARI_BAKIYE}" -> {


                    return " " + this.GetFisValue(alan)

                }

                "{KULLANICI_ADI}" -> {


                    return " " + this.GetFisValue(alan)
                }

                "{PLASIYER_ADI}" -> return " " + plasiyerAdi


                "{CARI_BAKIYE_YAZI}" -> {

                    // Amounts written out longer than 33 characters are padded to 66 and split
                    // into two 33-character parts, the second indented; text past 66 is not
                    // printed.
                    return if (SayiyiYaziyaCevir(carininBakiyesi).length > 33){

                        var x: String = SayiyiYaziyaCevir(carininBakiyesi)

                        var y = x.SonunaEkle(66,' ')

                        "Yalnız ${y.substring(0, 33)}\n          ${y.substring(33, 66)}"
                    } else{

                        var x: String = SayiyiYaziyaCevir(carininBakiyesi)

                        x = x.SonunaEkle(33,' ')

                        "Yalnız ${x.substring(0, 33)}"
                    }
                }

                "{CARI_ADRES_BASLIK}" -> return adresBaslikDon()

                else -> return alan
            }
    }
    /**
     * Chooses a bonded Bluetooth printer and hands its address to yaz; a missing adapter shows a
     * message and a disabled one requests enabling, after which the user has to start again.
     */
    fun yazdir(yaziciStr: String){

        var bTAdaptor: BluetoothAdapter? = null
        var mmDevice: BluetoothDevice? = null


        try {
            bTAdaptor= BluetoothAdapter.getDefaultAdapter()
            if (bTAdaptor==null) {
                BtMes(appContext!!.getString(R.string.Bilgi), appContext!!.getString(R.string.Bluetooth_Adapter_Bulunamadi))
            }else if (!bTAdaptor.isEnabled){
                val enableBT : Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                (appContext as BtAltForm).startActivityForResult(enableBT, 0);
            }else {
                // Device names fill the dialog list, so list positions match the iteration order
                // of this set.
                var pairedDevicList : Set<BluetoothDevice> = bTAdaptor!!.getBondedDevices()
                if (pairedDevicList.size > 0){
                    val deviceList = ArrayList<String?>()
                    for (device in pairedDevicList){
                        deviceList.add(device.getName())
                    }
                    val builder = AlertDialog.Builder(appContext)
                    val view = layoutInflater.inflate(R.layout.yazici_liste, null)
                    val builderA =builder.create()
                    builderA.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    builderA.setView(view)
                    val stringArrayAdapter = ArrayAdapter<String>(appContext as Activity, android.R.layout.simple_expandable_list_item_1,deviceList)
                    var lv = view!!.findViewById<ListView>(R.id.lvYaziciListe)
                    lv!!.adapter = stringArrayAdapter

                    var lvListe = view!!.findViewById<ListView>(R.id.lvYaziciListe)
                    lvListe!!.setOnItemClickListener { parent, view, position, id ->

                        (appContext as BtAltForm).ProgressStart(appContext!!.getString(R.string.Lutfen_Bekleyiniz))

                        try {
                            for (device in pairedDevicList){


                                // Matches by name; with two devices of the same name the first one
                                // found is used.
                                if (deviceList[position] == device?.getName()){
                                    mmDevice = device
                                    break
                                }
                            }
                            // yaz starts its own thread, so the progress stop and dismiss below
                            // happen as soon as printing starts; a null device throws and shows
                            // the connection error.
                            yaz(mmDevice!!.address,yaziciStr)

                            (appContext as BtAltForm).ProgressStop()
                            builderA.dismiss()
                        }
                        catch (ex : Exception) {
                            BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
                        }
                        finally {
                            (appContext as BtAltForm).ProgressStop()
                        }
                    }

                    builderA.show()

                }else {
                    BtMes(appContext!!.getString(R.string.Bilgi), appContext!!.getString(R.string.Eslestirilmis_Bluetooth_Cihazi_Bulunamadi))
                }
            }
        }
        catch (ex : Exception){
            var strHata = ex.message
            println(">>${strHata}")
            BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
        }
    }

    /**
     * Stores the printer address, then on a worker thread builds the header image strip, prints
     * it, writes the text and opens the next transfer screen.
     */
    fun yaz(bAdress: String, icerik: String)
    {
        cihazAdres = bAdress
        Thread {
            ProgressStart("Belge Yazdırılıyor...")

            var yaz = true;


            var pList = arrayListOf<String>()
            var query = BtQuery()
            query.btUseWebServis = true
            query.SQL.text = "SELECT * FROM TBLMOBFISRESIM WHERE BELGE_TIPI = $FATURA_BELGE_TIPI ORDER BY SIRA"
            query.Open()
            while(!query.serviceCheck){ Thread.sleep(50) }

            if (query.Found()){

                query.First()
                val fields = query.RecordCount().toInt()

                for (i in 0 until fields){

                    // A non-empty VALUE_TEXT is used as the image entry; otherwise RESIM_DOSYA is
                    // stored with VeriKaydetString and read back under the same key.
                    if (query.FieldByName("VALUE_TEXT").AsString() != ""){

                        pList.add(query.FieldByName("VALUE_TEXT").AsString())
                    }
                    else{
                        VeriKaydetString(query.FieldByName("RESIM_DOSYA").AsString(),"RESİM_DOSYA")

                        pList.add(KayitliVeriString("RESİM_DOSYA"))
                    }




                    query.Next()
                }
            }else{
                yaz = false
            }
            var bmp : Bitmap
            var bmp2 : Bitmap
            var bmp3 : Bitmap
            if (yaz){
                // Only the first three rows are used; missing ones fall back to BEYAZ.
                bmp = FisResimDongu(pList.getOrElse(0) { "BEYAZ" })
                bmp2 = FisResimDongu(pList.getOrElse(1) { "BEYAZ" })
                bmp3 = FisResimDongu(pList.getOrElse(2) { "BEYAZ" })

                // Three 185-pixel images side by side at x 0, 185 and 370 on a 550 by 185
                // grayscale strip.
                var bmpGrayscale = Bitmap.createBitmap(550,185, bmp2.config)
                val c = Canvas(bmpGrayscale)
                val paint = Paint()
                val cm = ColorMatrix()
                cm.setSaturation(0f)
                val f = ColorMatrixColorFilter(cm)
                paint.setColorFilter(f)
                c.drawBitmap(bmp, 0f, 0f, paint)
                c.drawBitmap(bmp2, 185f, 0f, paint)
                c.drawBitmap(bmp3, 370f, 0f, paint)
                bmp = bmpGrayscale
            }

            else{
                bmp = FisResimDongu("BEYAZ")
                bmp2 = FisResimDongu("BEYAZ")
                bmp3 = FisResimDongu("BEYAZ")

                // With no image rows the strip is only 10 pixels high, so the drawn images are
                // cropped.
                var bmpGrayscale = Bitmap.createBitmap(550,10, bmp2.config)
                val c = Canvas(bmpGrayscale)
                val paint = Paint()
                val cm = ColorMatrix()
                cm.setSaturation(0f)
                val f = ColorMatrixColorFilter(cm)
                paint.setColorFilter(f)
                c.drawBitmap(bmp, 0f, 0f, paint)
                c.drawBitmap(bmp2, 185f, 0f, paint)
                c.drawBitmap(bmp3, 370f, 0f, paint)
                bmp = bmpGrayscale
            }

            val connection = com.zebra.sdk.comm.BluetoothConnection(bAdress)
            try {
                Thread.sleep(500)
                connection.open()
                val printer = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL,connection)
                // CPCL setvar commands set journal media, bar sensing and zero feed length before
                // printing.
                printer.sendCommand("! U1 setvar \"media.type\" \"journal\"")
                printer.sendCommand("! U1 setvar \"media.sense_mode\" \"bar\"")
                printer.sendCommand("! U1 setvar \"media.feed_length\" \"0\"")

                var b = ZebraImageAndroid(bmp)

                Thread.sleep(2000)

                // The strip is printed at x 10, y 0 at its own size.
                printer.printImage(b, 10, 0, -1, -1, false);

                // Turkish letters are mapped to ASCII, i and İ to ı, then everything is uppercased
                // and split on newlines; "şişe" becomes "SISE".
                val yaziList = icerik.replace("ş","s").replace("Ş","s").replace("ü","u").replace("ö","o").replace("ğ","g").replace("ç","c").replace("Ü","u").replace("Ö","o").replace("Ğ","g").replace("Ç","c").replace("i","ı").replace("İ","ı").toUpperCase().BtDelimitter('\n')


                for(i in yaziList){
                    // Each line is sent in windows-1254 followed by CR and LF.
                    connection.write(i.toByteArray(charset("windows-1254")))
                    connection.write("\r".toByteArray(charset("windows-1254")))
                    connection.write("\n".toByteArray(charset("windows-1254")))

                }

                // Fixed wait before closing the connection.
                Thread.sleep(5000)
                connection.close()


            }catch (e: ConnectionException) {
                // Only connection errors are caught here; the steps after this block still run, so
                // the screen changes even when printing failed.
                Log.d("ERROR - ", e.message)
                ToastMessage(appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
            } finally {
                try { if (connection.isConnected) connection.close() } catch (e: ConnectionException) { }
            }


            if (::dialo2.isInitialized) dialo2.dismiss()
            ToastMessage("Aktarım Tamamlandı...")

            ProgressStop()
            // "Terminal" screens return to TerminalDepoTransfer, any other screen kind to
            // MobDepoTransfer; this activity finishes first.
            if (DepoTransferBilgileri.sinifAdi == "Terminal"){
                val intent1 = Intent(appContext, TerminalDepoTransfer::class.java)
                this.finish()
                startActivity(intent1)
            }
            else{
                val intent1 = Intent(appContext, MobDepoTransfer::class.java)
                this.finish()
                startActivity(intent1)
            }
        }.start()
    }

    /**
     * Finds the invoice's ADRES_KODU by belgeNo through the web service, then reads its address
     * title with SQLQuery; returns an empty string when either lookup finds nothing.
     */
    private fun adresBaslikDon(): String{
            var query = BtQuery()
            query.btUseWebServis = true
            query.SQL.text = "SELECT ADRES_KODU FROM TBLFATSB WHERE BELGE_NO = '${belgeNo.replace("'", "''")}'"
            query.Open()
            while(!query.serviceCheck){ Thread.sleep(50) }

            var baslik = ""
            if (query.Found()) {
                val addrQry = SQLQuery("SELECT CARI_ADRES_BASLIK FROM TBLCARIADRESHR WHERE CARI_ADRES_KODU = '${query.FieldByName("ADRES_KODU").AsString().replace("'", "''")}'")
                if (addrQry.Found()) {
                    baslik = addrQry.FieldByName("CARI_ADRES_BASLIK").AsString()
                }
            }
            return baslik

    }
}

/**
 * Formats the current moment with the default locale and time zone.
 */
private fun getTimeDateAsString(pattern: String): String = java.text.SimpleDateFormat(pattern).format(java.util.Date())
