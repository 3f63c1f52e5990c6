/*
 * Lets the user enter one document of type FATURA_BELGE_TIPI in the local database: pick a
 * customer and address through CariRehberList, add lines, then complete, send and print it. The
 * header row goes into tablo's header table and lines into its line table, with ustBilgiVar
 * deciding between insert and update of the header. After every change KalemListe rereads the
 * lines and rebuilds the totals in fatSb.
 */
package com.obvatia.atikerp

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.ListView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.Libs.ASFatPrm
import com.obvatia.atikerp.Libs.BelgeTabloInfo
import com.obvatia.atikerp.Libs.EvrakNumarasiOlustur
import com.obvatia.atikerp.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp.Libs.GetCariRecID
import com.obvatia.atikerp.Libs.TFatSb_Blok
import com.obvatia.atikerp.Libs.belgeAktar
import com.obvatia.atikerp.adapters.FaturaKalem
import com.obvatia.atikerp.adapters.FaturaKalemAdapter
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetMonthFirstDiff
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.zebra.sdk.comm.BluetoothConnection
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID

// Belge girişi (FATURA_BELGE_TIPI: fatura, irsaliye, sipariş, teklif, depo fişi): cari, plasiyer, depo, kalemler, toplamlar, tamamla, aktar, yazdır
class Fatura : BtAltForm() {
    /**
     * Values handed back to this screen: onResume applies a non-empty code and then clears it, so
     * each value is used once, and onCreate clears both codes beforehand.
     */
    object GlobalCariBilgileri { var globalCariAdi = ""; var globalCariKodu = ""; var globalAltCariAdi = ""; var globalAltCariKodu = "" }

    /**
     * Shared document state: belge no, customer RECID, decimals and the totals that KalemListe
     * rewrites and UstBilgiKaydet saves.
     */
    val fatSb = TFatSb_Blok()
    /**
     * Replaced in onCreate before YeniBelge or BelgeAc run, because every query here takes its
     * header and line table names from it.
     */
    var tablo = BelgeTabloInfo(0, 0)
    val kalemler = ArrayList<FaturaKalem>()
    var mobUID = UUID.randomUUID().toString()
    /**
     * UstBilgiKaydet inserts while this is false and updates while true; it turns true after a
     * post with errorCode "0" or when BelgeAc finds a header.
     */
    private var ustBilgiVar = false
    private lateinit var kalemAdapter: FaturaKalemAdapter

    private fun ed(id: Int) = findViewById<BtEdit>(id)
    /**
     * Lenient parse used for all numeric reads: comma becomes dot and null, empty or non-numeric
     * text gives 0.0, e.g. "12,5" gives 12.5.
     */
    private fun sayi(s: String?) = s.orEmpty().replace(',', '.').toDoubleOrNull() ?: 0.0
    /**
     * Text with two decimals, rounded half-up, e.g. 2.345 gives "2.35" and 10.0 gives "10.00".
     */
    private fun yuvarla(d: Double) = BigDecimal.valueOf(d).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()

    // Yerel veri tabanında parametreli okuma; her satır kolon adı → değer
    private fun satirlar(sql: String, vararg p: String): List<Map<String, String>> =
        appContext!!.openOrCreateDatabase(appInfo.appSirket, Context.MODE_PRIVATE, null).use { db ->
            try { db.rawQuery(sql, p).use { c -> generateSequence { if (c.moveToNext()) c.columnNames.associate { it.uppercase() to (c.getString(c.getColumnIndex(it)) ?: "") } else null }.toList() } } catch (e: Exception) { emptyList() }
        }

