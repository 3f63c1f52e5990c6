/*
 * Lists the documents stored in the local database (invoices, orders, cash and credit card
 * transactions) and opens the one the user taps in the screen for its kind. On create, a worker
 * thread runs four loaders in a fixed order. Each loader queries a header table joined to
 * TBLCARISB for the account name and appends rows to the shared belgeList. setLvAdapter then binds
 * that list to the ListView on the UI thread and stops the progress dialog. A tap reads the row at
 * the same position in belgeList, saves the selection, launches Fatura, KasaIslemHR or
 * BanKrediKart and closes this screen.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.Libs.ASFatPrm
import com.obvatia.atikerp.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp.Libs.FatBelgeParamOku
import com.obvatia.atikerp.adapters.OfflineBelgeAdapter
import com.obvatia.atikerp.adapters.OfflineBelgeBilgi
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext

class MobLokalBelgeler : BtAltForm() {
    /**
     * Created in setLvAdapter over belgeList; stays null when no rows were found.
     */
    private var belgeAdapter: OfflineBelgeAdapter? = null
    /**
     * Filled on the worker thread by the loaders in call order: invoices, orders, cash, then
     * credit card. Positions here match ListView positions because the adapter wraps this same
     * list, and the click handler relies on that.
     */
    private var belgeList = ArrayList<OfflineBelgeBilgi>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_belgeler)
        title = "Lokal Belge Raporu"

        // Returns at once because loading runs on a worker thread, so the list stays empty until
        // setLvAdapter attaches the adapter.
        getBelgeler()

        // Attached before loading finishes; taps can only arrive once setLvAdapter has given the
        // ListView an adapter, and position indexes belgeList directly.
        findViewById<ListView>(R.id.lvBelgeler).onItemClickListener =
            AdapterView.OnItemClickListener { arg0, arrg1, position, id ->
                ProgressStart(belgeList[position].cariAdi + " \n Carisine Ait Belge Açılıyor...")
                // Invoices and orders both carry belgeTablo FATURA. Their numeric belgeTip is
                // copied into the global FATURA_BELGE_TIPI and passed with ASFatPrm to
                // FatBelgeParamOku before Fatura is launched.
                if (belgeList[position].belgeTablo == "FATURA") {
                    FATURA_BELGE_TIPI = belgeList[position].belgeTip
                    FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
                    // The flag and the document number are saved under the keys LokalBelgeSecim
                    // and LokalBelgeSecimBelgeNo before the launch; each branch writes the same
                    // pair.
                    VeriKaydetBool(true, "LokalBelgeSecim")
                    VeriKaydetString(belgeList[position].belgeNo, "LokalBelgeSecimBelgeNo")
                    val intent = Intent(this, Fatura::class.java)
                    startActivity(intent)
                }
                if (belgeList[position].belgeTablo == "KASA") {
                    VeriKaydetBool(true, "LokalBelgeSecim")
                    VeriKaydetString(belgeList[position].belgeNo, "LokalBelgeSecimBelgeNo")
                    val intent = Intent(this, KasaIslemHR::class.java)
                    startActivity(intent)
                }
                // Must equal the exact string set in getKrediKartiTablo, including the dotted
                // capital İ; with a plain I, no branch would match.
                if (belgeList[position].belgeTablo == "KREDİ") {
                    VeriKaydetBool(true, "LokalBelgeSecim")
                    VeriKaydetString(belgeList[position].belgeNo, "LokalBelgeSecimBelgeNo")
                    val intent = Intent(this, BanKrediKart::class.java)
                    startActivity(intent)
                }
                // Runs after every tap, so this screen closes whichever branch ran, even when
                // belgeTablo matched none of the three.
                finish()
            }
    }

    private fun getBelgeler() {
        // The four loaders and setLvAdapter run in sequence on this one thread; any UI work inside
        // them is posted with runOnUiThread.
        val t1 = Thread {
            runOnUiThread { ProgressStart("Belgeler Aranıyor...") }
            getFaturaTablo()
            getSiparisTablo()
            getKasaTablo()
            getKrediKartiTablo()
            // Called last so the adapter sees every row the loaders appended.
            setLvAdapter()
        }
        t1.start()
    }

    //Kasa işlemleri
    fun getKasaTablo() {

        runOnUiThread { ProgressTextChange("Kasa işlemleri Aranıyor...") }
        val query = BtQuery()
        // For cash rows the total is GIREN_TUTAR + CIKAN_TUTAR, so 0 in and 250 out gives 250.
        // MODUL_KOD is aliased as BELGE_TIPI so getBelgeTipi can label it. The LEFT JOIN on
        // CMBK_KODU keeps cash rows that have no matching account.
        query.sql.text =
            " SELECT  BELGE_NO ,CARI_ADI  ,CARI_KODU,IFNULL(KHR.AKTAR_KONTROL, 0) AS AKTAR_KONTROL ,MODUL_KOD AS BELGE_TIPI ,(GIREN_TUTAR + CIKAN_TUTAR) AS GENEL_TOPLAM ,TARIH  FROM TBLKASAHR KHR LEFT JOIN TBLCARISB CSB  ON KHR.CMBK_KODU = CSB.CARI_KODU"
        query.open()
        if (query.found()) {
            if (query.found()) {
                query.first()

                // Walks recordCount rows starting from first() and calls next() at the end of each
                // pass; without next(), the loop would read the first row every time.
                val sizePuantiye = query!!.recordCount()
                for (i in 0 until sizePuantiye) {
                    val offBelgeBilgi = OfflineBelgeBilgi()
                    offBelgeBilgi.belgeNo = query.fieldByName("BELGE_NO").asString()
                    offBelgeBilgi.cariAdi = query.fieldByName("CARI_ADI").asString()
                    offBelgeBilgi.cariKodu = query.fieldByName("CARI_KODU").asString()
                    offBelgeBilgi.belgeTipi =
                        getBelgeTipi(query.fieldByName("BELGE_TIPI").asString())
                    offBelgeBilgi.islemTarih = tarihDuzenle(query.fieldByName("TARIH").asString())
                    // Cash rows leave belgeTip unset, because the KASA branch of the click handler
                    // only uses belgeNo.
                    offBelgeBilgi.belgeTablo = "KASA"
                    offBelgeBilgi.genelToplam =
                        BtFloatToStrOnd(query.fieldByName("GENEL_TOPLAM").asFloat().toString()) + "₺"
                    // IFNULL in the query turns a missing AKTAR_KONTROL into 0, so only an
                    // explicit 1 yields true.
                    if (query.fieldByName("AKTAR_KONTROL").asString() == "1") {
                        offBelgeBilgi.aktarKontrol = true
                    } else {
                        offBelgeBilgi.aktarKontrol = false
                    }
                    belgeList.add(offBelgeBilgi)
                    query.next()
                }
            }

        }
    }

    //Kredi kartı işlemleri
    fun getKrediKartiTablo() {

        runOnUiThread { ProgressTextChange("Kredi Kartı işlemleri Aranıyor...") }
        val query = BtQuery()
        // The total is KK_CEKILEN_TUTAR alone, and POSTARIH is aliased as TARIH so the row mapping
        // matches the other loaders. The join uses the CARI_KODU column of TBLBANKAKKHR.
        query.sql.text =
            "SELECT  BELGE_NO,CARI_ADI,BHR.CARI_KODU,IFNULL(BHR.AKTAR_KONTROL, 0) AS AKTAR_KONTROL,BELGE_TIPI,(KK_CEKILEN_TUTAR) AS GENEL_TOPLAM,POSTARIH AS TARIH  FROM TBLBANKAKKHR BHR  LEFT JOIN TBLCARISB CSB ON BHR.CARI_KODU = CSB.CARI_KODU"
        query.open()
        if (query.found()) {
            if (query.found()) {
                query.first()

                val sizePuantiye = query!!.recordCount()
                for (i in 0 until sizePuantiye) {
                    val offBelgeBilgi = OfflineBelgeBilgi()
                    offBelgeBilgi.belgeNo = query.fieldByName("BELGE_NO").asString()
                    offBelgeBilgi.cariAdi = query.fieldByName("CARI_ADI").asString()
                    offBelgeBilgi.cariKodu = query.fieldByName("CARI_KODU").asString()
                    offBelgeBilgi.belgeTipi =
                        getBelgeTipi(query.fieldByName("BELGE_TIPI").asString())
                    offBelgeBilgi.islemTarih = tarihDuzenle(query.fieldByName("TARIH").asString())
                    offBelgeBilgi.genelToplam =
                        BtFloatToStrOnd(query.fieldByName("GENEL_TOPLAM").asFloat().toString()) + "₺"
                    // Matched literally, with the dotted İ, by the click handler.
                    offBelgeBilgi.belgeTablo = "KREDİ"
                    if (query.fieldByName("AKTAR_KONTROL").asString() == "1") {
                        offBelgeBilgi.aktarKontrol = true
                    } else {
                        offBelgeBilgi.aktarKontrol = false
                    }
                    belgeList.add(offBelgeBilgi)
                    query.next()
                }
            }

        }
    }

    //Siparişler.
    fun getSiparisTablo() {

        runOnUiThread { ProgressTextChange("Siparişler Aranıyor...") }
        val query1 = BtQuery()
        // Order headers join TBLCARISB by record number (CARI_KODU_RECID = REC_NO) rather than by
        // account code.
        query1.sql.text =
            "SELECT  BELGE_NO ,CARI_ADI ,CARI_KODU ,BELGE_TIPI ,GENEL_TOPLAM,IFNULL(SSB.AKTAR_KONTROL, 0) AS AKTAR_KONTROL ,TARIH  FROM TBLSIPARSB SSB LEFT JOIN TBLCARISB CSB ON SSB.CARI_KODU_RECID = CSB.REC_NO"
        query1.open()
        if (query1.found()) {
            if (query1.found()) {
                query1.first()

                val sizePuantiye = query1!!.recordCount()
                for (i in 0 until sizePuantiye) {
                    val offBelgeBilgi = OfflineBelgeBilgi()
                    offBelgeBilgi.belgeNo = query1.fieldByName("BELGE_NO").asString()
                    offBelgeBilgi.cariAdi = query1.fieldByName("CARI_ADI").asString()
                    offBelgeBilgi.cariKodu = query1.fieldByName("CARI_KODU").asString()
                    offBelgeBilgi.belgeTipi =
                        getBelgeTipi(query1.fieldByName("BELGE_TIPI").asString())
                    offBelgeBilgi.islemTarih = tarihDuzenle(query1.fieldByName("TARIH").asString())
                    // The total is recomputed from the order lines in TBLSIPARHR, which costs one
                    // extra query per order.
                    offBelgeBilgi.genelToplam = getSipGenelToplam(offBelgeBilgi.belgeNo)
                    // Order rows are tagged "FATURA" so a click opens them in the Fatura screen,
                    // with their numeric type as in getFaturaTablo.
                    offBelgeBilgi.belgeTip = query1.fieldByName("BELGE_TIPI").AsInteger()
                    offBelgeBilgi.belgeTablo = "FATURA"
                    if (query1.fieldByName("AKTAR_KONTROL").asString() == "1") {
                        offBelgeBilgi.aktarKontrol = true
                    } else {
                        offBelgeBilgi.aktarKontrol = false
                    }
                    belgeList.add(offBelgeBilgi)
                    query1.next()
                }
            }
        }
    }

    fun getFaturaTablo() {
        runOnUiThread { ProgressTextChange("Faturalar Aranıyor...") }
        val query1 = BtQuery()
        query1.sql.text =
            "SELECT  BELGE_NO ,CARI_ADI ,CARI_KODU ,BELGE_TIPI ,GENEL_TOPLAM,IFNULL(FSB.AKTAR_KONTROL, 0) AS AKTAR_KONTROL ,TARIH  FROM TBLFATSB FSB LEFT JOIN TBLCARISB CSB ON FSB.CARI_KODU_RECID = CSB.REC_NO"
        query1.open()
        if (query1.found()) {
            if (query1.found()) {
                query1.first()

                val sizePuantiye = query1!!.recordCount()
                for (i in 0 until sizePuantiye) {
                    val offBelgeBilgi = OfflineBelgeBilgi()
                    offBelgeBilgi.belgeNo = query1.fieldByName("BELGE_NO").asString()
                    offBelgeBilgi.cariAdi = query1.fieldByName("CARI_ADI").asString()
                    offBelgeBilgi.cariKodu = query1.fieldByName("CARI_KODU").asString()
                    // This numeric code later becomes FATURA_BELGE_TIPI when the row is clicked.
                    offBelgeBilgi.belgeTip = query1.fieldByName("BELGE_TIPI").AsInteger()
                    // The same column feeds both the integer belgeTip and the label; getBelgeTipi
                    // also accepts forms like 1.0.
                    offBelgeBilgi.belgeTipi = getBelgeTipi(query1.fieldByName("BELGE_TIPI").asString())
                    offBelgeBilgi.islemTarih = tarihDuzenle(query1.fieldByName("TARIH").asString())
                    // The total comes from the TBLSTOKHR lines through a separate query for each
                    // invoice.
                    offBelgeBilgi.genelToplam = getFatGenelToplam(offBelgeBilgi.belgeNo)
                    if (query1.fieldByName("AKTAR_KONTROL").asString() == "1") {
                        offBelgeBilgi.aktarKontrol = true
                    } else {
                        offBelgeBilgi.aktarKontrol = false
                    }
                    offBelgeBilgi.belgeTablo = "FATURA"
                    belgeList.add(offBelgeBilgi)
                    query1.next()
                }
            }
        }
    }

    /**
     * Sums GCMIK × STOK_BF over every TBLSTOKHR line with this BELGE_NO. Lines of 3 × 10.5 and 1 ×
     * 4 sum to 35.5, which is passed as "35.5" to BtFloatToStrOnd with ₺ appended. With no lines
     * the sum stays 0.0.
     */
    private fun getFatGenelToplam(belgeNo: String): String {
        val query = BtQuery()
        // Tek tırnaklar SQL içinde kaçırılıyor
        query.sql.text = "SELECT  STOK_BF ,GCMIK FROM TBLSTOKHR WHERE BELGE_NO = '${belgeNo.replace("'", "''")}'"
        query.open()
        var genelToplam: Double = 0.0
        if (query.found()) {
            if (query.found()) {
                query.first()
                val kayitSay = query!!.recordCount()
                for (i in 0 until kayitSay) {
                    genelToplam += query.fieldByName("GCMIK").asFloat() * query.fieldByName("STOK_BF")
                        .asFloat()
                    query.next()
                }
            }
        }
        return BtFloatToStrOnd(genelToplam.toString()) + "₺"

    }

    /**
     * Same calculation as getFatGenelToplam, run over the order lines in TBLSIPARHR.
     */
    private fun getSipGenelToplam(belgeNo: String): String {
        val query = BtQuery()
        // Tek tırnaklar SQL içinde kaçırılıyor
        query.sql.text = "SELECT  STOK_BF ,GCMIK FROM TBLSIPARHR WHERE BELGE_NO = '${belgeNo.replace("'", "''")}'"
        query.open()
        var genelToplam: Double = 0.0
        if (query.found()) {
            if (query.found()) {
                query.first()
                val kayitSay = query!!.recordCount()
                for (i in 0 until kayitSay) {
                    genelToplam += query.fieldByName("GCMIK").asFloat() * query.fieldByName("STOK_BF")
                        .asFloat()
                    query.next()
                }
            }
        }
        return BtFloatToStrOnd(genelToplam.toString()) + "₺"

    }

    /**
     * Maps a type code to a Turkish label, normalising numeric text first. "1.0" parses to 1.0,
     * truncates to 1 and matches "1", while "12.7" becomes 12. Non-numeric codes such as ks pass
     * through unchanged. Any code not listed yields an empty string.
     */
    private fun getBelgeTipi(belgeTipi: String): String {
        when (belgeTipi.toDoubleOrNull()?.toInt()?.toString() ?: belgeTipi) {
            "1" -> {
                return "Satış Faturası"
            }
            "2" -> {
                return "Alış Faturası"
            }
            "3" -> {
                return "Satış İrsaliyesi"
            }
            "4" -> {
                return "Alış İrsaliyesi"
            }
            "11" -> {
                return "Alıştan Iade Faturası"
            }
            "12" -> {
                return "Satıştan Iade Faturası"
            }
            "21" -> {
                return "Alıcı Siparişi"
            }
            "22" -> {
                return "Satıcı Siparişi"
            }
            "31" -> {
                return "Satış Teklifi"
            }
            "32" -> {
                return "Alım Teklifi"
            }
            "55" -> {
                return "E-Fatura"
            }
            "101" -> {
                return "Diğer Satış Faturası"
            }
            "ks" -> {
                return "Kasa"
            }
            "bn" -> {
                return "Banka"
            }
            "krdk" -> {
                return "Kredi Kartı"
            }
            else -> {
                return ""
            }
        }
    }

    /**
     * Runs on the worker thread. The adapter is created here with appContext cast to Activity, and
     * only the view changes are posted to the UI thread. Both branches stop the progress dialog
     * opened in getBelgeler.
     */
    fun setLvAdapter() {
        if (belgeList.size > 0) {
            val activity = appContext as Activity
            this@MobLokalBelgeler.belgeAdapter = OfflineBelgeAdapter(
                activity,
                //verilen parametreleri alan OfflineBelgeAdapter adlı adapter a parametre olarak veriliyor.
                belgeList
            )

            runOnUiThread {
                //ListView a belgeList adlı arrayListde bulunan verilerin adaptere gönderilmesi için lvBelgeler set ediliyor.
                val lvBelgeler = findViewById<ListView>(R.id.lvBelgeler)
                lvBelgeler.adapter = belgeAdapter
                val tvKayitYok = findViewById<TextView>(R.id.tvKayitYok)
                // With rows, the empty-state text is hidden and the header row is shown; the else
                // branch does the reverse.
                tvKayitYok.visibility = View.INVISIBLE

                val llBaslik = findViewById<LinearLayout>(R.id.llBaslik)
                llBaslik.visibility = View.VISIBLE
                ProgressStop()
            }
        } else {
            runOnUiThread {
                val tvKayitYok = findViewById<TextView>(R.id.tvKayitYok)
                tvKayitYok.visibility = View.VISIBLE

                val llBaslik = findViewById<LinearLayout>(R.id.llBaslik)
                llBaslik.visibility = View.INVISIBLE
                ProgressStop()
            }

        }
    }

    /**
     * Splits on '.' and reads part 0 as the month and part 1 as the day, so "03.15" yields "15
     * Mart". The input must have at least two parts. A month other than a two-digit 01 to 12
     * leaves ayStr empty, so "3.15" gives "15 " with a trailing space.
     */
    private fun tarihDuzenle(tarih: String): String {
        var onBeAdet = BtDelimitter(tarih, '.')
        var gun: String = onBeAdet[1]
        var ay: String = onBeAdet[0]
        var ayStr:String=""
        when(ay){
            "01"->{
                ayStr = "Ocak"
            }
            "02"->{
                ayStr = "Şubat"
            }
            "03"->{
                ayStr = "Mart"
            }
            "04"->{
                ayStr = "Nisan"
            }
            "05"->{
                ayStr = "Mayıs"
            }
            "06"->{
                ayStr = "Haziran"
            }
            "07"->{
                ayStr = "Temmuz"
            }
            "08"->{
                ayStr = "Ağustos"
            }
            "09"->{
                ayStr = "Eylül"
            }
            "10"->{
                ayStr = "Ekim"
            }
            "11"->{
                ayStr = "Kasım"
            }
            "12"->{
                ayStr = "Aralık"
            }
        }
        return gun+" "+ayStr
    }
}
