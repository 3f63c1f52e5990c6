/*
 * Lets a user build one stock-movement document of BELGE_TIPI 90 on a three-tab Android screen: a
 * header tab, a grid of stock groups and stocks, and a list of entered lines. onCreate reads user
 * and program parameters, builds the group grid, prepares the next BELGE_NO from TBLNUMMAS and
 * wires every listener. The branch and depot combos are filled on background threads that publish
 * their results through runOnUiThread. The save button runs BelgeOlustur, which inserts the
 * TBLFATSB header and locks it; a stock picked from the grid or found by StokAra then opens the
 * KalemGiris dialog, and StokEkle writes its TBLSTOKHR rows before KalemListe reloads the line
 * list. The grid click handler and StokAdapter share mutable state (stokListe, stokListeTotal,
 * grupListe, onGrup, onGrupTemp), so which list a grid position refers to depends on which adapter
 * was set last.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TabHost
import android.widget.TextView
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.*
import com.obvatia.atikerp.Libs.TFatParam
import com.obvatia.atikerp.Libs.TFatSb_Blok
import com.obvatia.atikerp.Libs.TStokHr_Blok
import com.obvatia.atikerp.adapters.HizliFaturaAdapter
import com.obvatia.atikerp.adapters.HizliFaturaEventListener
import com.obvatia.atikerp.adapters.HizliFaturaGrup
import com.obvatia.atikerp.adapters.HizliFaturaGrupAdapter
import com.obvatia.atikerp.adapters.HizliFaturaKalem
import com.obvatia.atikerp.adapters.HizliFaturaKalemAdapter
import com.obvatia.atikerp.adapters.HizliFaturaKalemAdapterEventListener
import com.obvatia.atikerp.adapters.HizliFaturaStok
import com.obvatia.atikerp.adapters.ListViewAdapter
import com.obvatia.atikerp.adapters.ListViewData
import com.obvatia.bitekmobil.*
import com.obvatia.bitekmobil.BtCheckEventListener
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtQuery
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Screen activity built on BtAltForm; it reads and writes its data only through BtQuery and
 * SQLQuery calls and the views found by id.
 */
class HizliDepoTransfer : BtAltForm() {
    var belgeNo: String = ""
    var evrakNo: String = ""
    var alanSube: Int = 0
    var alanDepo: Int = 0
    var verenSube: Int = 0
    var verenDepo: Int = 0
    var cariKodu: String = ""
    var plasiyerKodu: String = ""
    var tarih: String = ""
    var belgeAciklama: String = ""
    /**
     * REC_NO of the chosen stock. StokEkle takes it from this field rather than from a parameter,
     * writing it as STOK_KODU_RECID on insert and matching on it on update, so it must be set
     * before that call.
     */
    var stokKoduRecId: Int = 0
    /**
     * Quantity that StokEkle writes to GCMIK, and to TESLIM_MIKTAR of the 90 row; on an existing
     * line it becomes the new GCMIK of both rows.
     */
    var stokMiktar : Double = 0.0
    /**
     * Set in onCreate to an UPDATE or INSERT on TBLNUMMAS that records defBelgeNo as MAS_SONNO for
     * the current series; this class only builds the statement.
     */
    var qryText: String = ""
    /**
     * Set together with kalemListStokFiyat by the line-list click handler just before
     * KalemGiris(index, true), which reads both instead of stokListe.
     */
    var kalemListStokKodu: String = ""
    /**
     * Despite the name, it holds the line's GCMIK as text, for example "3.0", and KalemGiris shows
     * it in the TUTAR field.
     */
    var kalemListStokFiyat: String = ""

    internal var stokAdapter: HizliFaturaAdapter? = null
    internal var grupAdapter: HizliFaturaGrupAdapter? = null
    /**
     * True while the grid shows a group adapter. The grid's item click handler does nothing when
     * it is false, because stock clicks go through the stock adapter's own listener.
     */
    internal var onGrup = false
    /**
     * True while the grid shows the filtered tempGrupListe, so a clicked position must be mapped
     * back to grupListe by kod and not used directly.
     */
    internal var onGrupTemp = false
    internal var tempGrupAdapter: HizliFaturaGrupAdapter? = null
    internal var kalemAdapter: HizliFaturaKalemAdapter? = null
    internal var kalemVeriler = ArrayList<HizliFaturaKalem>()
    internal var grupListe = ArrayList<HizliFaturaGrup>()
    internal val tempGrupListe = ArrayList<HizliFaturaGrup>()
    internal var stokListe = ArrayList<HizliFaturaStok>()
    /**
     * Cache of group stock lists keyed by group aciklama. It is filled only by online loads in
     * StokListe, read when offline or when a load finds nothing, and searched by GetStokTotal and
     * GetStokTotalBarkod.
     */
    internal var stokListeTotal = HashMap<String, ArrayList<HizliFaturaStok>>()

    /**
     * Aciklama of each group whose stocks were put into stokListeTotal; duplicates are added if a
     * group is loaded again.
     */
    private var grupListeYuklenen = ArrayList<String>()

    /**
     * This field and the widget fields below are rebound to the newest dialog's views on each
     * KalemGiris call; reading any of them before the first dialog opens throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var GCMIK : BtEdit
    internal lateinit var STOK_KODU: BtEdit
    internal lateinit var STOK_ADI: BtEdit
    internal lateinit var KDV_ORANI: BtEdit
    internal lateinit var STOK_BF: BtEdit
    internal lateinit var ISK_TIP1: BtComboBox
    internal lateinit var ISK_TIP2: BtComboBox
    internal lateinit var ISK_TIP3: BtComboBox
    internal lateinit var ISK_TIP4: BtComboBox
    internal lateinit var SATRISK1: BtEdit
    internal lateinit var SATRISK2: BtEdit
    internal lateinit var SATRISK3: BtEdit
    internal lateinit var SATRISK4: BtEdit
    internal lateinit var TUTAR: BtEdit
    internal lateinit var STOK_NF: BtEdit

    internal lateinit var CARIHR_REC_NO: BtEdit
    internal lateinit var REC_NO: BtEdit

    internal lateinit var STOK_UYGULANAN_ISKONTO: BtEdit
    internal lateinit var SATIR_ARA_TUTAR: BtEdit
    internal lateinit var SATIR_KDV_TUTAR: BtEdit
    internal lateinit var SATIR_TOPLAM: BtEdit
    internal lateinit var GENEL_TOPLAM: BtEdit

    internal lateinit var EVRAK_NO: BtEdit

    internal lateinit var PnlKalem: BtPanel

    internal lateinit var BELGE_TIPI: BtComboBox
    internal lateinit var GCKOD: BtComboBox
    internal lateinit var TUTAR_L: BtLabel

    /**
     * The combo strings below hold pipe-separated lists that each start with "|", for example
     * "|A|B" for names with a parallel "|1|2" for codes. The fill threads write them while holding
     * the activity's monitor.
     */
    private var comboSubeItem = ""
    private var comboSubeEx = ""

    private var comboVerenDepoItem = ""
    private var comboVerenDepoEx = ""

    private var comboAlanDepoItem = ""
    private var comboAlanDepoEx = ""

    /**
     * Filled by FatBelgeParamOku for document type 90; supplies Rec_ModulSeri, the numbering
     * flags, and the Rec_FIYAT_YERI and Rec_FIYAT_KODU used by StokAra.
     */
    val ASFatPrm = TFatParam()
    var FatSb_Row : TFatSb_Blok = TFatSb_Blok()
    var Sthar_Row : TStokHr_Blok = TStokHr_Blok()
    var Sthar_List = ArrayList<TStokHr_Blok>()

    /**
     * Number prepared in onCreate from TBLNUMMAS and shown in BELGE_NO; later queries read the
     * BELGE_NO edit, not this field.
     */
    var defEvrakNo = ""
    var defBelgeNo = ""
    /**
     * Column of TBLSTOKSB that assigns stocks to grid groups; referansTablo is the table whose KOD
     * and ACIKLAMA describe those groups.
     */
    internal var referansKodu = ""
    private var referansTablo = ""

    /**
     * Starts true and becomes false only when a TBLMOBKULYETKI row exists with a value other than
     * "E"; a missing row leaves it true.
     */
    var onlineAktarimMi = true

    /**
     * When it equals "I", stock lists keep only stocks whose balance in the VEREN_DEPO depot is
     * above zero; any other value keeps all stocks.
     */
    var eksiBakiyeIslem = ""

