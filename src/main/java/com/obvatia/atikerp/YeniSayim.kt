/*
 * Runs a quick stock count screen: it proposes a document number from the TBLNUMMAS counter,
 * resolves scanned stock codes or barcodes, and writes counted quantities to TBLSTOKLPSSAYIM
 * through the web service. A scan goes from the key listeners set in onCreate to StokKoduKontrol,
 * then to KalemTamamla, which advances the counter, adds to or inserts the line, and reloads the
 * list through KalemListeYenile into kalemVeriler. The BELGE_NO field is read again at every step
 * and is the shared key for the counter, the rows and the list. Finishing a document sets
 * AKTAR_KONTROL on its rows, and cancelling it calls Delete on them; both then leave for StSayGir
 * or a fresh YeniSayim.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TabHost
import android.widget.TextView
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.Libs.GetStokIsim
import com.obvatia.atikerp.Libs.GetStokKoduByRecID
import com.obvatia.atikerp.Libs.GetStokRecID
import com.obvatia.atikerp.adapters.StSayGirKalem
import com.obvatia.atikerp.adapters.StSayGirKalemAdapter
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtCheckEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.GetMonthFirstDiff
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Screen for one count document at a time. Every database step reads its keys from the views, not
 * from fields of this class, so the on-screen BELGE_NO decides which rows are touched.
 */
class YeniSayim : BtAltForm() {

    /**
     * Rebuilt on every KalemListeYenile call and only set as the list's adapter, never updated in
     * place.
     */
    private var kalemAdapter: StSayGirKalemAdapter? = null
    /**
     * Mirror of the current document's lines as last loaded from the service. BelgeTamamla only
     * asks for confirmation when it is non-empty, so it stays empty until KalemListeYenile has run
     * once.
     */
    private var kalemVeriler = ArrayList<StSayGirKalem>()

