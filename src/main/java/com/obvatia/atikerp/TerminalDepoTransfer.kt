/*
 * Runs a stock transfer screen for vehicle loading or vehicle return. A background thread first
 * loads the user's warehouse, the branch account and the salesperson code. The user then picks the
 * other warehouse and sets quantities on rows of stokList, by tapping a row, typing a code or
 * scanning a scale barcode. ozetListOlustur copies the rows with a quantity into tempstokList for
 * review. DepoAktarimListener then sends one header call, which sets terminalBelgeNo, followed by
 * one call per row to the same stored procedure. After a loading transfer the document can be laid
 * out as text and printed over Bluetooth on a Zebra printer with a QR image. After a return, a
 * balance check may open DepoTransferKalanBakiye. Most web-service queries are polled with 50 ms
 * sleeps, so their callers run on worker threads.
 */
package com.obvatia.atikerp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.barkodOkudum
import com.obvatia.atikerp.Libs.stokParam
import com.obvatia.atikerp.TerminalDepoRehber.TerminalDepoDepoLib
import com.obvatia.atikerp.TerminalDepoStokRehber.TerminalDepoStokLib
import com.obvatia.atikerp.adapters.TerminalDepoAdapter
import com.obvatia.atikerp.adapters.TerminalDepoStokBilgi
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.getAppInfo
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.depoTransferMiktarOndalik
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.TarihDuzenle
import com.obvatia.bitekmobil.YaziciDizayn
import com.obvatia.bitekmobil.getChildsForm
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.zebra.sdk.comm.BluetoothConnection
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.graphics.internal.ZebraImageAndroid
import com.zebra.sdk.printer.PrinterLanguage
import com.zebra.sdk.printer.ZebraPrinterFactory
import java.math.BigDecimal
import java.util.ArrayList
import java.util.UUID
import kotlin.jvm.internal.Ref
import com.obvatia.atikerp.Libs.islemLog
import com.obvatia.bitekmobil.appInfo

class TerminalDepoTransfer : BtAltForm() {
    /**
     * Stock record id found for the last scale barcode by tartiliKontrol; it stays at its previous
     * value (0 at start) when no barcode matches.
     */
    var stokKoduRecId = 0
    /**
     * Adapter for the main stock list; it is replaced with a new instance every time a row's
     * quantity changes, not notified.
     */
    var stokAdapter : TerminalDepoAdapter? = null
    /**
     * Adapter for the review list built from tempstokList.
     */
    var tempstokAdapter : TerminalDepoAdapter? = null
    /**
     * Warehouse code from the user's ACIK_DEPOLAR setting with parentheses removed; it becomes the
     * giving side on loading and the receiving side on return.
     */
    private var kullaniciDepoKodu = ""
    private var plasiyerKodu = ""
    private var subeKodu = ""
    /**
     * Warehouse code passed as the procedure's own depot argument; set to the user's warehouse on
     * loading, or to the picked warehouse on return.
     */
    private var depoKodu = ""
    /**
     * Receiving and giving warehouse codes sent to the procedure; which one the warehouse picker
     * fills depends on the "Araç" setting, see onResume.
     */
    var alanDepoKodu=""
    var verenDepoKodu=""
    private var depoCariAdi=""
    /**
     * Document number returned by the header call in ustBelgeOlustur; every item call and the
     * printout refer to it.
     */
    private var terminalBelgeNo = ""
    /**
     * Random UUID made anew by each header call; it is also the content of the printed QR code and
     * the ETTN line.
     */
    private var ettnNo = ""
    /**
     * All stock rows of the selected warehouse; a row counts as added when addQuantity is above 0.
     */
    var stokList = ArrayList<TerminalDepoStokBilgi>()
    /**
     * Rows chosen for transfer, rebuilt from stokList by OzetListOlusturRunnable; it holds the
     * same row objects, not copies.
     */
    var tempstokList = ArrayList<TerminalDepoStokBilgi>()
    /**
     * Item block of the printout, rebuilt by YazdirDizayn.
     */
    private var yaziciStoklar = ""
    var belgeNo : String = ""
    var evrakNo: String = ""
    var verenCariKodu:String =""
    var belgeTarihi : String = ""
    /**
     * Quantity decoded from a scale barcode; -1.0 means no scale quantity was found.
     */
    var hesaplanmisGcMik = -1.0
    /**
     * REC_NO of the branch's account from getCariKodu, 0 when none is found.
     */
    private var depoCarikodu = 0
    var stokMiktar = 0.0
    /**
     * Starts the background setup, opens the quantity dialog on a list tap and searches when Enter
     * is released in the code field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terminal_depo_transfer)
        ekranDuzenlemeleri()
        findViewById<ListView>(R.id.lvStokList).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ -> productAdd(position) }
        findViewById<EditText>(R.id.editStok).setOnKeyListener(View.OnKeyListener { view, keyCode, event ->
            // Enter released: hide the keyboard and search the typed code
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP)
            {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                searchProduct(findViewById<EditText>(R.id.editStok).text.toString())
                return@OnKeyListener true
            }
            // Other keys, and the Enter key-down event, are not consumed, so normal typing still
            // reaches the field.
            false
        })
    }

    /**
     * Picker screens are started with startActivity, not for a result, so their choices come back
     * through static flags that are read here and then cleared, making each choice apply only
     * once.
     */
    override fun onResume() {
        super.onResume()
        if(TerminalDepoStokLib.stokSecim){
            productAdd(TerminalDepoStokLib.stokKoduIndex)
            TerminalDepoStokLib.stokSecim=false
        }
        if(TerminalDepoDepoLib.depoSecim){
            // On loading, the picked warehouse is the receiving side; on return it is the giving
            // side and also becomes depoKodu. The choice is mirrored into TerminalDepoDepoLib.
            if(KayitliVeriString("Araç")=="Yükleme"){
                alanDepoKodu = TerminalDepoDepoLib.depoKodu
                TerminalDepoDepoLib.alanDepoKodu = alanDepoKodu
            }else{
                verenDepoKodu = TerminalDepoDepoLib.depoKodu
                depoKodu = TerminalDepoDepoLib.depoKodu
                TerminalDepoDepoLib.verenDepoKodu = verenDepoKodu
            }
            // Reloads the stock list through StokListSetupRunnable now that both warehouse codes
            // are known.
            stokListSetup()
            findViewById<EditText>(R.id.editStok).requestFocus()
            findViewById<TextView>(R.id.tvDepo).setText(TerminalDepoDepoLib.depoAdi)
            TerminalDepoDepoLib.depoSecim=false
        }
    }