    /**
     * Runs the setup in a fixed order. Parameters and numbering come first, then the reference
     * column and table that the group queries need, then the tabs, the listeners and the combo
     * fills, because later steps read values set by earlier ones.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hizli_depo_transfer)
        this.title = "Depo Transfer"

        val qry = BtQuery()
        qry.sql.text = "SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE KULLANICI_NO = ${appInfo.appUserID} AND PARAM = 'ONLINE_AKTARIM_VARMI' AND SUBE_KODU = '${appInfo.appSube_Kodu}'"
        qry.Open()
        // Only an explicit non-"E" value switches online transfer off; no row or "E" keeps the
        // default of true.
        if(qry.Found() && qry.FieldByName("VALUE_STR").AsString() != "E"){
            onlineAktarimMi = false
        }

        findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)

        // Must run before EvrakNumarasiOlustur and before the BELGE_NO prefix is built, because
        // both read values that this call puts into ASFatPrm.
        FatBelgeParamOku(ASFatPrm, 90)
        EvrakNumarasiOlustur(90,true, ASFatPrm.Rec_OTOMATIK_NUMARA, ASFatPrm.Rec_NUMARA_BOY)
        evrakNo = "$Unit"

        // Falls back to GRUP_KODU and TBLSTOKGRUP when the table mapped from the configured column
        // is not available locally, so the group queries below always have a table to read.
        referansKodu = GetReferansKodu()
        referansTablo = GetReferansTablo(referansKodu)
        if (!TabloLokalKontrol(referansTablo)){
            referansKodu= "GRUP_KODU"
            referansTablo= "TBLSTOKGRUP"
        }

        val q = BtQuery()
        // This query goes through the web service. The loop below blocks the calling thread in 50
        // ms steps until serviceCheck turns true, so onCreate waits for the reply before going on.
        q.setBtUseWebServis(true)
        q.sql.text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM LIKE '%EKSI_BAKIYEDEISLEM%' AND  MODUL = 'FAT90' AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        q.Open()
        while (!q.serviceCheck) {
            Thread.sleep(50)
        }

        // With no matching parameter row, eksiBakiyeIslem stays "" and no stock is filtered by
        // balance.
        if(q.Found()){
            eksiBakiyeIslem = q.FieldByName("VALUE_STR").AsString()
        }

        val host = findViewById<TabHost>(R.id.tabHostDepo)
        host.setup()

        var spec = host.newTabSpec("Bilgiler")
        spec.setContent(R.id.UstBilgi)
        spec.setIndicator("Bilgiler")
        host.addTab(spec)

        spec = host.newTabSpec("Ürünler")
        spec.setContent(R.id.StokListesi)
        spec.setIndicator("Ürünler")
        host.addTab(spec)

        spec = host.newTabSpec("Kalem Listesi")
        spec.setContent(R.id.KalemListesi)
        spec.setIndicator("Kalem Listesi")
        host.addTab(spec)

        // Selects tabs 1 and 2 once each and marks their content invisible before returning to tab
        // 0, so only the header tab is shown at start; TabHost makes a tab's content visible again
        // when that tab is selected.
        host.setCurrentTab(1)
        host.currentView.visibility = View.INVISIBLE
        host.setCurrentTab(2)
        host.currentView.visibility = View.INVISIBLE
        host.setCurrentTab(0)

        // Two nested confirmations: a yes to the first asks whether to open the log, and either
        // answer to the second returns RESULT_OK with belgeNo and onlineAktarimMi, plus "logAc"
        // only on yes. A no to the first does nothing.
        findViewById<Button>(R.id.btnBelgeTamamla).setOnClickListener {
            Sor(mesaj = "Belge Onaylansın Mı?", mListener = object : BtMesEventListener { override fun BtMesEvetClick() {
            Sor(mesaj = "Log Sayfası Açılmasını İstiyor Musunuz?", mListener = object : BtMesEventListener {
                override fun BtMesEvetClick() = belgeOnay(true)
                override fun BtMesHayirClick() = belgeOnay(false)
                fun belgeOnay(logAc: Boolean) {
            val returnIntent = Intent()
            if (logAc) {
                returnIntent.putExtra("logAc", true)
            }
            returnIntent.putExtra("belgeNo", belgeNo)
            returnIntent.putExtra("onlineAktarim", onlineAktarimMi)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
                } }) } })
        }

        // Deletes the TBLFATSB header and all TBLSTOKHR rows carrying the BELGE_NO shown on
        // screen, then replaces this screen with a fresh instance, which computes its number again
        // from TBLNUMMAS.
        findViewById<Button>(R.id.btnBelgeIptal).setOnClickListener{
            val qry = BtQuery()
            qry.sql.text = "DELETE FROM TBLFATSB WHERE BELGE_NO = '${SqlMetin(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())}'"
            qry.Open()

            val qry2 = BtQuery()
            qry2.sql.text = "DELETE FROM TBLSTOKHR WHERE BELGE_NO = '${SqlMetin(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())}'"
            qry2.Open()

            ToastMessage("Belge Silindi...")

            val intent = Intent(appContext, HizliDepoTransfer::class.java)
            finish()
            startActivity(intent)

        }

        // Builds grupListe in KOD_SIRA_NO order, with NULL treated as 0. Each group code runs its
        // own TBLSTOKSB query, and the group is kept only when at least one stock carries that
        // code, so empty groups never reach the grid.
        val qry2 = SQLQuery("SELECT ACIKLAMA, KOD, IFNULL(KOD_SIRA_NO, 0) AS KOD_SIRA_NO FROM $referansTablo ORDER BY IFNULL(KOD_SIRA_NO, 0)")
        if (qry2.Found()) {

            if (qry2.Found()) {
                qry2.First()

                for (i in 0 until qry2.RecordCount()) {
                    val newGrup = HizliFaturaGrup()
                    newGrup.kod = qry2.FieldByName("KOD").AsString()
                    newGrup.aciklama = qry2.FieldByName("ACIKLAMA").AsString()
                    newGrup.kodSiraNo = qry2.FieldByName("KOD_SIRA_NO").AsInteger()

                    val qryStkSB = BtQuery()
                    qryStkSB.sql.text = "SELECT * FROM TBLSTOKSB WHERE IFNULL($referansKodu, '') = '${SqlMetin(newGrup.kod)}'"
                    qryStkSB.Open()
                    if (qryStkSB.RecordCount() > 0) {
                        grupListe.add(newGrup)
                    }

                    qry2.Next()
                }
            }
        }

        // Stocks whose reference column is NULL or empty are reached through a pseudo group with
        // kod "DIGER", which is added last and only when such stocks exist; StokListe matches that
        // kod to the empty value.
        val qry3 = SQLQuery("SELECT STOK_KODU FROM TBLSTOKSB WHERE IFNULL($referansKodu, '') = '' ")
        if (qry3.Found() && qry3.RecordCount() >0) {
            val grup = HizliFaturaGrup()
            grup.kod = "DIGER"
            grup.aciklama = "Diğer"
            grup.kodSiraNo = -1
            grupListe.add(grup)
        }

        val btnBelgeNoRehber = findViewById<BitekBt>(R.id.BtnBelgeNoRehber)
        // The BELGE_NO lookup lists only type-90 documents of the user's branch that have a
        // matching TBLCARISB row.
        btnBelgeNoRehber.BtSQL = "SELECT BELGE_NO,CARI_ADI,TARIH FROM TBLFATSB,TBLCARISB WHERE TBLCARISB.REC_NO = CARI_KODU_RECID AND BELGE_TIPI = 90 AND SUBE_KODU = '${appInfo.appSube_Kodu}' ORDER BY BELGE_NO"

        val stokKoduBarkod = findViewById<ImageButton>(R.id.BtnKatagoriBarkod)
        // Switches the header row between the group label and the barcode input; showing the input
        // also focuses it so a scan goes straight in.
        stokKoduBarkod.setOnClickListener {
            val grupLabel = findViewById<TextView>(R.id.GRUP_KODU)

            if (grupLabel.visibility == View.VISIBLE){
                findViewById<TextView>(R.id.GRUP_KODU).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llStokKoduBarkod).visibility = View.VISIBLE
                findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Focus()
            } else {
                findViewById<TextView>(R.id.GRUP_KODU).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llStokKoduBarkod).visibility = View.GONE
            }
        }

        val btnKaydet = findViewById<Button>(R.id.btnFaturaKayit)
        // The header is inserted only when a cari name is filled in, and a plasiyer name too
        // whenever the plasiyer field is visible; otherwise the user is sent back to tab 0 with a
        // message.
        btnKaydet.setOnClickListener {
            val btncari = findViewById<BtEdit>(R.id.CARI_ADI).BtDataText().length
            val btnplas = findViewById<BtEdit>(R.id.PLASIYER_ADI).BtDataText().length

            if (btncari == 0){
                findViewById<BtEdit>(R.id.CARI_KODU).Focus()
                ToastMessage("Cari Seçiniz...")
                host.currentTab = 0
            } else if (findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible && btnplas == 0 ){
                findViewById<BtEdit>(R.id.PLASIYER_KODU).Focus()
                ToastMessage("Plasiyer Seçiniz...")
                host.currentTab = 0
            } else {
                    BelgeOlustur()
            }

        }

        // Leaving the barcode field runs StokAra with its text. StokAra also calls this listener
        // itself after a choice from its pick list.
        findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).setBtEditEventListener( object :
            BtEditEventListener {
            override fun BtExit() {
                val key = findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).BtDataText()
                StokAra(key)
            }
        })

        // Prefix shape: two-digit year from "yy", then GetMonthFirstDiff of the zero-based month,
        // Rec_ModulSeri, "MOB", and the user id left-padded to three digits, so user 7 ends in
        // "MOB007".
        val monthFirstCharacter = SimpleDateFormat("yy")
        val calendar = Calendar.getInstance()
        val afterYear = monthFirstCharacter.format(calendar.time)
        val month = GetMonthFirstDiff(calendar.get(Calendar.MONTH))
        val totalBelgeNo = afterYear + month + (ASFatPrm.Rec_ModulSeri) + "MOB" + BasinaEkle(appInfo.appUserID.toString(),3,'0')

        val qry2Masno = BtQuery()
        qry2Masno.sql.text = "SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = '${ASFatPrm.Rec_ModulSeri}' AND MAS_SERI = '${totalBelgeNo}'"
        qry2Masno.Open()

        // When the series row has a last number, the four characters after the prefix are read as
        // the counter, raised by one and padded to four digits, so a stored counter of 0041 yields
        // a number ending in 0042. A counter that is not numeric makes toInt throw
        // NumberFormatException.
        if (qry2Masno.Found()){
            if (qry2Masno.FieldByName("MAS_SONNO").AsString().length > 0){
                defBelgeNo = totalBelgeNo + BasinaEkle((GetString(qry2Masno.FieldByName("MAS_SONNO").AsString(), totalBelgeNo.length,4).toInt() + 1).toString(),4,'0')
                qryText = "UPDATE TBLNUMMAS SET MAS_SONNO = '" +  defBelgeNo + "' WHERE MAS_MODUL = '" + ASFatPrm.Rec_ModulSeri + "' AND MAS_SERI = '" + totalBelgeNo + "' "
            } else {
                defBelgeNo = totalBelgeNo + "0001"
                qryText = "UPDATE TBLNUMMAS SET MAS_SONNO = '" +  defBelgeNo + "' WHERE MAS_MODUL = '" + ASFatPrm.Rec_ModulSeri + "' AND MAS_SERI = '" + totalBelgeNo + "' "
            }
        } else {
            // No TBLNUMMAS row for this series yet: numbering starts at 0001 and qryText becomes
            // an INSERT instead of an UPDATE.
            defBelgeNo = totalBelgeNo + "0001"
            qryText = "INSERT INTO TBLNUMMAS (MAS_MODUL,MAS_SERI,MAS_SONNO,REC_VERSION) \n" +
                    " VALUES('${ASFatPrm.Rec_ModulSeri}','${totalBelgeNo}','${defBelgeNo}','ATIKERP_${appInfo.versiyon}')"
        }

        qry2Masno.Close()

        findViewById<BtEdit>(R.id.BELGE_NO).SetText(defBelgeNo)

        // The group adapter uses 121 dp columns and the stock adapter uses 176 dp, so each code
        // path that swaps adapters also resets the column width.
        grupAdapter = HizliFaturaGrupAdapter(appContext as Activity, grupListe)

        val gridView = findViewById<GridView>(R.id.GrdStoklar)
        gridView?.apply{
            columnWidth = DpToPx(121F)
            setAdapter(grupAdapter)
        }
        onGrup = true

        // In group mode a click opens the group's stock list
        findViewById<GridView>(R.id.GrdStoklar).setOnItemClickListener { _, _, position, _ ->
            if (onGrup) {
                // While the filtered list is shown, the position belongs to tempGrupListe and is
                // mapped to the group with the same kod in grupListe. The flag is cleared first,
                // so the next click on the full list uses positions directly.
                if (onGrupTemp) {
                    onGrupTemp = false
                    StokListe(grupListe.indexOfFirst { it.kod == tempGrupListe[position].kod })
                } else {
                    StokListe(position)
                }
            }
        }

        // Tapping the group label always returns the grid to the full group list and ends any
        // filtered or stock view.
        findViewById<TextView>(R.id.GRUP_KODU).setOnClickListener {
            findViewById<TextView>(R.id.GRUP_KODU).text = ""

            val grdStoklar = findViewById<GridView>(R.id.GrdStoklar)
            grdStoklar.columnWidth = DpToPx(121F)
            grdStoklar?.adapter = grupAdapter
            onGrup = true
            onGrupTemp = false
        }

        // Starts in the locked mode. EkranDuzenleme fills the combos again after this, and the
        // check listener switches between mode 0 and mode 1 whenever ISLEM_TIPI changes.
        SubeDepoSecenek(1)

        EkranDuzenleme()
        findViewById<BtCheck>(R.id.ISLEM_TIPI).setBtCheckEventListener(object : BtCheckEventListener {
            override fun BtCheckChange(check: Boolean) {

                if (findViewById<BtCheck>(R.id.ISLEM_TIPI).isChecked) {
                    SubeDepoSecenek(0)
                } else {
                    SubeDepoSecenek(1)
                }
            }

        })

        findViewById<BtEdit>(R.id.CARI_KODU).setBtEditEventListener(object: BtEditEventListener {
            override fun BtAfterChange() {
                CARI_KODUExit(findViewById<BtEdit>(R.id.CARI_KODU))
            }
        })

        findViewById<BtEdit>(R.id.PLASIYER_KODU).setBtEditEventListener(object: BtEditEventListener {
            override fun BtAfterChange() {
                PLASIYER_KODUExit(findViewById<BtEdit>(R.id.PLASIYER_KODU))
            }
        })

        // A change of receiving branch refills ALAN_DEPO with that branch's depots.
        findViewById<BtComboBox>(R.id.ALAN_SUBE).setBtComboBoxEventListener( object : BtComboBoxEventListener {
            override fun BtAfterChange() {
                AlanDepoDoldur()
            }
        })

        // Any tab other than 0 requires a cari name, and a plasiyer name when that field is
        // visible. Setting currentTab back to 0 fires this listener again, and that second call
        // passes because the tab is 0.
        host.setOnTabChangedListener { tabId ->
            if (host.currentTab != 0){
                if (findViewById<BtEdit>(R.id.CARI_ADI).BtDataText().length == 0){
                    ToastMessage("Cari Seçiniz...")
                    host.currentTab = 0
                } else if (findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible && findViewById<BtEdit>(R.id.PLASIYER_ADI).BtDataText().length == 0 ){
                    ToastMessage("Plasiyer Seçiniz...")
                    host.currentTab = 0
                }
            }
        }

    }

    /**
     * Sets up the plasiyer and cari lookups from parameters, then fills all three combos. When
     * PLASIYER_UYGULAMASI is 'E' and the user is linked to a plasiyer, that plasiyer is filled in,
     * saved under KULLANICI_PLASIYER and locked; otherwise the lookup lists every plasiyer.
     * Without 'E', the plasiyer rows are hidden.
     */
    fun EkranDuzenleme(){
        if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E'){

            val qry = BtQuery()
            qry.sql.text = "SELECT PLASIYER_KODU,PLASIYER_ADI FROM TBLPLASIYERSB WHERE PROGRAM_KULLANICI_NO = ${appInfo.appUserID}"
            qry.Open()

            if (qry.Found()){

                findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(qry.FieldByName("PLASIYER_KODU").AsString())
                findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(qry.FieldByName("PLASIYER_ADI").AsString())

                VeriKaydetString(qry.FieldByName("PLASIYER_KODU").AsString(),"KULLANICI_PLASIYER")

                findViewById<BtEdit>(R.id.PLASIYER_KODU).btEnable = false
                findViewById<BitekBt>(R.id.BtnPlasiyerRehber).btEnabled = false

            } else {

                findViewById<BitekBt>(R.id.BtnPlasiyerRehber).BtSQL = "SELECT PLASIYER_KODU,PLASIYER_ADI FROM TBLPLASIYERSB"

            }

        } else {

            findViewById<LinearLayout>(R.id.llPlasiyerKodu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llPlasiyerAdi).visibility = View.GONE

        }