    /**
     * Number proposed in onCreate. BtExit restores it when the field is left blank or names a
     * document with no rows.
     */
    var defBelgeNo = ""
    /**
     * Used both as MAS_MODUL in TBLNUMMAS and inside the series text, so changing it starts a
     * separate numbering.
     */
    var modulSeri = "SY"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yeni_sayim)

        //HATA HANDLERI
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = "Sayim Islemleri"))

        title = "Hızlı Sayım"

        //BELGE NO
        var sql:String
        // The series is the two-digit year, the month part from GetMonthFirstDiff, modulSeri,
        // "MOB" and the user ID padded to three characters with '0'. For user ID 7 it ends in
        // "SYSMOB007"-style text, that is "SY" + "MOB" + "007".
        var yil =  SimpleDateFormat("yy")
        var ay = Calendar.getInstance()
        var seri = yil.format(ay.time) + GetMonthFirstDiff((ay.get(Calendar.MONTH))) +modulSeri +"MOB" + BasinaEkle(appInfo.appUserID.toString(),3,'0')

        // Reads the last issued number for this module and series from the local query, before any
        // service call.
        sql = "SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = '${modulSeri}' AND MAS_SERI = '${seri}'"
        var qMAS = SQLQuery(sql)
        // The counter is read from the characters after the series, incremented and padded back to
        // four digits. A stored number ending in 0041 proposes 0042. A missing row or an empty
        // MAS_SONNO starts at 0001.
        if (qMAS.Found()){
            if (qMAS.FieldByName("MAS_SONNO").AsString().length > 0){
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(seri + BasinaEkle((GetString(qMAS.FieldByName("MAS_SONNO").AsString(),seri.length, 4).toInt()+1).toString(),4,'0'))
            }else{
                findViewById<BtEdit>(R.id.BELGE_NO).SetText(seri + "0001")
            }
        }else{
            findViewById<BtEdit>(R.id.BELGE_NO).SetText(seri + "0001")
        }
        // Captured after SetText so the fallback equals exactly what the field shows at start.
        defBelgeNo = findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        qMAS.Close()
        //TARIH
        findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)

        //EVENT CHANGED
        findViewById<BtEdit>(R.id.BELGE_NO).btEditEventListener = object: BtEditEventListener{
            // Runs when focus leaves BELGE_NO and again after the lookup button. An empty field is
            // reset to the default first, so the query below never gets a blank number.
            override fun BtExit() {
                if(findViewById<BtEdit>(R.id.BELGE_NO).IsNull()) findViewById<BtEdit>(R.id.BELGE_NO).SetText(defBelgeNo)

               var qMAIN = BtQuery()
                qMAIN.btUseWebServis = true
                // SQLText is embedded without quotes, while the other statements quote GetAsString
                // themselves.
                qMAIN.sql.setText("SELECT * FROM TBLSTOKLPSSAYIM WHERE BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}")
                qMAIN.Open()
                // Open goes through the service, and this loop waits in 50 ms steps on the calling
                // thread until serviceCheck is set. Found is only meaningful after that.
                while (!(qMAIN.serviceCheck)) Thread.sleep(50)

                // An existing document opens the Sayım tab. An unknown number falls back to the
                // proposed one with today's date.
                if(qMAIN.Found()){
                    BtnBelgeyeGirisClicked(findViewById<BitekBt>(R.id.BtnBelgeyeGiris))
                }else{
                    findViewById<BtEdit>(R.id.BELGE_NO).SetText(defBelgeNo)
                    findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)

                    var lv = findViewById<ListView>(R.id.lvStSayGir)
                    var layoutParam = lv.layoutParams as LinearLayout.LayoutParams
                    // Collapses the line list to 1 dp, since no lines are loaded for the fallback
                    // document.
                    layoutParam.height =  DpToPx(1.0f)
                    findViewById<ListView>(R.id.lvStSayGir).layoutParams = layoutParam
                }

                qMAIN.Close()
            }
        }
        findViewById<BitekBt>(R.id.BtnRehBelgeNo).bitekBtEventListener = object : BitekBtEventListener{
            // Reuses the exit logic, so a document picked from the lookup is checked the same way
            // as a typed one.
            override fun BtAfterGuide() {
                findViewById<BtEdit>(R.id.BELGE_NO).btEditEventListener?.BtExit()
            }
        }

        //EVENT HIZLI GIRIS CHANGED
        findViewById<BtCheck>(R.id.HIZLI_GIRIS).setBtCheckEventListener(object: BtCheckEventListener{
            override fun BtCheckChange(isCheck: Boolean) {
                // Fast entry fixes the quantity at 1.00 and locks the field, so each scan counts
                // one unit.
                if (isCheck.equals(true)) {
                    findViewById<EditText>(R.id.GCMIK).setText("1.00")
                    findViewById<EditText>(R.id.GCMIK).isEnabled = false
                } else {
                    findViewById<EditText>(R.id.GCMIK).setText("")
                    findViewById<EditText>(R.id.GCMIK).isEnabled = true
                }
            }
        })

        //STOK KODU EVENTI
        findViewById<EditText>(R.id.STOK_KODU).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only ACTION_UP of Enter is consumed. The ACTION_DOWN of Enter returns false and
                // keeps its default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {

                        val imm =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
                        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 2)

                        // In normal mode the quantity field takes focus and its own Enter saves
                        // the line. In fast mode the line is saved at once with the fixed 1.00 and
                        // the fields are cleared for the next scan.
                        if (findViewById<BtCheck>(R.id.HIZLI_GIRIS).isChecked == false) {
                            StokKoduKontrol(findViewById<EditText>(R.id.STOK_KODU).text.toString())
                            findViewById<EditText>(R.id.GCMIK).requestFocus()
                        }
                        else {
                            StokKoduKontrol(findViewById<EditText>(R.id.STOK_KODU).text.toString())
                            KalemTamamla()
                            EkranTemizle("gcmik")
                        }
                        return true
                    }
                }
                return false
            }
        })

        findViewById<EditText>(R.id.GCMIK).setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {

                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 2)
                        // The list is refreshed here as well, so it is reloaded even when
                        // KalemTamamla's guard skipped the write.
                        KalemTamamla()
                        EkranTemizle("gcmik")
                        KalemListeYenile()
                        return true
                    }
                }
                return false
            }

        })

        // Shows the session text from GirisBilgi.
        findViewById<TextView>(R.id.tvBilgi).setText(GirisBilgi())

        /* SAYIM EKRANI */
        findViewById<TabHost>(R.id.tabSayim).setup()

        //BELGE TAB
        var tabSayim = findViewById<TabHost>(R.id.tabSayim).newTabSpec("Belge")
        tabSayim.setContent(R.id.Belge)
        tabSayim.setIndicator("Belge")
        findViewById<TabHost>(R.id.tabSayim).addTab(tabSayim)

        //SAYIM TAB
        tabSayim = findViewById<TabHost>(R.id.tabSayim).newTabSpec("Sayım")
        tabSayim.setContent(R.id.Sayim)
        tabSayim.setIndicator("Sayım")
        findViewById<TabHost>(R.id.tabSayim).addTab(tabSayim)
        // Selecting the Sayım tab once and hiding its indicator leaves it invisible until
        // BtnBelgeyeGirisClicked shows it. The Belge tab is then made current.
        findViewById<TabHost>(R.id.tabSayim).currentTab = 1
        findViewById<TabHost>(R.id.tabSayim).currentTabView?.visibility = View.INVISIBLE

        findViewById<TabHost>(R.id.tabSayim).currentTab = 0
        findViewById<TabHost>(R.id.tabSayim).currentTabView?.visibility = View.VISIBLE

    }

    /**
     * Only the source "gcmik" clears anything. Any other string leaves the fields as they are.
     */
    private fun EkranTemizle(temizlemekaynak: String){
        if(temizlemekaynak.equals("gcmik")) {
            findViewById<EditText>(R.id.STOK_KODU).setText("")
            findViewById<EditText>(R.id.STOK_ADI).setText("")
            // fast entry keeps its fixed quantity for the next scan
            findViewById<EditText>(R.id.GCMIK).setText(if (findViewById<BtCheck>(R.id.HIZLI_GIRIS).isChecked) "1.00" else "")
        }
    }

    /**
     * The search text is the field content up to the first newline, not the kod parameter.
     * STOK_ADI is emptied first, so it is non-empty afterwards only when a code was resolved.
     */
    private fun StokKoduKontrol(kod: String){
        findViewById<EditText>(R.id.STOK_ADI).setText("")
        if (findViewById<EditText>(R.id.STOK_KODU).text.toString().length > 0){

            var manuelKod:String = findViewById<EditText>(R.id.STOK_KODU).text.subSequence(0, findViewById<EditText>(R.id.STOK_KODU).text.indexOf("\n")).toString()

            // Exact match on the stock master first. Quotes are doubled so the text stays one SQL
            // literal.
            var qStokAlt = SQLQuery("SELECT STOK_KODU FROM TBLSTOKSB WHERE STOK_KODU ='${manuelKod.replace("'", "''")}'")
            var kod = ""
            if (qStokAlt.Found()){
                kod = qStokAlt.FieldByName("STOK_KODU").AsString()
            }
            qStokAlt.Close()
            if(kod.length == 0){

                // Kod bulunamazsa barkod tablosunda aranir
                var barkod = findViewById<EditText>(R.id.STOK_KODU).text.subSequence(0, findViewById<EditText>(R.id.STOK_KODU).text.indexOf("\n")).toString()
                // Barcode fallback: the row's STOK_KODU_RECID is turned back into a stock code.
                // With several matching barcodes, the first row returned is used.
                var qStokAlt = SQLQuery("SELECT * FROM TBLSTOKBARSB WHERE BARKOD = '${barkod.replace("'", "''")}'")
                if (qStokAlt.Found()){
                    kod =(GetStokKoduByRecID(qStokAlt.FieldByName("STOK_KODU_RECID").AsInteger()))
                }
                qStokAlt.Close()
            }

            if(kod.length == 0){
                // An unresolved entry is reported with the raw text and the field is cleared,
                // leaving STOK_ADI empty so KalemTamamla will not save it.
                BtMes("Kod Bulunmadı: \n "+findViewById<EditText>(R.id.STOK_KODU).text+" ")
                findViewById<EditText>(R.id.STOK_KODU).setText("")
            }else {
                // The field is replaced by the canonical code, which GetStokRecID later reads in
                // KalemTamamla.
                findViewById<EditText>(R.id.STOK_KODU).setText(kod)
                findViewById<EditText>(R.id.STOK_ADI).setText(GetStokIsim(kod))
            }
        }

    }

    //---BELGYE GİRİS BUTON CLICKED
    fun BtnBelgeyeGirisClicked(view: View){
        // Makes the Sayım tab current and visible, undoing the hiding done in onCreate.
        findViewById<TabHost>(R.id.tabSayim).currentTab = 1
        findViewById<TabHost>(R.id.tabSayim).currentTabView?.visibility = View.VISIBLE
    }

    //---FİS TAMAMLA CLICKED
    fun BtnFisTamamlaClicked(view: View){
        // Completing and starting a new document share one path. Both only act when lines are
        // loaded.
        BelgeTamamla()
    }

    //---YENİ FİŞ CLICKED
    fun BtnFisYeniClicked(view: View){
        BelgeTamamla()
    }

    /**
     * Asks only when the document has rows on the service. Otherwise the query is closed and
     * nothing happens.
     */
    fun BtnFisIptalClicked(view: View){
        //belgeyi sil
        var qMAIN = BtQuery()
        qMAIN.btUseWebServis = true
        qMAIN.sql.setText("SELECT * FROM TBLSTOKLPSSAYIM WHERE BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}")
        qMAIN.Open()
        while (!(qMAIN.serviceCheck)) Thread.sleep(50)
        if (qMAIN.Found()) Sor(mesaj = "Sayım Belgesi Silinecektir. İşleme Devam Edilsin Mi?" ,mListener =  object :
            BtMesEventListener{
            override fun BtMesEvetClick() {
                // Delete is called on the query opened for this document, then StSayGir is started
                // and this screen finished. No closes without changes.
                qMAIN.Delete()
                qMAIN.Close()
                var intent = Intent(appContext,StSayGir::class.java)

                startActivity(intent)
                finish()
            }
            override fun BtMesHayirClick() {
                qMAIN.Close()
            }
        }) else qMAIN.Close()
    }

    fun BelgeTamamla(){

        // Without loaded lines no dialog is shown and the screen stays as it is.
        if (kalemVeriler.isNotEmpty())

            Sor(mesaj = "Belge Aktarım İçin Onaylansın Mı?",mListener = object : BtMesEventListener{
                override fun BtMesEvetClick() {
                    var q = BtQuery()
                    // the lines are on the service, where KalemTamamla writes them
                    q.btUseWebServis = true
                    q.sql.setText("SELECT * FROM TBLSTOKLPSSAYIM WHERE BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}")
                    q.Open()
                    while (!(q.serviceCheck)) Thread.sleep(50)
                    if (q.Found()) {
                        q.Edit()
                        // The where text and its BELGE_NO parameter are set on the query before
                        // the field change and Post.
                        q.zzWhereStr = "WHERE BELGE_NO = ?"; q.zzWhereParams.add(findViewById<BtEdit>(R.id.BELGE_NO).GetAsString())
                        // Yes marks every line of the document for transfer with 1 and opens a fresh count. No
                        // stores 0 and returns to StSayGir. The service takes the INT column as an integer.
                        q.FieldByName("AKTAR_KONTROL").setAsInteger(1)
                        q.Post()
                        q.Close()
                    }

                    // finish runs before startActivity here, while BtMesHayirClick does the same
                    // on the UI thread.
                    var intent = Intent(appContext,YeniSayim::class.java)
                    finish()
                    startActivity(intent)
                }
                override fun BtMesHayirClick() {
                    // This branch runs inside runOnUiThread, so its service wait loop blocks the
                    // UI thread.
                    runOnUiThread{
                        var q = BtQuery()
                        q.btUseWebServis = true
                        q.sql.setText("SELECT * FROM TBLSTOKLPSSAYIM WHERE BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}")
                        q.Open()
                        while (!(q.serviceCheck)) Thread.sleep(50)
                        if(q.Found()){
                            q.Edit()
                            q.zzWhereStr = "WHERE BELGE_NO = ?"; q.zzWhereParams.add(findViewById<BtEdit>(R.id.BELGE_NO).GetAsString())
                            q.FieldByName("AKTAR_KONTROL").setAsInteger(0)
                            q.Post()
                            q.Close()
                        }
                        var intent = Intent(appContext,StSayGir::class.java)
                        finish()
                        startActivity(intent)
                    }
                }
            })
    }

    //KALEM TAMAMLA
    fun KalemTamamla(){

        // STOK_ADI is filled only after StokKoduKontrol found the code. Without it, or without a
        // numeric quantity, neither the counter nor the count rows change.
        if (findViewById<EditText>(R.id.STOK_ADI).text.length > 0 && findViewById<EditText>(R.id.GCMIK).text.toString().toDoubleOrNull() != null){
            // Saving the counter first means the next onCreate proposes the number after this one,
            // even if the document was never completed.
            var q = BtQuery()
            // The first 11 characters of the number are taken as the series. This query does not
            // set btUseWebServis and does not poll serviceCheck, unlike the queries on
            // TBLSTOKLPSSAYIM.
            q.sql.setText("SELECT * FROM TBLNUMMAS WHERE MAS_MODUL = '${modulSeri}' AND MAS_SERI = '${GetString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText(),0, 11).replace("'", "''")}'")
            q.Open()

            if (q.Found()){
                q.Edit()
            }else{
                q.Insert()
            }
            q.FieldByName("MAS_MODUL").setAsString(modulSeri)
            q.FieldByName("MAS_SERI").setAsString(GetString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText(),0, 11))
            // MAS_SONNO stores the whole document number, which onCreate later splits into series
            // and counter.
            q.FieldByName("MAS_SONNO").setAsString(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())
            q.Post()
            // Found is checked again after Post. The notice is shown when it reports no row, as in
            // the Insert branch.
            if (!q.Found()){
                BtMes(".::Bilgi::.","Belge Numaratörü İçin\n Yeni Seri Açıldı")
            }
            q.Close()

            // One line per stock record per document: the lookup is keyed by BELGE_NO and
            // STOK_KODU_RECID.
            var RECID : Int = GetStokRecID(findViewById<EditText>(R.id.STOK_KODU).text.toString())
            q = BtQuery()
            q.btUseWebServis = true
            q.sql.setText("SELECT * FROM TBLSTOKLPSSAYIM WHERE BELGE_NO = '${findViewById<BtEdit>(R.id.BELGE_NO).GetAsString().replace("'", "''")}' AND STOK_KODU_RECID =${RECID}")
            q.Open()
            while (!(q.serviceCheck))Thread.sleep(50)

            var sql:String
            // An existing line gets the entered quantity added to its stored GCMIK. Counting 2 and
            // then 3 of the same item gives 5, not two rows.
            if (q.Found()){
                sql = "UPDATE TBLSTOKLPSSAYIM " +
                        " SET GCMIK = (${findViewById<EditText>(R.id.GCMIK).text.toString().toDouble()} + (SELECT GCMIK WHERE BELGE_NO = '${findViewById<BtEdit>(R.id.BELGE_NO).GetAsString().replace("'", "''")}' AND STOK_KODU_RECID =${RECID}))" +
                        " WHERE BELGE_NO = '${findViewById<BtEdit>(R.id.BELGE_NO).GetAsString().replace("'", "''")}' AND STOK_KODU_RECID =${RECID}"
            }else{
                // SUBE_KODU is the session's branch and DEPO_KODU is always NULL for rows added here.
                sql = "INSERT INTO " +
                        " TBLSTOKLPSSAYIM (" +
                        "\nSUBE_KODU" +
                        "\n,BELGE_NO" +
                        "\n,TARIH" +
                        "\n,ACIKLAMA" +
                        "\n,DEPO_KODU" +
                        "\n,STOK_KODU_RECID" +
                        "\n,GCMIK" +
                        "\n)" +
                        "\nSELECT ${appInfo.appSube_Kodu}" +
                        ",'${findViewById<BtEdit>(R.id.BELGE_NO).GetAsString().replace("'", "''")}'" +
                        ",'${findViewById<BtEdit>(R.id.TARIH).BtDataText().replace("'", "''")}'" +
                        ",'${findViewById<BtEdit>(R.id.ACIKLAMA).GetAsString().replace("'", "''")}'" +
                        ",NULL" +
                        ",${RECID}" +
                        ",${findViewById<EditText>(R.id.GCMIK).text.toString().toDouble()}"
            }

            // The lookup query is closed before the write is sent as a new query through the
            // service.
            q.Close()
            q = BtQuery()
            q.btUseWebServis = true
            q.sql.setText(sql)
            q.Open()
            while ( !(q.serviceCheck))Thread.sleep(50)
            q.Close()

            // Reloads the list so kalemVeriler reflects the write.
            KalemListeYenile()
        }
    }

    fun KalemListeYenile(){
        // Cleared first, so a failed or empty query leaves an empty list rather than stale lines.
        kalemVeriler.clear()

        // The join on REC_NO = STOK_KODU_RECID shows code and name from the stock master. A line
        // whose record has no master row does not appear.
        var sql = "SELECT TBLSTOKSB.STOK_KODU AS STOK_KODU, TBLSTOKSB.STOK_ADI AS STOK_ADI, TBLSTOKLPSSAYIM.REC_NO AS KAYIT_NO, TBLSTOKLPSSAYIM.GCMIK AS GCMIK FROM TBLSTOKLPSSAYIM, TBLSTOKSB WHERE TBLSTOKSB.REC_NO = TBLSTOKLPSSAYIM.STOK_KODU_RECID AND BELGE_NO = ${findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}"
        // read on the service, where KalemTamamla writes the lines
        var q = BtQuery()
        q.btUseWebServis = true
        q.sql.setText(sql)
        q.Open()
        while (!(q.serviceCheck)) Thread.sleep(50)
        // RecordCount rows are read by moving with Next after each one, starting from the first
        // record.
        for (i in 0 until q.RecordCount()){
            var kalem = StSayGirKalem()
            kalem.stokKodu = q.FieldByName("STOK_KODU").AsString()
            kalem.stokAdi = q.FieldByName("STOK_ADI").AsString()

                kalem.gcmik = q.FieldByName("GCMIK").AsString()

            kalem.recNo = q.FieldByName("KAYIT_NO").AsString()
            kalemVeriler.add(kalem)
            q.Next()
        }

        q.Close()
        kalemAdapter = StSayGirKalemAdapter(appContext as Activity,kalemVeriler)
        findViewById<ListView>(R.id.lvStSayGir).adapter = kalemAdapter

        var lv = findViewById<ListView>(R.id.lvStSayGir)
        var layoutParam = lv.layoutParams as LinearLayout.LayoutParams
        // The list gets 61 dp per line instead of scrolling inside its parent. Three lines give
        // 183 dp, and an empty document gives 0.
        layoutParam.height =  DpToPx(61f * kalemVeriler.size)
        findViewById<ListView>(R.id.lvStSayGir).layoutParams = layoutParam
    }
}