    /**
     * Document type and decimals go into fatSb and tablo is built before any document is set up,
     * since YeniBelge and BelgeAc query tablo's tables.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fatura)
        fatSb.Rec_BelgeTipi = FATURA_BELGE_TIPI
        fatSb.Rec_MIKTAR_ONDALIK = if (ASFatPrm.Rec_MIKTAR_ONDALIK > 0) ASFatPrm.Rec_MIKTAR_ONDALIK else 2
        tablo = BelgeTabloInfo(0, FATURA_BELGE_TIPI)
        // Title is the transfer message for this type up to " Aktarılıyor", the whole message if
        // that text is absent, or "Belge" when no message exists.
        title = aktarimMesajString[FATURA_BELGE_TIPI]?.substringBefore(" Aktarılıyor") ?: "Belge"
        GlobalCariBilgileri.globalCariKodu = ""; GlobalCariBilgileri.globalAltCariKodu = ""
        kalemAdapter = FaturaKalemAdapter(this, kalemler)
        findViewById<ListView>(R.id.lvKalemler).adapter = kalemAdapter
        findViewById<Button>(R.id.BtnCariSec).setOnClickListener { rehberAc("Fatura", "", "") }
        findViewById<Button>(R.id.BtnAltCariSec).setOnClickListener {
            if (fatSb.Rec_Cari_Kodu_RECID <= 0) ToastMessage("Cari Seçiniz...") else rehberAc("AltCari", ed(R.id.edCariAdresKodu).BtDataText(), ed(R.id.edCariAdresBaslik).BtDataText())
        }
        findViewById<Button>(R.id.BtnKalemEkle).setOnClickListener { KalemEkle() }
        findViewById<Button>(R.id.BtnTamamla).setOnClickListener { Tamamla() }
        findViewById<Button>(R.id.BtnYazdir).setOnClickListener { Yazdir() }
        // The flag is cleared before BelgeAc, so the saved belge no reopens only on this start and
        // later starts create a new document.
        if (KayitliVeriBool("LokalBelgeSecim")) {
            VeriKaydetBool(false, "LokalBelgeSecim")
            BelgeAc(KayitliVeriString("LokalBelgeSecimBelgeNo"))
        } else YeniBelge()
    }

    // CariRehberList'ten dönüşte seçilen cari / alt cari
    override fun onResume() {
        super.onResume()
        if (GlobalCariBilgileri.globalCariKodu != "") {
            // CariYaz clears edAdresKodu, so when both values arrive the customer is applied first
            // and the address set below is kept.
            CariYaz(GlobalCariBilgileri.globalCariKodu, GlobalCariBilgileri.globalCariAdi)
            GlobalCariBilgileri.globalCariKodu = ""; GlobalCariBilgileri.globalCariAdi = ""
        }
        if (GlobalCariBilgileri.globalAltCariKodu != "") {
            ed(R.id.edAdresKodu).SetText(GlobalCariBilgileri.globalAltCariKodu)
            GlobalCariBilgileri.globalAltCariKodu = ""; GlobalCariBilgileri.globalAltCariAdi = ""
        }
    }

    /**
     * Starts the picker without asking for a result; the choice is read from GlobalCariBilgileri
     * when onResume runs again.
     */
    private fun rehberAc(sinif: String, ustCari: String, ustCariAdi: String) =
        startActivity(Intent(this, CariRehberList::class.java).putExtra("gonderilenSinif", sinif).putExtra("ustCari", ustCari).putExtra("ustCariAdi", ustCariAdi))

    /**
     * Also clears the address and sets the customer RECID that KalemEkle, Tamamla and the address
     * button check, where 0 or below counts as no customer.
     */
    fun CariYaz(kod: String, ad: String) {
        ed(R.id.edCariAdresKodu).SetText(kod)
        ed(R.id.edCariAdresBaslik).SetText(ad)
        ed(R.id.edAdresKodu).SetText("")
        fatSb.Rec_Cari_Kodu_RECID = GetCariRecID(kod)
    }

    private fun PlasiyerYaz(kod: String) {
        ed(R.id.edPlasiyerKodu).SetText(kod)
        ed(R.id.edPlasiyerAdi).SetText(satirlar("SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE PLASIYER_KODU = ?", kod).firstOrNull()?.get("PLASIYER_ADI").orEmpty())
    }