        // Collects the cari types with GRUP_TIPI 1 as a quoted list with a trailing comma, for
        // example "'A','B',"; the GetString call below drops the last character, giving "'A','B'"
        // for the IN clause.
        var caritipi = ""
        val qry0 = SQLQuery("SELECT CARITIPI FROM TBLCARITIP WHERE IFNULL(GRUP_TIPI,0)=1")
        if(qry0.Found()){
            qry0.First()
            for (i in 0..(qry0.RecordCount()-1)) {
                caritipi += "'${qry0.FieldByName("CARITIPI").AsString()}',"
                qry0.Next()
            }
        }
        // With no such types, the cari lookup lists every cari and a message tells the user the
        // types are not defined.
        if (caritipi.length == 0){
            findViewById<BitekBt>(R.id.BtnCariRehber).BtSQL = "SELECT CARI_KODU,CARI_ADI FROM TBLCARISB"
            BtMes("Depo Transfer Cari Tipleri Tanımsız")
        } else {
            val qry = BtQuery()
            var carikodu = ""
            carikodu += " AND CARI_TIPI IN (${GetString(caritipi,0,caritipi.length-1)})"
            findViewById<BitekBt>(R.id.BtnCariRehber).BtSQL = "SELECT CARI_KODU, CARI_ADI, CARI_YETKILI, CARI_IL, CARI_ILCE, CARI_TELEFON, CEP_TELEFON FROM TBLCARISB WHERE 1=1 " + carikodu
        }

        SubeDoldur()
        AlanDepoDoldur()