    /**
     * Runs on a worker thread because the setup queries wait on the web service.
     */
    fun ekranDuzenlemeleri(){
        Thread(EkranDuzenlemeleriRunnable()).start()
    }

    /**
     * Called from a worker thread; only the title and heading changes are posted to the UI thread.
     * The queries follow in order, and the "Araç" setting decides which side the user's warehouse
     * fills.
     */
    fun kullanıcıBilgileriDuzenle(){
        runOnUiThread {
            if(KayitliVeriString("Araç") == "Yükleme"){
                title = "Araç Yükleme"
                findViewById<TextView>(R.id.tvDepoBaslik).text = "Yükleme Yapılacak Depo"
            }else {
                title = "Araç İade"
                findViewById<TextView>(R.id.tvDepoBaslik).text = "İade Alınacak Depo"
            }
        }
        kullaniciDepoKodu = getKullDepoKodu()
        depoCarikodu = getCariKodu()
        plasiyerKodu = getPlasiyerKodu()
        subeKodu = getAppInfo().getAppSube_Kodu().toString()
        // Loading sends from the user's warehouse, so depoKodu and verenDepoKodu both take it. A
        // return sends into it, and the giving side is chosen later in the picker.
        if(KayitliVeriString("Araç")=="Yükleme"){
            depoKodu = kullaniciDepoKodu
            verenDepoKodu = depoKodu
            TerminalDepoDepoLib.verenDepoKodu = kullaniciDepoKodu
        }else{
            alanDepoKodu = kullaniciDepoKodu
        }
    }

    fun btnBelgeOlusturClick(view: View) { ozetListOlustur() }
    /**
     * The picked warehouse comes back through TerminalDepoDepoLib flags that onResume reads.
     */
    fun getDepo(view: View){
        val depoRehberIntend = Intent(appContext, TerminalDepoRehber::class.java)
        appContext!!.startActivity(depoRehberIntend)
    }
    /**
     * The picked stock index comes back through TerminalDepoStokLib.stokSecim and stokKoduIndex,
     * read in onResume.
     */
    fun getStokRehber(view: View){
        val stokRehberIntend = Intent(appContext, TerminalDepoStokRehber::class.java)
        appContext!!.startActivity(stokRehberIntend)
    }

    fun stokListSetup() {
        Thread(StokListSetupRunnable(this)).start()
    }
    @SuppressLint("InflateParams", "SetTextI18n")
    fun productAdd(index: Int){
        var miktarKontrol = true
        var miktarBuyukKontrol= true
        val stokDegistir = findViewById<ListView>(R.id.lvStokList)
        stokDegistir.isEnabled = false
        val productDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        productDialog.setCancelable(false)
        val detailView: View = layoutInflater.inflate(R.layout.terminal_depo_transfer_kalem_detay,null)
        productDialog.setView(detailView)
        val dialog = productDialog.create()
        detailView.findViewById<BtEdit>(R.id.STOK_ADI).setText(stokList[index].name)
        detailView.findViewById<BtEdit>(R.id.STOK_KODU).setText(stokList[index].code)
        detailView.findViewById<BtEdit>(R.id.GCMIK).setDecimal(depoTransferMiktarOndalik)
        detailView.findViewById<BtEdit>(R.id.GCMIK_SIP).setDecimal(depoTransferMiktarOndalik)
        detailView.findViewById<BtEdit>(R.id.GCMIK_SIP).SetText(BigDecimal(stokList[index].quantity.toString()).setScale(depoTransferMiktarOndalik, BigDecimal.ROUND_HALF_UP).toString())
        detailView.findViewById<BtEdit>(R.id.GCMIK).SetText(BigDecimal(stokList[index].addQuantity.toString()).setScale(depoTransferMiktarOndalik, BigDecimal.ROUND_HALF_UP).toString())
        // The remove button is shown only for rows that already have a quantity.
        if(stokList[index].addQuantity>0){
            detailView.findViewById<Button>(R.id.btnStokSil).visibility = View.VISIBLE
        }
        detailView.findViewById<Button>(R.id.BtnStokEkle).setOnClickListener {
            // An entry is accepted only when 0 < entered ≤ quantity. With quantity 10, an entry of
            // 12 fails the first check and shows the over-stock message; an entry of 0 passes it
            // and shows the must-be-positive message. The over-stock check is tested first.
            miktarKontrol = stokList[index].quantity - detailView.findViewById<BtEdit>(R.id.GCMIK).BtDataText().toFloat() >= 0
            miktarBuyukKontrol = detailView.findViewById<BtEdit>(R.id.GCMIK).BtDataText().toFloat()> 0
            if (miktarKontrol && miktarBuyukKontrol){
                // The entered amount replaces any earlier addQuantity rather than adding to it,
                // while piece counts how many times the row was confirmed.
                stokList[index].addQuantity = detailView.findViewById<BtEdit>(R.id.GCMIK).BtDataText().toFloat()
                stokList[index].piece +=1
                // Passes the row index to VeriKaydetInt under the SECILI_STOK key.
                VeriKaydetInt(index,"SECILI_STOK")
                stokAdapter = TerminalDepoAdapter(this,stokList)
                findViewById<ListView>(R.id.lvStokList).adapter = stokAdapter
                findViewById<ListView>(R.id.lvStokList).isEnabled = true
                // A new adapter resets the scroll position, so the list is scrolled back to the
                // edited row and the code field is cleared for the next scan.
                findViewById<ListView>(R.id.lvStokList).setSelection(index)
                findViewById<EditText>(R.id.editStok).setText("")
                findViewById<EditText>(R.id.editStok).requestFocus()
                dialog.dismiss()
            }else if(!miktarKontrol){
                BtMes("Girilen Miktar, Depo Miktarından Fazla Olamaz.",null,null,
                    object : BtMesEventListener{})
            }
            else if(!miktarBuyukKontrol){
                BtMes("Eklenen Miktar, 0' dan büyük olmalıdır.",null,null,
                    object : BtMesEventListener{})
            }
        }
        // Closing leaves the row's quantity as it was and re-enables the list.
        detailView.findViewById<ImageButton>(R.id.btnKapat).setOnClickListener {
            findViewById<EditText>(R.id.editStok).setText("")
            findViewById<EditText>(R.id.editStok).requestFocus()
            dialog.dismiss()
            findViewById<ListView>(R.id.lvStokList).isEnabled = true
        }
        // Removal asks for confirmation first; see ProductAddClickListener.
        detailView.findViewById<Button>(R.id.btnStokSil).setOnClickListener(ProductAddClickListener(index,dialog))
        // A transparent window background leaves only the inflated layout visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }
    fun ozetListOlustur(){
        Thread(OzetListOlusturRunnable()).start()
    }
    /**
     * The transfer itself runs in DepoAktarimListener only after the user confirms.
     */
    fun depoAktarim(view: View) {
        Sor("Aktarım Kontrol","Belge Aktarılsın Mı?",null,
            DepoAktarimListener()
        )
    }
    /**
     * Reverses the visibility changes made by OzetListOlusturRunnable; stokList is untouched, so
     * quantities can still be edited before a new summary.
     */
    fun geriClick(view: View) {
        findViewById<LinearLayout>(R.id.llKalemler).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llStoklar).visibility = View.VISIBLE
        findViewById<Button>(R.id.btnGeri).visibility = View.GONE
        findViewById<Button>(R.id.btnDepoAktar).visibility = View.GONE
        findViewById<Button>(R.id.btnBelgeOlustur).visibility = View.VISIBLE
    }

