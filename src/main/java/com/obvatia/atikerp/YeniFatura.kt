/*
 * Builds the quick-invoice screen: it shows today's date, fills a document number, sets up three
 * tabs, and loads stock groups from a configurable reference table into a grid. A tap on a group
 * (through ItemClickListener) leads to StokListe. StokListe loads that group's stocks, and
 * StokAdapter removes duplicates and puts the stocks in the same grid. A tap on a stock opens the
 * KalemGiris dialog, where a line is entered. grupListe, stokListe and the onGrup flag are shared
 * by these steps, and the lateinit line fields are assigned only when KalemGiris runs, so nothing
 * may read them before the first dialog opens.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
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
import com.obvatia.atikerp.adapters.HizliFaturaStok
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.GetMonthFirstDiff
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.TabloLokalKontrol
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import java.text.SimpleDateFormat
import java.util.Calendar

class YeniFatura : BtAltForm() {

    /**
     * As a Kotlin object, these three strings are one process-wide copy, shared by every
     * YeniFatura instance and by any other class that reaches them. They start empty.
     */
    object GlobalCariYeniFaturaBilgileri{
        var globalCariYeniFaturaAdi = ""
        var globalCariYeniFaturaKodu = ""
        var globalCariYeniFaturaRecNo = ""
    }
    /**
     * Set by StokAdapter when a group's stocks are shown. It stays null until the first non-empty
     * stock list is shown.
     */
    private var stokAdapter: HizliFaturaAdapter? = null
    /**
     * Shows grupListe in GrdStoklar. The same instance is put back whenever the grid returns from
     * stocks to groups.
     */
    private var grupAdapter: HizliFaturaGrupAdapter? = null
    private var tempGrupAdapter: HizliFaturaGrupAdapter? = null

    // Hızlı Fatura Değişkenleri
    lateinit var EVRAK_NO: BtEdit
    /**
     * Each of these lateinit views is rebound every time KalemGiris inflates a new dialog, so
     * after several dialogs they refer to the newest one only.
     */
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

    lateinit var PnlKalem: BtPanel

    /**
     * These hold per-line values that the dialog listeners and other screens can read. The code
     * shown only sets eksiBakiyeIslem, kalemListStokKodu and kalemListStokFiyat, or reads them.
     */
    var stokKoduRecId = 0
    var stokBakiye = 0.0
    var stokMiktar = 0.0
    /**
     * True while GrdStoklar shows groups (column width 121 dp) and false while it shows stocks
     * (column width 176 dp).
     */
    var onGrup = false
    var onGrupTemp = false
    /**
     * Holds the VALUE_STR of the negative-balance parameter that KalemGiris reads. It keeps its
     * previous value, first "", when no parameter row is found.
     */
    var eksiBakiyeIslem = ""
    var kalemListStokKodu = ""
    var kalemListStokFiyat = ""

    var cariKodu = ""
    var cariAdi = ""
    var cariRecNo = ""
    /**
     * Document type used as the BELGE_TIPI / FATIRSIP filter in EvrakNoOlustur.
     */
    private var belgeTip = 101

    // Belge Tarih
    var belgeTarihi:String = ""

    /**
     * referansKodu is the TBLSTOKSB column that stocks are grouped by. referansTablo is the lookup
     * table that lists that column's codes. Both are settled in onCreate before any group query
     * runs.
     */
    var referansKodu = ""
    private var referansTablo = ""
    private var stokListe: ArrayList<HizliFaturaStok> = ArrayList()
    var grupListe: ArrayList<HizliFaturaGrup> = ArrayList()
    val tempGrupListe: ArrayList<HizliFaturaGrup> = ArrayList()
    /**
     * Cache of stock lists keyed by the group's aciklama (description), not its kod. StokListe
     * reads it when offline or when the live query returns no rows.
     */
    var stokListeTotal:  HashMap<String, ArrayList<HizliFaturaStok>> = HashMap()
    private var grupListeYuklenen: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen date uses dd/MM/yyyy for display, while belgeTarihi keeps the same day as
        // dd.MM.yyyy.
        setContentView(R.layout.activity_yeni_fatura)

        //<editor-fold desc="TARIH">
        // Tarih
        val sdf_fatura = SimpleDateFormat("dd/MM/yyyy")
        val takvim_fatura: Calendar = Calendar.getInstance()
        val fatura_tarih : TextView = findViewById(R.id.TARIH)
        fatura_tarih.setText(sdf_fatura.format(takvim_fatura.time))
        //endregion

        //<editor-fold desc="BELGE TARIH">
        // Belge Tarih
        val sdf_belge = SimpleDateFormat("dd.MM.yyyy")
        val takvim_belge = Calendar.getInstance()
        belgeTarihi=sdf_belge.format(takvim_belge.time).toString()
        // year, month and day are captured for DateClickListener. Calendar.MONTH is zero-based, so
        // January is 0.
        val actual = Calendar.getInstance()
        val year = actual[Calendar.YEAR]
        val month = actual[Calendar.MONTH]
        val day = actual[Calendar.DAY_OF_MONTH]
        //endregion

        //<editor-fold desc="BELGE NO">
        BelgeNoOlustur()
        //endregion

        //region TABHOS
        val tabHost = findViewById<TabHost>(R.id.tabHostDepo)
        tabHost.setup()
        //endregion

        // Hizli Fatura Referans ve Referans Tablo Belirlenmesi
        referansKodu = GetReferansKodu()
        referansTablo = GetReferansTablo(referansKodu)
        if (!TabloLokalKontrol(referansTablo))
        {
            referansKodu = "GRUP_KODU"
            referansTablo = "TBLSTOKGRUP"
        }

        // UstBilgi
        val tabUstBilgi = tabHost.newTabSpec("Bilgiler")
        tabUstBilgi.setContent(R.id.UstBilgi)
        tabUstBilgi.setIndicator("Bilgiler")
        tabHost.addTab(tabUstBilgi)
        // Stok Listesi
        val tabStoklar = tabHost.newTabSpec("Ürünler")
        tabStoklar.setContent(R.id.StokListesi)
        tabStoklar.setIndicator("Ürünler")
        tabHost.addTab(tabStoklar)
        // KalemListesi
        val tabKalemListesi = tabHost.newTabSpec("Kalem Listesi")
        tabKalemListesi.setContent(R.id.KalemListesi)
        tabKalemListesi.setIndicator("Kalem Listesi")
        tabHost.addTab(tabKalemListesi)
        // Hide an Show

        tabHost.currentTab = 1
        tabHost.currentView.visibility = View.INVISIBLE
        tabHost.currentTab = 2
        tabHost.currentView.visibility = View.INVISIBLE
        tabHost.currentTab = 0

        // region STOK LISTESI
        // Referans veya Grup Kodu Tanımlanmadıysa "Diğer" grubu oluşturur.
        val query: BtQuery
        // Groups come in KOD_SIRA_NO order, with a null order treated as 0. For each group a
        // second query counts the stocks whose reference column equals the group code (quotes
        // doubled), and groups with no stock are not added.
        query =
            SQLQuery("SELECT ACIKLAMA, KOD, IFNULL(KOD_SIRA_NO, 0) AS KOD_SIRA_NO FROM $referansTablo ORDER BY IFNULL(KOD_SIRA_NO, 0)")
        if (query.Found()) {
            if (query.Found()) {
                query.First()
                for (i in 0 until query.RecordCount()) {
                    val grup = HizliFaturaGrup()
                    grup.kod = (query.FieldByName("KOD").AsString())
                    grup.aciklama = (query.FieldByName("ACIKLAMA").AsString())
                    grup.kodSiraNo = (query.FieldByName("KOD_SIRA_NO").AsInteger())
                    val query_soru = BtQuery()
                    // A group is added only when at least one stock carries its code in the
                    // reference column.
                    query_soru.sql.setText("SELECT * FROM TBLSTOKSB WHERE IFNULL(" + referansKodu + ", '') = '" + grup.kod.replace("'", "''") + "'")
                    query_soru.Open()
                    if (query_soru.RecordCount() > 0) {
                       grupListe.add(grup)
                    }
                    query.Next()
                }
            }
        }
        // Grup Kodsuz Stok Listesi
        val query_grup = SQLQuery("SELECT STOK_KODU FROM TBLSTOKSB WHERE IFNULL(" + referansKodu + ", '') = '' ")
        if (query_grup.Found()) {
            if (query_grup.RecordCount() > 0) {
                val grup = HizliFaturaGrup()
                grup.kod = ("DIGER")
                grup.aciklama = ("Diğer")
                grup.kodSiraNo = (-1)
                grupListe.add(grup)
            }
        }
        // Stok Grid View Dolduruluyor
        grupAdapter = HizliFaturaGrupAdapter(appContext as Activity, grupListe)
        var grdStoklar: GridView? = findViewById(R.id.GrdStoklar)
        // The grid's column width is set before the adapter, at 121 dp for the group cells.
        grdStoklar!!.columnWidth = DpToPx(121.toFloat())
        grdStoklar = findViewById(R.id.GrdStoklar)
        grdStoklar!!.adapter = grupAdapter
        onGrup = true

        // Grid View OnItem Click
        val gvGruplar = findViewById<GridView>(R.id.GrdStoklar)
        gvGruplar.onItemClickListener = ItemClickListener(this)
        //endregion

        //<editor-fold desc="TARIH CLICK">
        fatura_tarih.setOnClickListener(DateClickListener(this,year,month,day))
        //endregion

        //<editor-fold desc="BTN CARI">
        // CariKodu
        val cariKoduAra: Button = findViewById(R.id.btnCari)
        cariKoduAra.setOnClickListener { FormCariDoldur() }
        //endregion

        // Hızlı Fatura Stok Listesi için Grup Kodu Tıklandığında Tekrar stok grupların tekrar doldurulması...
        val img_stokgrupyukle = findViewById<TextView>(R.id.GRUP_KODU)
        // Tapping the group label clears it and puts the existing group adapter back. The group
        // list is not queried again.
        img_stokgrupyukle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                findViewById<TextView>(R.id.GRUP_KODU).text=""
                var grdStoklar: GridView? = findViewById(R.id.GrdStoklar)
                grdStoklar!!.columnWidth = DpToPx(121.toFloat())
                grdStoklar = findViewById(R.id.GrdStoklar)
                grdStoklar!!.adapter = grupAdapter
                onGrup = true
            }
        })
    }

    /**
     * @function EvrakNoOlustur() : Hızlı Faturaya ait belge tipi ve evrak seri bilgilerini sorgular.<br></br>
     * @see {TBLSTOKBELGETIPSB : [BELGE_TIPI,NUMARA_BOY,OTOMATIK_NUMARA] }<br></br>
     * @see {TBLFATBELGENUMSB : [FATIRSIP] }<br></br>
     */
    private fun EvrakNoOlustur() {

        //<editor-fold desc="EVRAK TIPLERI">
        // Faturaya ait evrak tipleri tablodan çekiliyor
        var belgeNumaraBoy = 0
        var otomatik_numara = "H"
        var sql_belge_tip = BtQuery()
        sql_belge_tip.sql.setText("SELECT OTOMATIK_NUMARA,NUMARA_BOY FROM TBLSTOKBELGETIPSB WHERE BELGE_TIPI = $belgeTip")
        sql_belge_tip.Open()

        // Satırda döndürülen değerler işleniyor
        if (sql_belge_tip.Found()){
            belgeNumaraBoy = sql_belge_tip.FieldByName("NUMARA_BOY").AsInteger()
            otomatik_numara = sql_belge_tip.FieldByName("OTOMATIK_NUMARA").AsString()
        }
        //endregion

        //<editor-fold desc="EVRAK SERI">
        // Evrak serisi sorgulanıyor
        var evrakSeri = ""
        sql_belge_tip = BtQuery()
        sql_belge_tip.sql.setText("SELECT EVRAK_SERI FROM TBLKULLEVRAKSERI WHERE BELGE_TIPI = $belgeTip AND KULLANICI_NO = ${appInfo.appUserID}")
        sql_belge_tip.Open()


        // Satırda döndürülen değerler işleniyor
        if (sql_belge_tip.Found()) {
            evrakSeri = sql_belge_tip.FieldByName("EVRAK_SERI").AsString()
        }
        //endregion

        //<editor-fold desc="BELGE NUMARALARI">
        // Otomatik numaralı belge tipinde belge numarası kayıtları dolaşılıyor.
        if (otomatik_numara == "E"){
            val query_usr = BtQuery()
            query_usr.sql.setText("SELECT * FROM TBLFATBELGENUMSB WHERE FATIRSIP = $belgeTip")
            query_usr.Open()
            if (query_usr.Found()) {
                query_usr.First()
                for (j in 0 until query_usr.RecordCount()) {
                    query_usr.Next()
                }
            }
        }
        //endregion
    }

    /**
     * The series is built as the two-digit year, then GetMonthFirstDiff of the zero-based month,
     * then "F01MOB", then BasinaEkle(user ID, 3, '0'). The number is that series followed by a
     * four-character counter.
     */
    private fun BelgeNoOlustur() {
        val sdf = SimpleDateFormat("yy") // Yıl
        val c_belgeno :Calendar = Calendar.getInstance()
        val sdf_g = GetMonthFirstDiff(c_belgeno[Calendar.MONTH])
        val modulbilgisi = "F01MOB"

        val belgeYilAy = sdf.format(c_belgeno.time) + sdf_g;
        val belgeSeri = belgeYilAy + modulbilgisi + BasinaEkle(appInfo.appUserID.toString(),3,'0')
        var sonbelgeno =""

        // Belge No
        val query = SQLQuery("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'F01' AND MAS_SERI = '$belgeSeri'")
        if (query.Found()) {
            query.First()
            for (j in 0 until query.RecordCount()) {
                if (query.Found()){
                    val evrakNo = query.FieldByName("MAS_SONNO").AsString()
                    if (evrakNo.length>0){
                        sonbelgeno = evrakNo
                        break
                    }
                }
                query.Next()
            }
        }


        // GetString reads four characters of the last number starting at belgeSeri.length. They
        // are parsed, incremented and passed to BasinaEkle(…, 4, '0'); for a stored counter of 41
        // the new counter is built from 42. With no stored number the counter is "0001".
        // Characters that are not numeric make toInt throw.
        sonbelgeno = if (sonbelgeno.length > 0) {
            belgeSeri + BasinaEkle(GetString(sonbelgeno,belgeSeri.length,4).toInt().plus(1).toString(),4,'0')
        }else{
            belgeSeri + "0001"
        }


        findViewById<EditText>(R.id.BELGE_NO).setText(sonbelgeno)

    }

    fun FormCariDoldur() {

        // Opens CariRehberList with the caller name "YeniFatura" and empty upper-account values.
        val intent = Intent(this, CariRehberList::class.java)
        intent.putExtra("gonderilenSinif", "YeniFatura")
        intent.putExtra("ustCari", "")
        intent.putExtra("ustCariAdi", "")
        startActivity(intent)

        // startActivity returns at once, so CariDoldurRunnable starts on its own thread while the
        // picker is still open.
        Thread(CariDoldurRunnable(this)).start()

    }

    /**
     * Returns the parameter's VALUE_STR from the query's current row. It returns "GRUP_KODU" when
     * no parameter row exists or the value is empty.
     */
    fun GetReferansKodu(): String {
        var referans_kodu = ""
        val query = SQLQuery("SELECT IFNULL(VALUE_STR, '') AS VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'HIZLI_FATURA_REFERANS_KODU' AND MODUL = 'OZEL_PARAM'")
        if (query.Found())
        {
            if (query.FieldByName("VALUE_STR").AsString().isNotEmpty()) {
                referans_kodu = query.FieldByName("VALUE_STR").AsString()
            }
            else {
                referans_kodu = "GRUP_KODU"
            }
        }
        else {
            referans_kodu = "GRUP_KODU"
        }
        return referans_kodu
    }
    /**
     * Maps a TBLSTOKSB column name to its lookup table; for example "MARKA_KODU" gives
     * TBLSTOKMARKAKOD. Any name not listed gives TBLSTOKGRUP, and GTIP_KODU shares TBLSTOKOZELKOD1
     * with OZEL_KOD1.
     */
    fun GetReferansTablo(referansKodu:String): String {
        var str = ""
        when (referansKodu) {
            "GRUP_KODU" -> {
                str = "TBLSTOKGRUP"
            }
            "UST_GRUP_KODU" -> str = "TBLSTOKUSTGRUP"
            "ALT_GRUP_KODU" -> str = "TBLSTOKALTGRUP"
            "SEKTOR_KODU" -> str = "TBLSTOKSEKTORKOD"
            "REYON_KODU" -> str = "TBLSTOKREYONKOD"
            "MARKA_KODU" -> str = "TBLSTOKMARKAKOD"
            "MODEL_KODU" -> str = "TBLSTOKMODELKOD"
            "RENK_KODU" -> str = "TBLSTOKRENKKOD"
            "MENSE_KODU" -> str = "TBLSTOKMENSEKOD"
            "URETICI_KODU" -> str = "TBLSTOKURETICIKOD"
            "OZEL_KOD1" -> str = "TBLSTOKOZELKOD1"
            "OZEL_KOD2" -> str = "TBLSTOKOZELKOD2"
            "OZEL_KOD3" -> str = "TBLSTOKOZELKOD3"
            "OZEL_KOD4" -> str = "TBLSTOKOZELKOD4"
            "OZEL_KOD5" -> str = "TBLSTOKOZELKOD5"

            "GTIP_KODU" -> str = "TBLSTOKOZELKOD1"
            else -> {
                str = "TBLSTOKGRUP"
            }
        }
        return str
    }

    //region Stok Listesi
    fun StokListe(gelen :Int) {
        // gelen is an index into grupListe and must be in range. When grupListe is empty the
        // method only clears stokListe.
        stokListe.clear()

        // Hızlı fatura için grup listesi olup olmadığına bakılıyor
        if (grupListe.isNotEmpty()) {
            onGrup = false

            val txtGrupKodu: TextView = findViewById(R.id.GRUP_KODU)
            txtGrupKodu.text = grupListe[gelen].aciklama

            // This query goes through the web service (btUseWebServis). It is written with ISNULL
            // and a DBO function rather than the IFNULL used by the local group queries. BAKIYE
            // comes from PrgFn_SubeStokBakiye for the user's branch.
            val query_stoklar = BtQuery()
            query_stoklar.btUseWebServis = true
            query_stoklar.sql.setText("SELECT STOK_KODU, STOK_ADI,SATIS_FIYAT1, ISNULL(KULL_S1, '') AS STOK_NOT, ISNULL(STOK_KISA_ADI, '') AS STOK_KISA_ADI \n")
            query_stoklar.sql.Add(",REC_NO\n")
            query_stoklar.sql.Add(",(SELECT ISNULL(BARKOD, '') AS BARKOD FROM TBLSTOKBARSB WHERE STOK_KODU_RECID = TBLSTOKSB.REC_NO) AS BARKOD \n")
            query_stoklar.sql.Add(",ISNULL((SELECT DBO.PrgFn_SubeStokBakiye(TBLSTOKSB.REC_NO,"+appInfo.appSube_Kodu+",526,NULL)),0) AS BAKIYE")
            query_stoklar.sql.Add(" FROM TBLSTOKSB WHERE 1=1 \n")

            if ((grupListe[gelen].kod != "DIGER"))
            {
                query_stoklar.sql.Add(" AND ISNULL(" + referansKodu + ", '') = '" + grupListe[gelen].kod.replace("'", "''") + "'")
            } else
            {
                query_stoklar.sql.Add(" AND ISNULL(" + referansKodu + ", '') = ''")
            }
            // Only stocks whose ACIK_DEPOLAR text contains 526, the same value passed to the
            // balance function, are listed, highest balance first.
            query_stoklar.sql.Add(" AND ACIK_DEPOLAR LIKE '%526%'  ORDER BY BAKIYE DESC")

            query_stoklar.Open()
            // Polls every 50 ms until the web-service call reports completion through
            // serviceCheck. The calling thread is blocked for that time.
            while (!query_stoklar.serviceCheck) {
                Thread.sleep(50)
            }
            if (query_stoklar.Found()) {
                stokListe.clear()
                if (query_stoklar.Found()) {
                    query_stoklar.First()
                    for (j in 0 until query_stoklar.RecordCount()) {
                        val stok = HizliFaturaStok()
                        stok.stokAdi = query_stoklar.FieldByName("STOK_KODU").AsString()
                        stok.stokKodu = query_stoklar.FieldByName("STOK_KODU").AsString()
                        stok.barkod = query_stoklar.FieldByName("BARKOD").AsString()
                        stok.recNo = query_stoklar.FieldByName("REC_NO").AsInteger()
                        stok.stokKisaAdi = query_stoklar.FieldByName("STOK_KODU").AsString()
                        stok.stokAciklama = query_stoklar.FieldByName("STOK_ADI").AsString()
                        stok.fiyat = query_stoklar.FieldByName("SATIS_FIYAT1").AsFloat()
                        stokListe.add(stok)
                        query_stoklar.Next()
                    }
                }
           }
            // When offline or when the query gave no rows, the cached list for this group's
            // description is appended and shown at once. Otherwise StokListeRunnable is started
            // with the group index.
            if (getOffline() || stokListe.isEmpty()){
                val txtGrupKodu: TextView = findViewById(R.id.GRUP_KODU)
                txtGrupKodu.text = grupListe[gelen].aciklama
                val stokListe_total_tmp = stokListeTotal.get(grupListe[gelen].aciklama)
                stokListe_total_tmp?.forEach {
                    stokListe.add(it)
                }
                StokAdapter() // Son olarak gelen stoklar gridleye basılıyor.
            }else {
                // Grup Stokları Yükleniyor
                Thread(StokListeRunnable(this, gelen)).start()
            }
        }

    }
    /**
     * Returns the first stokListe entry with this exact code, or null.
     */
    fun GetStok(stokKodu:String):HizliFaturaStok?
    {
        val result = stokListe.firstOrNull { it.stokKodu == stokKodu }
        return result
    }


    /**
     * First pass: each stock is copied into temp_stoklistesi unless its code is already there, so
     * codes A, B, A become A, B with the first A kept. stokListe is then rebuilt from these
     * copies. The second filter finds no repeats, because the codes are already unique.
     */
    fun StokAdapter()
    {
        val temp_stoklistesi: ArrayList<HizliFaturaStok> = arrayListOf()
        // Stoklar Ekleniyor
        stokListe.forEach {
            val temp = temp_stoklistesi.firstOrNull { itt -> itt.stokKodu == it.stokKodu }
            if (temp == null) {
                val tmp = HizliFaturaStok()
                tmp.stokKodu = it.stokKodu
                tmp.stokAdi = it.stokAdi
                tmp.barkod = it.barkod
                tmp.recNo = it.recNo
                tmp.stokKisaAdi = it.stokKisaAdi
                tmp.stokAciklama = it.stokAciklama
                tmp.fiyat = it.fiyat
                tmp.bitmap = it.bitmap
                temp_stoklistesi.add(tmp)
            }
        }
        stokListe.clear()
        temp_stoklistesi.forEach {
            val temp = stokListe.firstOrNull { itt -> itt.stokKodu == it.stokKodu }
            if (temp == null) {
                val tmp = HizliFaturaStok()
                tmp.stokKodu = it.stokKodu
                tmp.stokAdi = it.stokAdi
                tmp.barkod = it.barkod
                tmp.recNo = it.recNo
                tmp.stokKisaAdi = it.stokKisaAdi
                tmp.stokAciklama = it.stokAciklama
                tmp.fiyat = it.fiyat
                tmp.bitmap = it.bitmap
                stokListe.add(tmp)
            }
        }

        // No stocks: a toast is shown, a fresh group adapter is built from grupListe, the group
        // label is cleared and the progress indicator is stopped, so the user is back at the group
        // grid.
        if (temp_stoklistesi.size == 0) {
            ToastMessage("Seçilen Depoda Stok Bulunmamaktadır...")

            grupAdapter = HizliFaturaGrupAdapter(appContext as Activity, grupListe)
            var grdStoklar: GridView? = findViewById(R.id.GrdStoklar)
            grdStoklar!!.columnWidth = DpToPx(121.toFloat())
            grdStoklar = findViewById(R.id.GrdStoklar)
            grdStoklar!!.adapter = grupAdapter
            onGrup = true
            findViewById<TextView>(R.id.GRUP_KODU).text = ""

            ProgressStop()
        }
        else
        {
            // Stok Listesi Doldurulur.
            stokAdapter = HizliFaturaAdapter(appContext as Activity, stokListe)
            var grdStoklar:GridView

            grdStoklar = findViewById(R.id.GrdStoklar)
            grdStoklar!!.columnWidth = DpToPx(176.toFloat())
            grdStoklar = findViewById(R.id.GrdStoklar)
            grdStoklar!!.adapter = stokAdapter
            onGrup = false
        }
        // The click listener is attached to whichever stock adapter exists. Its gelen is an index
        // into stokListe, and clicks are ignored while the list is empty.
        if (stokAdapter != null) {
            stokAdapter!!.setHizliFaturaEventListener(object : HizliFaturaEventListener {
                override fun StokClick(gelen: Int) {
                    if (stokListe.isEmpty()) return
                    KalemGiris(gelen)
                }
            })
        }
    }
    //endregion

    //region Kalem Ekleme Bölümü
    fun KalemGiris(index: Int,kalemMi:Boolean=false) {
        val alertdialog = AlertDialog.Builder(this)
        alertdialog.setCancelable(false)
        val inflater = this.layoutInflater

        val hizliFaturaKalem = inflater.inflate(R.layout.hizli_fatura_kalem, null)


        alertdialog.setView(hizliFaturaKalem)

        val dialog = alertdialog.create()

        // BtPanel
        PnlKalem = hizliFaturaKalem.findViewById(R.id.PnlKalem)

        // Form
        EVRAK_NO = hizliFaturaKalem.findViewById(R.id.EVRAK_NO)
        STOK_KODU = hizliFaturaKalem.findViewById(R.id.STOK_KODU)
        STOK_ADI = hizliFaturaKalem.findViewById(R.id.STOK_ADI)
        GCMIK = hizliFaturaKalem.findViewById(R.id.GCMIK)
        KDV_ORANI = hizliFaturaKalem.findViewById(R.id.KDV_ORANI)
        STOK_BF = hizliFaturaKalem.findViewById(R.id.STOK_BF)
        ISK_TIP1 = hizliFaturaKalem.findViewById(R.id.ISK_TIP1)
        ISK_TIP2 = hizliFaturaKalem.findViewById(R.id.ISK_TIP2)
        ISK_TIP3 = hizliFaturaKalem.findViewById(R.id.ISK_TIP3)
        ISK_TIP4 = hizliFaturaKalem.findViewById(R.id.ISK_TIP4)
        SATRISK1 = hizliFaturaKalem.findViewById(R.id.SATRISK1)
        SATRISK2 = hizliFaturaKalem.findViewById(R.id.SATRISK2)
        SATRISK3 = hizliFaturaKalem.findViewById(R.id.SATRISK3)
        SATRISK4 = hizliFaturaKalem.findViewById(R.id.SATRISK4)
        TUTAR = hizliFaturaKalem.findViewById(R.id.TUTAR)
        STOK_NF = hizliFaturaKalem.findViewById(R.id.STOK_NF)
        CARIHR_REC_NO = hizliFaturaKalem.findViewById(R.id.CARIHR_REC_NO)
        REC_NO = hizliFaturaKalem.findViewById(R.id.REC_NO)
        STOK_UYGULANAN_ISKONTO =
            hizliFaturaKalem.findViewById(R.id.STOK_UYGULANAN_ISKONTO)
        SATIR_ARA_TUTAR = hizliFaturaKalem.findViewById(R.id.SATIR_ARA_TUTAR)
        SATIR_KDV_TUTAR = hizliFaturaKalem.findViewById(R.id.SATIR_KDV_TUTAR)
        SATIR_TOPLAM = hizliFaturaKalem.findViewById(R.id.SATIR_TOPLAM)
        GENEL_TOPLAM = hizliFaturaKalem.findViewById(R.id.GENEL_TOPLAM)
        BELGE_TIPI = hizliFaturaKalem.findViewById(R.id.BELGE_TIPI)
        GCKOD = hizliFaturaKalem.findViewById(R.id.GCKOD)

        TUTAR_L = hizliFaturaKalem.findViewById(R.id.TUTAR_L)

        //region BT_COMPONENTS VISIBLE SETTINGS
        hizliFaturaKalem.findViewById<BtEdit>(R.id.KDV_ORANI).setBtVisible(false)
        hizliFaturaKalem.findViewById<BtComboBox>(R.id.ISK_TIP1).setBtVisible(false)
        hizliFaturaKalem.findViewById<BtComboBox>(R.id.ISK_TIP2).setBtVisible(false)
        hizliFaturaKalem.findViewById<BtComboBox>(R.id.ISK_TIP3).setBtVisible(false)
        hizliFaturaKalem.findViewById<BtComboBox>(R.id.ISK_TIP4).setBtVisible(false)
        hizliFaturaKalem.findViewById<BtEdit>(R.id.SATRISK1).setBtVisible(false)
        hizliFaturaKalem.findViewById<BtEdit>(R.id.SATRISK2).setBtVisible(false)
        hizliFaturaKalem.findViewById<BtEdit>(R.id.SATRISK3).setBtVisible(false)
        hizliFaturaKalem.findViewById<BtEdit>(R.id.SATRISK4).setBtVisible(false)
        hizliFaturaKalem.findViewById<BtLabel>(R.id.TUTAR_L).text = "Tutar"

        //endregion
        if (!kalemMi){
            if (STOK_KODU != null) {
                STOK_KODU.SetText(stokListe[index].stokKodu)
            }
            if (STOK_ADI != null) {
                // DepoStokAdi runs a blocking web query, so the name is fetched again rather than
                // taken from the list.
                STOK_ADI.SetText(DepoStokAdi(stokListe[index].stokKodu))
            }
            if (STOK_BF != null) {
                STOK_BF.SetText(stokListe[index].fiyat.toString())
            }
            TUTAR.SetText(stokListe[index].fiyat.toString())
        }else{
            if (STOK_KODU != null) {
                STOK_KODU.SetText(kalemListStokKodu)
            }
            if (STOK_ADI != null) {
                STOK_ADI.SetText(DepoStokAdi(kalemListStokKodu))
            }
            if (STOK_BF != null) {
                STOK_BF.SetText(stokListe[index].fiyat.toString())
            }

            TUTAR.SetText(kalemListStokFiyat)
        }


        // Eksi bakiyeye dusme olup olmaması kontrol ediliyor.
        var query_soru: BtQuery
        query_soru = BtQuery()
        query_soru.btUseWebServis = true
        // Matches any PARAM containing EKSI_BAKIYEDEISLEM in module FAT90 for the user's branch,
        // and waits for the web service. When no row is found, eksiBakiyeIslem keeps its earlier
        // value.
        query_soru.sql.setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM LIKE '%EKSI_BAKIYEDEISLEM%' AND  MODUL = 'FAT90' AND SUBE_KODU = ${appInfo.appSube_Kodu}")
        query_soru.Open()
        while (!query_soru.serviceCheck)
        {
            Thread.sleep(50)
        }

        if (query_soru.Found()) {
            eksiBakiyeIslem = query_soru.FieldByName("VALUE_STR").AsString()
        }

        val kalem_stok_bf : BtEdit = hizliFaturaKalem.findViewById(R.id.STOK_BF)
        // Both the unit price and the quantity fields get their own KalemGirisTutarListener bound
        // to this dialog's view.
        kalem_stok_bf.setBtEditEventListener(KalemGirisTutarListener(hizliFaturaKalem))

        hizliFaturaKalem.findViewById<BtEdit>(R.id.GCMIK).setBtEditEventListener(KalemGirisTutarListener(hizliFaturaKalem))
        // Save and cancel receive the view, this activity, the mode, the index and the dialog
        // built above.
        hizliFaturaKalem.findViewById<Button>(R.id.BtnStokKayit).setOnClickListener(KalemKayitListener(hizliFaturaKalem,this,kalemMi,index,dialog))
        hizliFaturaKalem.findViewById<ImageButton>(R.id.ivHizliFaturaKalemIptal).setOnClickListener(KalemIptalListener(hizliFaturaKalem,this,kalemMi,index,dialog))

        val window = dialog.window
        // The default dialog background is replaced with a transparent one, so only the inflated
        // layout draws itself.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

    }

    /**
     * @function DepoStokAdi Stok Kodu Verilen Stok Adı döndürür.<br></br>
     * @param stokKodu Döndürülecek Stok Kodu<br></br>
     * @return String
     */
    fun DepoStokAdi(stokKodu: String):String {
        // Returns STOK_ADI from the result of a web-service query by exact stock code (quotes
        // doubled), after polling serviceCheck every 50 ms.
        var stokAdi = ""
        val query = BtQuery()
        query.btUseWebServis = true
        query.sql.setText("SELECT STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU = '"+stokKodu.replace("'", "''")+"'")

        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }

        stokAdi = query.FieldByName("STOK_ADI").AsString()

        return stokAdi
    }


    /**
     *  @function GcmikGuncelle Stok Kodu ve Stok Miktarına göre Ekleme işlemi yapar
     *  @param miktar Kayıt işlemi yapılacak miktar
     *  @param stokKoduRecid Kayıt işlemi yapılacak stok kodu
     */
    fun GcmikGuncelle(miktar: Float, stokKoduRecid: Int) {
        // All work runs on a new thread, wrapped by ProgressStart and ProgressStop. The TIP filter
        // is 'YUKLEME' when the saved "Araç" value is "Yükleme" and 'IADE' otherwise.
        Thread(Runnable {
            ProgressStart("Stok Ekleniyor...")
            if (miktar != 0f) {
                val query_bakiye = BtQuery()
                query_bakiye.sql.setText("SELECT * FROM TBLMOBDEPOHR WHERE STOK_KODU_RECID = $stokKoduRecid ")
                if (KayitliVeriString("Araç") == "Yükleme")
                {
                    query_bakiye.sql.setText(query_bakiye.sql.getText() + "  AND TIP = 'YUKLEME'")
                }
                else
                {
                    query_bakiye.sql.setText(query_bakiye.sql.getText() + " AND TIP = 'IADE'")
                }
                query_bakiye.Open()
                // A non-zero quantity only updates an existing TBLMOBDEPOHR row of the same TIP,
                // stored as a quoted string such as '2.5'. When no such row exists, nothing is
                // written.
                if (query_bakiye.Found()) {
                    val miktarGuncelle = BtQuery()
                    miktarGuncelle.sql.setText("UPDATE TBLMOBDEPOHR SET GCMIK = '" + miktar + "' WHERE STOK_KODU_RECID = " + stokKoduRecid)
                    if (KayitliVeriString("Araç") == "Yükleme") {
                       miktarGuncelle.sql.setText(miktarGuncelle.sql.getText() + "  AND TIP = 'YUKLEME'")
                    } else {
                        miktarGuncelle.sql.setText(miktarGuncelle.sql.getText() + " AND TIP = 'IADE'")
                    }
                    miktarGuncelle.Open()
                }
            } else {
                // A zero quantity deletes the row instead. For record 15 with "Yükleme" saved, the
                // statement is DELETE … WHERE STOK_KODU_RECID = 15 AND TIP = 'YUKLEME'. The tab
                // switch must go through runOnUiThread because this code is on a worker thread.
                val query_bakiye = BtQuery()
                query_bakiye.sql.setText("DELETE FROM TBLMOBDEPOHR  WHERE STOK_KODU_RECID = $stokKoduRecid")
                if (KayitliVeriString("Araç") == "Yükleme")
                {
                    query_bakiye.sql.setText(query_bakiye.sql.getText() + "  AND TIP = 'YUKLEME'")
                }
                else
                {
                    query_bakiye.sql.setText(query_bakiye.sql.getText() + " AND TIP = 'IADE'")
                }
                query_bakiye.Open()
                ToastMessage("Girilen Miktar '0'. Stok Kalem Listesinden Çıkarıldı")
                runOnUiThread {
                    val tab: TabHost = findViewById(R.id.tabHostDepo)
                    tab.currentTab = 1
                }
            }
            ProgressStop()
        }).start()
    }
    /**
     * Same blocking web lookup as DepoStokAdi, but it returns REC_NO as an Int.
     */
    fun DepoStokRecID(stokKodu: String):Int {
        var stokRecID = 0
        val query = BtQuery()
        query.btUseWebServis = true
        query.sql.setText("SELECT REC_NO FROM TBLSTOKSB WHERE STOK_KODU = '"+stokKodu.replace("'", "''")+"'")

        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }

        stokRecID = query.FieldByName("REC_NO").AsInteger()

        return stokRecID
    }

    //endregion

}
