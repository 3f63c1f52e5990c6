/*
 * Drives the document screens end to end under Robolectric. Each test seeds the local and service
 * databases through TestOturum.baslat, opens a screen the way the menu does and fills it through
 * its views. It then checks the local tables with yerelSatirlar, the service tables with web, and
 * the toasts and dialogs shown. belge holds the shared path for the Fatura-based types;
 * satisFaturasi, siparis, teklif and alisFaturasi differ only in menu number, type, tables, seeded
 * parameters and expected prices. tearDown ends the session after every test, so each test starts
 * its own session before touching any screen.
 */
package com.obvatia.atikerp

import android.content.ComponentName
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp.TestOturum.idle
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.atikerp.TestOturum.web
import com.obvatia.atikerp.TestOturum.yerelSatirlar
import com.obvatia.bitekmobil.appInfo
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Documents: Fatura opened as MenuAc does, customer and two lines, completed into the local tables of its type
@RunWith(RobolectricTestRunner::class)
class FaturaTest {
    /**
     * Header columns registered in TBLMOBTABLECOLUMN for each header table; belgeTablolari gives
     * the same list to TBLFATSB, TBLSIPARSB and TBLTEKLIFSB.
     */
    private val sb = listOf("REC_NO", "BELGE_NO", "BELGE_TIPI", "EVRAK_NO", "CARI_KODU_RECID", "ADRES_KODU", "CARI_ADRES_BASLIK", "BELGE_PLASIYER_KODU", "VEREN_DEPO", "ACIKLAMA",
        "SUBE_KODU", "TARIH", "BRUT_TOPLAM", "KDV_TUTARI", "GENEL_TOPLAM")
    /**
     * Line columns; TBLSTOKHR additionally gets GC_ISLEM, the stock direction belgeTipleri reads
     * back.
     */
    private val hr = listOf("REC_NO", "BELGE_NO", "BELGE_TIPI", "STOK_KODU_RECID", "CARI_KODU_RECID", "DEPO_KODU", "GCMIK", "STOK_BF", "STOK_NF", "KDV_ORANI", "SUBE_KODU", "TARIH")
    /**
     * Pairs each table with its columns; the pairs feed both the column insert and the table list
     * in baslat, so a table added here is registered in both places.
     */
    private val belgeTablolari = listOf("TBLFATSB" to sb, "TBLSTOKHR" to hr + "GC_ISLEM", "TBLSIPARSB" to sb, "TBLSIPARHR" to hr, "TBLTEKLIFSB" to sb, "TBLTEKLIFHR" to hr)

    /**
     * Seeds one customer and two stock cards: ELMA sells at 12.5 with 18% VAT and is bought at 8
     * with 8%; ARMUT sells at 20 and is bought at 15. The extra statements in ek run after these.
     * The column insert emits one tuple per column with its index, e.g. ('TBLFATSB', 'REC_NO', 0).
     */
    private fun baslat(ek: List<String> = emptyList(), ekTablo: List<String> = emptyList(), lisans: String = "0;1;2;5") = TestOturum.baslat(listOf(
        "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda')",
        "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI, SATIS_FIYAT1, ALIS_FIYAT1, OLCU_BIRIMI_KODU, SATIS_KDV, ALIS_KDV) VALUES('ELMA', 'Elma Kg', 12.5, 8, 'KG', 18, 8), ('ARMUT', 'Armut Kg', 20, 15, 'AD', 18, 8)",
        "INSERT INTO TBLMOBTABLECOLUMN(TABLO_ADI, KOLON_ADI, SIRA) VALUES " + belgeTablolari.joinToString { (t, k) -> k.withIndex().joinToString { "('$t', '${it.value}', ${it.index})" } }) + ek,
        listOf("TBLCARISB", "TBLSTOKSB", "TBLNUMMAS", "ATBLPROGPRMS", "TBLFATBELGENUMSB") + belgeTablolari.map { it.first } + ekTablo, lisans)

    /**
     * Runs after every test; a test that needs a second session with other data ends the first
     * itself before starting again.
     */
    @After fun tearDown() = TestOturum.bitir()