    /**
     * On confirmation, the screen finishes and starts again, so all entered quantities in memory
     * are dropped.
     */
    fun belgeIptalClick(view: View) {
        Sor("İptal Kontrol","Belge Silinsin Mi?",null,object : BtMesEventListener{
            override fun BtMesEvetClick() {
                ToastMessage("Belge İptal Edildi...")
                val refresh = Intent(appContext, TerminalDepoTransfer::class.java)
                finish()
                startActivity(refresh)
            }
        })
    }

    /**
     * Header call with action code 1: makes a new ettnNo, runs the procedure and stores its SONUC
     * output in terminalBelgeNo. It blocks while polling, so it must not run on the UI thread. If
     * no row comes back, terminalBelgeNo keeps its earlier value.
     */
    fun ustBelgeOlustur(){
        val uuid = UUID.randomUUID()
        ettnNo = uuid.toString()
        val query= BtQuery()
        query.btUseWebServis = true
        // Text arguments are quoted after sqlMetni doubles any single quote, e.g. O'Ak becomes
        // O''Ak; the branch, depot and account codes are written as bare values.
        query.SQL.setText("DECLARE @SONUC VARCHAR(MAX) " +
                "EXEC PrgProc_MobDepoYuklemeIade NULL," +
                "'${sqlMetni(getAppInfo().getAppUserID().toString() + "_AtikERP_" + getAppInfo().getAppUserName())}', '${sqlMetni(getAppInfo().getAppUserID())}',NULL ," +
                "'${sqlMetni(getAppInfo().getAppUserID().toString() + "_AtikERP_" + getAppInfo().getAppUserName())}', '${sqlMetni(getAppInfo().getAppUserID())}', 'R',  '${getAppInfo().getVersiyon()}',1," +
                "$subeKodu,$depoKodu,null,NULL,NULL,NULL,NULL,'${sqlMetni(plasiyerKodu)}',$alanDepoKodu,$verenDepoKodu,$depoCarikodu,NULL,$subeKodu,'${sqlMetni(ettnNo)}',@SONUC OUTPUT \n" +
                "SELECT @SONUC AS SONUC")
        query.Open()
        // Busy-waits in 50 ms steps until the web service answers; nothing bounds the wait.
        while (!query.serviceCheck){
            Thread.sleep(50)
        }
        if(query.Found()){
            terminalBelgeNo = query.FieldByName("SONUC").AsString()
        }
    }
    /**
     * Item calls with action code 2, one per row in tempstokList, in list order. It must run after
     * ustBelgeOlustur because each call carries terminalBelgeNo and ettnNo. rowIndex is the
     * 1-based line number, and the same count drives the progress text.
     */
    fun kalemListAktar() {
        var rowIndex = 1
        ProgressTextChange("Lütfen Bekleyiniz...\nStok Sayısı 1/${tempstokList.size}")
        for (l in tempstokList) {
            ProgressTextChange("Lütfen Bekleyiniz...\nStok Sayısı $rowIndex/${tempstokList.size}")
            val query2 = BtQuery()
            query2.btUseWebServis = true
            // Each item call adds the row's recNo, its line number and addQuantity to the header
            // arguments.
            query2.SQL.setText("DECLARE @SONUC VARCHAR(MAX) " +
                    "EXEC PrgProc_MobDepoYuklemeIade NULL,'${sqlMetni(getAppInfo().getAppUserID().toString() + "_AtikERP_" + getAppInfo().getAppUserName())}', '${sqlMetni(getAppInfo().getAppUserID())}',NULL ," +
                    "'${sqlMetni(getAppInfo().getAppUserID().toString() + "_AtikERP_" + getAppInfo().getAppUserName())}', '${sqlMetni(getAppInfo().getAppUserID())}', 'R',  '${getAppInfo().getVersiyon()}',2," +
                    "$subeKodu,$depoKodu,${l.recNo},$rowIndex,${l.addQuantity},NULL,NULL,'${sqlMetni(plasiyerKodu)}',$alanDepoKodu,$verenDepoKodu," +
                    "$depoCarikodu,'${sqlMetni(terminalBelgeNo)}',$subeKodu,'${sqlMetni(ettnNo)}',@SONUC OUTPUT \n" +
                    "SELECT @SONUC AS SONUC")
            query2.Open()
            while (!query2.serviceCheck) {
                Thread.sleep(50)
            }
            rowIndex++
        }
    }

    /**
     * This query does not set btUseWebServis and is read right after Open without polling; it
     * returns "" when the user has no salesperson row.
     */
    fun getPlasiyerKodu() : String{
        var plasiyer_kodu = ""
        val query= BtQuery()
        query.SQL.setText("SELECT PLASIYER_KODU,PLASIYER_ADI FROM TBLPLASIYERSB WHERE PROGRAM_KULLANICI_NO = ${getAppInfo().getAppUserID()}")
        query.Open()
        if(query.Found()){
            plasiyer_kodu = query.FieldByName("PLASIYER_KODU").AsString()
        }
        return plasiyer_kodu
    }

    /**
     * VALUE_STR is stored with parentheses, e.g. "(12)" gives "12", and a list such as "(12,13)"
     * would give "12,13". The value is also copied into TerminalDepoDepoLib.kullDepo. The result
     * is "" when no row exists.
     */
    fun getKullDepoKodu():String{
        var kull_depo_kodu = ""
        val query= BtQuery()
        query.SQL.setText("SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE KULLANICI_NO = ${getAppInfo().getAppUserID()} AND PARAM = 'ACIK_DEPOLAR' AND SUBE_KODU = ${getAppInfo().getAppSube_Kodu()}")
        query.Open()
        if (query.Found()) {
            TerminalDepoDepoLib.kullDepo = query.FieldByName("VALUE_STR").AsString().replace("(","").replace(")","")
            kull_depo_kodu =  query.FieldByName("VALUE_STR").AsString().replace("(","").replace(")","")
        }
        return kull_depo_kodu
    }