    // Yeni belge: belge no (seri + sıra), evrak no, kullanıcının plasiyeri ve ilk açık deposu
    fun YeniBelge() {
        // Series = two-digit year, GetMonthFirstDiff of the zero-based month, the module series,
        // "MOB" and the user id through BasinaEkle to width 3.
        val seri = SimpleDateFormat("yy").format(Date()) + GetMonthFirstDiff(Calendar.getInstance()[Calendar.MONTH]) +
                ASFatPrm.Rec_ModulSeri + "MOB" + BasinaEkle(appInfo.appUserID.toString(), 3, '0')
        // Takes the larger of the TBLNUMMAS counter and the highest stored BELGE_NO in this
        // series, each with the series removed; missing, non-numeric or failed reads count as 0.
        val son = (satirlar("SELECT MAS_SONNO AS NO FROM TBLNUMMAS WHERE MAS_MODUL = ? AND MAS_SERI = ?", ASFatPrm.Rec_ModulSeri, seri) +
                satirlar("SELECT MAX(BELGE_NO) AS NO FROM ${tablo.rec_USTBILGI_TABLO} WHERE BELGE_NO LIKE ?", "$seri%"))
            .maxOfOrNull { it["NO"].orEmpty().removePrefix(seri).toIntOrNull() ?: 0 } ?: 0
        // Next number is son + 1, e.g. a stored seri + "00041" gives son 41, so 42 is passed to
        // BasinaEkle with width 5.
        fatSb.Rec_Belge_No = seri + BasinaEkle((son + 1).toString(), 5, '0')
        ed(R.id.edBelgeNo).SetText(fatSb.Rec_Belge_No)
        EvrakNumarasiOlustur(FATURA_BELGE_TIPI, true, ASFatPrm.Rec_OTOMATIK_NUMARA, ASFatPrm.Rec_NUMARA_BOY)
        // The evrak number is read back from the saved value EVRAK_NUMARASI, so
        // EvrakNumarasiOlustur must run first.
        ed(R.id.edEvrakNo).SetText(KayitliVeriString("EVRAK_NUMARASI"))
        ed(R.id.edEvrakNoSERİ).SetText(satirlar("SELECT EVRAK_SERI FROM TBLKULLEVRAKSERI WHERE BELGE_TIPI = ? AND KULLANICI_NO = ?", "$FATURA_BELGE_TIPI", "${appInfo.appUserID}").firstOrNull()?.get("EVRAK_SERI").orEmpty())
        PlasiyerYaz(appInfo.userSettings.rec_PLASIYER_KODU)
        val depolar = satirlar("SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE KULLANICI_NO = ? AND PARAM = 'ACIK_DEPOLAR'", "${appInfo.appUserID}").firstOrNull()?.get("VALUE_STR").orEmpty()
        // ACIK_DEPOLAR is cleaned of brackets, semicolons become commas and the first entry is
        // used, e.g. "(10;20)" gives "10"; without the setting the depot is empty.
        ed(R.id.edDepoKodu).SetText(depolar.replace("(", "").replace(")", "").replace(";", ",").substringBefore(','))
        ustBilgiVar = false
        KalemListe()
    }

    // Yerel belgeyi (MobLokalBelgeler) yeniden açar
    fun BelgeAc(belgeNo: String) {
        val sb = satirlar("SELECT * FROM ${tablo.rec_USTBILGI_TABLO} WHERE BELGE_NO = ?", belgeNo).firstOrNull() ?: return YeniBelge()
        fatSb.Rec_Belge_No = belgeNo
        ed(R.id.edBelgeNo).SetText(belgeNo)
        ed(R.id.edEvrakNo).SetText(sb["EVRAK_NO"].orEmpty())
        // If the stored customer RECID has no TBLCARISB row, the customer fields and
        // fatSb.Rec_Cari_Kodu_RECID are left as they were.
        val cari = satirlar("SELECT CARI_KODU, CARI_ADI FROM TBLCARISB WHERE REC_NO = ?", sb["CARI_KODU_RECID"].orEmpty()).firstOrNull()
        if (cari != null) CariYaz(cari["CARI_KODU"].orEmpty(), cari["CARI_ADI"].orEmpty())
        ed(R.id.edAdresKodu).SetText(sb["ADRES_KODU"].orEmpty())
        PlasiyerYaz(sb["BELGE_PLASIYER_KODU"].orEmpty())
        // Cuts at ".0", e.g. "10.0" gives "10", so the later toIntOrNull reads the depot instead
        // of falling back to 0.
        ed(R.id.edDepoKodu).SetText(sb["VEREN_DEPO"].orEmpty().substringBefore(".0"))
        ed(R.id.edAciklama).SetText(sb["ACIKLAMA"].orEmpty())
        ustBilgiVar = true
        KalemListe()
    }