    /**
     * Collects, depth first in child order, the text of every TextView under v, which includes
     * Buttons and EditTexts as subclasses; a null or any other view gives an empty list.
     */
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    /**
     * Joins the texts of the latest dialog with "|"; it yields an empty string when no dialog has
     * been shown.
     */
    private fun mesaj() = metinler(ShadowDialog.getLatestDialog()?.window?.decorView).joinToString("|")

    /** Opens the document of [menuNo] as MenuAc does; refusals without customer/lines write nothing; customer from the picker, two lines
     *  (ELMA priced from its card: [elma] = price, VAT), complete ([online]: sent at once); returns the document number. */
    private fun belge(menuNo: String, tip: Int, ustTablo: String, kalemTablo: String, ek: List<String> = emptyList(), elma: List<String> = listOf("12.5", "18"),
                      toplam: List<String> = listOf("55.00", "6.90", "61.90"), online: Boolean = false): String {
        baslat(ek)
        // MenuAc starts its screen from this activity, and the intent is then taken from its
        // shadow, so the activity must exist before MenuAc is called.
        val menu = Robolectric.buildActivity(BtAltForm::class.java).setup().get()
        MenuAc(menuNo)
        // MenuAc sets the global document type; every later step and table filter depends on it
        // matching tip.
        assertEquals(tip, FATURA_BELGE_TIPI)
        // Builds Fatura from the exact intent MenuAc started, so the screen sees the extras the
        // menu put on it.
        val c = Robolectric.buildActivity(Fatura::class.java, shadowOf(menu).nextStartedActivity).setup()
        val f = c.get(); idle()
        fun ed(id: Int) = f.findViewById<BtEdit>(id)
        // Clicks and then idles, so the toasts and dialogs the handler posts are in place for the
        // next assertion.
        fun bas(id: Int) { f.findViewById<Button>(id).performClick(); idle() }
        // Empty price and VAT leave the screen to fill them from the stock card; the stored values
        // are then checked against elma.
        fun kalem(kod: String, mik: String, fiyat: String, kdv: String) {
            ed(R.id.STOK_KODU).setText(kod); ed(R.id.GCMIK).setText(mik); ed(R.id.STOK_BF).setText(fiyat); ed(R.id.KDV_ORANI).setText(kdv); bas(R.id.BtnKalemEkle)
        }
        // Sum of the header and line row counts of this type's tables as text; "0" means nothing
        // was written.
        fun yazilan() = yerelSatirlar("SELECT (SELECT COUNT(*) FROM $ustTablo) + (SELECT COUNT(*) FROM $kalemTablo)")[0][0]
        val belgeNo = ed(R.id.edBelgeNo).BtDataText()
        // A fresh session numbers its first document with this suffix.
        assertTrue(belgeNo, belgeNo.endsWith("MOB00700001"))
        // Adding a line before a customer is chosen is refused with a toast, and so is completing.
        kalem("ELMA", "2", "", "")
        assertEquals("Cari Seçiniz...", ShadowToast.getTextOfLatestToast())
        bas(R.id.BtnTamamla)
        assertEquals("Cari Seçiniz...", ShadowToast.getTextOfLatestToast())
        bas(R.id.BtnCariSec)
        // The picker itself is not run: the test checks its intent, then sets the static values
        // the picker would leave and pauses and resumes Fatura so it reads them.
        val rehber = shadowOf(f).nextStartedActivity
        assertEquals(CariRehberList::class.java.name, rehber.component!!.className)
        assertEquals("Fatura", rehber.getStringExtra("gonderilenSinif"))
        Fatura.GlobalCariBilgileri.globalCariAdi = "Ali Gıda"; Fatura.GlobalCariBilgileri.globalCariKodu = "C1"
        c.pause().resume(); idle()
        assertEquals("C1", ed(R.id.edCariAdresKodu).BtDataText())
        bas(R.id.BtnTamamla)
        // With a customer but no lines, completion stops at a dialog instead of a toast.
        assertTrue(mesaj(), mesaj().contains("Belgede Kalem Bulunamadı !"))
        ShadowDialog.getLatestDialog().dismiss()
        // Neither refusal may have written a header or a line.
        assertEquals("0", yazilan())
        // Sales prices: ELMA 2 × 12.5 = 25.00 with 18% VAT 4.50, ARMUT 3 × 10 = 30.00 with 8% VAT
        // 2.40, giving 55.00, 6.90 and 61.90. With purchase prices ELMA is 2 × 8 = 16.00 with 1.28
        // VAT, giving 46.00, 3.68 and 49.68.
        kalem("ELMA", "2", "", ""); kalem("ARMUT", "3", "10", "8")
        assertEquals(2, f.kalemler.size)
        assertEquals(toplam, listOf(R.id.edBrutToplam, R.id.edKdvToplam, R.id.edGenelToplam).map { ed(it).text.toString() })
        // The online flag must be set before completion because it selects the toast and whether
        // the document is sent at once.
        appInfo.userSettings.onlineAktarimVarmi = online
        bas(R.id.BtnTamamla)
        // With online on, the expected toast is the screen's own message indexed by the document
        // type.
        assertEquals(if (online) f.aktarimMesajString[tip] else "Belge aktarım için hazır.Online parametre kapalı olduğu için gönderilemeyecek", ShadowToast.getTextOfLatestToast())
        val u = yerelSatirlar("SELECT BELGE_TIPI, CARI_KODU_RECID, BRUT_TOPLAM, KDV_TUTARI, GENEL_TOPLAM, AKTAR_KONTROL, MOBIL_FLAG FROM $ustTablo WHERE BELGE_NO = '$belgeNo'")
        assertEquals(1, u.size)
        assertEquals(listOf("$tip", "1") + toplam + listOf("1", "1"), u[0].mapIndexed { i, v -> if (i in 2..4) "%.2f".format(Locale.ROOT, v.toDouble()) else "${v.toDouble().toInt()}" })
        // The join turns STOK_KODU_RECID back into the code; descending order puts ELMA before
        // ARMUT.
        val k = yerelSatirlar("SELECT H.BELGE_TIPI, S.STOK_KODU, H.GCMIK, H.STOK_BF, H.KDV_ORANI, H.AKTAR_KONTROL FROM $kalemTablo H JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID WHERE H.BELGE_NO = '$belgeNo' ORDER BY S.STOK_KODU DESC")
        // ARMUT keeps the typed price 10 and VAT 8, while ELMA carries whatever the card supplied.
        assertEquals(listOf(listOf("$tip", "ELMA", "2") + elma + "1", listOf("$tip", "ARMUT", "3", "10", "8", "1")), k)
        return belgeNo
    }