    /**
     * Two lookups in a chain: the branch's account code from PRG_VIEW_SUBELER, then that account's
     * name and REC_NO. As side effects it sets verenCariKodu and depoCariAdi. It returns 0 when
     * either lookup finds nothing.
     */
    fun getCariKodu():Int{
        var cari_kodu = 0
        val query= BtQuery()
        query.btUseWebServis = true
        query.SQL.setText("SELECT SUBECARI_KOD FROM [PRG_VIEW_SUBELER] WITH (NOLOCK) WHERE SUBE_KODU = ${getAppInfo().getAppSube_Kodu()}")
        query.Open()
        while(!query.serviceCheck){
            Thread.sleep(50)
        }
        if(query.Found()){
            verenCariKodu =  query.FieldByName("SUBECARI_KOD").AsString()
            val query=BtQuery()
            query.btUseWebServis = true
            query.SQL.setText("SELECT CARI_ADI,REC_NO FROM TBLCARISB WITH (NOLOCK) WHERE CARI_KODU = '${sqlMetni(verenCariKodu)}'")
            query.Open()
            while (!query.serviceCheck){
                Thread.sleep(50)
            }
            if(query.Found()){
                depoCariAdi = query.FieldByName("CARI_ADI").AsString()
                cari_kodu = query.FieldByName("REC_NO").AsInteger()
            }
        }
        return cari_kodu
    }

    /**
     * The search runs on a worker thread in SearchProductRunnable; a hit comes back through
     * SearchProductFoundRunnable.
     */
    fun searchProduct(arananKod:String){
        Thread(SearchProductRunnable(this,arananKod)).start()
    }