    // Kalemleri okur, toplamları (brüt, KDV, genel) hesaplar
    fun KalemListe() {
        kalemler.clear()
        fatSb.Rec_BRUT_TOPLAM = 0.0; fatSb.Rec_BELGE_KDV_TUTARI = 0.0
        // LEFT JOIN keeps lines whose stock card is missing; their code, name and unit show as
        // empty.
        for (r in satirlar("SELECT HR.REC_NO, HR.GCMIK, HR.STOK_BF, HR.KDV_ORANI, SB.STOK_KODU, SB.STOK_ADI, SB.OLCU_BIRIMI_KODU FROM ${tablo.rec_KALEMBILGI_TABLO} HR " +
                    "LEFT JOIN TBLSTOKSB SB ON SB.REC_NO = HR.STOK_KODU_RECID WHERE HR.BELGE_NO = ? ORDER BY HR.REC_NO", fatSb.Rec_Belge_No)) {
            // Example: GCMIK 3, STOK_BF 12,5 and KDV_ORANI 18 give tutar 37.5 and VAT 6.75; sums
            // stay unrounded until display.
            val tutar = sayi(r["GCMIK"]) * sayi(r["STOK_BF"])
            fatSb.Rec_BRUT_TOPLAM += tutar
            fatSb.Rec_BELGE_KDV_TUTARI += tutar * sayi(r["KDV_ORANI"]) / 100
            kalemler.add(FaturaKalem(stokKodu = r["STOK_KODU"].orEmpty(), stokAdi = r["STOK_ADI"].orEmpty(), gcmik = "${sayi(r["GCMIK"])}",
                stokbf = "${sayi(r["STOK_BF"])}", tutar = yuvarla(tutar), olcuBr = r["OLCU_BIRIMI_KODU"].orEmpty(), recNo = r["REC_NO"].orEmpty()))
        }
        fatSb.Rec_KalemAdet = kalemler.size
        // General total is gross plus VAT, e.g. 37.5 + 6.75 = 44.25.
        fatSb.Rec_GENEL_TOPLAM = fatSb.Rec_BRUT_TOPLAM + fatSb.Rec_BELGE_KDV_TUTARI
        ed(R.id.edBrutToplam).SetText(yuvarla(fatSb.Rec_BRUT_TOPLAM))
        ed(R.id.edKdvToplam).SetText(yuvarla(fatSb.Rec_BELGE_KDV_TUTARI))
        ed(R.id.edGenelToplam).SetText(yuvarla(fatSb.Rec_GENEL_TOPLAM))
        kalemAdapter.notifyDataSetChanged()
    }

    // Üst bilgiyi ekler (ilk kalemde) ya da günceller; aktar = 1 belgeyi aktarıma hazırlar
    private fun UstBilgiKaydet(aktar: Int) {
        val q = BtQuery()
        q.zzTableName = tablo.rec_USTBILGI_TABLO
        // In update mode the row is matched by BELGE_NO; every field is rewritten, so TARIH
        // becomes today's date on each save.
        if (ustBilgiVar) { q.Edit(); q.zzWhereStr = "WHERE BELGE_NO = ?"; q.zzWhereParams.add(fatSb.Rec_Belge_No) } else q.Insert()
        q.FieldByName("BELGE_NO").setAsString(fatSb.Rec_Belge_No)
        q.FieldByName("BELGE_TIPI").setAsInteger(FATURA_BELGE_TIPI)
        q.FieldByName("EVRAK_NO").setAsString(ed(R.id.edEvrakNo).BtDataText())
        q.FieldByName("CARI_KODU_RECID").setAsInteger(fatSb.Rec_Cari_Kodu_RECID)
        q.FieldByName("ADRES_KODU").setAsString(ed(R.id.edAdresKodu).BtDataText())
        q.FieldByName("CARI_ADRES_BASLIK").setAsString(ed(R.id.edCariAdresBaslik).BtDataText())
        q.FieldByName("BELGE_PLASIYER_KODU").setAsString(ed(R.id.edPlasiyerKodu).BtDataText())
        q.FieldByName("VEREN_DEPO").setAsInteger(ed(R.id.edDepoKodu).BtDataText().toIntOrNull() ?: 0)
        q.FieldByName("ACIKLAMA").setAsString(ed(R.id.edAciklama).BtDataText())
        q.FieldByName("SUBE_KODU").setAsInteger(appInfo.appSube_Kodu)
        q.FieldByName("TARIH").setAsString(SimpleDateFormat("MM.dd.yyyy").format(Date()))
        q.FieldByName("BRUT_TOPLAM").setAsFloat(fatSb.Rec_BRUT_TOPLAM)
        q.FieldByName("KDV_TUTARI").setAsFloat(fatSb.Rec_BELGE_KDV_TUTARI)
        q.FieldByName("GENEL_TOPLAM").setAsFloat(fatSb.Rec_GENEL_TOPLAM)
        q.FieldByName("MOBIL_FLAG").setAsInteger(1)
        q.FieldByName("AKTAR_KONTROL").setAsInteger(aktar)
        q.Post()
        // After a failed post the flag stays false, so the next save tries to insert again.
        if (q.errorCode == "0") ustBilgiVar = true
    }

