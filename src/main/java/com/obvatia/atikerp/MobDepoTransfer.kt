/*
 * Builds a vehicle loading or return document on the device. The mode comes from the saved "Araç"
 * value, and stocks are grouped by a configurable reference column. The group grid leads to
 * StokListe, then StokDoldur, which asks the web service for each stock's balance in the giving
 * depot, then StokAdapter, and finally the KalemGiris dialog. The dialog's listeners write lines
 * through StokEkle or GcmikGuncelle into the local TBLMOBDEPOHR table, and KalemListe refreshes
 * the line tab. The file-level vars hold header state shared with the helper runnables, and every
 * table access is filtered by TIP = işlemTipi. DepoDoldur must fill the depot combos before any
 * line is written, because StokEkle reads their selected codes.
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
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TabHost
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.adapters.HizliFaturaAdapter
import com.obvatia.atikerp.adapters.HizliFaturaEventListener
import com.obvatia.atikerp.adapters.HizliFaturaGrup
import com.obvatia.atikerp.adapters.HizliFaturaGrupAdapter
import com.obvatia.atikerp.adapters.HizliFaturaKalem
import com.obvatia.atikerp.adapters.HizliFaturaKalemAdapter
import com.obvatia.atikerp.adapters.HizliFaturaStok
import com.obvatia.bitekmobil.*
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * Holds "YUKLEME" or "IADE". Rows in TBLMOBDEPOHR carry it as TIP, so loading and return drafts
 * never mix in the one table.
 */
var işlemTipi: String = ""
var alanDepo : String = ""
var verenDepoKodu : String = ""
var verenCariKodu : String = ""
var belgeNo : String = ""
var belgeTarihi : String = ""
var kullaniciAcikSubeler : String = ""
/**
 * After DepoDoldur this is a comma-separated list of depot codes; for example "(1;3)" becomes
 * "1,3". When it is empty, every depot of the branch may be the giving one.
 */
var kullaniciAcikDepolar : String = ""
var alanSubeKodu : Int = 0
var verenSubeKodu : Int = 0
var plasiyerKodu : String = ""
/**
 * True while the document has lines; DepoUstBilgiYaz then disables the header controls.
 */
private var yarimBelge : Boolean = false
private var eIrsaliye : Boolean = false
var evrakNo : String = ""
/**
 * Read once, when this file's top-level state is first initialized, not each time the activity
 * opens.
 */
var kullaniciPlasiyerKodu : String = appInfo.userSettings.rec_PLASIYER_KODU

var kullanciTekDepoMu: Boolean = true

/**
 * The Item strings hold display names and the Ex strings hold the matching codes at the same
 * positions, each entry preceded by "|".
 */
internal var comboSubeItem: String = ""
internal var comboSubeEx: String = ""
private var comboAlanDepoItem: String = ""
private var comboAlanDepoEx: String = ""
internal var comboVerenDepoItem: String = ""
internal var comboVerenDepoEx: String = ""

internal var cariAdi: String = ""
internal var ettnNo: String = ""
internal var yaziciStoklar: String = ""

/** Vehicle loading/return ("Araç" = Yükleme/İade): lines are kept in the local TBLMOBDEPOHR until DepoAktarimTask sends them. */
class MobDepoTransfer : BtAltForm() {
    /**
     * These process-wide holders keep their values across activity instances until they are
     * overwritten.
     */
    object GlobalCariOzelDepoBilgileri { var globalCariOzelDepoAdi = ""; var globalCariOzelDepoKodu = ""; var globalCariOzelDepoRecNo = "" }
    object GlobalPlasiyerOzelDepoBilgileri { var globalPlasiyerOzelDepoAdi = ""; var globalPlasiyerOzelDepoKodu = ""; var globalPlasiyerOzelDepoRecNo = "" }

    /**
     * Groups appear in KOD_SIRA_NO order, plus a trailing "DIGER" entry when some stock has no
     * reference code. StokListe indexes this list by grid position.
     */
    var grupListe = ArrayList<HizliFaturaGrup>()
    val tempGrupListe = ArrayList<HizliFaturaGrup>()
    /**
     * True while the grid shows groups and false while it shows stocks.
     */
    var onGrup = false
    var onGrupTemp = false
    var stokListe = ArrayList<HizliFaturaStok>()
    /**
     * Keyed by group description, so a later group with the same description replaces the earlier
     * snapshot.
     */
    var stokListeTotal = HashMap<String, ArrayList<HizliFaturaStok>>()
    var referansKodu = ""
    private var referansTablo = ""
    private var grupAdapter: HizliFaturaGrupAdapter? = null
    private var stokAdapter: HizliFaturaAdapter? = null
    /**
     * Its emptiness decides whether the transfer button starts DepoStokLoader and whether
     * DepoUstBilgiYaz locks the header.
     */
    var kalemVeriler = ArrayList<HizliFaturaKalem>()
    var kalemAdapter: HizliFaturaKalemAdapter? = null
    var kalemListStokKodu = ""
    var kalemListStokFiyat = ""
    /**
     * Together with stokMiktar, this carries a stock and its quantity into StokEkle. StokEkle
     * always writes stokMiktar and uses stokKoduRecId only when its argument is not numeric.
     */
    var stokKoduRecId = 0
    var stokMiktar = 0.0
    var stokBakiye = 0.0
    /**
     * When this is "I", StokDoldur leaves out stocks whose balance is zero or negative.
     */
    var eksiBakiyeIslem = ""
    /**
     * Stays -1.0 until a weighed barcode is parsed by TartiliKontrolRunnable.
     */
    var hesaplanmisGcMik = -1.0
    var cevrimBirimii = ""
    /**
     * Written into the CEVRIM columns of every row that StokEkle or GcmikGuncelle posts.
     */
    var cevrimDegerii = 0.0