        VerenDepoDoldur()

    }

    /**
     * Mode 1 disables VEREN_SUBE, VEREN_DEPO and ALAN_SUBE; any other value enables VEREN_DEPO and
     * ALAN_SUBE and leaves VEREN_SUBE as it was. Both paths then refill the combos, and
     * VerenDepoDoldur sets VEREN_DEPO's enabled state again from the user's depot permission, so
     * that result wins.
     */
    fun SubeDepoSecenek(tip : Int){
        if (tip == 1){
            findViewById<BtComboBox>(R.id.VEREN_SUBE).setEnabled(false)
            findViewById<BtComboBox>(R.id.VEREN_DEPO).setEnabled(false)
            findViewById<BtComboBox>(R.id.ALAN_SUBE).setEnabled(false)
            SubeDoldur()
            AlanDepoDoldur()
            VerenDepoDoldur()
            return
        }
        findViewById<BtComboBox>(R.id.VEREN_DEPO).setEnabled(true)
        findViewById<BtComboBox>(R.id.ALAN_SUBE).setEnabled(true)
        SubeDoldur()
        AlanDepoDoldur()
        VerenDepoDoldur()
    }

    /**
     * Joins the CARI_ADI of every row matching the typed code into one string. An empty result
     * clears both fields and shows a message, which also keeps the save button and the tab guard
     * blocked. The sender parameter is not read; the code comes from the view by id.
     */
    fun CARI_KODUExit(sender: BtEdit){

        var cariAdi = ""

        val qry = SQLQuery("SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = '${SqlMetin(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText())}'")
        if (qry.Found()){
            qry.First()
            for (i in 0..(qry.RecordCount() - 1)){
                cariAdi += qry.FieldByName("CARI_ADI").AsString()
                qry.Next()
            }
        }

        if (cariAdi.length == 0){
            findViewById<BtEdit>(R.id.CARI_ADI).Clear()
            findViewById<BtEdit>(R.id.CARI_KODU).Clear()
            BtMes("Cari Kodu Tanımsız")
        } else {
            findViewById<BtEdit>(R.id.CARI_ADI).SetText(cariAdi)
        }
    }

    /**
     * Same lookup as CARI_KODUExit for the plasiyer: an unknown code clears both plasiyer fields
     * and shows a message.
     */
    fun PLASIYER_KODUExit(sender: BtEdit){

        var plasiyerAdi = ""

        val qry = SQLQuery("SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE PLASIYER_KODU = '${SqlMetin(findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText())}'")
        if (qry.Found()){
            qry.First()
            for (i in 0..(qry.RecordCount() - 1)){
                plasiyerAdi += qry.FieldByName("PLASIYER_ADI").AsString()
                qry.Next()
            }
        }

        if (plasiyerAdi.length == 0){
            findViewById<BtEdit>(R.id.PLASIYER_KODU).Clear()
            findViewById<BtEdit>(R.id.PLASIYER_ADI).Clear()
            BtMes("Plasiyer Kodu Tanımsız")
        } else {
            findViewById<BtEdit>(R.id.PLASIYER_ADI).SetText(plasiyerAdi)
        }


    }

    /**
     * VEREN_SUBE always gets only the user's own branch. ALAN_SUBE gets every TBLSUBELER branch on
     * a background thread when ISLEM_TIPI is checked, and otherwise the user's own branch at once.
     * The first name found becomes the selection.
     */
    fun SubeDoldur(){
        var ilksube = ""
        comboSubeItem = ""
        comboSubeEx = ""

        ilksube = GetSubeAdi()
        comboSubeItem += "|${GetSubeAdi()}"
        comboSubeEx += "|${appInfo.appSube_Kodu.toString()}"
        findViewById<BtComboBox>(R.id.VEREN_SUBE).setItems(comboSubeItem)
        findViewById<BtComboBox>(R.id.VEREN_SUBE).setExItems(comboSubeEx)
        findViewById<BtComboBox>(R.id.VEREN_SUBE).SetSelection(ilksube)

        ilksube = ""
        comboSubeItem = ""
        comboSubeEx = ""

        if (findViewById<BtCheck>(R.id.ISLEM_TIPI).isChecked){

            // Holding the activity's monitor makes the fill threads run one at a time. The strings
            // are copied to vals before posting, so the UI update uses this thread's result even
            // if another fill resets the fields later.
            Thread{
                synchronized(this@HizliDepoTransfer) {
                comboSubeItem = ""
                comboSubeEx = ""
                val qry = BtQuery()

                qry.sql.text = "SELECT SUBE_KODU, SUBE_ADI FROM TBLSUBELER"
                qry.Open()
                if (qry.Found()) {
                    qry.First()

                    for (i in 0..(qry.RecordCount() - 1)) {
                        if (ilksube == "")
                            ilksube = qry.FieldByName("SUBE_ADI").AsString()
                        comboSubeItem += "|${qry.FieldByName("SUBE_ADI").AsString()}"
                        comboSubeEx+= "|${qry.FieldByName("SUBE_KODU").AsString()}"

                        qry.Next()
                    }
                }
                qry.Close()

                val items = comboSubeItem
                val exItems = comboSubeEx
                runOnUiThread {
                    findViewById<BtComboBox>(R.id.ALAN_SUBE).setItems(items)
                    findViewById<BtComboBox>(R.id.ALAN_SUBE).setExItems(exItems)
                    findViewById<BtComboBox>(R.id.ALAN_SUBE).SetSelection(ilksube)
                }
                }
            }.start()

        } else {

            ilksube = GetSubeAdi()
            comboSubeItem += "|${GetSubeAdi()}"
            comboSubeEx += "|${appInfo.appSube_Kodu.toString()}"

            findViewById<BtComboBox>(R.id.ALAN_SUBE).setItems(comboSubeItem)
            findViewById<BtComboBox>(R.id.ALAN_SUBE).setExItems(comboSubeEx)
            findViewById<BtComboBox>(R.id.ALAN_SUBE).SetSelection(ilksube)

        }

    }

    /**
     * Reads depots for the branch chosen in ALAN_SUBE when ISLEM_TIPI is checked, and for the
     * user's own branch otherwise. The branch code is read on the calling thread, before the
     * worker thread starts.
     */
    fun AlanDepoDoldur(){

        var ilkdepo = ""

        var subeKodu = findViewById<BtComboBox>(R.id.ALAN_SUBE).BtExDataText()

        if (!findViewById<BtCheck>(R.id.ISLEM_TIPI).isChecked) {
            subeKodu = appInfo.appSube_Kodu.toString()
        }

        Thread {
            synchronized(this@HizliDepoTransfer) {
            comboAlanDepoItem = ""
            comboAlanDepoEx = ""
            val qry = BtQuery()

            // The branch code goes into the SQL unquoted, so it must be a bare number; for branch
            // 3 the query ends in "SUBE_KODU = 3".
            qry.sql.text =
                "SELECT DEPO_KODU, DEPO_ADI  FROM TBLSTOKDEPOSB WHERE SUBE_KODU = $subeKodu "

            qry.Open()
            if (qry.Found()) {
                qry.First()

                for (i in 0..(qry.RecordCount() - 1)) {
                    if (ilkdepo == "")
                        ilkdepo = qry.FieldByName("DEPO_ADI").AsString()
                    comboAlanDepoItem += "|${qry.FieldByName("DEPO_ADI").AsString()}"
                    comboAlanDepoEx += "|${qry.FieldByName("DEPO_KODU").AsString()}"
                    qry.Next()
                }
            }
            qry.Close()

            val items = comboAlanDepoItem
            val exItems = comboAlanDepoEx
            runOnUiThread {
                findViewById<BtComboBox>(R.id.ALAN_DEPO).setItems(items)
                findViewById<BtComboBox>(R.id.ALAN_DEPO).setExItems(exItems)
                findViewById<BtComboBox>(R.id.ALAN_DEPO).SetSelection(ilkdepo)
            }
            }
        }.start()
    }

    /**
     * Fills VEREN_DEPO from the user's ACIK_DEPOLAR permission in the user's branch. A value such
     * as "(1;2)" becomes "1,2" for an IN list, and a single entry disables the combo. With no
     * permission row, or when the listed depots match nothing, every depot of the branch is
     * offered.
     */
    fun VerenDepoDoldur(){
        var ilkdepo = ""
        var kullaniciDepo = ""

        // Kullanıcı Girebileceği Depolar
        val qryde = BtQuery()
        qryde.sql.text ="SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM = 'ACIK_DEPOLAR' AND KULLANICI_NO = ${appInfo.appUserID} AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        qryde.Open()
        if(qryde.Found()){
            kullaniciDepo = qryde.FieldByName("VALUE_STR").AsString()
            kullaniciDepo = kullaniciDepo.replace("(","")
            kullaniciDepo = kullaniciDepo.replace(")","")
            kullaniciDepo = kullaniciDepo.replace(";",",")
            if (BtDelimitter(kullaniciDepo,',').size == 1){
                findViewById<BtComboBox>(R.id.VEREN_DEPO).setEnabled(false)
            } else {
                findViewById<BtComboBox>(R.id.VEREN_DEPO).setEnabled(true)
            }

                // Runs under the same monitor as the other fill threads and posts a snapshot of
                // the strings to the UI thread.
                Thread {
                    synchronized(this@HizliDepoTransfer) {
                    comboVerenDepoItem = ""
                    comboVerenDepoEx = ""
                    val qry = BtQuery()

                    qry.sql.text =
                        "SELECT DEPO_KODU, DEPO_ADI  FROM TBLSTOKDEPOSB WHERE  DEPO_KODU IN (${kullaniciDepo}) AND SUBE_KODU = '${appInfo.appSube_Kodu}'"
                    qry.Open()
                    if(qry.Found()){
                        if (qry.Found()) {
                            qry.First()

                            for (i in 0..(qry.RecordCount() - 1)) {
                                if (ilkdepo == "")
                                    ilkdepo = qry.FieldByName("DEPO_ADI").AsString()
                                comboVerenDepoItem += "|${qry.FieldByName("DEPO_ADI").AsString()}"
                                comboVerenDepoEx += "|${qry.FieldByName("DEPO_KODU").AsString()}"

                                qry.Next()
                            }
                        }
                        qry.Close()
                    } else {
                        // Fallback when no listed depot exists in the user's branch: the combo is
                        // filled from every depot of that branch instead.
                        val qry2 = BtQuery()
                        qry2.sql.text ="SELECT DEPO_KODU, DEPO_ADI  FROM TBLSTOKDEPOSB WHERE  SUBE_KODU = '${appInfo.appSube_Kodu}'"
                        qry2.Open()
                        if (qry2.Found()){
                            if (qry2.Found()) {
                                qry2.First()

                                for (i in 0..(qry2.RecordCount() - 1)) {
                                    if (ilkdepo == "")
                                        ilkdepo = qry2.FieldByName("DEPO_ADI").AsString()
                                    comboVerenDepoItem += "|${qry2.FieldByName("DEPO_ADI").AsString()}"
                                    comboVerenDepoEx += "|${qry2.FieldByName("DEPO_KODU").AsString()}"

                                    qry2.Next()
                                }
                            }
                            qry2.Close()
                        }
                    }

                    val items = comboVerenDepoItem
                    val exItems = comboVerenDepoEx
                    runOnUiThread {
                        findViewById<BtComboBox>(R.id.VEREN_DEPO).setItems(items)
                        findViewById<BtComboBox>(R.id.VEREN_DEPO).setExItems(exItems)
                        findViewById<BtComboBox>(R.id.VEREN_DEPO).SetSelection(ilkdepo)
                    }
                    }
                }.start()

        } else {
            // No permission row: every depot of the user's branch is offered, and the combo's
            // enabled state is left as SubeDepoSecenek set it.
            Thread {
                synchronized(this@HizliDepoTransfer) {
                comboVerenDepoItem = ""
                comboVerenDepoEx = ""
                val qry3 = BtQuery()
                qry3.sql.text ="SELECT DEPO_KODU, DEPO_ADI  FROM TBLSTOKDEPOSB WHERE SUBE_KODU = '${appInfo.appSube_Kodu}' "
                qry3.Open()
                if (qry3.Found()){
                    qry3.First()

                    for (i in 0..(qry3.RecordCount() - 1)) {
                        if (ilkdepo == "")
                            ilkdepo = qry3.FieldByName("DEPO_ADI").AsString()
                        comboVerenDepoItem += "|${qry3.FieldByName("DEPO_ADI").AsString()}"
                        comboVerenDepoEx += "|${qry3.FieldByName("DEPO_KODU").AsString()}"
                        qry3.Next()

                    }
                }
                qry3.Close()
                val items = comboVerenDepoItem
                val exItems = comboVerenDepoEx
                runOnUiThread {
                    findViewById<BtComboBox>(R.id.VEREN_DEPO).setItems(items)
                    findViewById<BtComboBox>(R.id.VEREN_DEPO).setExItems(exItems)
                    findViewById<BtComboBox>(R.id.VEREN_DEPO).SetSelection(ilkdepo)
                }

                }
            }.start()
        }
    }

    /**
     * Loads the stocks of grupListe[index] into stokListe and shows them. The index must be valid
     * for grupListe. An empty grupListe only clears stokListe.
     */
    fun StokListe(index: Int) {
        stokListe.clear()
        if (grupListe.isNotEmpty()) {
            onGrup = false
            findViewById<TextView>(R.id.GRUP_KODU).text = grupListe[index].aciklama
            val qry = BtQuery()
            qry.sql.text = "SELECT STOK_KODU, STOK_ADI, IFNULL(KULL_S1, '') AS STOK_NOT, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n"
            qry.sql.Add(",REC_NO\n")
            qry.sql.Add(",(SELECT IFNULL(BARKOD, '') AS BARKOD FROM TBLSTOKBARSB WHERE STOK_KODU_RECID = TBLSTOKSB.REC_NO) AS BARKOD")
            qry.sql.Add(" FROM TBLSTOKSB WHERE 1=1 \n")
            // The "DIGER" group selects stocks whose reference column is NULL or empty; any other
            // group matches its own kod.
            if (grupListe[index].kod != "DIGER") {
                qry.sql.Add(" AND IFNULL($referansKodu, '') = '${grupListe[index].kod}'")
            } else {
                qry.sql.Add(" AND IFNULL($referansKodu, '') = ''")
            }

            qry.Open()
            if (qry.Found()) {
                stokListe.clear()
                if (qry.Found()) {
                    qry.First()

                    for (i in 0..(qry.RecordCount() - 1)) {
                        val newStok = HizliFaturaStok()
                        newStok.stokAdi = qry.FieldByName("STOK_KODU").AsString()
                        newStok.stokKodu = qry.FieldByName("STOK_KODU").AsString()
                        newStok.barkod = qry.FieldByName("BARKOD").AsString()
                        newStok.recNo = qry.FieldByName("REC_NO").AsInteger()
                        newStok.stokKisaAdi = qry.FieldByName("STOK_KODU").AsString()
                        newStok.stokAciklama = qry.FieldByName("STOK_ADI").AsString()

                        // Stock balance of the giving depot is shown in the price field
                        val qryBakiye = BtQuery()
                        // Each stock costs one blocking web-service round trip for its balance in
                        // the currently selected VEREN_DEPO, so 40 stocks mean 40 waits. No row
                        // counts as 0.0.
                        qryBakiye.setBtUseWebServis(true)
                        qryBakiye.sql.text = "SELECT (ISNULL(GIRIS_MIKTARI,0) - ISNULL(CIKIS_MIKTARI,0)) AS BAKIYE FROM TBLSTBAKIYE WHERE DEPO_KODU = ${findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText()} AND STOK_KODU_RECID = '${newStok.recNo}'"
                        qryBakiye.Open()
                        while (!qryBakiye.serviceCheck) {
                            Thread.sleep(50)
                        }
                        if(qryBakiye.Found()){
                            newStok.fiyat = qryBakiye.FieldByName("BAKIYE").AsFloat()
                        } else {
                            newStok.fiyat = 0.0
                        }

                        // With eksiBakiyeIslem "I", a stock needs a balance above zero to be
                        // listed, so a balance of 0.0 or below hides it.
                        if(eksiBakiyeIslem == "I"){
                            if(newStok.fiyat > 0) {
                                stokListe.add(newStok)
                            }
                        } else {
                            stokListe.add(newStok)

                        }

                        qry.Next()
                    }
                }
            }

            // Online with results: a copy of the list is stored under the group's aciklama on a
            // background thread, and StokAdapter is posted to the UI thread. Otherwise the list is
            // rebuilt from that cache, which stays empty for groups never loaded online, and
            // StokAdapter then falls back to the group grid.
            if (!getOffline() && stokListe.isNotEmpty()) {
                Thread {
                    grupListeYuklenen.add(grupListe[index].aciklama)
                    stokListeTotal[grupListe[index].aciklama] = ArrayList(stokListe)
                    runOnUiThread {
                        StokAdapter()
                    }
                }.start()
            } else {

                findViewById<TextView>(R.id.GRUP_KODU).text = grupListe[index].aciklama
                val temp = stokListeTotal[grupListe[index].aciklama]
                if (temp != null) {
                    for (stk in temp) {
                        stokListe.add(stk)
                    }
                }

                StokAdapter()
            }
        }
    }

    /**
     * Searches only the stock list currently on screen; returns null when no entry has the code.
     */
    fun GetStok(stokKodu: String): HizliFaturaStok? {
        return stokListe.firstOrNull { it.stokKodu == stokKodu }
    }

    /**
     * Doubles each single quote so a value can sit inside a quoted SQL literal, for example a'b
     * becomes a''b.
     */
    private fun SqlMetin(deger: String): String {
        return deger.replace("'", "''")
    }

    /**
     * Balance of the stock in the currently selected VEREN_DEPO, computed as entries minus exits.
     * It blocks until the web service answers and returns 0.0 when there is no row.
     */
    private fun DepoBakiye(recNo: Int): Double {
        val qryBakiye = BtQuery()
        qryBakiye.setBtUseWebServis(true)
        qryBakiye.sql.text = "SELECT (ISNULL(GIRIS_MIKTARI,0) - ISNULL(CIKIS_MIKTARI,0)) AS BAKIYE FROM TBLSTBAKIYE WHERE DEPO_KODU = ${findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText()} AND STOK_KODU_RECID = '${recNo}'"
        qryBakiye.Open()
        while (!qryBakiye.serviceCheck) {
            Thread.sleep(50)
        }
        return if (qryBakiye.Found()) qryBakiye.FieldByName("BAKIYE").AsFloat().toDouble() else 0.0
    }

    /**
     * A missing parameter row or an empty value both give "GRUP_KODU".
     */
    fun GetReferansKodu(): String {
        val qryStokAyar = SQLQuery("SELECT IFNULL(VALUE_STR, '') AS VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'HIZLI_FATURA_REFERANS_KODU' AND MODUL = 'OZEL_PARAM'")
        if (qryStokAyar.Found() && qryStokAyar.FieldByName("VALUE_STR").AsString().length > 0) {
            return qryStokAyar.FieldByName("VALUE_STR").AsString()
        } else {
            return "GRUP_KODU"
        }
    }

    /**
     * Maps a TBLSTOKSB column to the table holding its codes and descriptions. OZEL_KOD1 and
     * GTIP_KODU share one table, and any unlisted column, including GRUP_KODU, maps to
     * TBLSTOKGRUP.
     */
    fun GetReferansTablo(referansKodu: String): String{
        when (referansKodu) {
            "SEKTOR_KODU" -> {
                return "TBLSTOKSEKTORKOD"
            }
            "MODEL_KODU" -> {
                return "TBLSTOKMODELKOD"
            }
            "UST_GRUP_KODU" -> {
                return "TBLSTOKUSTGRUP"
            }
            "URETICI_KODU" -> {
                return "TBLSTOKURETICIKOD"
            }
            "MENSE_KODU" -> {
                return "TBLSTOKMENSEKOD"
            }
            "OZEL_KOD1", "GTIP_KODU" -> {
                return "TBLSTOKOZELKOD1"
            }
            "ALT_GRUP_KODU" -> {
                return "TBLSTOKALTGRUP"
            }
            "RENK_KODU" -> {
                return "TBLSTOKRENKKOD"
            }
            "REYON_KODU" -> {
                return "TBLSTOKREYONKOD"
            }
            "MARKA_KODU" -> {
                return "TBLSTOKMARKAKOD"
            }
            "OZEL_KOD2" -> {
                return "TBLSTOKOZELKOD2"
            }
            "OZEL_KOD3" -> {
                return "TBLSTOKOZELKOD3"
            }
            "OZEL_KOD4" -> {
                return "TBLSTOKOZELKOD4"
            }
            "OZEL_KOD5" -> {
                return "TBLSTOKOZELKOD5"
            }
            else -> {
                return "TBLSTOKGRUP"
            }
        }
    }

    /**
     * Searches every cached group list in HashMap order and returns the first stock with the code,
     * or null. If a code appears under two groups, the map's iteration order decides which entry
     * is returned. The key comes from the map's own key set, so each lookup finds a list.
     */
    fun GetStokTotal(stokKodu: String): HizliFaturaStok? {
        for (hs in stokListeTotal.keys) {
            val item = stokListeTotal[hs]!!
            val temp = item.firstOrNull { it.stokKodu == stokKodu }
            if (temp != null) {
                return temp
            }
        }
        return null
    }

    /**
     * Same search as GetStokTotal, but matching the barcode taken from TBLSTOKBARSB when the group
     * was loaded.
     */
    fun GetStokTotalBarkod(barkod: String): HizliFaturaStok? {
        for (hs in stokListeTotal.keys) {
            val item = stokListeTotal[hs]!!
            val temp = item.firstOrNull { it.barkod == barkod }
            if (temp != null) {
                return temp
            }
        }
        return null
    }

    /**
     * Removes stokListe entries with a repeated stokKodu, keeping the first, and refills stokListe
     * with new copies, so codes A, B, A become A, B. A non-empty result shows the stock grid; an
     * empty one shows a message and goes back to the group grid.
     */
    fun StokAdapter() {

        val kopyalama = ArrayList<HizliFaturaStok>()
        for(st in stokListe){
            if(kopyalama.none { it.stokKodu == st.stokKodu }){
                val newStok = HizliFaturaStok()
                newStok.stokKodu = st.stokKodu
                newStok.stokAdi = st.stokAdi
                newStok.barkod = st.barkod
                newStok.recNo = st.recNo
                newStok.stokKisaAdi = st.stokKisaAdi
                newStok.stokAciklama = st.stokAciklama
                newStok.fiyat = st.fiyat
                newStok.bitmap = st.bitmap
                kopyalama.add(newStok)
            }
        }

        // After the first pass kopyalama holds no repeated code, so the second loop copies it back
        // one to one.
        stokListe.clear()

        for(st in kopyalama){
            if(stokListe.none { it.stokKodu == st.stokKodu }){
                val newStok = HizliFaturaStok()
                newStok.stokKodu = st.stokKodu
                newStok.stokAdi = st.stokAdi
                newStok.barkod = st.barkod
                newStok.recNo = st.recNo
                newStok.stokKisaAdi = st.stokKisaAdi
                newStok.stokAciklama = st.stokAciklama
                newStok.fiyat = st.fiyat
                newStok.bitmap = st.bitmap
                stokListe.add(newStok)
            }

        }

        if (stokListe.size > 0) {
            stokAdapter = HizliFaturaAdapter(appContext as Activity, stokListe)
            val grdStoklar = findViewById<GridView>(R.id.GrdStoklar)
            grdStoklar.columnWidth = DpToPx(176F)
            grdStoklar.adapter = stokAdapter
            onGrup = false
        } else {
            ToastMessage("Ürünler Bulunamadı...")
            grupAdapter = HizliFaturaGrupAdapter(appContext as Activity, grupListe)
            val grdStoklar = findViewById<GridView>(R.id.GrdStoklar)
            grdStoklar.columnWidth = DpToPx(121F)
            grdStoklar.adapter = grupAdapter
            onGrup = true
            findViewById<TextView>(R.id.GRUP_KODU).text = ""
        }

        // A stock click opens the line dialog with that position, which indexes the deduplicated
        // stokListe the adapter was built from.
        stokAdapter?.setHizliFaturaEventListener(object : HizliFaturaEventListener {
            override fun StokClick(index: Int) {
                if (stokListe.isNotEmpty()){
                    KalemGiris(index)
                }
            }
        })
    }

    /**
     * Opens a dialog the user cannot dismiss by tapping outside, for a new line or for an existing
     * one. For a new line, index points into stokListe. For an existing line (kalemMi), the dialog
     * takes the code and quantity from kalemListStokKodu and kalemListStokFiyat, and index is the
     * line's position in kalemVeriler. Saving is handled by KalemGirisAddClickListener, which gets
     * the dialog view, this activity, the flag, the index and the dialog.
     */
    fun KalemGiris(index: Int, kalemMi: Boolean = false) {
        val dialogBuilder = AlertDialog.Builder(appContext)
        dialogBuilder.setCancelable(false)

        val inflater = (appContext as Activity).layoutInflater
        val dialogView = inflater.inflate(R.layout.hizli_fatura_kalem, null)
        dialogBuilder.setView(dialogView)

        val alertDialog = dialogBuilder.create()

        // Rebinding on every call makes the lateinit widget fields point at this dialog's views
        // rather than at an earlier dialog's.
        PnlKalem = dialogView.findViewById(R.id.PnlKalem)

        EVRAK_NO = dialogView.findViewById(R.id.EVRAK_NO)
        STOK_KODU = dialogView.findViewById(R.id.STOK_KODU)
        STOK_ADI = dialogView.findViewById(R.id.STOK_ADI)
        GCMIK = dialogView.findViewById(R.id.GCMIK)
        KDV_ORANI = dialogView.findViewById(R.id.KDV_ORANI)
        STOK_BF = dialogView.findViewById(R.id.STOK_BF)
        ISK_TIP1 = dialogView.findViewById(R.id.ISK_TIP1)
        ISK_TIP2 = dialogView.findViewById(R.id.ISK_TIP2)
        ISK_TIP3 = dialogView.findViewById(R.id.ISK_TIP3)
        ISK_TIP4 = dialogView.findViewById(R.id.ISK_TIP4)
        SATRISK1 = dialogView.findViewById(R.id.SATRISK1)
        SATRISK2 = dialogView.findViewById(R.id.SATRISK2)
        SATRISK3 = dialogView.findViewById(R.id.SATRISK3)
        SATRISK4 = dialogView.findViewById(R.id.SATRISK4)
        TUTAR = dialogView.findViewById(R.id.TUTAR)
        STOK_NF = dialogView.findViewById(R.id.STOK_NF)

        CARIHR_REC_NO = dialogView.findViewById(R.id.CARIHR_REC_NO)
        REC_NO = dialogView.findViewById(R.id.REC_NO)

        STOK_UYGULANAN_ISKONTO = dialogView.findViewById(R.id.STOK_UYGULANAN_ISKONTO)
        SATIR_ARA_TUTAR = dialogView.findViewById(R.id.SATIR_ARA_TUTAR)
        SATIR_KDV_TUTAR = dialogView.findViewById(R.id.SATIR_KDV_TUTAR)
        SATIR_TOPLAM = dialogView.findViewById(R.id.SATIR_TOPLAM)
        GENEL_TOPLAM = dialogView.findViewById(R.id.GENEL_TOPLAM)

        BELGE_TIPI = dialogView.findViewById(R.id.BELGE_TIPI)
        GCKOD = dialogView.findViewById(R.id.GCKOD)

        TUTAR_L = dialogView.findViewById(R.id.TUTAR_L)

        // Tax, unit price and discount inputs are hidden, and TUTAR is relabelled to show the
        // stock's depot balance.
        dialogView.findViewById<BtEdit>(R.id.KDV_ORANI).setBtVisible(false)
        dialogView.findViewById<BtEdit>(R.id.STOK_BF).setBtVisible(false)
        dialogView.findViewById<BtComboBox>(R.id.ISK_TIP1).btVisible = false
        dialogView.findViewById<BtComboBox>(R.id.ISK_TIP2).btVisible = false
        dialogView.findViewById<BtComboBox>(R.id.ISK_TIP3).btVisible = false
        dialogView.findViewById<BtComboBox>(R.id.ISK_TIP4).btVisible = false
        dialogView.findViewById<BtEdit>(R.id.SATRISK1).setBtVisible(false)
        dialogView.findViewById<BtEdit>(R.id.SATRISK2).setBtVisible(false)
        dialogView.findViewById<BtEdit>(R.id.SATRISK3).setBtVisible(false)
        dialogView.findViewById<BtEdit>(R.id.SATRISK4).setBtVisible(false)

        dialogView.findViewById<BtLabel>(R.id.TUTAR_L).text = "Depo Bakiyesi"

        if (!kalemMi){
            dialogView.findViewById<BtEdit>(R.id.STOK_KODU)?.SetText(stokListe[index].stokKodu)
            dialogView.findViewById<BtEdit>(R.id.STOK_ADI)?.SetText(GetStokAdi(stokListe[index].stokKodu))
            // For stocks loaded by StokListe, or found by exact code or barcode in StokAra, fiyat
            // holds the VEREN_DEPO balance. After a partial-text search in StokAra it holds the
            // list price instead.
            dialogView.findViewById<BtEdit>(R.id.TUTAR).SetText(stokListe[index].fiyat.toString())
        } else {
            dialogView.findViewById<BtEdit>(R.id.STOK_KODU)?.SetText(kalemListStokKodu)
            dialogView.findViewById<BtEdit>(R.id.STOK_ADI)?.SetText(GetStokAdi(kalemListStokKodu))

            println("Stok M: $kalemListStokFiyat")

            dialogView.findViewById<BtEdit>(R.id.TUTAR).SetText(kalemListStokFiyat)

        }

        dialogView.findViewById<Button>(R.id.BtnStokKayit).setOnClickListener(KalemGirisAddClickListener(dialogView, this, kalemMi, index, alertDialog))

        val stokKapat = dialogView.findViewById<ImageButton>(R.id.ivHizliFaturaKalemIptal)
        stokKapat.setOnClickListener {
            // Closing a new-line dialog also returns the grid to the group list; closing an edit
            // of an existing line leaves the grid as it is.
            if (!kalemMi){
                findViewById<TextView>(R.id.GRUP_KODU).performClick()
            }
            alertDialog.dismiss()
        }

        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.show()


    }

    /**
     * Writes one line of the open document. A new line gets two TBLSTOKHR rows in a single INSERT;
     * an existing line (kalemMi) only gets GCMIK rewritten on both rows. The line list is reloaded
     * afterwards. It reads stokKoduRecId and stokMiktar from fields, so both must be set first.
     */
    fun StokEkle(stokKodu: String, kalemMi: Boolean){

        val qry1 = BtQuery()
        qry1.sql.text = "SELECT * FROM TBLSTOKHR WHERE BELGE_NO = '${SqlMetin(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())}'"
        qry1.Open()

        // The row count of the document becomes BELGE_LIST_NO, and both new rows share it; with
        // two lines already entered (four rows) the new pair gets 4.
        val bort1 = if (qry1.Found()) qry1.RecordCount() else 0

        // Values in column order: list number, stock and cari record ids, the user's branch,
        // DEPO_KODU, ALAN_DEPO and VEREN_DEPO (DEPO_KODU takes the VEREN_DEPO code), BELGE_NO,
        // TARIH, KAYIT_ACIKLAMA such as "1-2" for the two depot codes, and GCMIK. The two rows
        // then add TESLIM_MIKTAR, BELGE_TIPI and GC_ISLEM.
        val fixStkHr = "(" + bort1 + "," + stokKoduRecId + "," + GetCariRecID(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()) + "," + appInfo.appSube_Kodu + "," + "'" + findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText() + "','" + findViewById<BtComboBox>(R.id.ALAN_DEPO).BtExDataText() + "','" + findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText() + "','" + SqlMetin(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText()) + "','" + SqlMetin(findViewById<BtEdit>(R.id.TARIH).BtDataText()) + "','" + findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText() + "-" + findViewById<BtComboBox>(R.id.ALAN_DEPO).BtExDataText() + "',"  + stokMiktar

        //Depo1
        var fixStkHrQty = fixStkHr + "," + stokMiktar.toFloat() + ",'90','-1'"
        //Depo2
        var fixStkHrTeslQty = fixStkHr + ",NULL" + ",'91','-1'"

        // The plasiyer column is added only under PLASIYER_UYGULAMASI 'E'. The first row closes
        // with ")" and a comma and the second with ")" alone, which gives the two-row VALUES list.
        val stkhrKolonlar: String
        if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E'){
            val plasiyerKodu = "'" + SqlMetin(findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText()) + "'"
            stkhrKolonlar = "INSERT INTO TBLSTOKHR(BELGE_LIST_NO,STOK_KODU_RECID,CARI_KODU_RECID,SUBE_KODU,DEPO_KODU,ALAN_DEPO,VEREN_DEPO,BELGE_NO,TARIH,KAYIT_ACIKLAMA,GCMIK,TESLIM_MIKTAR,BELGE_TIPI,GC_ISLEM,PLASIYER_KODU)\n"
            fixStkHrQty = fixStkHrQty + "," + plasiyerKodu + ")\n,"
            fixStkHrTeslQty = fixStkHrTeslQty + "," + plasiyerKodu + ")\n"
        } else {
            stkhrKolonlar = "INSERT INTO TBLSTOKHR(BELGE_LIST_NO,STOK_KODU_RECID,CARI_KODU_RECID,SUBE_KODU,DEPO_KODU,ALAN_DEPO,VEREN_DEPO,BELGE_NO,TARIH,KAYIT_ACIKLAMA,GCMIK,TESLIM_MIKTAR,BELGE_TIPI,GC_ISLEM)\n"
            fixStkHrQty = fixStkHrQty + ")\n,"
            fixStkHrTeslQty = fixStkHrTeslQty + ")\n"
        }

        // An update matches on document number and stock record id across both type 90 and type
        // 91, so each row of that stock in the document gets the new quantity.
        val stkhr = if (!kalemMi){
            stkhrKolonlar + "VALUES \n" + fixStkHrQty + fixStkHrTeslQty
        } else {
            "UPDATE TBLSTOKHR SET GCMIK = ${stokMiktar.toFloat()} WHERE BELGE_TIPI IN (90, 91) AND BELGE_NO = '${SqlMetin(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())}' AND STOK_KODU_RECID = ${stokKoduRecId} "
        }

        val stkhrInsert = BtQuery()
        stkhrInsert.sql.text = stkhr
        stkhrInsert.Open()

        KalemListe()

    }

    /**
     * Rebuilds kalemVeriler from the document's type-90 rows only, so each line appears once even
     * though StokEkle writes two rows. When no rows are found, the ListView keeps its current
     * adapter.
     */
    fun KalemListe(){

        val qry = BtQuery()

        kalemVeriler.clear()

        // The depot name join uses the depot code currently selected in ALAN_DEPO and has no
        // condition tying it to the TBLSTOKHR rows.
        qry.sql.text = "SELECT  GCMIK,STOK_KODU,STOK_ADI,TBLSTOKDEPOSB.DEPO_ADI FROM TBLSTOKHR,TBLSTOKSB,TBLSTOKDEPOSB WHERE BELGE_NO = '${SqlMetin(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText())}' AND TBLSTOKHR.BELGE_TIPI = 90 AND TBLSTOKSB.REC_NO = TBLSTOKHR.STOK_KODU_RECID AND TBLSTOKDEPOSB.DEPO_KODU = '${findViewById<BtComboBox>(R.id.ALAN_DEPO).BtExDataText()}'"
        qry.Open()

        if (qry.Found()) {
            if (qry.Found()) {
                qry.First()

                for (i in 0..(qry.RecordCount() - 1)) {
                    val newKalem = HizliFaturaKalem()
                    newKalem.stokKodu = qry.FieldByName("STOK_KODU").AsString()
                    newKalem.stokAdi = qry.FieldByName("STOK_ADI").AsString()
                    newKalem.lblStokMikBf2 = "Alan Depo : ${findViewById<BtComboBox>(R.id.ALAN_DEPO).text}"
                    // tutar, stokbf and gcmik all take GCMIK as Float text, so a quantity of 3
                    // shows as "3.0".
                    newKalem.tutar = qry.FieldByName("GCMIK").AsFloat().toString()
                    newKalem.stokbf = qry.FieldByName("GCMIK").AsFloat().toString()
                    newKalem.gcmik = qry.FieldByName("GCMIK").AsFloat().toString()
                    // Short name and image come only from stocks cached in stokListeTotal; an
                    // uncached stock gets an empty short name and no image.
                    newKalem.stokKisaAdi = GetStokTotal(newKalem.stokKodu)?.stokKisaAdi ?: ""
                    val bitmap = GetStokTotal(newKalem.stokKodu)?.bitmap
                    if (bitmap != null) {
                        newKalem.bitmap = bitmap
                    }
                    kalemVeriler.add(newKalem)

                    qry.Next()
                }
            }
            qry.Close()
            println("Kalem Sayısı${kalemVeriler.size}")
            kalemAdapter = HizliFaturaKalemAdapter(appContext as Activity, kalemVeriler)
            val lvHizliDepoKalem = findViewById<ListView>(R.id.lvHizliDepoKalem)
            lvHizliDepoKalem?.adapter = kalemAdapter
        }

        kalemAdapter?.setHizliFaturaKalemAdapterEventListener(object : HizliFaturaKalemAdapterEventListener {
            // Stores the clicked line's code and quantity in fields, because KalemGiris reads them
            // from there in edit mode.
            override fun HizliFaturaKalemClick(index: Int) {
                kalemListStokKodu = kalemVeriler[index].stokKodu
                kalemListStokFiyat = kalemVeriler[index].gcmik

                KalemGiris(index, true)
            }
        })

    }

    /**
     * Inserts the one TBLFATSB header row with INSERT ... SELECT over literal values, with no FROM
     * clause. EVRAK_NO comes from the stored EVRAK_NUMARASI value, not from the evrakNo field, and
     * BELGE_DURUM is 'Y'. The header fields are then disabled so later lines match the saved
     * header, and the screen moves to the stock tab.
     */
    fun BelgeOlustur() {
        var sql = "INSERT INTO TBLFATSB("
        if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E'){
            sql = sql + "SUBE_KODU,BELGE_NO,BELGE_TIPI,EVRAK_NO,CARI_KODU_RECID,TARIH,BELGE_ACIKLAMA,BELGE_DURUM,VEREN_SUBE,ALAN_SUBE,VEREN_DEPO,ALAN_DEPO,BELGE_PLASIYER_KODU)\n" +
                    "SELECT " + appInfo.appSube_Kodu + "," + "'" + SqlMetin(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText()) + "',90" + "," + "'" + KayitliVeriString("EVRAK_NUMARASI") + "'" + "," + GetCariRecID(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()) + "," + "'" + SqlMetin(findViewById<BtEdit>(R.id.TARIH).BtDataText()) + "'" + "," + "'" + SqlMetin(findViewById<BtEdit>(R.id.BELGE_ACIKLAMA).BtDataText()) + "','Y'" + "," + "'" + findViewById<BtComboBox>(R.id.VEREN_SUBE).BtExDataText() + "'" + "," + "'" + findViewById<BtComboBox>(R.id.ALAN_SUBE).BtExDataText() + "'" + "," + "'" + findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText() + "'" + "," + "'" + findViewById<BtComboBox>(R.id.ALAN_DEPO).BtExDataText() + "'" + ",'" + SqlMetin(findViewById<BtEdit>(R.id.PLASIYER_KODU).BtDataText()) + "'\n"
        } else {
            sql = sql + "SUBE_KODU,BELGE_NO,BELGE_TIPI,EVRAK_NO,CARI_KODU_RECID,TARIH,BELGE_ACIKLAMA,BELGE_DURUM,VEREN_SUBE,ALAN_SUBE,VEREN_DEPO,ALAN_DEPO)\n" +
                    "SELECT " + appInfo.appSube_Kodu + "," + "'" + SqlMetin(findViewById<BtEdit>(R.id.BELGE_NO).BtDataText()) + "',90" + "," + "'" + KayitliVeriString("EVRAK_NUMARASI") + "'" + "," + GetCariRecID(findViewById<BtEdit>(R.id.CARI_KODU).BtDataText()) + "," + "'" + SqlMetin(findViewById<BtEdit>(R.id.TARIH).BtDataText()) + "'" + "," + "'" + SqlMetin(findViewById<BtEdit>(R.id.BELGE_ACIKLAMA).BtDataText()) + "','Y'" + "," + "'" + findViewById<BtComboBox>(R.id.VEREN_SUBE).BtExDataText() + "'" + "," + "'" + findViewById<BtComboBox>(R.id.ALAN_SUBE).BtExDataText() + "'" + "," + "'" + findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText() + "'" + "," + "'" + findViewById<BtComboBox>(R.id.ALAN_DEPO).BtExDataText() + "'" + "\n"
        }

        val fatsbInsert = BtQuery()
        fatsbInsert.sql.text = sql
        fatsbInsert.Open()

        //Seçenekleri Kapat
        findViewById<BtCheck>(R.id.ISLEM_TIPI).setEnabled(false)
        // PLASIYER_KODU is disabled twice; the second call has no further effect.
        findViewById<BtEdit>(R.id.CARI_KODU).setEnabled(false)
        findViewById<BtEdit>(R.id.PLASIYER_KODU).setEnabled(false)
        findViewById<BtEdit>(R.id.PLASIYER_KODU).setEnabled(false)
        findViewById<BtEdit>(R.id.TARIH).setEnabled(false)
        findViewById<BtComboBox>(R.id.VEREN_SUBE).setEnabled(false)
        findViewById<BtComboBox>(R.id.VEREN_DEPO).setEnabled(false)
        findViewById<BtComboBox>(R.id.ALAN_SUBE).setEnabled(false)
        findViewById<BtComboBox>(R.id.ALAN_DEPO).setEnabled(false)
        findViewById<BtEdit>(R.id.BELGE_ACIKLAMA).setEnabled(false)

        // Tab 1 is the stock tab. The tab listener checks the cari and plasiyer fields again on
        // this switch.
        findViewById<TabHost>(R.id.tabHostDepo).currentTab = 1

    }

    /**
     * Handles a typed or scanned code. In stock mode it tries, in order: the cache by code or
     * barcode, an exact STOK_KODU query, an exact barcode query, then a partial match on code or
     * name. In group mode it filters grupListe instead. An empty code only clears stokListe.
     */
    fun StokAra(arananKod: String) {
        stokListe.clear()
        if (arananKod.length != 0) {
            if (findViewById<RadioButton>(R.id.rbStok).isChecked) {

                val qry = BtQuery()
                val qryStokAra = BtUpCase(arananKod)

                // A cache hit skips every query and opens the line dialog straight away.
                val stkList = GetStokTotal(arananKod) ?: GetStokTotalBarkod(arananKod)
                if (stkList == null) {
                    qry.sql.text = "SELECT STOK_KODU, STOK_ADI, IFNULL(KULL_S1, '') AS STOK_NOT, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n"
                    qry.sql.Add(",REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n")
                    qry.sql.Add(",$referansKodu\n")

                    qry.sql.Add(",(SELECT IFNULL(BARKOD, '') AS BARKOD FROM TBLSTOKBARSB WHERE STOK_KODU_RECID = TBLSTOKSB.REC_NO) AS BARKOD")
                    qry.sql.Add(",IFNULL((SELECT ACIKLAMA FROM $referansTablo WHERE $referansTablo.KOD = TBLSTOKSB.$referansKodu), 'Diğer') AS GRUP_ACIKLAMA")

                    qry.sql.Add(" FROM TBLSTOKSB WHERE 1=1 AND STOK_KODU = '${SqlMetin(arananKod)}'\n")
                    qry.Open()
                    if (qry.Found()) {

                        val newStok = HizliFaturaStok()
                        newStok.stokAdi = qry.FieldByName("STOK_ADI").AsString()
                        newStok.stokKodu = qry.FieldByName("STOK_KODU").AsString()
                        newStok.barkod = qry.FieldByName("BARKOD").AsString()
                        newStok.recNo = qry.FieldByName("REC_NO").AsInteger()
                        newStok.stokKisaAdi = qry.FieldByName("STOK_KISA_ADI").AsString()
                        newStok.stokAciklama = qry.FieldByName("STOK_NOT").AsString()
                        var tutar = 0.0
                        val alisFiyats = ArrayList<Double>()
                        val satisFiyats = ArrayList<Double>()
                        for (i in 1 until 6) {
                            alisFiyats.add(qry.FieldByName("ALIS_FIYAT$i").AsFloat().toDouble())
                            satisFiyats.add(qry.FieldByName("SATIS_FIYAT$i").AsFloat().toDouble())
                        }

                        // Picks one of five price columns: 'A' selects ALIS_FIYAT and 'S' selects
                        // SATIS_FIYAT, numbered by Rec_FIYAT_KODU, so 'S' with code 2 selects
                        // SATIS_FIYAT2. Any other Rec_FIYAT_YERI leaves 0.0.
                        when (ASFatPrm.Rec_FIYAT_YERI) {
                            'A' -> {
                                if (ASFatPrm.Rec_FIYAT_KODU.toInt().minus(1) < alisFiyats.size) {
                                    tutar = alisFiyats[ASFatPrm.Rec_FIYAT_KODU.toInt() - 1]
                                }
                            }
                            'S' -> {
                                if (ASFatPrm.Rec_FIYAT_KODU.toInt().minus(1) < satisFiyats.size) {
                                    tutar = satisFiyats[ASFatPrm.Rec_FIYAT_KODU.toInt() - 1]
                                }
                            }
                        }
                        // For an exact match, fiyat is replaced by the VEREN_DEPO balance, and
                        // that balance also decides the filter under eksiBakiyeIslem "I".
                        newStok.fiyat = DepoBakiye(newStok.recNo)
                        if (eksiBakiyeIslem != "I" || newStok.fiyat > 0) {
                            stokListe.add(newStok)
                        }
                    }

                    // Runs only when the exact-code query found nothing or its stock was filtered
                    // out; the barcode is matched through TBLSTOKBARSB.
                    if (stokListe.isEmpty()) {
                        val qry = BtQuery()
                        qry.sql.text = "SELECT STOK_KODU, STOK_ADI, IFNULL(KULL_S1, '') AS STOK_NOT, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n"
                        qry.sql.Add(",SB.REC_NO AS REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n")
                        qry.sql.Add(",$referansKodu\n")

                        qry.sql.Add(",BARSB.BARKOD AS BARKOD")
                        qry.sql.Add(",IFNULL((SELECT ACIKLAMA FROM $referansTablo WHERE $referansTablo.KOD = SB.$referansKodu), 'Diğer') AS GRUP_ACIKLAMA")

                        qry.sql.Add(" FROM TBLSTOKBARSB BARSB, TBLSTOKSB SB WHERE 1=1 AND SB.REC_NO = BARSB.STOK_KODU_RECID AND BARSB.BARKOD = '${SqlMetin(arananKod)}'\n")
                        qry.Open()
                        if (qry.Found()) {

                            val newStok = HizliFaturaStok()
                            newStok.stokAdi = qry.FieldByName("STOK_ADI").AsString()
                            newStok.stokKodu = qry.FieldByName("STOK_KODU").AsString()
                            newStok.barkod = qry.FieldByName("BARKOD").AsString()
                            newStok.recNo = qry.FieldByName("REC_NO").AsInteger()
                            newStok.stokKisaAdi = qry.FieldByName("STOK_KISA_ADI").AsString()
                            newStok.stokAciklama = qry.FieldByName("STOK_NOT").AsString()
                            var tutar = 0.0
                            val alisFiyats = ArrayList<Double>()
                            val satisFiyats = ArrayList<Double>()
                            for (i in 1 until 6) {
                                alisFiyats.add(qry.FieldByName("ALIS_FIYAT$i").AsFloat().toDouble())
                                satisFiyats.add(qry.FieldByName("SATIS_FIYAT$i").AsFloat().toDouble())
                            }

                            when (ASFatPrm.Rec_FIYAT_YERI) {
                                'A' -> {
                                    if (ASFatPrm.Rec_FIYAT_KODU.toInt().minus(1) < alisFiyats.size) {
                                        tutar = alisFiyats[ASFatPrm.Rec_FIYAT_KODU.toInt() - 1]
                                    }
                                }
                                'S' -> {
                                    if (ASFatPrm.Rec_FIYAT_KODU.toInt().minus(1) < satisFiyats.size) {
                                        tutar = satisFiyats[ASFatPrm.Rec_FIYAT_KODU.toInt() - 1]
                                    }
                                }
                            }
                            newStok.fiyat = DepoBakiye(newStok.recNo)

                            if (eksiBakiyeIslem != "I" || newStok.fiyat > 0) {
                                stokListe.add(newStok)
                            }
                        }
                    }

                    // Online, the dialog is opened from a runnable posted to the UI thread, so it
                    // runs after the current event finishes. In both branches the input is
                    // cleared, the dialog opens on stokListe[0], and the grid returns to the group
                    // list.
                    if (!getOffline() && stokListe.isNotEmpty()) {
                        Thread {
                            runOnUiThread {
                                findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                                KalemGiris(0)
                                findViewById<TextView>(R.id.GRUP_KODU).performClick()
                            }
                        }.start()
                    } else {
                        if (stokListe.isNotEmpty()) {
                            findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                            KalemGiris(0)
                            findViewById<TextView>(R.id.GRUP_KODU).performClick()
                        }
                    }

                    // Partial search on the upper-cased input against STOK_KODU or STOK_ADI, used
                    // only when neither exact lookup produced a stock.
                    if (stokListe.isEmpty()) {
                        val qry = BtQuery()
                        qry.sql.text = "SELECT STOK_KODU, STOK_ADI, IFNULL(KULL_S1, '') AS STOK_NOT, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n"
                        qry.sql.Add(",REC_NO, SATIS_FIYAT1, SATIS_FIYAT2, SATIS_FIYAT3, SATIS_FIYAT4, SATIS_FIYAT5, ALIS_FIYAT1, ALIS_FIYAT2, ALIS_FIYAT3, ALIS_FIYAT4, ALIS_FIYAT5 \n")
                        qry.sql.Add(",$referansKodu\n")

                        qry.sql.Add(",(SELECT IFNULL(BARKOD, '') AS BARKOD FROM TBLSTOKBARSB WHERE STOK_KODU_RECID = TBLSTOKSB.REC_NO) AS BARKOD")
                        qry.sql.Add(",IFNULL((SELECT ACIKLAMA FROM $referansTablo WHERE $referansTablo.KOD = TBLSTOKSB.$referansKodu), 'Diğer') AS GRUP_ACIKLAMA")

                        qry.sql.Add(" FROM TBLSTOKSB WHERE 1=1 AND (UPPER(STOK_KODU) LIKE '%${SqlMetin(qryStokAra)}%' OR UPPER(STOK_ADI) LIKE '%${SqlMetin(qryStokAra)}%')\n")
                        qry.Open()
                        if (qry.Found()) {

                            if (qry.Found()) {
                                qry.First()

                                for (i in 0..(qry.RecordCount() - 1)) {
                                    val newStok = HizliFaturaStok()
                                    newStok.stokAdi = qry.FieldByName("STOK_ADI").AsString()
                                    newStok.stokKodu = qry.FieldByName("STOK_KODU").AsString()
                                    newStok.barkod = qry.FieldByName("BARKOD").AsString()
                                    newStok.recNo = qry.FieldByName("REC_NO").AsInteger()
                                    newStok.stokKisaAdi = qry.FieldByName("STOK_KISA_ADI").AsString()
                                    newStok.stokAciklama = qry.FieldByName("STOK_NOT").AsString()
                                    var tutar = 0.0
                                    val alisFiyats = ArrayList<Double>()
                                    val satisFiyats = ArrayList<Double>()
                                    for (y in 1 until 6) {
                                        alisFiyats.add(qry.FieldByName("ALIS_FIYAT$y").AsFloat().toDouble())
                                        satisFiyats.add(qry.FieldByName("SATIS_FIYAT$y").AsFloat().toDouble())
                                    }

                                    when (ASFatPrm.Rec_FIYAT_YERI) {
                                        'A' -> {
                                            if (ASFatPrm.Rec_FIYAT_KODU.toInt().minus(1) < alisFiyats.size) {
                                                tutar = alisFiyats[ASFatPrm.Rec_FIYAT_KODU.toInt() - 1]
                                            }
                                        }
                                        'S' -> {
                                            if (ASFatPrm.Rec_FIYAT_KODU.toInt().minus(1) < satisFiyats.size) {
                                                tutar = satisFiyats[ASFatPrm.Rec_FIYAT_KODU.toInt() - 1]
                                            }
                                        }
                                    }
                                    // In this path fiyat keeps the list price; the balance is read
                                    // only for the eksiBakiyeIslem "I" filter.
                                    newStok.fiyat = tutar

                                    if (eksiBakiyeIslem != "I" || DepoBakiye(newStok.recNo) > 0) {
                                        stokListe.add(newStok)
                                    }

                                    qry.Next()
                                }
                            }

                            // Several matches open a pick list showing the code and up to 20
                            // characters of the name. One match is put into the input, and BtExit
                            // runs StokAra again with that exact code, so the exact-code path
                            // opens the line dialog.
                            if (stokListe.size > 1) {
                                val stkAraDlg = AlertDialog.Builder(appContext)
                                val inflater = layoutInflater
                                val dialogView = inflater?.inflate(R.layout.list_view_adapter, null)
                                val dialog = stkAraDlg.create()
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                dialog.setView(dialogView)

                                val newQry = ArrayList<ListViewData>()
                                for (item in stokListe) {
                                    val name = item.stokKodu + "=" + GetString(item.stokAdi, 0, 20)
                                    newQry.add(ListViewData(name))
                                }

                                val adapter = ListViewAdapter(appContext as Activity, newQry)
                                dialogView?.findViewById<ListView>(R.id.listView)?.adapter = adapter

                                // The chosen stock is searched again by its exact code
                                dialogView?.findViewById<ListView>(R.id.listView)?.setOnItemClickListener { _, _, position, _ ->
                                    dialog.dismiss()
                                    // Choosing an entry puts its exact code into the input and
                                    // runs this method again through the edit's exit listener.
                                    findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).SetText(stokListe[position].stokKodu)
                                    findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).btEditEventListener?.BtExit()
                                }
                                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                                dialog.show()
                            } else if (stokListe.isNotEmpty()) {
                                findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).SetText(stokListe[0].stokKodu)
                                findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).btEditEventListener?.BtExit()
                            }
                        }
                    }

                    // Reached with an empty list only when every lookup failed or the balance
                    // filter removed every match.
                    if (stokListe.isEmpty()) {
                        findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                        BtMes("Kod Bulunamadı: $arananKod")
                    }

                } else {
                    // The cached stock becomes the only entry of stokListe, so KalemGiris(0) opens
                    // it.
                    findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                    stokListe.clear()
                    stokListe.add(stkList)
                    KalemGiris(0)
                    findViewById<TextView>(R.id.GRUP_KODU).performClick()
                }
            } else {

                // Group mode reads the input through GetAsString rather than the arananKod
                // parameter. An exact kod match, ignoring case, opens that group's stocks at once.
                val qryStokAra = BtUpCase(findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).GetAsString())
                val temp = grupListe.firstOrNull { BtUpCase(it.kod) == qryStokAra }
                if (temp != null) {
                    StokListe(grupListe.indexOf(temp))
                } else {
                    // Otherwise each group whose kod or aciklama contains the input, ignoring
                    // case, is copied to tempGrupListe; input "ab" matches a kod such as "XAB1".
                    tempGrupListe.clear()
                    for (gruplistem in grupListe) {
                        if (BtUpCase(gruplistem.kod).contains(qryStokAra) ||BtUpCase(gruplistem.aciklama).contains(qryStokAra)) {
                            val newGrup = HizliFaturaGrup()
                            newGrup.kod = gruplistem.kod
                            newGrup.kodSiraNo = gruplistem.kodSiraNo
                            newGrup.aciklama = gruplistem.aciklama
                            tempGrupListe.add(newGrup)
                        }
                    }

                    if (tempGrupListe.isNotEmpty()) {
                            tempGrupAdapter = HizliFaturaGrupAdapter(appContext as Activity, tempGrupListe)
                            findViewById<GridView>(R.id.GrdStoklar)?.adapter = tempGrupAdapter

                        // Both flags are set so the grid click handler maps the clicked position
                        // through tempGrupListe back to grupListe.
                        onGrup = true
                        onGrupTemp = true

                        findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                    } else {
                        findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
                        BtMes("Kod Bulunamadı: $qryStokAra")
                    }
                }
            }

        }

    }


}