    // Kalem: stok kodu, miktar, fiyat (boşsa ASFatPrm'in fiyat yeri/kodundan), KDV oranı
    fun KalemEkle() {
        // Checks run in order: customer, stock code in TBLSTOKSB, positive quantity; each failure
        // shows a toast and adds nothing.
        if (fatSb.Rec_Cari_Kodu_RECID <= 0) return ToastMessage("Cari Seçiniz...")
        val stok = satirlar("SELECT * FROM TBLSTOKSB WHERE STOK_KODU = ?", ed(R.id.STOK_KODU).BtDataText()).firstOrNull() ?: return ToastMessage("Stok Bulunamadı")
        val miktar = sayi(ed(R.id.GCMIK).BtDataText())
        if (miktar <= 0) return ToastMessage("Miktar Giriniz")
        // An empty price field takes the stock card price: FIYAT_YERI 'A' reads ALIS, anything
        // else SATIS, with the code clamped to 1..5, e.g. 'S' and 7 read SATIS_FIYAT5; VAT follows
        // the same rule.
        val fiyat = if (ed(R.id.STOK_BF).BtDataText().isEmpty()) sayi(stok["${if (ASFatPrm.Rec_FIYAT_YERI == 'A') "ALIS" else "SATIS"}_FIYAT${ASFatPrm.Rec_FIYAT_KODU.coerceIn(1, 5)}"]) else sayi(ed(R.id.STOK_BF).BtDataText())
        val kdv = if (ed(R.id.KDV_ORANI).BtDataText().isEmpty()) sayi(stok["${if (ASFatPrm.Rec_FIYAT_YERI == 'A') "ALIS" else "SATIS"}_KDV"]) else sayi(ed(R.id.KDV_ORANI).BtDataText())
        // The header is inserted with AKTAR_KONTROL 0 before the first line so every line has a
        // header row.
        if (!ustBilgiVar) UstBilgiKaydet(0)
        val q = BtQuery()
        q.zzTableName = tablo.rec_KALEMBILGI_TABLO
        q.Insert()
        q.FieldByName("BELGE_NO").setAsString(fatSb.Rec_Belge_No)
        q.FieldByName("BELGE_TIPI").setAsInteger(FATURA_BELGE_TIPI)
        q.FieldByName("STOK_KODU_RECID").setAsInteger(sayi(stok["REC_NO"]).toInt())
        q.FieldByName("CARI_KODU_RECID").setAsInteger(fatSb.Rec_Cari_Kodu_RECID)
        q.FieldByName("DEPO_KODU").setAsInteger(ed(R.id.edDepoKodu).BtDataText().toIntOrNull() ?: 0)
        q.FieldByName("GCMIK").setAsFloat(miktar)
        q.FieldByName("STOK_BF").setAsFloat(fiyat)
        q.FieldByName("STOK_NF").setAsFloat(fiyat)
        q.FieldByName("KDV_ORANI").setAsFloat(kdv)
        // GC_ISLEM is written only for TBLSTOKHR: types 2, 4, 12 and 51 give "1", all other types
        // "-1".
        if (tablo.rec_KALEMBILGI_TABLO == "TBLSTOKHR") q.FieldByName("GC_ISLEM").setAsString(if (FATURA_BELGE_TIPI in listOf(2, 4, 12, 51)) "1" else "-1")
        q.FieldByName("SUBE_KODU").setAsInteger(appInfo.appSube_Kodu)
        q.FieldByName("TARIH").setAsString(SimpleDateFormat("MM.dd.yyyy").format(Date()))
        q.FieldByName("MOBIL_FLAG").setAsInteger(1)
        q.FieldByName("AKTAR_KONTROL").setAsInteger(0)
        q.Post()
        if (q.errorCode != "0") return BtMes("Hata", q.errorMessage)
        ed(R.id.STOK_KODU).SetText(""); ed(R.id.GCMIK).SetText(""); ed(R.id.STOK_BF).SetText(""); ed(R.id.KDV_ORANI).SetText("")
        KalemListe()
    }