    /**
     * These editors are re-bound each time KalemGiris inflates its dialog, so they point at the
     * latest dialog only and are uninitialized before the first one.
     */
    lateinit var PnlKalem: BtPanel
    lateinit var EVRAK_NO: BtEdit
    lateinit var STOK_KODU: BtEdit
    lateinit var STOK_ADI: BtEdit
    lateinit var GCMIK: BtEdit
    lateinit var KDV_ORANI: BtEdit
    lateinit var STOK_BF: BtEdit
    lateinit var ISK_TIP1: BtComboBox
    lateinit var ISK_TIP2: BtComboBox
    lateinit var ISK_TIP3: BtComboBox
    lateinit var ISK_TIP4: BtComboBox
    lateinit var SATRISK1: BtEdit
    lateinit var SATRISK2: BtEdit
    lateinit var SATRISK3: BtEdit
    lateinit var SATRISK4: BtEdit
    lateinit var TUTAR: BtEdit
    lateinit var STOK_NF: BtEdit
    lateinit var CARIHR_REC_NO: BtEdit
    lateinit var REC_NO: BtEdit
    lateinit var STOK_UYGULANAN_ISKONTO: BtEdit
    lateinit var SATIR_ARA_TUTAR: BtEdit
    lateinit var SATIR_KDV_TUTAR: BtEdit
    lateinit var SATIR_TOPLAM: BtEdit
    lateinit var GENEL_TOPLAM: BtEdit
    lateinit var BELGE_TIPI: BtComboBox
    lateinit var GCKOD: BtComboBox
    lateinit var TUTAR_L: BtLabel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mob_depo_transfer)
        // Any value other than "Yükleme", including a missing one, selects the return mode.
        işlemTipi = if (KayitliVeriString("Araç") == "Yükleme") "YUKLEME" else "IADE"
        title = if (işlemTipi == "YUKLEME") "Araç Yükleme" else "Araç İade"
        // Formatted as day.month.year with a four-digit year; YazdirDizayn overwrites it with the
        // document's own date.
        belgeTarihi = SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().time)
        alanSubeKodu = appInfo.appSube_Kodu
        verenSubeKodu = appInfo.appSube_Kodu

        val host = findViewById<TabHost>(R.id.tabHostDepo)
        host.setup()
        // Tab indices are 0, 1 and 2 in this order; StokEkle relies on index 2 being "Kalem
        // Listesi".
        for ((ad, icerik) in listOf("Bilgiler" to R.id.UstBilgi, "Ürünler" to R.id.StokListesi, "Kalem Listesi" to R.id.KalemListesi))
            host.addTab(host.newTabSpec(ad).setContent(icerik).setIndicator(ad))
        host.currentTab = 0

        val q = BtQuery()
        q.btUseWebServis = true
        q.SQL.text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM LIKE '%EKSI_BAKIYEDEISLEM%' AND MODUL = 'FAT90' AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        q.Open()
        // Polls every 50 ms until serviceCheck is set, holding the calling thread (here the UI
        // thread) meanwhile.
        while (!q.serviceCheck) Thread.sleep(50)
        // When no parameter row exists, eksiBakiyeIslem stays "", which keeps every stock
        // regardless of balance.
        if (q.Found()) eksiBakiyeIslem = q.FieldByName("VALUE_STR").AsString()

        referansKodu = GetReferansKodu()
        referansTablo = GetReferansTablo(referansKodu)
        // When the configured reference table is not present locally, both the column and the
        // table fall back to plain group codes.
        if (!TabloLokalKontrol(referansTablo)) { referansKodu = "GRUP_KODU"; referansTablo = "TBLSTOKGRUP" }
        // Null sort numbers count as 0, so they sort together with explicit zeros.
        val qGrup = SQLQuery("SELECT ACIKLAMA, KOD, IFNULL(KOD_SIRA_NO, 0) AS KOD_SIRA_NO FROM $referansTablo ORDER BY IFNULL(KOD_SIRA_NO, 0)")
        qGrup.First()
        for (i in 0 until qGrup.RecordCount()) {
            val grup = HizliFaturaGrup()
            grup.kod = qGrup.FieldByName("KOD").AsString()
            grup.aciklama = qGrup.FieldByName("ACIKLAMA").AsString()
            grup.kodSiraNo = qGrup.FieldByName("KOD_SIRA_NO").AsInteger()
            grupListe.add(grup)
            qGrup.Next()
        }
        // Stocks with a null or empty reference value get a synthetic "DIGER" group; StokListe
        // maps it back to matching ''.
        if (SQLQuery("SELECT STOK_KODU FROM TBLSTOKSB WHERE IFNULL($referansKodu, '') = ''").Found()) {
            val grup = HizliFaturaGrup()
            grup.kod = "DIGER"; grup.aciklama = "Diğer"; grup.kodSiraNo = -1
            grupListe.add(grup)
        }
        GrupGoster()
        findViewById<GridView>(R.id.GrdStoklar).onItemClickListener = OnCreateItemClick(this)
        findViewById<TextView>(R.id.GRUP_KODU).setOnClickListener { GrupGoster() }
        findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).setBtEditEventListener(object : BtEditEventListener {
            override fun BtExit() {
                val kod = findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).BtDataText()
                // The lookup runs on its own thread. The fresh BooleanRef result is not read here.
                if (kod.isNotEmpty()) Thread(TartiliKontrolRunnable(this@MobDepoTransfer, kod, Ref.BooleanRef())).start()
            }
        })

        DepoDoldur()
        // startActivity returns at once, so the runnable starts alongside the picker rather than
        // after it closes.
        findViewById<Button>(R.id.btnCari).setOnClickListener { RehberAc("OzelDepoCari"); Thread(MobDepoCariDoldurRunnable(this)).start() }
        findViewById<Button>(R.id.btnPlasiyer).setOnClickListener { RehberAc("OzelDepoPlasiyer"); Thread(MobDepoPlasiyerDoldurRunnable(this)).start() }
        findViewById<Button>(R.id.btnBelgeIptal).setOnClickListener(OnCreateDeleteClick(this))
        findViewById<Button>(R.id.btnDepoAktar).setOnClickListener {
            // A transfer only starts when at least one line exists.
            if (kalemVeriler.isEmpty()) ToastMessage("Hiç stok eklenmedi!") else Thread(DepoStokLoader(this)).start()
        }

        val tablo = BtQuery()
        // Each line is one row; BELGE_LIST_NO is a running number per TIP, assigned by StokEkle.
        tablo.SQL.text = "CREATE TABLE IF NOT EXISTS TBLMOBDEPOHR (REC_NO INTEGER PRIMARY KEY AUTOINCREMENT, BELGE_LIST_NO INTEGER, STOK_KODU_RECID INTEGER, GCMIK REAL, " +
                "DEPO_KODU INTEGER, ALAN_DEPO INTEGER, VEREN_DEPO INTEGER, ALAN_SUBE INTEGER, CARI_KODU_RECID INTEGER, PLASIYER_KODU TEXT, CEVRIM_DEGERI REAL, CEVRIM_BR TEXT, TIP TEXT)"
        tablo.ExecSQL()
        // Lines left from an unfinished document: continue with them or delete them
        if (SQLQuery("SELECT STOK_KODU_RECID FROM TBLMOBDEPOHR WHERE TIP = '$işlemTipi'").Found())
            // Only rows of the current mode count, so a return draft does not trigger the prompt
            // in loading mode.
            Sor("Yarım Belge", "Tamamlanmamış belge var. Devam edilsin mi?", mListener = TableCreateMesListener(this))
    }

    /**
     * The picker is opened with the calling context name and an empty parent contact.
     */
    private fun RehberAc(sinif: String) {
        val intent = Intent(this, CariRehberList::class.java)
        intent.putExtra("gonderilenSinif", sinif)
        intent.putExtra("ustCari", "")
        intent.putExtra("ustCariAdi", "")
        startActivity(intent)
    }

    /**
     * Resets the grid to groups with 121 dp columns; StokAdapter switches it to 176 dp columns for
     * stocks.
     */
    private fun GrupGoster() {
        findViewById<TextView>(R.id.GRUP_KODU).text = ""
        grupAdapter = HizliFaturaGrupAdapter(this, grupListe)
        val grd = findViewById<GridView>(R.id.GrdStoklar)
        grd.columnWidth = DpToPx(121F)
        grd.adapter = grupAdapter
        onGrup = true
    }

    /** Fills the branch and depot combos: the giving depot from the user's open depots, the receiving one from the branch. */
    fun DepoDoldur() {
        // Both strings hold a single entry, the app's own branch, such as "|name" and "|code".
        comboSubeItem = "|${GetSubeAdi()}"; comboSubeEx = "|${appInfo.appSube_Kodu}"
        val sube = findViewById<BtComboBox>(R.id.VEREN_SUBE)
        sube.setItems(comboSubeItem); sube.setExItems(comboSubeEx); sube.SetSelection(GetSubeAdi())
        val yetki = SQLQuery("SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM = 'ACIK_DEPOLAR' AND KULLANICI_NO = ${appInfo.appUserID} AND SUBE_KODU = ${appInfo.appSube_Kodu}")
        kullaniciAcikDepolar = yetki.FieldByName("VALUE_STR").AsString().replace("(", "").replace(")", "").replace(";", ",")
        kullanciTekDepoMu = BtDelimitter(kullaniciAcikDepolar, ',').size == 1
        comboVerenDepoItem = ""; comboVerenDepoEx = ""; comboAlanDepoItem = ""; comboAlanDepoEx = ""
        val q = SQLQuery("SELECT DEPO_KODU, DEPO_ADI FROM TBLSTOKDEPOSB WHERE SUBE_KODU = ${appInfo.appSube_Kodu}")
        q.First()
        for (i in 0 until q.RecordCount()) {
            val kod = q.FieldByName("DEPO_KODU").AsInteger().toString()
            // Only the giving list is filtered by the user's open depots; the receiving list
            // always gets every depot of the branch.
            if (kullaniciAcikDepolar.isEmpty() || BtDelimitter(kullaniciAcikDepolar, ',').contains(kod)) {
                comboVerenDepoItem += "|${q.FieldByName("DEPO_ADI").AsString()}"; comboVerenDepoEx += "|$kod"
            }
            comboAlanDepoItem += "|${q.FieldByName("DEPO_ADI").AsString()}"; comboAlanDepoEx += "|$kod"
            q.Next()
        }
        // Yükleme: the vehicle (user) depot receives; İade: it gives
        val (veren, alan) = if (işlemTipi == "YUKLEME") Pair(comboAlanDepoItem to comboAlanDepoEx, comboVerenDepoItem to comboVerenDepoEx)
                            else Pair(comboVerenDepoItem to comboVerenDepoEx, comboAlanDepoItem to comboAlanDepoEx)
        // Each combo preselects its first non-empty name; for example items "|A|B" select "A", and
        // an empty list selects "".
        for ((id, liste) in listOf(R.id.VEREN_DEPO to veren, R.id.ALAN_DEPO to alan)) {
            val cmb = findViewById<BtComboBox>(id)
            cmb.setItems(liste.first); cmb.setExItems(liste.second)
            cmb.SetSelection(liste.first.split('|').firstOrNull { it.isNotEmpty() } ?: "")
        }
    }

    fun GetReferansKodu(): String {
        // A missing or empty parameter means grouping by GRUP_KODU.
        val q = SQLQuery("SELECT IFNULL(VALUE_STR, '') AS VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'HIZLI_FATURA_REFERANS_KODU' AND MODUL = 'OZEL_PARAM'")
        return if (q.Found() && q.FieldByName("VALUE_STR").AsString().isNotEmpty()) q.FieldByName("VALUE_STR").AsString() else "GRUP_KODU"
    }

    /**
     * OZEL_KOD1 and GTIP_KODU share one table, and any unknown code maps to TBLSTOKGRUP.
     */
    fun GetReferansTablo(kod: String): String = when (kod) {
        "SEKTOR_KODU" -> "TBLSTOKSEKTORKOD"; "MODEL_KODU" -> "TBLSTOKMODELKOD"; "UST_GRUP_KODU" -> "TBLSTOKUSTGRUP"
        "URETICI_KODU" -> "TBLSTOKURETICIKOD"; "MENSE_KODU" -> "TBLSTOKMENSEKOD"; "OZEL_KOD1", "GTIP_KODU" -> "TBLSTOKOZELKOD1"
        "ALT_GRUP_KODU" -> "TBLSTOKALTGRUP"; "RENK_KODU" -> "TBLSTOKRENKKOD"; "REYON_KODU" -> "TBLSTOKREYONKOD"
        "MARKA_KODU" -> "TBLSTOKMARKAKOD"; "OZEL_KOD2" -> "TBLSTOKOZELKOD2"; "OZEL_KOD3" -> "TBLSTOKOZELKOD3"
        "OZEL_KOD4" -> "TBLSTOKOZELKOD4"; "OZEL_KOD5" -> "TBLSTOKOZELKOD5"; else -> "TBLSTOKGRUP"
    }

    /** Balance of a stock in the giving depot (web service). */
    private fun DepoBakiye(recNo: Int): Double {
        val q = BtQuery()
        q.btUseWebServis = true
        // The balance is total in minus total out, for the code currently selected in VEREN_DEPO
        // with its quotes doubled.
        q.SQL.text = "SELECT (ISNULL(GIRIS_MIKTARI,0) - ISNULL(CIKIS_MIKTARI,0)) AS BAKIYE FROM TBLSTBAKIYE WHERE DEPO_KODU = '${findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText().replace("'", "''")}' AND STOK_KODU_RECID = $recNo"
        q.Open()
        while (!q.serviceCheck) Thread.sleep(50)
        // A stock with no balance row counts as 0.0.
        return if (q.Found()) q.FieldByName("BAKIYE").AsFloat() else 0.0
    }

    /**
     * Each stock's fiyat field receives its depot balance, not a price, and costs one blocking web
     * service round trip.
     */
    private fun StokDoldur(q: BtQuery) {
        q.First()
        for (i in 0 until q.RecordCount()) {
            val stok = HizliFaturaStok()
            stok.stokKodu = q.FieldByName("STOK_KODU").AsString()
            stok.stokAdi = stok.stokKodu
            stok.stokKisaAdi = q.FieldByName("STOK_KISA_ADI").AsString()
            stok.stokAciklama = q.FieldByName("STOK_ADI").AsString()
            stok.barkod = q.FieldByName("BARKOD").AsString()
            stok.recNo = q.FieldByName("REC_NO").AsInteger()
            stok.fiyat = DepoBakiye(stok.recNo)
            // For example, with eksiBakiyeIslem "I" a balance of 0.0 drops the stock, while a
            // balance of 2.0 keeps it.
            if (eksiBakiyeIslem != "I" || stok.fiyat > 0) stokListe.add(stok)
            q.Next()
        }
    }

    /**
     * The FROM clause is missing on purpose here; callers append their own FROM and WHERE.
     */
    private val stokSql = "SELECT STOK_KODU, STOK_ADI, IFNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI, REC_NO, " +
            "IFNULL((SELECT BARKOD FROM TBLSTOKBARSB WHERE STOK_KODU_RECID = TBLSTOKSB.REC_NO), '') AS BARKOD"

    /**
     * The index is a position in grupListe, as passed from the group grid.
     */
    fun StokListe(index: Int) {
        stokListe.clear()
        if (grupListe.isEmpty()) { ProgressStop(); return }
        val grup = grupListe[index]
        findViewById<TextView>(R.id.GRUP_KODU).text = grup.aciklama
        // "DIGER" compares against '', which the IFNULL turns into a match for null codes too.
        StokDoldur(SQLQuery("$stokSql FROM TBLSTOKSB WHERE IFNULL($referansKodu, '') = '${if (grup.kod == "DIGER") "" else grup.kod.replace("'", "''")}'"))
        // A copy is stored, so a later stokListe.clear() leaves the cached group intact.
        stokListeTotal[grup.aciklama] = ArrayList(stokListe)
        // Online with results, StokListeLoader runs on a thread; otherwise the adapter is built
        // and the progress stops here.
        if (!getOffline() && stokListe.isNotEmpty()) Thread(StokListeLoader(this, index)).start()
        else { StokAdapter(); ProgressStop() }
    }

    fun GetStok(stokKodu: String): HizliFaturaStok? = stokListe.firstOrNull { it.stokKodu == stokKodu }

    /**
     * Searches every cached group and returns the first match; HashMap order decides which one
     * when a code appears in several groups.
     */
    fun GetStokTotal(stokKodu: String): HizliFaturaStok? = stokListeTotal.values.asSequence().mapNotNull { l -> l.firstOrNull { it.stokKodu == stokKodu } }.firstOrNull()

    /**
     * An empty list shows a toast and returns to the group grid instead of showing an empty stock
     * grid.
     */
    fun StokAdapter() {
        val grd = findViewById<GridView>(R.id.GrdStoklar)
        if (stokListe.isEmpty()) {
            ToastMessage("Seçilen Depoda Stok Bulunmamaktadır...")
            GrupGoster()
            return
        }
        stokAdapter = HizliFaturaAdapter(this, stokListe)
        grd.columnWidth = DpToPx(176F)
        grd.adapter = stokAdapter
        onGrup = false
        stokAdapter!!.setHizliFaturaEventListener(object : HizliFaturaEventListener {
            // The index is a position in stokListe, which KalemGiris reads when kalemMi is false.
            override fun StokClick(index: Int) { if (stokListe.isNotEmpty()) KalemGiris(index) }
        })
    }

    /** Looks a code or barcode up; a found stock opens the line dialog (after its picture is loaded when online). */
    fun StokAra(kod: String) {
        // The grid's list is replaced by the search results.
        stokListe.clear()
        val esc = kod.replace("'", "''")
        // Matches either the exact stock code or any stock owning that barcode, so several rows
        // can come back. Stocks without a reference description get "Diğer".
        val q = SQLQuery("$stokSql, IFNULL((SELECT ACIKLAMA FROM $referansTablo WHERE $referansTablo.KOD = TBLSTOKSB.$referansKodu), 'Diğer') AS GRUP_ACIKLAMA " +
                "FROM TBLSTOKSB WHERE STOK_KODU = '$esc' OR REC_NO IN (SELECT STOK_KODU_RECID FROM TBLSTOKBARSB WHERE BARKOD = '$esc')")
        StokDoldur(q)
        if (stokListe.isEmpty()) {
            findViewById<BtEdit>(R.id.STOK_KODU_BARKOD).Clear()
            BtMes("Kod Bulunamadı: $kod")
        } else if (!getOffline()) {
            q.First()
            Thread(StokAraLoader(this, stokListe[0].stokKodu, q)).start()
        } else StokAraBarkodRunnable(StokAraLoader(this, kod, q)).run()
    }

    /**
     * With kalemMi false, the dialog fills from stokListe[index]. With kalemMi true, it edits an
     * existing line from kalemListStokKodu and kalemListStokFiyat, which must be set beforehand.
     */
    fun KalemGiris(index: Int, kalemMi: Boolean = false) {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        val view = layoutInflater.inflate(R.layout.hizli_fatura_kalem, null)
        builder.setView(view)
        val dialog = builder.create()
        PnlKalem = view.findViewById(R.id.PnlKalem); EVRAK_NO = view.findViewById(R.id.EVRAK_NO)
        STOK_KODU = view.findViewById(R.id.STOK_KODU); STOK_ADI = view.findViewById(R.id.STOK_ADI)
        GCMIK = view.findViewById(R.id.GCMIK); KDV_ORANI = view.findViewById(R.id.KDV_ORANI); STOK_BF = view.findViewById(R.id.STOK_BF)
        ISK_TIP1 = view.findViewById(R.id.ISK_TIP1); ISK_TIP2 = view.findViewById(R.id.ISK_TIP2)
        ISK_TIP3 = view.findViewById(R.id.ISK_TIP3); ISK_TIP4 = view.findViewById(R.id.ISK_TIP4)
        SATRISK1 = view.findViewById(R.id.SATRISK1); SATRISK2 = view.findViewById(R.id.SATRISK2)
        SATRISK3 = view.findViewById(R.id.SATRISK3); SATRISK4 = view.findViewById(R.id.SATRISK4)
        TUTAR = view.findViewById(R.id.TUTAR); STOK_NF = view.findViewById(R.id.STOK_NF)
        CARIHR_REC_NO = view.findViewById(R.id.CARIHR_REC_NO); REC_NO = view.findViewById(R.id.REC_NO)
        STOK_UYGULANAN_ISKONTO = view.findViewById(R.id.STOK_UYGULANAN_ISKONTO); SATIR_ARA_TUTAR = view.findViewById(R.id.SATIR_ARA_TUTAR)
        SATIR_KDV_TUTAR = view.findViewById(R.id.SATIR_KDV_TUTAR); SATIR_TOPLAM = view.findViewById(R.id.SATIR_TOPLAM)
        GENEL_TOPLAM = view.findViewById(R.id.GENEL_TOPLAM); BELGE_TIPI = view.findViewById(R.id.BELGE_TIPI)
        GCKOD = view.findViewById(R.id.GCKOD); TUTAR_L = view.findViewById(R.id.TUTAR_L)
        // The invoice fields for VAT, unit price and discounts are hidden, and TUTAR is reused to
        // show the depot balance.
        for (e in listOf(KDV_ORANI, STOK_BF, SATRISK1, SATRISK2, SATRISK3, SATRISK4)) e.btVisible = false
        for (c in listOf(ISK_TIP1, ISK_TIP2, ISK_TIP3, ISK_TIP4)) c.btVisible = false
        TUTAR_L.text = "Depo Bakiyesi"
        if (!kalemMi) {
            STOK_KODU.SetText(stokListe[index].stokKodu)
            STOK_ADI.SetText(stokListe[index].stokAciklama)
            TUTAR.SetText(stokListe[index].fiyat.toString())
        } else {
            STOK_KODU.SetText(kalemListStokKodu)
            STOK_ADI.SetText(DepoStokAdi2(DepoStokRecID(kalemListStokKodu).toString()))
            // On this path kalemListStokFiyat holds the line's quantity, not a price.
            GCMIK.SetText(kalemListStokFiyat)
            // The balance is fetched again from the web service, so it reflects the depot at the
            // moment of editing.
            TUTAR.SetText(DepoBakiye(DepoStokRecID(kalemListStokKodu)).toString())
        }
        GCMIK.setBtEditEventListener(KalemGirisEditListener(view, this, kalemMi, index, dialog))
        view.findViewById<Button>(R.id.BtnStokKayit).setOnClickListener(MobDepoKalemGirisClickListener(view, this, kalemMi, index, dialog))
        view.findViewById<ImageButton>(R.id.ivHizliFaturaKalemIptal).setOnClickListener(MobDepoKalemGirisBindListener(view, this, kalemMi, index, dialog))
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Looks the stock up by exact code, with quotes doubled.
     */
    fun DepoStokRecID(kod: String): Int = SQLQuery("SELECT REC_NO FROM TBLSTOKSB WHERE STOK_KODU = '${kod.replace("'", "''")}'").FieldByName("REC_NO").AsInteger()

    fun DepoStokAdi2(recId: String): String = SQLQuery("SELECT STOK_ADI FROM TBLSTOKSB WHERE REC_NO = ${recId.toIntOrNull() ?: 0}").FieldByName("STOK_ADI").AsString()

    /** Adds a line for stokKoduRecId with stokMiktar to TBLMOBDEPOHR (stokKodu carries the stock's REC_NO). */
    fun StokEkle(stokKodu: String, kalemMi: Boolean) {
        // SIRA is the largest list number of this mode plus one; for example rows 1, 2 and 5 give
        // 6, and no rows give 1.
        val q = BtQuery()
        q.SQL.text = "SELECT IFNULL(MAX(BELGE_LIST_NO), 0) + 1 AS SIRA FROM TBLMOBDEPOHR WHERE TIP = '$işlemTipi'"
        q.Open()
        val sira = q.FieldByName("SIRA").AsInteger()
        q.SQL.text = "SELECT * FROM TBLMOBDEPOHR"
        q.Insert()
        q.FieldByName("BELGE_LIST_NO").setAsInteger(sira)
        // A numeric argument such as "123" becomes 123; a non-numeric one falls back to
        // stokKoduRecId.
        q.FieldByName("STOK_KODU_RECID").setAsInteger(stokKodu.toIntOrNull() ?: stokKoduRecId)
        q.FieldByName("GCMIK").setAsFloat(stokMiktar)
        // DEPO_KODU and VEREN_DEPO both store the giving depot's code.
        q.FieldByName("DEPO_KODU").setAsString(findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText())
        q.FieldByName("VEREN_DEPO").setAsString(findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText())
        q.FieldByName("ALAN_DEPO").setAsString(findViewById<BtComboBox>(R.id.ALAN_DEPO).BtExDataText())
        q.FieldByName("ALAN_SUBE").setAsInteger(alanSubeKodu)
        q.FieldByName("CARI_KODU_RECID").setAsString(verenCariKodu)
        q.FieldByName("PLASIYER_KODU").setAsString(plasiyerKodu)
        q.FieldByName("CEVRIM_DEGERI").setAsFloat(cevrimDegerii)
        q.FieldByName("CEVRIM_BR").setAsString(cevrimBirimii)
        q.FieldByName("TIP").setAsString(işlemTipi)
        q.Post()
        KalemListe()
        // The tab switch goes through runOnUiThread because TartiliKontrolRunnable calls this
        // method from a worker thread.
        if (kalemMi) runOnUiThread { findViewById<TabHost>(R.id.tabHostDepo).currentTab = 2 }
    }

    /** Sets the line's quantity: 0 removes it, a new stock gets a line. */
    fun GcmikGuncelle(miktar: Float, stokRecId: Int) {
        val q = BtQuery()
        // Only the first matching row is edited or deleted.
        q.SQL.text = "SELECT * FROM TBLMOBDEPOHR WHERE STOK_KODU_RECID = $stokRecId AND TIP = '$işlemTipi'"
        q.Open()
        // Only an exact zero removes the line; the toast shows even when no row existed.
        if (miktar == 0f) {
            if (q.Found()) q.Delete()
            ToastMessage("Girilen Miktar '0'. Stok Kalem Listesinden Çıkarıldı")
        } else if (q.Found()) {
            q.Edit()
            q.FieldByName("GCMIK").setAsFloat(miktar.toDouble())
            q.FieldByName("CEVRIM_DEGERI").setAsFloat(cevrimDegerii)
            q.FieldByName("CEVRIM_BR").setAsString(cevrimBirimii)
            q.Post()
        } else {
            // A stock without a line gets one; the early return is there because StokEkle already
            // refreshes the list.
            stokKoduRecId = stokRecId
            stokMiktar = miktar.toDouble()
            StokEkle(stokRecId.toString(), false)
            return
        }
        KalemListe()
    }

    /**
     * Posted to the UI thread, since callers include worker threads.
     */
    fun KalemListe() { runOnUiThread(KalemListeRunnable(this)) }

    /** Keeps the header in the file state and locks it while lines exist. */
    fun DepoUstBilgiYaz() {
        // Copies the combo codes into the file-level header state.
        verenDepoKodu = findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText()
        alanDepo = findViewById<BtComboBox>(R.id.ALAN_DEPO).BtExDataText()
        yarimBelge = kalemVeriler.isNotEmpty()
        for (id in listOf(R.id.VEREN_DEPO, R.id.ALAN_DEPO, R.id.btnCari, R.id.btnPlasiyer)) findViewById<View>(id).isEnabled = !yarimBelge
    }

    /** Restores the header of an unfinished document from its first line. */
    fun UstBilgiDoldur() {
        // The header controls are locked while lines exist, so the first row's header stands for
        // the whole draft.
        val q = SQLQuery("SELECT * FROM TBLMOBDEPOHR WHERE TIP = '$işlemTipi' ORDER BY BELGE_LIST_NO")
        if (!q.Found()) return
        findViewById<BtComboBox>(R.id.VEREN_DEPO).SetSelection(q.FieldByName("VEREN_DEPO").AsString(), true)
        findViewById<BtComboBox>(R.id.ALAN_DEPO).SetSelection(q.FieldByName("ALAN_DEPO").AsString(), true)
        verenCariKodu = q.FieldByName("CARI_KODU_RECID").AsString()
        plasiyerKodu = q.FieldByName("PLASIYER_KODU").AsString()
        // A non-numeric contact value queries REC_NO 0.
        cariAdi = SQLQuery("SELECT CARI_ADI FROM TBLCARISB WHERE REC_NO = ${verenCariKodu.toIntOrNull() ?: 0}").FieldByName("CARI_ADI").AsString()
        findViewById<EditText>(R.id.VEREN_CARI).setText(cariAdi)
        findViewById<EditText>(R.id.PLASIYER_KODU).setText(plasiyerKodu)
        DepoUstBilgiYaz()
    }

    fun DepoAktarim() {
        ProgressStart("Aktarım Gerçekleştiriliyor. Lütfen Bekleyiniz...")
        Thread(DepoAktarimTask(this)).start()
    }

    /** Shows the loading document (TBLFATSB/TBLSTOKHR type 90 on the service) as printer text. */
    fun YazdirDizayn(belgeNumarasi: String) {
        // The quote-escaped number is used in both queries below.
        val bn = belgeNumarasi.replace("'", "''")
        val q = BtQuery()
        q.btUseWebServis = true
        // Both queries poll every 50 ms, so this method holds its thread until each answer
        // arrives.
        q.SQL.text = "SELECT BELGE_NO, EVRAK_NO, CARI_ADI, TARIH FROM TBLFATSB, TBLCARISB WHERE BELGE_NO = '$bn' AND TBLCARISB.REC_NO = CARI_KODU_RECID"
        q.Open()
        while (!q.serviceCheck) Thread.sleep(50)
        belgeNo = belgeNumarasi
        if (q.Found()) {
            evrakNo = q.FieldByName("EVRAK_NO").AsString()
            // Keeps the part before 'T', that is, the date of a date-time value, before
            // TarihDuzenle formats it.
            belgeTarihi = TarihDuzenle(BtDelimitter(q.FieldByName("TARIH").AsString(), 'T')[0])
            cariAdi = q.FieldByName("CARI_ADI").AsString()
        }
        q.SQL.text = "SELECT STOK_ADI, GCMIK, OLCU_BR FROM TBLSTOKHR, TBLSTOKSB WHERE BELGE_NO = '$bn' AND TBLSTOKSB.REC_NO = STOK_KODU_RECID AND BELGE_TIPI = 90"
        q.Open()
        while (!q.serviceCheck) Thread.sleep(50)
        // Reset first, so a second print does not append to the previous stock list.
        yaziciStoklar = ""
        q.First()
        for (i in 0 until q.RecordCount()) {
            // Each stock takes two lines: its name padded to 42 characters, then its quantity to 2
            // decimals and its unit.
            yaziciStoklar += "  ${SonunaEkle(q.FieldByName("STOK_ADI").AsString(), 42, ' ')}\n  ${BtFloatToStrOnd(q.FieldByName("GCMIK").AsString(), 2)}  ${q.FieldByName("OLCU_BR").AsString()}\n"
            q.Next()
        }
        val metin = " ${if (işlemTipi == "YUKLEME") "ARAÇ YÜKLEME" else "ARAÇ İADE"}\n  Belge Numarası : $belgeNo\n  Evrak No       : $evrakNo\n  Belge Tarihi   : $belgeTarihi\n" +
                "  Cari           : $cariAdi\n  ETTN           : $ettnNo\n _____________________________________________\n$yaziciStoklar"
        // The dialog is built on the UI thread because this method may run on a worker thread.
        runOnUiThread {
            val yaziciLayout = layoutInflater.inflate(R.layout.yazici_dizayn, null)
            val dialogView = AlertDialog.Builder(this).create()
            dialogView.setCancelable(false)
            dialogView.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogView.setView(yaziciLayout)
            yaziciLayout.findViewById<BtEdit>(R.id.edtYazici).setText(metin)
            yaziciLayout.findViewById<Button>(R.id.BtnKapat).setOnClickListener(YazdirDizaynClickListener(this, dialogView))
            // Only the close button stays visible; print, PDF and share are hidden.
            for (id in listOf(R.id.BtnYazdir, R.id.BtnPDF, R.id.BtnPaylas)) yaziciLayout.findViewById<View>(id).visibility = View.GONE
            dialogView.show()
            ProgressStop()
        }
    }
}