    // Sales invoice into TBLFATSB/TBLSTOKHR; with automatic numbering the next invoice of the type takes the next evrak number
    @Test fun satisFaturasi() {
        // The series ABC with last number 000005 and a length of 9 gives the first invoice
        // ABC000006: the series plus the next number padded to nine characters.
        belge("61813612021181191209196120", 1, "TBLFATSB", "TBLSTOKHR", listOf("INSERT INTO TBLFATBELGENUMSB(FATIRSIP, FATIRS_SERI, FATIRS_SONNO, SUBE_KODU) VALUES(1, 'ABC', '000005', 0)",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, VALUE_FLT, SUBE_KODU) VALUES(1, 'FAT1', 'OTOMATIK_NUMARA', 'E', 0, 0), (1, 'FAT1', 'NUMARA_BOY', '', 9, 0)"))
        assertEquals(listOf(listOf("ABC000006")), yerelSatirlar("SELECT EVRAK_NO FROM TBLFATSB"))
        // Opening the same menu again must already show the following number, so completion stored
        // the advanced number.
        val menu = Robolectric.buildActivity(BtAltForm::class.java).setup().get()
        MenuAc("61813612021181191209196120")
        assertEquals("ABC000007", Robolectric.buildActivity(Fatura::class.java, shadowOf(menu).nextStartedActivity).setup().get().findViewById<BtEdit>(R.id.edEvrakNo).BtDataText())
    }

    // Orders, type 21: received order into TBLSIPARSB/TBLSIPARHR; the local documents report reopens it with its lines
    @Test fun siparis() {
        val no = belge("61813612019916118919", 21, "TBLSIPARSB", "TBLSIPARHR")
        val b = Robolectric.buildActivity(MobLokalBelgeler::class.java).setup().get()
        val lv = b.findViewById<ListView>(R.id.lvBelgeler)
        // The report fills its list asynchronously, so the test waits for the adapter before
        // tapping.
        kadar { lv.adapter != null }
        // Tapping the first row starts Fatura for that document; the reopened screen must show its
        // number and both lines.
        lv.performItemClick(null, 0, 0)
        val f = Robolectric.buildActivity(Fatura::class.java, shadowOf(b).nextStartedActivity).setup().get()
        assertEquals(no to 2, f.findViewById<BtEdit>(R.id.edBelgeNo).BtDataText() to f.kalemler.size)
    }

    // Sales quote into TBLTEKLIFSB/TBLTEKLIFHR
    @Test fun teklif() { belge("6181320511129619120919", 31, "TBLTEKLIFSB", "TBLTEKLIFHR") }

    // Purchase invoice: prices from the purchase side (FAT2 FIYAT_YERI = A), lines booked as stock entries, sent at once with the online parameter on;
    // the local documents report lists it with its date
    @Test fun alisFaturasi() {
        // FIYAT_YERI 'A' makes the screen take ELMA's purchase price 8 and purchase VAT 8 instead
        // of 12.5 and 18.
        val no = belge("618136120211811129196120", 2, "TBLFATSB", "TBLSTOKHR", listOf("INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, SUBE_KODU) VALUES(1, 'FAT2', 'FIYAT_YERI', 'A', 0)"),
            listOf("8", "8"), listOf("46.00", "3.68", "49.68"), online = true)
        // Sending runs in the background; the test waits until both lines reach the service.
        kadar { web("SELECT COUNT(*) AS N FROM TBLSTOKHR WHERE BELGE_NO = '$no'").FieldByName("N").AsInteger() == 2 }
        val z = web("SELECT STOK_KODU, GIREN_MIKTAR, CIKAN_MIKTAR FROM ZZ_STOKHAREKET WHERE BELGE_NO = '$no' ORDER BY STOK_KODU")
        // A purchase books each line as an entry, so GIREN_MIKTAR holds the quantity and
        // CIKAN_MIKTAR is 0; the decimal tail is stripped so the amounts compare as whole numbers.
        assertEquals(listOf("ARMUT 3 0", "ELMA 2 0"), (0 until z.RecordCount()).map { z.Write(it); listOf("STOK_KODU", "GIREN_MIKTAR", "CIKAN_MIKTAR").joinToString(" ") { c -> z.FieldByName(c).AsString().removeSuffix(".00000000") } })
        // The header reaches the service dated on the current day.
        assertEquals(1, web("SELECT COUNT(*) AS N FROM TBLFATSB WHERE BELGE_NO = '$no' AND CAST(TARIH AS DATE) = CURRENT_DATE").FieldByName("N").AsInteger())
        val b = Robolectric.buildActivity(MobLokalBelgeler::class.java).setup().get()
        val lv = b.findViewById<ListView>(R.id.lvBelgeler)
        kadar { lv.adapter != null }
        val satir = metinler(lv.adapter.getView(0, null, lv)).joinToString("|")
        // The report row must show the customer, the type name and the current date formatted as
        // day and month name in Turkish.
        assertTrue(satir, listOf("Ali Gıda", "Alış Faturası", SimpleDateFormat("dd MMMM", Locale("tr")).format(Date())).all { satir.contains(it) })
    }

    // Returns, waybills and depot slips are the same screen on TBLFATSB/TBLSTOKHR; the type names the screen and gives the stock direction of its lines
    @Test fun belgeTipleri() {
        baslat()
        val menu = Robolectric.buildActivity(BtAltForm::class.java).setup().get()
        // Each triple gives a menu number, the expected screen title and the expected GC_ISLEM: 1
        // (stock in) for the return, -1 for the waybill and the depot slip.
        for ((menuNo, ad, gc) in listOf(Triple("61813612019120919201149145", "Satıştan İade Faturası", "1"), Triple("618136120211811912091991819", "Satış İrsaliyesi", "-1"),
                Triple("61813612011321187918919", "Depo Sarf Çıkış Fişi", "-1"))) {
            MenuAc(menuNo)
            // All three screens are started from the same menu activity; nextStartedActivity takes
            // the intent of the MenuAc call just made.
            val c = Robolectric.buildActivity(Fatura::class.java, shadowOf(menu).nextStartedActivity).setup(); val f = c.get()
            assertEquals(ad, f.title.toString())
            // Only the customer code is set; pause and resume make the screen read it.
            Fatura.GlobalCariBilgileri.globalCariKodu = "C1"; c.pause().resume()
            f.findViewById<BtEdit>(R.id.STOK_KODU).setText("ELMA"); f.findViewById<BtEdit>(R.id.GCMIK).setText("1")
            f.findViewById<Button>(R.id.BtnKalemEkle).performClick(); f.findViewById<Button>(R.id.BtnTamamla).performClick()
            // Filtering by the current type keeps the documents of earlier iterations out, so each
            // pass must find exactly one header joined to one line.
            assertEquals(listOf(listOf("1", gc)), yerelSatirlar("SELECT F.AKTAR_KONTROL, H.GC_ISLEM FROM TBLFATSB F JOIN TBLSTOKHR H ON H.BELGE_NO = F.BELGE_NO WHERE F.BELGE_TIPI = $FATURA_BELGE_TIPI"))
        }
    }

    // Market sale: customer from the picker, one line by code and one by barcode through the item dialog into TBLMOBMARKETHR; "Tamamla" shows the summary,
    // Evet sends the basket through PrgProc_Mob2Pratik as one sales invoice with its totals and the user's salesperson and empties it
    @Test fun marketSatis() {
        // Barcode 8690001 points at stock record 2 (ARMUT) and depot 1 is open to the user. The
        // depot and salesperson parameters are switched on, salesperson P1 is linked to the user,
        // and the licence string is "7".
        baslat(listOf("INSERT INTO TBLSTOKBARSB(BARKOD, STOK_KODU_RECID) VALUES('8690001', 2)", "INSERT INTO TBLSTOKDEPOSB(DEPO_KODU, DEPO_ADI, SUBE_KODU) VALUES(1, 'Ana Depo', 0)",
            "INSERT INTO TBLMOBKULYETKI(KULLANICI_NO, PARAM, SUBE_KODU, VALUE_STR) VALUES(${TestOturum.KULLANICI}, 'ACIK_DEPOLAR', 0, '(1)')",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, SUBE_KODU) VALUES(1, 'GENEL', 'DEPO_UYGULAMASI', 'E', 0), (1, 'GENEL', 'PLASIYER_UYGULAMASI', 'E', 0)",
            "INSERT INTO TBLPLASIYERSB(PLASIYER_KODU, PLASIYER_ADI, PROGRAM_KULLANICI_NO) VALUES('P1', 'Veli', ${TestOturum.KULLANICI})"),
            listOf("TBLSTOKBARSB", "TBLSTOKDEPOSB", "TBLMOBKULYETKI", "TBLSTOKGRUP", "TBLPLASIYERSB"), "7")
        val menu = Robolectric.buildActivity(BtAltForm::class.java).setup().get()
        MenuAc("7261261836363436")
        val m = Robolectric.buildActivity(MarketSatis::class.java, shadowOf(menu).nextStartedActivity).setup().get(); idle()
        // After idling, the depot combo shows the only depot open to the user.
        assertEquals("Ana Depo", m.findViewById<BtComboBox>(R.id.DEPO).BtDataText())
        m.findViewById<Button>(R.id.btnMarketCariAra).performClick()
        assertEquals("MarketCari", shadowOf(m).nextStartedActivity.getStringExtra("gonderilenSinif"))
        MarketSatis.GlobalMarketCariBilgileri.globalMarketCariRecNo = "1"; MarketSatis.GlobalMarketCariBilgileri.globalMarketCariAdi = "Ali Gıda"
        // The screen picks up the static customer values on its own; the test waits until
        // verenCariKodu reflects them.
        kadar { m.verenCariKodu == "1" }
        m.findViewById<Button>(R.id.btnMarketUrunler).performClick()
        m.findViewById<View>(R.id.StokListesi).visibility = View.VISIBLE // shown by the real TabHost on the tab change, not by Robolectric's
        m.findViewById<View>(R.id.BtnKatagoriBarkod).performClick()
        // Searching by stock code or barcode rather than by category.
        m.findViewById<RadioButton>(R.id.rbMarketStok).isChecked = true
        val ara = m.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD)
        for ((kod, mik) in listOf("ELMA" to "2", "8690001" to "3")) {
            // Remembers the current dialog so the wait below can tell a newly opened item dialog
            // from the old one.
            val once = ShadowDialog.getLatestDialog()
            // The Enter key-up on the focused search field starts the lookup; the same path serves
            // the code and the barcode.
            ara.setText(kod); shadowOf(m).setCurrentFocus(ara); ara.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            kadar { ShadowDialog.getLatestDialog().let { it !== once && it.isShowing && it.findViewById<View>(R.id.GCMIK) != null } }
            val d = ShadowDialog.getLatestDialog()
            d.findViewById<BtEdit>(R.id.GCMIK).setText(mik)
            d.findViewById<Button>(R.id.BtnStokKayit).performClick()
            // Waits for the dialog to close before the next entry, so the two entries cannot
            // overlap.
            kadar { !d.isShowing }
        }
        kadar { m.kalemVeriler.size == 2 }
        // ELMA (record 1) is 2 × 12.5 = 25 and ARMUT (record 2) is 3 × 20 = 60, both against
        // customer record 1.
        assertEquals(listOf(listOf("1", "2", "12.5", "25", "1"), listOf("2", "3", "20", "60", "1")),
            yerelSatirlar("SELECT STOK_KODU_RECID, GCMIK, STOK_BF, TUTAR, CARI_KODU_RECID FROM TBLMOBMARKETHR ORDER BY STOK_KODU_RECID"))
        m.findViewById<Button>(R.id.btnMarketBelgeTamamla).performClick(); idle()
        // The summary dialog must name the customer and both items before the basket is confirmed.
        assertTrue(mesaj(), listOf("Ali Gıda", "Elma Kg", "Armut Kg").all { mesaj().contains(it) })
        ShadowDialog.getLatestDialog().findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesEvet).performClick()
        // The basket is emptied only after the send, so an empty TBLMOBMARKETHR marks its end.
        kadar(30) { yerelSatirlar("SELECT COUNT(*) FROM TBLMOBMARKETHR")[0][0] == "0" }
        val f = web("SELECT F.BELGE_PLASIYER_KODU, F.BELGE_TIPI, F.CARI_KODU_RECID, F.VEREN_DEPO, F.TOP_KALEM, F.BRUT_TOPLAM, F.KDV_TUTARI, F.GENEL_TOPLAM, (SELECT SUM(GCMIK * STOK_BF) FROM TBLSTOKHR H WHERE H.BELGE_NO = F.BELGE_NO) AS HR FROM TBLFATSB F")
        // Gross 25 + 60 = 85.00 and VAT 18% of 85 = 15.30 give 100.30. HR recomputes 85.00 from
        // the service lines as the sum of GCMIK × STOK_BF, and there are 2 lines from depot 1.
        assertEquals(listOf("1.00", "1.00", "1.00", "2.00", "85.00", "15.30", "100.30", "85.00"), listOf("BELGE_TIPI", "CARI_KODU_RECID", "VEREN_DEPO", "TOP_KALEM", "BRUT_TOPLAM", "KDV_TUTARI", "GENEL_TOPLAM", "HR")
            .map { "%.2f".format(Locale.ROOT, f.FieldByName(it).AsFloat()) })
        // P1 is the salesperson linked to the logged-in user's number.
        assertEquals("P1", f.FieldByName("BELGE_PLASIYER_KODU").AsString())
    }

    // The quick invoice screens (registered, reached by nothing): YeniFatura numbers its document and takes a customer from the picker;
    // FastFatura switches its tabs and its buttons only show toasts
    @Test fun hizliFaturaEkranlari() {
        baslat()
        val y = Robolectric.buildActivity(YeniFatura::class.java).setup().get()
        // A fresh session numbers the quick invoice with this suffix.
        assertTrue(y.findViewById<EditText>(R.id.BELGE_NO).text.endsWith("F01MOB0070001"))
        y.findViewById<Button>(R.id.btnCari).performClick()
        assertEquals("YeniFatura", shadowOf(y).nextStartedActivity.getStringExtra("gonderilenSinif"))
        YeniFatura.GlobalCariYeniFaturaBilgileri.run { globalCariYeniFaturaAdi = "Ali Gıda"; globalCariYeniFaturaKodu = "C1"; globalCariYeniFaturaRecNo = "1" }
        // The screen reads the static values without a pause or resume, so the test waits for
        // cariRecNo.
        kadar { y.cariRecNo == "1" }
        assertEquals("C1 Ali Gıda", "${y.cariKodu} ${y.cariAdi}")
        val f = Robolectric.buildActivity(FastFatura::class.java).setup().get()
        // Passes the decor view as the clicked view.
        f.KalemListesiClick(f.window.decorView)
        // The record panel is hidden and the line list shown after switching tabs.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.pnlKayitBilgileri, R.id.pnlKalemListesi).map { f.findViewById<View>(it).visibility })
        f.CariClick(f.window.decorView)
        assertEquals("Cari", ShadowToast.getTextOfLatestToast())
        // getActivityInfo throws when an activity is not declared in the manifest, so these calls
        // check that both screens are registered.
        listOf(YeniFatura::class.java, FastFatura::class.java).forEach { y.packageManager.getActivityInfo(ComponentName(y, it), 0) }
    }

    // GelenBelgeYazdir lays out the delivery receipt of its fixed document from the service's lines; FaturaTestEkran and FaturaTahsilat only show their layouts
    @Test fun testEkranlari() {
        // Seeds a type 90 line for the document number the screen prints, plus the firm title that
        // appears in the receipt header.
        baslat(listOf("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, STOK_KODU_RECID, GCMIK, OLCU_BR) VALUES('20TF900110010003', 90, 1, 2, 'KG')",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, SUBE_KODU) VALUES(1, 'GENEL', 'FIRMA_TICARI_UNVAN', 'Atik Ticaret', 0)"))
        val g = Robolectric.buildActivity(GelenBelgeYazdir::class.java).setup().get(); kadar { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.edtYazici) != null } // the lines load off the UI thread
        val metin = ShadowDialog.getLatestDialog().findViewById<BtEdit>(R.id.edtYazici).text.toString()
        // The quantity appears with three decimals and a comma separator, followed by two spaces
        // and the unit.
        assertTrue(metin, listOf("TESLİM FİŞİ", "Atik Ticaret", "20TF900110010003", "Elma Kg", "2,000  KG").all { metin.contains(it) })
        for (c in listOf(GelenBelgeYazdir::class.java, FaturaTestEkran::class.java, FaturaTahsilat::class.java)) {
            g.packageManager.getActivityInfo(ComponentName(g, c), 0)
            // Each screen is checked for registration and then must inflate some content.
            assertTrue(Robolectric.buildActivity(c).setup().get().findViewById<ViewGroup>(android.R.id.content).childCount > 0)
        }
        kadar { ShadowDialog.getShownDialogs().count { it.findViewById<View>(R.id.edtYazici) != null } == 2 } // the second GelenBelgeYazdir's receipt
    }

    // Document detail from the sales report (delete allowed): header and lines shown, "Sil" asks through Sor, Evet deletes it on the service
    @Test fun belgeIzleVeSil() {
        // Seeds its own session instead of using baslat: a document type name, the delete
        // permission BELGE_SILME 'E', and one header with one line.
        TestOturum.baslat(listOf("INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda')",
            "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI) VALUES('ELMA', 'Elma Kg')",
            "INSERT INTO TBLSTOKBELGETIPSB(BELGE_TIPI, BELGE_ADI) VALUES(1, 'Satış Faturası')",
            "INSERT INTO TBLMOBKULYETKI(KULLANICI_NO, PARAM, VALUE_STR) VALUES(${TestOturum.KULLANICI}, 'BELGE_SILME', 'E')",
            "INSERT INTO TBLFATSB(BELGE_NO, BELGE_TIPI, EVRAK_NO, CARI_KODU_RECID, GENEL_TOPLAM, REC_DATE) VALUES('26RF01001', 1, 'ABC000001', 1, 29.5, '2024-03-01 10:00:00')",
            "INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, STOK_KODU_RECID, GCMIK, STOK_BF, STOK_NF, TARIH) VALUES('26RF01001', 1, 1, 2, 12.5, 12.5, '2024-03-01')"),
            emptyList())
        // The screen takes its document from these stored keys; IptalEtme 'E' allows deletion.
        mapOf("IptalEtme" to "E", "FatIrsBelgeNo" to "26RF01001", "FatIrsBelgeTipi" to "1", "FatIrsEvrakNo" to "ABC000001", "Cari" to "Ali Gıda",
            "FatIrsCariKodu" to "C1", "FatIrsGenelToplam" to "29.5").forEach { (k, v) -> com.obvatia.bitekmobil.VeriKaydetString(v, k) }
        val f = Robolectric.buildActivity(FatIrsBelgeIzle::class.java, android.content.Intent(com.obvatia.bitekmobil.appContext, FatIrsBelgeIzle::class.java)).setup().get()
        val grid = f.findViewById<com.obvatia.BitekTools.BtGrid>(R.id.GrdKalem)
        // The grid, the title and the options menu are all filled asynchronously, so all three are
        // awaited.
        TestOturum.kadar { grid.gridHazir && f.findViewById<TextView>(R.id.lblTitle).text.isNotEmpty() && shadowOf(f).optionsMenu != null }
        // The title stacks the type name, the document number and the customer on three lines.
        assertEquals("Satış Faturası\n26RF01001\nAli Gıda", f.findViewById<TextView>(R.id.lblTitle).text.toString())
        assertEquals(1, grid.RecordCount())
        assertTrue(shadowOf(f).optionsMenu.findItem(R.id.menu_sil).isVisible)
        shadowOf(f).clickMenuItem(R.id.menu_sil); idle()
        assertTrue(mesaj(), mesaj().contains("Belge Silinecek Emin misiniz?"))
        ShadowDialog.getLatestDialog().findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesEvet).performClick(); idle()
        assertTrue(mesaj(), mesaj().contains("Belge Silindi"))
        // After deletion the service holds no header or line, and the deletion is recorded with
        // type F1 in ZZ_MOBSILINENBELGE.
        assertEquals("0 0 F1", TestOturum.web("SELECT (SELECT COUNT(*) FROM TBLFATSB) AS A, (SELECT COUNT(*) FROM TBLSTOKHR) AS B, (SELECT MAX(BELGE_TIPI) FROM ZZ_MOBSILINENBELGE WHERE BELGE_NO = '26RF01001') AS C")
            .let { q -> listOf("A", "B", "C").joinToString(" ") { q.FieldByName(it).AsString() } })
        // Confirming the final message closes the screen.
        ShadowDialog.getLatestDialog().findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesTamam).performClick(); idle()
        assertTrue(f.isFinishing)
    }
}