    // Tamamla: toplamları yazar, belgeyi aktarıma hazırlar; online aktarım açıksa hemen gönderir
    fun Tamamla() {
        if (fatSb.Rec_Cari_Kodu_RECID <= 0) return ToastMessage("Cari Seçiniz...")
        if (kalemler.isEmpty()) return BtMes("Belgede Kalem Bulunamadı !")
        // Saving the header with 1 also rewrites its totals and date; then all lines of this belge
        // no get AKTAR_KONTROL 1 in one update.
        UstBilgiKaydet(1)
        val q = BtQuery()
        q.zzTableName = tablo.rec_KALEMBILGI_TABLO
        q.Edit(); q.zzWhereStr = "WHERE BELGE_NO = ?"; q.zzWhereParams.add(fatSb.Rec_Belge_No)
        q.FieldByName("AKTAR_KONTROL").setAsInteger(1)
        q.Post()
        // Kullanılan evrak numarası geri yazılır (Fason gibi); aynı tipin sonraki belgesi bir sonraki numarayı alır
        val evrakNo = ed(R.id.edEvrakNo).BtDataText()
        val n = BtQuery()
        n.zzTableName = "TBLFATBELGENUMSB"
        n.Edit(); n.zzWhereStr = "WHERE FATIRSIP = ? AND SUBE_KODU = ?"; n.zzWhereParams.add(FATURA_BELGE_TIPI); n.zzWhereParams.add(appInfo.appSube_Kodu)
        // FATIRS_SONNO drops the first three characters, e.g. "ABC000123" gives "000123", while
        // FATIRSIP_NO keeps the whole number.
        n.FieldByName("FATIRS_SONNO").setAsString(evrakNo.drop(3))
        n.FieldByName("FATIRSIP_NO").setAsString(evrakNo)
        n.Post()
        // Online transfer off or no connection both leave the document flagged for later; only
        // with both in place is AnlıkAktarım set false and belgeAktar called for both tables.
        if (!appInfo.userSettings.onlineAktarimVarmi) {
            ToastMessage("Belge aktarım için hazır.Online parametre kapalı olduğu için gönderilemeyecek")
        } else if (!BaglantiKontrol2()) {
            ToastMessage("Offline Durumda Belgeler Aktarılamaz.\n Lütfen Daha Sonra Güncelleme Butonuna Basınız...")
        } else {
            VeriKaydetBool(false, "AnlıkAktarım")
            ToastMessage(aktarimMesajString[FATURA_BELGE_TIPI] ?: "")
            belgeAktar(tablo.rec_USTBILGI_TABLO, tablo.rec_KALEMBILGI_TABLO)
        }
    }

    // Fiş dizaynı (YaziciCiktiDizayn) eşleştirilmiş Zebra yazıcıya gönderilir
    fun Yazdir() {
        // Builds the print text and lists paired devices off the UI thread, shows the chooser on
        // it, and writes to the chosen device on another new thread.
        Thread {
            val metin = YaziciCiktiDizayn(this, "", mobUID).CiktiDizaynOlustur()
            val cihazlar = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList().orEmpty()
            runOnUiThread {
                if (cihazlar.isEmpty()) BtMes(getString(R.string.Bilgi), getString(R.string.Eslestirilmis_Bluetooth_Cihazi_Bulunamadi))
                else AlertDialog.Builder(this).setItems(cihazlar.map { it.name ?: it.address }.toTypedArray()) { _, i -> Thread { yaz(cihazlar[i].address, metin) }.start() }.show()
            }
        }.start()
    }

    /**
     * Line feeds become CR LF and the text is sent as UTF-8 bytes; any error shows a message on
     * the UI thread and the connection is closed in every case.
     */
    fun yaz(adres: String, metin: String) {
        val baglanti = BluetoothConnection(adres)
        try {
            baglanti.open()
            baglanti.write(metin.replace("\n", "\r\n").toByteArray())
        } catch (e: Exception) {
            runOnUiThread { BtMes(getString(R.string.Hata), getString(R.string.Bluetooth_Baglanti_Hata)) }
        } finally {
            baglanti.close()
        }
    }
}