    /**
     * Decodes a scale barcode of 12 or 13 characters when the scale feature is 'E'. Defaults come
     * from stokParam and are replaced by any scale reference group whose prefix starts the
     * barcode. Example: barcode 2712345012505, prefix 27, code length 7, check digit on, divider
     * 1000. The code is 2712345, the quantity digits are 01250 (the last digit is left out) and
     * the quantity is 1250 / 1000 = 1.25. Returns true only when the code is found as a barcode.
     */
    fun tartiliKontrol(barkodKodu: String): Boolean {
        // Resets the shared scan flag and the sentinel before each decode.
        barkodOkudum = false
        hesaplanmisGcMik = -1.0
        if((barkodKodu.length==12 || barkodKodu.length==13) && stokParam.rec_TARTILI_UYGULAMASI == 'E'){
            var tartilibaslangic = stokParam.rec_TARTILI_BASLANGIC
            var tartiliCD = stokParam.rec_TARTILI_CD == 'E'
            var kodUzunluk = stokParam.rec_TARTILI_KOD_UZUNLUK
            var tartiliBolen = stokParam.rec_TARTILI_BOLEN
            val qBrg = BtQuery()
            qBrg.btUseWebServis = true
            qBrg.SQL.setText("SELECT BARKOD_SINIFI AS TARTILI_BASLANGIC, BARKOD_SAYACTAN AS TARTILI_CD, BARKOD_SAYAC AS TARTILI_BOLEN, BARKOD_UZUNLUK AS TARTILI_KOD_UZUNLUK FROM TBLSTOKREFERANSGRUP WHERE TERAZI_DURUMU=1")
            qBrg.Open()
            while(!qBrg.serviceCheck){
                Thread.sleep(50)
            }
            // -1 leaves the last barcode character out of the quantity when TARTILI_CD is set
            var tartiliCdKaydirma = 0
            // Every row whose prefix matches overwrites the settings, so when several rows match,
            // the last one read wins.
            if(qBrg.Found()){
                qBrg.First()
                for (i in 0 until qBrg.RecordCount()){
                    if(qBrg.FieldByName("TARTILI_BASLANGIC").AsString() == barkodKodu.substring(0,qBrg.FieldByName("TARTILI_BASLANGIC").AsString().length)){
                        tartilibaslangic = qBrg.FieldByName("TARTILI_BASLANGIC").AsString()
                        tartiliCD = qBrg.FieldByName("TARTILI_CD").AsString() == "1"
                        kodUzunluk = qBrg.FieldByName("TARTILI_KOD_UZUNLUK").AsInteger()
                        // A row divider of 0 or less falls back to the stokParam divider.
                        tartiliBolen = qBrg.FieldByName("TARTILI_BOLEN").AsFloat().takeIf { it > 0 } ?: stokParam.rec_TARTILI_BOLEN
                        tartiliCdKaydirma = if(tartiliCD) -1 else 0
                    }
                    qBrg.Next()
                }
            }
            qBrg.Close()

            // The prefix is checked again because, with no matching row, the stokParam defaults
            // are still in use; an empty prefix turns scale handling off.
            if(tartilibaslangic.isNotEmpty() && tartilibaslangic == barkodKodu.substring(0,tartilibaslangic.length)) {
                // This also covers the default case, where the check-digit flag came from
                // stokParam and no row set the shift.
                if(tartiliCD){
                    tartiliCdKaydirma = -1
                }
                val tartiliKodu = barkodKodu.substring(0, kodUzunluk)
                val query2 = BtQuery()
                query2.SQL.setText("SELECT STOK_KODU_RECID FROM TBLSTOKBARSB WHERE BARKOD = '${tartiliKodu.replace("'", "''")}'")
                query2.btUseWebServis = true
                query2.Open()
                while (!query2.serviceCheck) {
                    Thread.sleep(50)
                }
                // When the code is not a known barcode, hesaplanmisGcMik stays at -1.0 and the
                // method returns false.
                if (query2.Found()) {
                    val miktar = barkodKodu.substring(tartiliKodu.length, barkodKodu.length + tartiliCdKaydirma)
                    hesaplanmisGcMik = miktar.toDouble() / tartiliBolen
                    stokKoduRecId = query2.FieldByName("STOK_KODU_RECID").AsInteger()
                    // The decoded quantity is mirrored into stokMiktar, which is visible from
                    // outside the method.
                    stokMiktar = hesaplanmisGcMik
                }
                if(hesaplanmisGcMik != -1.0){
                    return true
                }
            }
        }
        return false
    }

    /**
     * The BooleanRef starts false and is handed to TartiliStokEkleRunnable to share a result flag
     * across threads.
     */
    fun tartiliStokEkle(){
        val stokEklendi = Ref.BooleanRef()
        stokEklendi.element = false
        Thread(TartiliStokEkleRunnable(this,stokEklendi)).start()
    }

    /**
     * Yes builds the printout; No ends the flow by restarting the screen.
     */
    fun yaziciKontrol(){
        Sor("Yazdırma Kontrol","Belge Yazdırılsın Mı?",null,
            object : BtMesEventListener {
                override fun BtMesEvetClick() {
                    YazdirDizayn(terminalBelgeNo)
                }
                override fun BtMesHayirClick() {
                    ToastMessage("Aktarım Tamamlandı...")
                    ProgressStop()
                    val refresh = Intent(appContext, TerminalDepoTransfer::class.java)
                    finish()
                    startActivity(refresh)
                }
            }
        )
    }

    /**
     * Builds the printout text for belgeNumarasi. It reads the header (number, date and account
     * name cut to 18 characters), then the item lines with BELGE_TIPI 90, then company settings,
     * and shows the result in a read-only preview dialog. It blocks while polling several queries.
     */
    fun YazdirDizayn(belgeNumarasi: String) {
        val query = BtQuery()
        query.btUseWebServis = true
        query.SQL.setText("SELECT BELGE_NO,CARI_ADI,TARIH FROM TBLFATSB,TBLCARISB WHERE BELGE_NO = '${sqlMetni(belgeNumarasi)}' AND TBLCARISB.REC_NO = CARI_KODU_RECID")
        query.Open()
        while (!query.serviceCheck){
            Thread.sleep(50)
        }
        if(query.Found()){
            belgeNo = query.FieldByName("BELGE_NO").AsString()
            // The date is cut at 'T', e.g. 2020-01-05T00:00:00 keeps 2020-01-05 before
            // TarihDuzenle formats it.
            belgeTarihi = BtDelimitter(query.FieldByName("TARIH").AsString(),'T')[0]
            belgeTarihi = TarihDuzenle(belgeTarihi)
            depoCariAdi = query.FieldByName("CARI_ADI").AsString()
            if(depoCariAdi.length > 18){
                depoCariAdi = depoCariAdi.substring(0,18)
            }
        }
        // Quantities print with 2 decimals unless depoTransferMiktarOndalik is set to something
        // other than -1.
        var doubleFormat = 2
        if(depoTransferMiktarOndalik != -1){
            doubleFormat = depoTransferMiktarOndalik
        }
        val qFat = BtQuery()
        qFat.btUseWebServis = true
        qFat.SQL.setText("SELECT STOK_ADI,GCMIK,OLCU_BR \n" +
                "FROM TBLSTOKHR,TBLSTOKSB \n" +
                "WHERE BELGE_NO = '${sqlMetni(belgeNumarasi)}' AND TBLSTOKSB.REC_NO = STOK_KODU_RECID AND BELGE_TIPI = 90")
        qFat.Open()
        while(!qFat.serviceCheck){
            Thread.sleep(50)
        }
        if(qFat.Found()){
            yaziciStoklar = ""
            if(qFat.Found()) {
                qFat.First()
                for (i in 0 until qFat.RecordCount()) {
                    // Each quantity is rounded half-up to doubleFormat decimals, e.g. 2.5 with 2
                    // decimals gives 2.50, and the dot is changed to a comma when the line is
                    // added.
                    val miktarstr = BigDecimal(qFat.FieldByName("GCMIK").AsFloat().toDouble()).setScale(doubleFormat, BigDecimal.ROUND_HALF_UP).toString()
                    val stokMiktari = "  ${BtFloatToStrOnd(miktarstr, doubleFormat)}"
                    val olcuBr = qFat.FieldByName("OLCU_BR").AsString()
                    yaziciStoklar += "  ${SonunaEkle(qFat.FieldByName("STOK_ADI").AsString(), 42, ' ')}"
                    yaziciStoklar += "\n"
                    yaziciStoklar += "${stokMiktari.replace(".", ",")}  ${olcuBr}"
                    yaziciStoklar += "\n  \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af\n"
                    qFat.Next()
                }
            }
            yaziciStoklar += " \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af"
        }

        // These settings queries do not set btUseWebServis and are read right after Open without a
        // Found check; one BtQuery is reused by replacing its SQL before each Open.
        val query3 = BtQuery()
        query3.SQL.setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TICARI_UNVAN' AND SUBE_KODU = ${getAppInfo().getAppSube_Kodu()}")
        query3.Open()
        val firmaUnvan = query3.FieldByName("VALUE_STR").AsString()
        query3.SQL.setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_WEB_SITESI' AND SUBE_KODU = ${getAppInfo().getAppSube_Kodu()} ")
        query3.Open()
        val webSite = query3.FieldByName("VALUE_STR").AsString()
        query3.SQL.setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TELEFON' AND SUBE_KODU = ${getAppInfo().getAppSube_Kodu()}")
        query3.Open()
        val telefon = query3.FieldByName("VALUE_STR").AsString()
        query3.SQL.setText("SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_ADRES' AND SUBE_KODU = ${getAppInfo().getAppSube_Kodu()}")
        query3.Open()
        val firmaAdres = query3.FieldByName("VALUE_TEXT").AsString()
        var evrakyazdir = " _____________________________________________\n"
        evrakyazdir += "                    E-\u0130RSAL\u0130YE                    "
        evrakyazdir += "\n \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\n"
        evrakyazdir += "  ${SonunaEkle(firmaUnvan,42,' ')}\n"
        // An address shorter than 42 characters prints whole with no indent. Longer ones print in
        // indented 42-character chunks. For 100 characters the first line is 0–41, and the loop
        // runs (99)/42 = 2 times, giving 42–83 and 84–99. At exactly 42 the loop is skipped.
        evrakyazdir = if(firmaAdres.length < 42){
            evrakyazdir + "${firmaAdres.substring(0,firmaAdres.length)}\n"
        }else{
            evrakyazdir + "  ${firmaAdres.substring(0,42)}\n"
        }
        if(firmaAdres.length>42) {
            for (satir in 0 until (firmaAdres.length - 1) / 42) {
                evrakyazdir += "  ${firmaAdres.substring((satir + 1) * 42, minOf((satir + 2) * 42, firmaAdres.length))}\n"
            }
        }

        // Each warehouse name is widened to 40 by SonunaEkle and printed as characters 0–19, then
        // characters 20–35 on a new line widened to 32 by BasinaEkle. VerenDepoKod holds the name
        // for alanDepoKodu and is printed under Alan Depo, and AlanDepoKod is printed under Veren
        // Depo.
        var VerenDepoKod = SonunaEkle(getDepoAdi(alanDepoKodu),40,' ')
        VerenDepoKod = "${VerenDepoKod.substring(0,20)}\n      ${BasinaEkle(VerenDepoKod.substring(20,36),32,' ')}"
        var AlanDepoKod = SonunaEkle(getDepoAdi(verenDepoKodu),40,' ')
        AlanDepoKod = "${AlanDepoKod.substring(0,20)}\n      ${BasinaEkle(AlanDepoKod.substring(20,36),32,' ')}"
        // A UUID string has 36 characters, so both parts of the split show the whole ETTN.
        var ETTN = SonunaEkle(ettnNo,40,' ')
        ETTN = "${ETTN.substring(0,20)}\n      ${BasinaEkle(ETTN.substring(20,36),32,' ')}"

        evrakyazdir += "  ${SonunaEkle(webSite, 21, ' ')}TEL: ${BasinaEkle(telefon, 16, ' ')}\n"
        evrakyazdir += " _____________________________________________\n"
        evrakyazdir += "              BELGE B\u0130LG\u0130LER\u0130                  "
        evrakyazdir += "\n \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af"
        evrakyazdir += "\n  Belge Numarası    : $belgeNumarasi"
        evrakyazdir += "\n  Belge Tarihi      : $belgeTarihi"
        evrakyazdir += "\n  ETTN              : $ETTN"
        evrakyazdir += "\n  Veren Depo        : $AlanDepoKod"
        evrakyazdir += "\n  Alan Depo         : $VerenDepoKod\n"
        evrakyazdir += " _____________________________________________\n"
        evrakyazdir += "                  \u00dcR\u00dcN B\u0130LG\u0130LER\u0130               "
        evrakyazdir += "\n \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af"
        evrakyazdir += "\n$yaziciStoklar"

        // appContext is cast to Activity to inflate the preview layout.
        val yaziciLayout = (appContext as Activity).layoutInflater.inflate(R.layout.yazici_dizayn, null)
        val yaziciDialog = AlertDialog.Builder(appContext)
        val dialogView = yaziciDialog.create()
        dialogView.setCancelable(false)
        dialogView.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogView.setView(yaziciLayout)

        // The raw text is passed to YaziciDizayn together with getChildsForm(getCl()) and
        // getPnlList(); the preview and the printer both use the returned string.
        val yaziciStr = YaziciDizayn(evrakyazdir, getChildsForm(getCl()), getPnlList())
        println(evrakyazdir)

        dialogView.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        yaziciLayout.findViewById<BtEdit>(R.id.edtYazici).setText(yaziciStr)

        yaziciLayout.findViewById<Button>(R.id.BtnYazdir).setOnClickListener {
            yazdir(yaziciStr)
        }
        // Closing the preview asks for confirmation and then restarts the screen.
        yaziciLayout.findViewById<Button>(R.id.BtnKapat).setOnClickListener(YazdirDizaynClickListener(dialogView))
        yaziciLayout.findViewById<Button>(R.id.BtnPDF).visibility = View.GONE
        yaziciLayout.findViewById<Button>(R.id.BtnPaylas).visibility = View.GONE

        dialogView.show()
        // Removing the key listener makes the preview text read-only while it stays selectable as
        // an EditText.
        yaziciLayout.findViewById<BtEdit>(R.id.edtYazici).textSize =10f
        yaziciLayout.findViewById<BtEdit>(R.id.edtYazici).keyListener = null
    }

    /**
     * Handles three cases: no Bluetooth adapter shows a message; a disabled adapter asks the
     * system to turn it on; otherwise a list of paired device names is shown, and tapping one
     * prints to that device's address.
     */
    fun yazdir(yaziciStr:String) {
        try {
            var mmDevice: BluetoothDevice? = null
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (mBluetoothAdapter == null) {
                BtMes(appContext!!.getString(R.string.Bilgi),appContext!!.getString(R.string.Bluetooth_Adapter_Bulunamadi))
            }else if (!mBluetoothAdapter.isEnabled) {
                val enableBluetooth = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                (appContext as BtAltForm).startActivityForResult(enableBluetooth, 0)
            }else {
                val pairedDevices  = mBluetoothAdapter.bondedDevices
                if (pairedDevices!!.size <= 0) {
                    BtMes(appContext!!.getString(R.string.Bilgi), appContext!!.getString(R.string.Eslestirilmis_Bluetooth_Cihazi_Bulunamadi))
                }else{
                    val deviceList = ArrayList<String>()
                    for (device in pairedDevices) deviceList.add(device.name)
                    val yaziciDialog = AlertDialog.Builder(appContext)
                    val yaziciLayout = layoutInflater.inflate(R.layout.yazici_liste, null)
                    val yaziciDialogView = yaziciDialog.create()
                    yaziciDialogView.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    yaziciDialogView.setView(yaziciLayout)

                    val yaziciData = ArrayAdapter(appContext as Activity, android.R.layout.simple_expandable_list_item_1, deviceList)
                    yaziciLayout.findViewById<ListView>(R.id.lvYaziciListe).adapter = yaziciData
                    // The device is found by comparing names, so when two paired devices share a
                    // name, the first one in the bonded set is used.
                    yaziciLayout.findViewById<ListView>(R.id.lvYaziciListe).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                        (appContext as BtAltForm).ProgressStart(appContext!!.getString(R.string.Lutfen_Bekleyiniz))
                        for (device in pairedDevices) {
                            if (deviceList[position].equals(device.name)) {
                                mmDevice = device
                                break
                            }
                        }
                        try {
                            // yaz returns as soon as it has started its thread, so printing errors
                            // are handled inside yaz; this catch only sees errors raised while
                            // starting it.
                            yaz(mmDevice!!.address, yaziciStr)

                            (appContext as BtAltForm).ProgressStop()
                            yaziciDialogView.dismiss()
                        } catch (e: Exception) {
                            BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
                        } finally {
                            (appContext as BtAltForm).ProgressStop()
                        }
                    }
                    yaziciDialogView.show()
                }
            }
        } catch (e: Exception) {
            println(">>" + e.message)
            BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
        }
    }

