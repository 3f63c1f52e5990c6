/*
 * Records the items of a production exit (type 60) or production entry (type 61) document. The
 * type is chosen at start from the stored "UretimBelgeTipi" value, and items are added by scanning
 * or typing stock codes and quantities. A document is either picked from a guide, which loads its
 * description and items on a worker thread (plus the matching exit document's stock IDs and total
 * for entry documents), or started fresh, in which case the header row is created with the first
 * exit item. Scanned 12- or 13-character weighed barcodes are split into a stock code and a
 * weight, and each item is inserted or has its quantity raised in TBLSTOKHR before the list is
 * reloaded. For entry documents, cikisBelgeKalemToplam and girisBelgeKalemToplam together cap the
 * entered total at the exit total.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.barkodOkudum
import com.obvatia.atikerp.Libs.GetStokAdi
import com.obvatia.atikerp.Libs.GetStokRecID
import com.obvatia.atikerp.Libs.StokParamOku
import com.obvatia.atikerp.Libs.stokParam
import com.obvatia.atikerp.adapters.BarkodUretimGirisCikisAdapter
import com.obvatia.atikerp.adapters.BarkodluVerilerStokVeriler
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

import kotlinx.android.synthetic.main.activity_barkodlu_uretim.*

import java.util.ArrayList

import kotlinx.coroutines.runBlocking

/**
 * Most queries here run through BtQuery with the web service and block the calling thread, polling
 * getServiceCheck every 50 ms until the answer arrives.
 */
class BarkodluUretim : BtAltForm() {

    /**
     * True once a document was opened from the guide, false after AfterClickListener fetched a new
     * number; while false, the first exit item creates the document header through
     * yeniBelgeOlustur before it is inserted.
     */
    internal var belgeActim = false
    /**
     * Sum of GCMIK in the type 60 document with the same BELGE_NO, loaded by
     * cikisBelgeBilgileriAl; it is the upper limit for an entry document's total and stays 0.0 for
     * exit documents.
     */
    private var cikisBelgeKalemToplam = 0.0
    /**
     * Quantity an item had when it was loaded for editing, subtracted in kalemGuncelle so the old
     * amount is not counted twice against the limit.
     */
    private var duzenlenenKalemMiktar = 0.0
    /**
     * Running GCMIK total of the open entry document, refreshed by stokListesiniGetir only when
     * the type is 61.
     */
    private var girisBelgeKalemToplam = 0.0
    /**
     * Reset to -1.0 at each barcode read and set to weight divided by divisor once a weighed
     * barcode resolves.
     */
    private var hesaplanmisGcMik: Double = 0.0
    private var stockBarcodeAdapter: BarkodUretimGirisCikisAdapter?=null
    internal var stockList: ArrayList<BarkodluVerilerStokVeriler> = ArrayList()

    /**
     * Becomes 1 when the screen runs as type 61; sent as the last argument of ZZ_MOBURT_HAREKET
     * for new items.
     */
    private var gcIslem = -1 //çıkış işlemi
    /**
     * Overwritten in onCreate from the stored value, then used as the BELGE_TIPI filter of the
     * list, total and delete queries and passed to ZZ_MOBURT_HAREKET.
     */
    internal var uretimBelgeTipi = 60 //60 çıkış iĢlemi, 61 giriş işlemi
    private var islemTipiEkleMi = true

    /**
     * Comma-joined STOK_KODU_RECID values of the matching exit document, for example "12,15,40",
     * used in the NOT IN filter of the stock guide.
     */
    private var girisBelgesiStokRecNumaralari: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barkodlu_uretim)

        // Loads stokParam before any barcode is read, since barkodStokBilgileriAl takes its
        // weighed-barcode defaults from it.
        StokParamOku(stokParam)

        // Any stored value other than 61 keeps the exit title and gcIslem -1, though
        // uretimBelgeTipi still holds that value.
        uretimBelgeTipi = KayitliVeriInt("UretimBelgeTipi")
        title = "Üretime Çıkış Kaydı"
        // Entry documents are only picked from the guide, never started here, so the new document
        // button is hidden.
        if (uretimBelgeTipi == 61) {
            gcIslem = 1
            title = "Üretime Giriş Kaydı"
            BtnYeniBelge.visibility = View.GONE
        }

        // Three decimals for quantities; starting empty leaves the weight or typed amount as the
        // only value.
        GCMIK.setDecimal(3)
        GCMIK.setString("")


        val belgeBaslikInvisibleList = ArrayList<String>()
        belgeBaslikInvisibleList.add("REC_USERID")
        // The guide lists only documents whose REC_USERID is the current app user, newest number
        // first, with the REC_USERID column hidden.
        BtnBelgeNo.setBtSQL("SELECT * FROM ZZ_MOBURT_VIEWBELGEREHBER WHERE REC_USERID = ${appInfo.getAppUserID()} ORDER BY BELGE_NO DESC")
        BtnBelgeNo.baslikInvisibleList = belgeBaslikInvisibleList

        /**
         * Belgeye Giriş
         */
        BtnBelgeNo.setBitekBtEventListener(AfterGuideListener())

        // This button only resets the screen; unlike AfterClickListener it does not fetch a
        // document number.
        BtnYeniBelge.setBitekBtEventListener(object : BitekBtEventListener {
            override fun BtAfterClick() {
                yeniBelgeOncesiEkranıAyarla()
            }
        })

        /**
         * Belgeye Başla
         */
        BtnBelgeyeGiris.setBitekBtEventListener(object : BitekBtEventListener {
            override fun BtAfterClick() {
                // A typed description is written to the header before switching to item entry. The
                // else message always reads the field name plus "Boş Olamaz!", because the inner
                // check repeats the outer one.
                if (BELGE_NO.BtDataText().isNotEmpty()) {

                    if (ACIKLAMA.BtDataText().isNotEmpty())
                        belgeAciklamaGuncelle()// açıklama eklenmiş ise düzeltilmiş olarak güncelleniyor.

                    afterBelgeUstBilgiAl()

                } else
                    BtMes((if (BELGE_NO.BtDataText().isEmpty()) "Belge Numarası alanı\n" else "") + "Boş Olamaz!");
            }
        })

        // After a stock is picked from the guide, its name is filled from GetStokAdi.
        BtnStokKodu.setBitekBtEventListener(object : BitekBtEventListener {
            override fun BtAfterGuide() {
                if (STOK_KODU.BtDataText().isNotEmpty())
                    STOK_ADI.setText(GetStokAdi(STOK_KODU.BtDataText()))
            }
        })

        /**
         * Miktar Ekleme Butonu
         */
        BtnGcmikEkle.setBitekBtEventListener(BarkodluUretimBtListener(this))

        // Changes start a barcode lookup only while barkodOkudum is already true; otherwise the
        // text waits for Enter or the add button.
        STOK_KODU.setBtEditEventListener(object : BtEditEventListener {
            override fun BtAfterChange() {
                if (barkodOkudum)
                    barkodStokBilgileriAl()
            }
        })

        // On Enter release, a 12- or 13-character code is marked as scanned; other lengths still
        // reach barkodStokBilgileriAl, which then warns only if barkodOkudum was already true.
        // Returning true consumes the key.
        STOK_KODU.setOnKeyListener({ _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                klavyeKapat()
                if (STOK_KODU.BtDataText().length == 12 || STOK_KODU.BtDataText().length == 13)
                    barkodOkudum = true
                barkodStokBilgileriAl()
                true
            } else
                false
        })

        // Long press opens the edit/delete dialog for the item at that position in stockList.
        lvUretimKalem.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
            kalemSilmeİslemleri(position)
            true
        }

    }

    /**
     * Reuses the invoice-movement menu: print is always hidden, and delete is hidden for entry
     * documents.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.fatura_hareket_menu, menu)

        if (menu != null) {
            menu.findItem(R.id.menu_yazdir).isVisible = false
            if (uretimBelgeTipi == 61)
                menu.findItem(R.id.menu_sil).isVisible = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Deleting a document needs a number, an empty stockList and an existing header row in
        // TBLURTURETIMSONUSB; each failed check returns false without deleting.
        if (item!!.itemId == R.id.menu_sil) {
            if (BELGE_NO.BtDataText().isEmpty())
                return false

            if (stockList.size != 0) {
                ToastMessage("Kalemi Olan Belge Silinemez!")
                return false
            }

            val usedBelgeNoDB: BtQuery = BtQuery()
            usedBelgeNoDB.setBtUseWebServis(true)
            usedBelgeNoDB.getSQL().setText("SELECT BELGE_NO FROM TBLURTURETIMSONUSB WHERE BELGE_NO = ${BELGE_NO.SQLText()}")
            usedBelgeNoDB.Open()

            // Blocks the UI thread until the web service answers.
            while (!usedBelgeNoDB.getServiceCheck())
                Thread.sleep(50)

            if (usedBelgeNoDB.Found())
                Sor("Onay", "Belge Silinecek Emin misiniz?", null, object : BtMesEventListener {
                    override fun BtMesEvetClick() {
                        val belgeSilDb: BtQuery = BtQuery()
                        belgeSilDb.setBtUseWebServis(true)
                        belgeSilDb.zzTableName = "TBLURTURETIMSONUSB"
                        belgeSilDb.zzWhereStr = "WHERE BELGE_NO = ?"
                        belgeSilDb.zzWhereParams.add(BELGE_NO.BtDataText())
                        belgeSilDb.Delete()
                        while (!belgeSilDb.getServiceCheck())
                            Thread.sleep(50)
                        // After the confirmed delete has finished, the screen goes back to its
                        // empty start state.
                        yeniBelgeOncesiEkranıAyarla()
                    }
                })
            else
                return false
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * For an entry document, reads the type 60 document with the same number: its stock IDs and
     * its GCMIK total. When that document has no items, it shows a message whose OK closes the
     * screen, and returns false. Called on the worker thread started by AfterGuideListener.
     */
    internal fun cikisBelgeBilgileriAl(): Boolean {
        val cikisBelgesiDB: BtQuery = BtQuery()
        cikisBelgesiDB.setBtUseWebServis(true)
        cikisBelgesiDB.getSQL().setText("SELECT STOK_KODU_RECID FROM TBLSTOKHR WHERE BELGE_TIPI = 60 AND BELGE_NO = ${BELGE_NO.SQLText()}")
        cikisBelgesiDB.Open()
        while (!cikisBelgesiDB.getServiceCheck())
            Thread.sleep(50)
        if (cikisBelgesiDB.Found()) {
            if (cikisBelgesiDB.Found()) {
                girisBelgesiStokRecNumaralari = ""
                cikisBelgesiDB.First()
                // Builds a list with a trailing comma, for example rows 12 and 15 give "12,15,".
                for (i in 0 until cikisBelgesiDB.RecordCount()) {
                    girisBelgesiStokRecNumaralari += cikisBelgesiDB.FieldByName("STOK_KODU_RECID").AsString() + ","
                    cikisBelgesiDB.Next()
                }
            }

            val cikisBelgesiToplamKalemDb: BtQuery = BtQuery()
            cikisBelgesiToplamKalemDb.setBtUseWebServis(true)
            cikisBelgesiToplamKalemDb.getSQL().setText("SELECT SUM(GCMIK) AS TOPLAM FROM TBLSTOKHR WHERE BELGE_TIPI = 60 AND BELGE_NO = ${BELGE_NO.SQLText()}")
            cikisBelgesiToplamKalemDb.Open()

            while (!cikisBelgesiToplamKalemDb.getServiceCheck())
                Thread.sleep(50)
            if (cikisBelgesiToplamKalemDb.Found())
                this.cikisBelgeKalemToplam = cikisBelgesiToplamKalemDb.FieldByName("TOPLAM").AsFloat()
            // Cuts the trailing comma, so "12,15," becomes "12,15".
            girisBelgesiStokRecNumaralari = girisBelgesiStokRecNumaralari.substring(0, girisBelgesiStokRecNumaralari.length - 1)
            // The stock guide then offers only stocks whose REC_NO is not among the exit
            // document's stock IDs.
            BtnStokKodu.setBtSQL("SELECT STOK_KODU, STOK_ADI FROM TBLSTOKSB WHERE REC_NO NOT IN ($girisBelgesiStokRecNumaralari)")
            println("girisBelgesiStokRecNumaralari $girisBelgesiStokRecNumaralari")
            println("kalemToplam $cikisBelgeKalemToplam")
        } else {
            BtMes("Belgede Kalem Bulunamadı !", null, null, object : BtMesEventListener {
                override fun BtMesTamamClick() {
                    finish()
                }

            })
            return false
        }
        return true
    }

    /**
     * Returns the screen to its start state: header fields cleared, item panel closed and not
     * openable, stock entry enabled, and the list emptied and rebound to a fresh adapter with its
     * height recomputed. Used before a new document and after a document delete.
     */
    internal fun yeniBelgeOncesiEkranıAyarla() {
        //Üretim Üst Panel alanları boşaltılıyor
        PnlUretimUst.BtClearValues(R.id.GCMIK)

        //Üretim Kalem Alanı kapatılıyor
        PnlUretimKalem.btOpenable = false
        PnlUretimKalem.btOpened = false
        PnlUretimKalem.Close()

        stockList.clear()

        barkodOkudum = false

        PnlUretimKalem.BtClearValues() //Bu panelde olan bütün textboxlar boşaltılıyor

        STOK_KODU.setBtEnable(true)
        BtnStokKodu.setBtEnabled(true)
        BtnStokKoduBarkod.setBtEnabled(true)

        STOK_KODU.requestFocus()

        llKalemUstBar.visibility = View.GONE //Kalem üst barı gizleniyor.

        stockBarcodeAdapter = BarkodUretimGirisCikisAdapter(this@BarkodluUretim, stockList)
        lvUretimKalem.adapter = stockBarcodeAdapter

        lvUretimKalem.layoutParams = setListViewHeightBasedOnChildren(lvUretimKalem)
    }

    /**
     * Shows a titleless dialog for one item. Edit copies the item into the entry fields, with
     * REC_NO set so kalemKaydet routes to kalemGuncelle, and locks stock selection and the list.
     * Delete goes through kalemSil. position indexes stockList as it was at the long press.
     */
    private fun kalemSilmeİslemleri(position: Int) {
        val builder = AlertDialog.Builder(this)
        val viewInflated = layoutInflater.inflate(R.layout.barkodlu_uretim_kalem_secenek, null)
        val dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setView(viewInflated)

        val btnKalemDuzenle: Button = viewInflated.findViewById(R.id.btnKalemDuzenle)
        btnKalemDuzenle.setOnClickListener {
            REC_NO.SetText(stockList[position].recNo.toString())
            STOK_KODU.SetText(stockList[position].stokKodu)
            STOK_ADI.SetText(stockList[position].stokAdi)
            GCMIK.SetText(stockList[position].miktar)
            // Keeps the pre-edit quantity for the limit check in kalemGuncelle.
            duzenlenenKalemMiktar = GCMIK.GetAsFloat()
            GCMIK.requestFocus()
            STOK_KODU.setBtEnable(false)
            BtnStokKodu.setBtEnabled(false)
            BtnStokKoduBarkod.setBtEnabled(false)

            lvUretimKalem.isEnabled = false

            dialog.dismiss()
        }

        val btnKalemSil: Button = viewInflated.findViewById(R.id.btnKalemSil)
        btnKalemSil.setOnClickListener {
            // kalemSil matches OKUTULAN_BARKOD against the item's stock code.
            kalemSil(stockList[position].stokKodu)
            dialog.dismiss()
        }

        dialog.show()

    }

    /**
     * Reads the header description for the current number and writes it to ACIKLAMA through
     * runOnUiThread, because it runs on AfterGuideListener's worker thread.
     */
    internal fun belgeAciklamaGetir() {
        val aciklamaBilgiseDB: BtQuery = BtQuery()
        aciklamaBilgiseDB.setBtUseWebServis(true)
        aciklamaBilgiseDB.getSQL().setText("SELECT ACIKLAMA FROM TBLURTURETIMSONUSB WHERE BELGE_NO = ${BELGE_NO.SQLText()}")
        aciklamaBilgiseDB.Open()

        while (!aciklamaBilgiseDB.getServiceCheck())
            Thread.sleep(50)

        if (aciklamaBilgiseDB.Found()) {
            val aciklama = aciklamaBilgiseDB.FieldByName("ACIKLAMA").AsString()
            runOnUiThread { ACIKLAMA.SetText(aciklama) }
        }
    }

    /**
     * Writes ACIKLAMA, the update time and the user into the header row of BELGE_NO; the user name
     * gets the 'AtikERP_' prefix, as in the other updates.
     */
    private fun belgeAciklamaGuncelle() {
        val aciklamaDb: BtQuery = BtQuery()
        aciklamaDb.setBtUseWebServis(true)
            aciklamaDb.getSQL().setText("UPDATE TBLURTURETIMSONUSB " +
                    "SET ACIKLAMA = ${ACIKLAMA.SQLText()} " +
                    ",REC_UPDATE = GETDATE() " +
                    ",REC_UPUSERID = ${appInfo.getAppUserID()} ,REC_UPUSERNAME = 'AtikERP_${appInfo.getAppUserName()}' " +
                    "WHERE BELGE_NO = ${BELGE_NO.SQLText()}")
            aciklamaDb.Open()

        while (!aciklamaDb.getServiceCheck())
            Thread.sleep(50)

    }

    /**
     * Saves a changed quantity for an item loaded via edit, by its REC_NO. For entry documents the
     * new total is the current total minus the old quantity plus the new one: with exit 100, entry
     * 90, old 20 and new 25, 100 - (90 + 25 - 20) = 5 is allowed, while a new value of 40 gives
     * -10 and is rejected.
     */
    internal fun kalemGuncelle(recNo: String) {
        val control: Boolean = cikisBelgeKalemToplam - ((girisBelgeKalemToplam + GCMIK.GetAsFloat()) - duzenlenenKalemMiktar) < 0

        if (uretimBelgeTipi == 61 && control) {
            belgeMiktarAsimi(cikisBelgeKalemToplam)
            STOK_KODU.requestFocus()
            return
        }

        val kalemGuncelleDb: BtQuery = BtQuery()
        kalemGuncelleDb.setBtUseWebServis(true)
        kalemGuncelleDb.getSQL()
            .setText("UPDATE TBLSTOKHR SET " +
                    "GCMIK = ${GCMIK.SQLText()} " +
                    ",REC_UPDATE = GETDATE() " +
                    ",REC_UPUSERID = ${appInfo.getAppUserID()} ,REC_UPUSERNAME = 'AtikERP_${appInfo.getAppUserName()}' " +
                    "WHERE REC_NO = $recNo")
        kalemGuncelleDb.Open()


        while (!kalemGuncelleDb.getServiceCheck())
            Thread.sleep(50)

        // Clearing REC_NO sends the next save to kalemİslemleri instead of an update.
        REC_NO.SetText("")
        PnlUretimKalem.BtClearValues()
        STOK_KODU.requestFocus()
        klavyeKapat()

        STOK_KODU.setBtEnable(true)
        BtnStokKodu.setBtEnabled(true)
        BtnStokKoduBarkod.setBtEnabled(true)
        // The reload also refreshes girisBelgeKalemToplam for the next limit check.
        stokListesiniGetir()

    }

    /**
     * Asks stored procedure PrgProcBtMasBelgeNo for a new number, passing the user ID formed
     * through BasinaEkle as the terminal code. Returns that number, or clears BELGE_NO and returns
     * "" when no row comes back.
     */
    internal fun yeniBelgeNumarasiniAl(): String {
        val belgeNoDbYazar: BtQuery = BtQuery()
        val sTermialKodu: String = BasinaEkle(appInfo.getAppUserID().toString(), 3, '0')

        belgeNoDbYazar.setBtUseWebServis(true)
        belgeNoDbYazar.getSQL().setText(
            "DECLARE @BELGE_NO VARCHAR(20) \n" +
                    "EXEC PrgProcBtMasBelgeNo 'US0','','','H','MOB','$sTermialKodu',@BELGE_NO OUTPUT " +
                    "SELECT @BELGE_NO AS BELGE_NO"
        )
        belgeNoDbYazar.Open()
        while (!belgeNoDbYazar.getServiceCheck())
            Thread.sleep(50)

        if (belgeNoDbYazar.Found()) {
            val kayitliBelgeNo: String = belgeNoDbYazar.FieldByName("BELGE_NO").AsString()
            ToastMessage("Belge Numarası Oluşturuldu", 0)
            return kayitliBelgeNo
        }
        BELGE_NO.SetText("")
        return ""
    }

    /**
     * Creates the header row through ZZ_MOBURT_USTBILGI with user, version, branch and
     * description, then puts the returned BELGE_NO in the field; with no row the field keeps its
     * old value.
     */
    private fun yeniBelgeOlustur() {
        val yeniBelgeDb: BtQuery = BtQuery()
        yeniBelgeDb.setBtUseWebServis(true)
        yeniBelgeDb.getSQL().setText(
            "EXEC ZZ_MOBURT_USTBILGI ${appInfo.getAppUserID()}, '${appInfo.getAppUserName()}'," +
                    "'${appInfo.getVersiyon()}', ${appInfo.getAppSube_Kodu()}, ${ACIKLAMA.SQLText()}"
        )
        yeniBelgeDb.Open()

        while (!yeniBelgeDb.getServiceCheck())
            Thread.sleep(50)

        if (yeniBelgeDb.Found()) {
            ToastMessage("Belge Oluşturuldu", 0)
            val belgeNo = yeniBelgeDb.FieldByName("BELGE_NO").AsString()
            BELGE_NO.SetText(belgeNo)
        }
    }

    /**
     * Switches from header to item entry on the UI thread: header panel closed, item panel made
     * openable and opened, fields cleared and stock entry enabled.
     */
    internal fun afterBelgeUstBilgiAl() {
        runOnUiThread {
            PnlUretimUst.btOpened = false
            PnlUretimUst.Close()

            PnlUretimKalem.btOpenable = true
            PnlUretimKalem.btOpened = true
            PnlUretimKalem.Open(true)

            barkodOkudum = false
            PnlUretimKalem.BtClearValues()
            STOK_KODU.requestFocus()
            klavyeKapat()

            STOK_KODU.requestFocus()
            STOK_KODU.setBtEnable(true)
            BtnStokKodu.setBtEnabled(true)
            BtnStokKoduBarkod.setBtEnabled(true)
        }
    }

    /**
     * Loads all items of the current number and type from TBLSTOKHR joined with TBLSTOKSB into a
     * new list first, then swaps it into stockList on the UI thread, so the adapter is only handed
     * the complete list. For type 61 it also refreshes girisBelgeKalemToplam.
     */
    internal fun stokListesiniGetir() {
        val yeniListe: ArrayList<BarkodluVerilerStokVeriler> = ArrayList()
        val stokListesiDb: BtQuery = BtQuery()
        stokListesiDb.setBtUseWebServis(true)
        stokListesiDb.getSQL().setText(
            "SELECT\n" +
                    " SHR.REC_NO AS REC_NO\n" +
                    ",SSB.STOK_KODU AS STOK_KODU\n" +
                    ",SSB.STOK_ADI AS STOK_ADI\n" +
                    ",SHR.GCMIK AS MIKTAR\n" +
                    ",SHR.GCADET\n" +
                    "FROM\n" +
                    "TBLSTOKHR SHR\n" +
                    "INNER JOIN TBLSTOKSB SSB  ON SHR.STOK_KODU_RECID = SSB.REC_NO\n" +
                    "WHERE BELGE_NO = '${BELGE_NO.BtDataText().replace("'", "''")}' AND BELGE_TIPI = $uretimBelgeTipi "
        )
        stokListesiDb.Open()

        while (!stokListesiDb.getServiceCheck())
            Thread.sleep(50)

        if (stokListesiDb.Found()) {
            if (stokListesiDb.Found()) {
                stokListesiDb.First()
                for (i in 0 until stokListesiDb.RecordCount()) {
                    val barkodluStokVeriler = BarkodluVerilerStokVeriler()
                    barkodluStokVeriler.recNo = stokListesiDb.FieldByName("REC_NO").AsInteger()
                    barkodluStokVeriler.stokKodu = stokListesiDb.FieldByName("STOK_KODU").AsString()
                    barkodluStokVeriler.stokAdi = stokListesiDb.FieldByName("STOK_ADI").AsString()
                    barkodluStokVeriler.miktar = stokListesiDb.FieldByName("MIKTAR").AsString()
                    barkodluStokVeriler.gcAdet = stokListesiDb.FieldByName("GCADET").AsString()
                    yeniListe.add(barkodluStokVeriler)
                    stokListesiDb.Next()
                }
            }
        }

        // Only entry documents need their own running total, since only they are checked against
        // the exit total.
        if (uretimBelgeTipi == 61){
            val girisBelgesiToplamKalemDb: BtQuery = BtQuery()
            girisBelgesiToplamKalemDb.setBtUseWebServis(true)
            girisBelgesiToplamKalemDb.getSQL().setText("SELECT\nSUM (GCMIK) AS MIKTAR\nFROM TBLSTOKHR WHERE BELGE_NO = '${BELGE_NO.BtDataText().replace("'", "''")}' AND BELGE_TIPI = $uretimBelgeTipi ")
            girisBelgesiToplamKalemDb.Open()

            while (!girisBelgesiToplamKalemDb.getServiceCheck())
                Thread.sleep(50)

            if (girisBelgesiToplamKalemDb.Found()){
                girisBelgeKalemToplam = girisBelgesiToplamKalemDb.FieldByName("MIKTAR").AsFloat()
                println("girisBelgeKalemToplam $girisBelgeKalemToplam")
            }
        }

        // A new adapter is built on each reload, and the top bar shows only when there are items.
        runOnUiThread({
            stockList.clear()
            stockList.addAll(yeniListe)
            llKalemUstBar.visibility = if (stockList.size > 0) View.VISIBLE else View.GONE
            stockBarcodeAdapter = BarkodUretimGirisCikisAdapter(this@BarkodluUretim, stockList)
            lvUretimKalem.adapter = stockBarcodeAdapter
            lvUretimKalem.layoutParams = setListViewHeightBasedOnChildren(lvUretimKalem)
        })
    }

    /**
     * Resolves a scanned weighed barcode into a stock and a quantity and passes them to
     * kalemİslemleri. It applies only to 12 or 13 characters with weighed mode 'E' in stokParam
     * and barkodOkudum true; every other case ends in barkodUyarı. Unlike most queries here, its
     * two lookups neither enable the web service nor poll getServiceCheck.
     */
    fun barkodStokBilgileriAl() {
        println("barkodStokBilgileriAl girdim")

        val barkodVerisi: String = STOK_KODU.BtDataText()
        println(barkodVerisi)
        val okutulanBarkod: String = STOK_KODU.BtDataText()
        // -1.0 marks that no weight has been computed for this read yet.
        hesaplanmisGcMik = -1.0


        if ((okutulanBarkod.length == 12 || okutulanBarkod.length == 13) && stokParam.rec_TARTILI_UYGULAMASI == 'E' && barkodOkudum) {
            // Defaults from stokParam, replaced below by any matching TBLSTOKREFERANSGRUP row.
            var tartiliBaslangic = stokParam.rec_TARTILI_BASLANGIC
            var cd = stokParam.rec_TARTILI_CD == 'E'
            var tartiliKodUzunluk: Int = stokParam.rec_TARTILI_KOD_UZUNLUK
            var tartiliBolen: Double = stokParam.rec_TARTILI_BOLEN.toDouble()

            var terImi = 0

            // Reads every scale group (TERAZI_DURUMU=1) with its prefix, check-digit flag, divisor
            // and code length, aliased to the stokParam names.
            val stToWs: BtQuery = BtQuery()
            stToWs.getSQL().setText("SELECT BARKOD_SINIFI AS TARTILI_BASLANGIC,BARKOD_SAYACTAN AS TARTILI_CD,BARKOD_SAYAC AS TARTILI_BOLEN,BARKOD_UZUNLUK AS TARTILI_KOD_UZUNLUK  FROM TBLSTOKREFERANSGRUP WHERE TERAZI_DURUMU=1")
            stToWs.Open()

            if (stToWs.Found()) {
                if (stToWs.Found()) {
                    stToWs.First()
                    for (i in 0 until stToWs.RecordCount()) {
                        var sBar = stToWs.FieldByName("TARTILI_BASLANGIC").AsString()
                        // A group applies when the barcode starts with its prefix; if several
                        // match, the last row read wins, since each match overwrites the values.
                        if (sBar == okutulanBarkod.substring(0, sBar.length)) {
                            cd = stToWs.FieldByName("TARTILI_CD").AsString() == "1"
                            tartiliKodUzunluk = stToWs.FieldByName("TARTILI_KOD_UZUNLUK").AsInteger()
                            // A divisor of 0 or less falls back to the stokParam divisor, so the
                            // weight is never divided by zero from this table.
                            tartiliBolen = stToWs.FieldByName("TARTILI_BOLEN").AsFloat().takeIf { it > 0 } ?: stokParam.rec_TARTILI_BOLEN.toDouble()
                            // -1 drops the final check digit from the weight part.
                            terImi = if (cd) -1 else 0
                            tartiliBaslangic = sBar
                        }
                        stToWs.Next()
                    }
                }
            }
            stToWs.Close()

            // An empty prefix means no weighed prefix is set, so the read ends in the warning.
            if (tartiliBaslangic.isNotEmpty()) {
                val barkodStartsWithRef: Boolean = tartiliBaslangic == okutulanBarkod.substring(0, tartiliBaslangic.length)
                if (barkodStartsWithRef) {

                    // Applied again so a stokParam check-digit flag also trims the weight when no
                    // group matched.
                    terImi = if (cd) -1 else terImi


                    println("tartılı uzunluk " + stokParam.rec_TARTILI_KOD_UZUNLUK)

                    // The first tartiliKodUzunluk characters form the product code looked up in
                    // TBLSTOKBARSB.
                    val sStokKodu = barkodVerisi.substring(
                        0,
                        tartiliKodUzunluk
                    );

                    val barkodKontroldb: BtQuery = BtQuery()
                    barkodKontroldb.getSQL().setText("SELECT STOK_KODU_RECID FROM TBLSTOKBARSB WHERE BARKOD = '${sStokKodu.replace("'", "''")}'")
                    barkodKontroldb.Open()

                    if (barkodKontroldb.Found()) {
                        // The weight digits run from the end of the code to the end of the
                        // barcode, one shorter when terImi is -1. Example: "2712345012507" with
                        // code length 7 and check digit on gives code "2712345" and weight "01250"
                        // = 1250.0; with divisor 1000 the quantity is 1.25.
                        val sGcmik = barkodVerisi.substring(sStokKodu.length, barkodVerisi.length + terImi);
                        val barkodTartisi = sGcmik.toDouble()
                        println("barkodTartisi $barkodTartisi")

                        hesaplanmisGcMik = barkodTartisi / tartiliBolen
                        kalemİslemleri(barkodKontroldb.FieldByName("STOK_KODU_RECID").AsInteger(), hesaplanmisGcMik)
                        return

                    } else
                        barkodUyarı()
                } else
                    barkodUyarı()
            } else
                barkodUyarı()
        } else
         barkodUyarı()
    }

    /**
     * Adds a quantity for one stock to the open document. It raises GCMIK by miktar and GCADET by
     * 1 on the existing row for this number and stock, or inserts a row through ZZ_MOBURT_HAREKET;
     * then it reloads the list and clears the entry fields. miktar defaults to -1.0.
     */
    internal fun kalemİslemleri(stokKoduRecID: Int, miktar: Double = -1.0) {
        val kontroldb: BtQuery
        // For entry documents, an exit total minus (entry total + miktar) below zero is rejected:
        // exit 100, entry 80 and miktar 25 give -5, so belgeMiktarAsimi shows and nothing is
        // written.
        val control: Boolean = cikisBelgeKalemToplam - (girisBelgeKalemToplam+miktar) < 0

        if (uretimBelgeTipi == 61 && control) {
            belgeMiktarAsimi(cikisBelgeKalemToplam)
            STOK_KODU.requestFocus()
            return
        }

        kontroldb = BtQuery()
        kontroldb.setBtUseWebServis(true)
        // Matches on number and stock only, not BELGE_TIPI, so reading the same stock again adds
        // to its existing row.
        kontroldb.getSQL()
            .setText("SELECT REC_NO FROM TBLSTOKHR WHERE BELGE_NO = '${BELGE_NO.BtDataText().replace("'", "''")}' AND STOK_KODU_RECID = $stokKoduRecID")
        kontroldb.Open()

        while (!kontroldb.getServiceCheck())
            Thread.sleep(50)

        if (kontroldb.Found()) {
            val gcmikDBGüncelle: String =
                "UPDATE TBLSTOKHR SET GCMIK = GCMIK + $miktar " +
                        ",GCADET = GCADET + 1 " +
                        ",REC_UPDATE = GETDATE() " +
                        ",REC_UPUSERID = ${appInfo.getAppUserID()} ,REC_UPUSERNAME = 'AtikERP_${appInfo.getAppUserName()}' " +
                        "WHERE BELGE_NO = '${BELGE_NO.BtDataText().replace("'", "''")}' " +
                        "AND STOK_KODU_RECID = $stokKoduRecID"

            kalemGcmikGuncelle(gcmikDBGüncelle)

        } else {
            // A lambda, so BELGE_NO is read only when it is called, after yeniBelgeOlustur may
            // have filled it.
            val ekleDbSql = {
            "EXEC ZZ_MOBURT_HAREKET '${BELGE_NO.BtDataText().replace("'", "''")}'," +
                    "${appInfo.getAppUserID()}, '${appInfo.getAppUserName()}'," +
                    "'${appInfo.getVersiyon()}', ${appInfo.getAppSube_Kodu()}, $uretimBelgeTipi, $stokKoduRecID,$miktar,$gcIslem" }

            // Only exit documents create the header here, and only for the first item of a
            // document not opened from the guide.
            if (uretimBelgeTipi == 60) {
                if (stockList.size > 0)
                    kalemEkle(ekleDbSql())
                else {
                    if (!belgeActim) // Yeni Belge Oluştur'a tıklanmadan giriş yapılmış ise önce belge oluşturuluyor
                        yeniBelgeOlustur()

                    kalemEkle(ekleDbSql())
                }
            } else
                kalemEkle(ekleDbSql())
        }
        // Reloading first keeps girisBelgeKalemToplam current for the next read.
        stokListesiniGetir()
        barkodOkudum = false

        PnlUretimKalem.BtClearValues()
        STOK_KODU.requestFocus()
        klavyeKapat()
    }

    /**
     * Shows the exit total as the limit; on OK it clears the item fields and refocuses the stock
     * code.
     */
    private fun belgeMiktarAsimi(miktar: Double) {
        val mesListener = object : BtMesEventListener {
            override fun BtMesTamamClick() {
                PnlUretimKalem.BtClearValues()
                STOK_KODU.requestFocus()
                klavyeKapat()
            }
        }

        BtMes("Üretime Giren Ürün Miktarını Aştınız!\n Miktar = $miktar" , null, null, mesListener)
    }

    /**
     * Runs an insert statement expected to return REC_NO; with no row it falls to barkodUyarı,
     * which only shows while barkodOkudum is set.
     */
    private fun kalemEkle(sqlText: String) {
        val kalemEkleDb: BtQuery = BtQuery()
        kalemEkleDb.setBtUseWebServis(true)
        kalemEkleDb.getSQL()
            .setText(sqlText)
        kalemEkleDb.Open()

        while (!kalemEkleDb.getServiceCheck())
            Thread.sleep(50)

        if (kalemEkleDb.Found())
            println("REC_NOOOO ${kalemEkleDb.FieldByName("REC_NO").AsString()}")
        else
            barkodUyarı()
    }

    /**
     * Runs a quantity update and waits for it; no result is checked.
     */
    private fun kalemGcmikGuncelle(sqlText: String) {
        val gmikGuncelleDb: BtQuery = BtQuery()
        gmikGuncelleDb.setBtUseWebServis(true)
        gmikGuncelleDb.getSQL().setText(sqlText)
        gmikGuncelleDb.Open()

        while (!gmikGuncelleDb.getServiceCheck())
            Thread.sleep(50)
    }

    /**
     * Deletes the rows of this number and type whose OKUTULAN_BARKOD equals the given text, then
     * reloads the list and clears the stock code.
     */
    private fun kalemSil(okutulanBarkod: String) {
        val kalemSilDb: BtQuery = BtQuery()
        kalemSilDb.setBtUseWebServis(true)
        kalemSilDb.getSQL()
            .setText("DELETE TBLSTOKHR WHERE OKUTULAN_BARKOD = '${okutulanBarkod.replace("'", "''")}' AND BELGE_NO = '${BELGE_NO.BtDataText().replace("'", "''")}' AND BELGE_TIPI = $uretimBelgeTipi")
        kalemSilDb.Open()

        while (!kalemSilDb.getServiceCheck())
            Thread.sleep(50)

        stokListesiniGetir()

        barkodOkudum = false
        STOK_KODU.setText("")
    }

    /**
     * Warns with the current stock code only after a scan, and on OK resets the flag and clears
     * the field; for typed codes nothing is shown.
     */
    private fun barkodUyarı() {
        if (barkodOkudum) {
            val mesListener = object : BtMesEventListener {
                override fun BtMesTamamClick() {
                    barkodOkudum = false
                    STOK_KODU.setText("")
                }
            }
            BtMes("Barkod Kodu Bulunamadı! \n ${STOK_KODU.BtDataText()}", null, null, mesListener)
        }
    }

    /**
     * The height is 130 px per item plus the dividers between them: 4 items with 2 px dividers
     * give 4*130 + 2*3 = 526. The width is the full display width.
     */
    private fun setListViewHeightBasedOnChildren(myListView: ListView): LinearLayout.LayoutParams {
        val myListAdapter = myListView.adapter
        // get listview height
        var totalHeight = 0
        val displayMetrics = DisplayMetrics()

        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val windowWidth: Int = displayMetrics.widthPixels

        totalHeight = (myListAdapter.count * 130) + (myListView.dividerHeight * (myListAdapter.count - 1))
        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(windowWidth, totalHeight)
        return params
    }

    /**
     * Hides the soft keyboard of the focused view's window; with nothing focused the token passed
     * is null.
     */
    private fun klavyeKapat() {
        val inputManager: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // hide the keyboard
        inputManager.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Runs the load for a document picked from the guide on a worker thread behind a progress
     * indicator: for entry documents the exit data first, then the description and the item list.
     * Afterwards it switches to item entry and sets belgeActim.
     */
    inner class AfterGuideListener : BitekBtEventListener {
        override fun BtAfterGuide() {

            (appContext as BtAltForm).ProgressStart("Stok Listesi Yükleniyor.")
            Thread(Runnable {
                runBlocking {

                    runBlocking {
                        // Exit data loads before the list so cikisBelgeKalemToplam is set before
                        // the first limit check.
                        if(uretimBelgeTipi==61){
                            cikisBelgeBilgileriAl()
                        }
                        belgeAciklamaGetir()
                    }
                    stokListesiniGetir()
                }
                afterBelgeUstBilgiAl()
                belgeActim=true
                (appContext as BtAltForm).ProgressStop()
            }).start()
        }
    }

    /**
     * Saves the entry fields on the UI thread. A positive REC_NO, set only by the edit option,
     * updates that row; otherwise the stock code's REC_NO from GetStokRecID and GCMIK go to
     * kalemİslemleri. A non-numeric REC_NO counts as 0.
     */
    suspend fun kalemKaydet() {

        runOnUiThread {

            if((findViewById<BtEdit>(R.id.REC_NO).BtDataText().toIntOrNull() ?: 0)>0){
                kalemGuncelle(findViewById<BtEdit>(R.id.REC_NO).BtDataText())
            }else{

                kalemİslemleri( GetStokRecID(findViewById<BtEdit>(R.id.STOK_KODU).BtDataText()),findViewById<BtEdit>(R.id.GCMIK).GetAsFloat())
            }



        }

    }

    /**
     * Fetches a new number: on the UI thread it resets the screen, writes yeniBelgeNumarasiniAl's
     * result into BELGE_NO and focuses ACIKLAMA. Clearing belgeActim makes the first exit item
     * create the header.
     */
    inner class AfterClickListener : BitekBtEventListener {
        override fun BtAfterClick() {

            (appContext as BtAltForm).ProgressStart("Yeni Belge Numarası Alınıyor...")
            Thread(Runnable {
                runBlocking {


                    runOnUiThread {
                        yeniBelgeOncesiEkranıAyarla()

                        findViewById<BtEdit>(R.id.BELGE_NO).SetText( yeniBelgeNumarasiniAl())
                        findViewById<BtEdit>(R.id.ACIKLAMA).requestFocus()

                    }

                }

                belgeActim=false
                ProgressStop()
            }).start()
        }
    }


    /**
     * Confirm-then-delete for one item by REC_NO; after the delete finishes, a message confirms
     * it, and its OK reloads the list and closes the given dialog.
     */
    inner class DeleteClickListener(val position:Int,val dialog: AlertDialog) : View.OnClickListener {

        override fun onClick(v: View?) {

            val onay = object : BtMesEventListener {
                override fun BtMesEvetClick() {

                    val titanSQL = BtQuery()
                    titanSQL.btUseWebServis=true

                    // position indexes stockList as it stood when the listener was created.
                    titanSQL.sql.text="DELETE TBLSTOKHR WHERE REC_NO = ${stockList[position].recNo}"
                    titanSQL.Open()
                    // Wait until the web service has finished the query
                    while (titanSQL.serviceCheck==false) {
                        Thread.sleep(50)
                    }
                    val onay = object : BtMesEventListener {
                        override fun BtMesTamamClick() {

                            stokListesiniGetir()
                            dialog.dismiss()

                        }
                    }
                    BtMes("Kalem silindi.",null,this@BarkodluUretim,onay)
                }

            }

            Sor("Onay","Kalem Silinecek Emin misiniz?",this@BarkodluUretim,onay);

        }
    }
}