    /**
     * On a worker thread, builds a 550×200 header image: the drawable is scaled to 200×200 and
     * drawn at x 0 and x 400, with a 200×200 QR of ettnNo in grey between them. It then opens a
     * CPCL connection to bAdress, sets the media variables, prints the image and writes the text
     * line by line. On success it restarts the screen.
     */
    fun yaz(bAdress: String,icerik:String) {
        Thread(Runnable {
            ProgressStart("Belge Yazdırılıyor...")
            val barcodeEncoder = BarcodeEncoder()
            val bMap2 = barcodeEncoder.encodeBitmap(ettnNo, BarcodeFormat.QR_CODE, 200, 200)
            val bMap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources , R.drawable.aaa),200, 200, false)
            val bMap3 = Bitmap.createBitmap(bMap2!!.width, bMap2.height, Bitmap.Config.ARGB_8888)
            val c = Canvas(bMap3)
            val bw = ColorMatrix()
            // A saturation of 0 turns the copied QR bitmap to greyscale before it is combined.
            bw.setSaturation(0f)
            val paint = Paint()
            paint.colorFilter = ColorMatrixColorFilter(bw)
            c.drawBitmap(bMap2, 0f, 0f, paint)
            val newScaledBitmap = Bitmap.createBitmap(550, 200, bMap3.config)
            val comboImage = Canvas(newScaledBitmap)
            comboImage.drawBitmap(bMap, 0f, 0f, paint)
            comboImage.drawBitmap(bMap3,200f,0f, paint)
            comboImage.drawBitmap(bMap, 400f, 0f, paint)
            println(bAdress)
            val thePrinterConn = BluetoothConnection(bAdress)

            try {
                Thread.sleep(500)
                thePrinterConn!!.open()
                val printer = ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL,thePrinterConn)
                printer.sendCommand("! U1 setvar \"media.type\" \"journal\"")
                printer.sendCommand("! U1 setvar \"media.sense_mode\" \"bar\"")
                printer.sendCommand("! U1 setvar \"media.feed_length\" \"0\"")
                val graphic = ZebraImageAndroid(newScaledBitmap)
                Thread.sleep(2000)

                // Sends the image at x offset 10 with its own width and height (-1, -1).
                printer.printImage(graphic,10, 0, -1, -1, false)
                val stringBuilder = StringBuilder()
                // Turkish letters are replaced with plain letters, i and İ become ı, and
                // everything is uppercased. For example, Şişe becomes sise, then sıse, then SISE.
                stringBuilder.append(icerik.replace("ş","s").replace("Ş","s").replace("ü","u").replace("ö","o").replace("ğ","g").replace("ç","c").replace("Ü","u").replace("Ö","o").replace("Ğ","g").replace("Ç","c").replace("i","ı").replace("İ", "ı").toUpperCase())
                val satirlar = BtDelimitter(stringBuilder.toString(),'\n')
                for(satir in satirlar){
                    // Each line is encoded as windows-1254 and followed by CR and LF.
                    thePrinterConn.write(satir.toByteArray(charset("windows-1254")))
                    thePrinterConn.write("\r".toByteArray(charset("windows-1254")))
                    thePrinterConn.write("\n".toByteArray(charset("windows-1254")))
                }
                Thread.sleep(500)
                thePrinterConn!!.close()
                ToastMessage("Yazdırma Tamamlandı...")
                val refresh = Intent(appContext, TerminalDepoTransfer::class.java)
                finish()
                startActivity(refresh)
            } catch (e: ConnectionException) {
                Log.d("ERROR - ", e.message)
                runOnUiThread {
                    ProgressStop()
                    BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
                }
            } finally {
                // Closes the connection here when an error left it open.
                try {
                    if (thePrinterConn.isConnected) thePrinterConn.close()
                } catch (e: ConnectionException) {
                    Log.d("ERROR - ", e.message)
                }
            }
        }).start()
    }
    /**
     * Returns "****" when the warehouse exists but has no name, and "" when no warehouse matches.
     */
    fun getDepoAdi(depoKodu:String):String{
        var depoAdi = ""
        val query= BtQuery()
        query.btUseWebServis = true
        query.SQL.setText("SELECT ISNULL(DEPO_ADI,'****') AS DEPO_ADI FROM TBLSTOKDEPOSB WHERE DEPO_KODU = '${sqlMetni(depoKodu)}'")
        query.Open()
        while (!query.serviceCheck){
            Thread.sleep(50)
        }
        if(query.Found()){
            depoAdi =  query.FieldByName("DEPO_ADI").AsString()
        }
        return depoAdi
    }

    /**
     * Doubles single quotes so the value can sit inside SQL quotes; a null argument becomes the
     * text "null".
     */
    private fun sqlMetni(deger: Any?): String = deger.toString().replace("'", "''")

    /**
     * Takes only the first character of VALUE_FLT as the number of decimals, e.g. "3.0" gives 3
     * and "10" gives 1. With no setting it uses 2.
     */
    fun getDepoOndalik(){
        val query = BtQuery()
        query.SQL.setText("SELECT VALUE_FLT FROM ATBLPROGPRMS WHERE MODUL = 'FAT90' AND PARAM = 'MIKTAR_ONDALIK' AND SUBE_KODU = ${getAppInfo().getAppSube_Kodu()}")
        query.btUseWebServis = true
        query.Open()
        while (!query.serviceCheck){
            Thread.sleep(50)
        }
        if(query.Found()){
            depoTransferMiktarOndalik = query.FieldByName("VALUE_FLT").AsString().substring(0,1).toInt()
        }else{
            depoTransferMiktarOndalik = 2
        }
    }


    /**
     * Same quoting as sqlMetni; DepoAktarimListener uses this copy.
     */
    private fun sqlMetin(deger: Any?): String = deger.toString().replace("'", "''")

    /**
     * Order matters: user and warehouse data load before the decimal setting, and the progress
     * dialog is shown and hidden on the UI thread around both.
     */
    private inner class EkranDuzenlemeleriRunnable : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            runOnUiThread {
                ProgressStart("Depo transfer bilgileri hazırlanıyor...")
                findViewById<TextView>(R.id.tvSonEklenen).text = ""
            }

            kullanıcıBilgileriDuzenle()
            getDepoOndalik()

            runOnUiThread {
                ProgressStop()
            }
        }
    }

    /**
     * Collects the rows with a positive addQuantity, looks up both warehouse names on the worker
     * thread, then switches to the review panel. With no such rows it only shows a toast.
     */
    private inner class OzetListOlusturRunnable : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            tempstokList.clear()

            runOnUiThread {
                ProgressStart("Aktarılacak Stoklar Düzenleniyor...")
            }

            for (bilgi in stokList) {
                if (bilgi.addQuantity > 0) {
                    tempstokList.add(bilgi)
                }
            }

            val alanVerenDepo = getDepoAdi(verenDepoKodu)
            val alanDepo = getDepoAdi(alanDepoKodu)

            runOnUiThread {
                if (tempstokList.size > 0) {
                    tempstokAdapter = TerminalDepoAdapter(this@TerminalDepoTransfer, tempstokList)
                    findViewById<ListView>(R.id.lvKalemler).adapter = tempstokAdapter
                    findViewById<LinearLayout>(R.id.llKalemler).visibility = View.VISIBLE

                    // The label reads as giving warehouse -> receiving warehouse.
                    findViewById<TextView>(R.id.tvAlanVeren).text = "$alanVerenDepo -> $alanDepo"
                    findViewById<LinearLayout>(R.id.llStoklar).visibility = View.GONE
                    findViewById<Button>(R.id.btnGeri).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnDepoAktar).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnBelgeOlustur).visibility = View.GONE
                } else {
                    ToastMessage("Hiç stok eklenmedi!")
                }

                ProgressStop()
            }
        }
    }

    /**
     * Asks before leaving the preview; Yes dismisses it and restarts the screen.
     */
    private inner class YazdirDizaynClickListener(private val yaziciDialog: AlertDialog) : View.OnClickListener {
        override fun onClick(view: View) {
            Sor("Çıkış", "Yazdırma Ekranından Çıkmak İstediğinize Emin Misiniz?", mListener = object : BtMesEventListener {
                override fun BtMesEvetClick() {
                    yaziciDialog.dismiss()
                    val intent = Intent(appContext, TerminalDepoTransfer::class.java)
                    finish()
                    startActivity(intent)
                }
            })
        }
    }

    /**
     * After confirmation, runs the header call and then the item calls on one worker thread, in
     * that order, and records islemLog. Loading goes on to the print question. A return runs the
     * balance check procedure: SONUC "H" restarts the screen, and any other value offers to move
     * the remaining balance.
     */
    private inner class DepoAktarimListener : BtMesEventListener {
        override fun BtMesEvetClick() {
            Thread {
                runOnUiThread {
                    ProgressStart("Aktarım Gerçekleştiriliyor. Lütfen Bekleyiniz...")
                }

                ustBelgeOlustur()
                kalemListAktar()

                islemLog = "Terminal ${title}"

                if (KayitliVeriString("Araç") == "Yükleme") {
                    yaziciKontrol()
                } else {
                    ToastMessage("Aktarım Tamamlandı...")
                    ProgressStop()

                    val iadeKontrol = BtQuery()

                    iadeKontrol.btUseWebServis = true
                    // Arguments are the user id, branch, giving warehouse and salesperson, with
                    // the text values quoted through sqlMetin.
                    iadeKontrol.SQL.text = "EXEC ZZ_PROC_DEPO_IADE_BAKIYE_KONTROL 0,${appInfo.appUserID},${appInfo.appSube_Kodu},'${sqlMetin(verenDepoKodu)}','${sqlMetin(plasiyerKodu)}',''"
                    iadeKontrol.Open()

                    // wait for the web service response
                    while (!iadeKontrol.serviceCheck) {
                        Thread.sleep(50)
                    }

                    if (iadeKontrol.Found()) {
                        if (iadeKontrol.FieldByName("SONUC").AsString() == "H") {
                            val intent = Intent(appContext, TerminalDepoTransfer::class.java)
                            finish()
                            startActivity(intent)
                        } else {
                            Sor("Bakiye Kontrol", "İade sonunda plasiyer deposunda bakiye kaldı. Plasiyer cari hesabına aktarılsın mı?", mListener = object : BtMesEventListener {
                                override fun BtMesEvetClick() {
                                    // These static fields carry the branch, warehouse, salesperson
                                    // and caller name into DepoTransferKalanBakiye before it
                                    // starts.
                                    DepoTransferKalanBakiye.DepoTransferBilgileri.sube = appInfo.appSube_Kodu.toString()
                                    DepoTransferKalanBakiye.DepoTransferBilgileri.depo = verenDepoKodu
                                    DepoTransferKalanBakiye.DepoTransferBilgileri.plasiyer = plasiyerKodu
                                    DepoTransferKalanBakiye.DepoTransferBilgileri.sinifAdi = "Terminal"

                                    val intent = Intent(appContext, DepoTransferKalanBakiye::class.java)
                                    finish()
                                    startActivity(intent)
                                }

                                override fun BtMesHayirClick() {
                                    val intent = Intent(appContext, TerminalDepoTransfer::class.java)
                                    finish()
                                    startActivity(intent)
                                }
                            })
                        }
                    }

                }

                // Hides the progress dialog whichever branch ran above.
                runOnUiThread{
                    ProgressStop()
                }
            }.start()
        }
    }



    /**
     * Listener whose OK click does nothing.
     */
    private class ProductAddListenerOne : BtMesEventListener {
        override fun BtMesTamamClick() {}
    }

    /**
     * Listener whose OK click does nothing.
     */
    private class ProductAddListenerTwo : BtMesEventListener {
        override fun BtMesTamamClick() {}
    }

    /**
     * After confirmation, sets the row's addQuantity and piece to 0, which leaves it out of the
     * next summary, then rebuilds the list the same way a confirmed entry does.
     */
    private inner class ProductAddClickListener(private val index: Int, private val dialog: AlertDialog) : View.OnClickListener {
        @SuppressLint("SetTextI18n")
        override fun onClick(view: View) {
            Sor(mesaj = "Daha önce eklenen stok çıkarılsın mı?", mListener = object : BtMesEventListener {
                override fun BtMesEvetClick() {
                    stokList[index].addQuantity = 0f
                    stokList[index].piece = 0
                    VeriKaydetInt(index, "SECILI_STOK")

                    stokAdapter = TerminalDepoAdapter(this@TerminalDepoTransfer, stokList)
                    findViewById<ListView>(R.id.lvStokList).adapter = stokAdapter
                    findViewById<ListView>(R.id.lvStokList).isEnabled = true
                    findViewById<ListView>(R.id.lvStokList).setSelection(index)

                    findViewById<EditText>(R.id.editStok).setText("")
                    findViewById<EditText>(R.id.editStok).requestFocus()

                    dialog.dismiss()
                }
            })
        }
    }
}

/**
 * Opens the quantity dialog on the screen held by outer for the row index in sayac.element.
 */
internal class SearchProductFoundRunnable(private val outer: SearchProductRunnable, private val sayac: Ref.IntRef) : Runnable {
    override fun run() {
        outer.transfer.productAdd(sayac.element)
    }
}

/**
 * Listener whose OK click does nothing.
 */
internal class SearchProductNotFoundListener : BtMesEventListener {
    override fun BtMesTamamClick() {}
}
