/*
 * Robolectric tests for the warehouse transfer screens: vehicle loading and return, the loading
 * check, order-to-waybill, the handheld terminal transfers and the leftover-balance invoice. Each
 * test seeds a session with SQL through TestOturum.baslat and then opens a screen from a menu
 * number through MenuAc. It drives that screen by clicks, key events and dialog buttons, and
 * checks local rows with yerelSatirlar and the resulting documents and balances with web queries.
 * Robolectric records started activities rather than launching them, so the helpers build each new
 * screen or guide from the intent its parent last started. tearDown ends the session after every
 * test.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.GridView
import android.widget.TextView
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.atikerp.TestOturum.idle
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.atikerp.TestOturum.web
import com.obvatia.atikerp.TestOturum.yerelSatirlar
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

// Warehouse transfer jobs from a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
class DepoTransferTest {
    /**
     * Base seed. ELMA (price 10, KG) and ARMUT (price 5, AD) get record numbers 1 and 2 in insert
     * order, which the assertions below rely on. Depot 1 holds 20 ELMA and 8 ARMUT. Depot 2 holds
     * nothing. User 7 has ACIK_DEPOLAR '(2)'.
     */
    private val depo = listOf(
        "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI, OLCU_BIRIMI_KODU, SATIS_FIYAT1) VALUES('ELMA', 'Elma Kg', 'KG', 10), ('ARMUT', 'Armut', 'AD', 5)",
        "INSERT INTO TBLSTOKDEPOSB(DEPO_KODU, DEPO_ADI, SUBE_KODU) VALUES(1, 'Merkez', 0), (2, 'Araç 34', 0)",
        "INSERT INTO TBLMOBKULYETKI(KULLANICI_NO, PARAM, SUBE_KODU, VALUE_STR) VALUES(7, 'ACIK_DEPOLAR', 0, '(2)')",
        "INSERT INTO TBLSTBAKIYE(STOK_KODU_RECID, DEPO_KODU, GIRIS_MIKTARI, CIKIS_MIKTARI) VALUES(1, 1, 20, 0), (2, 1, 8, 0)",
        "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, SUBE_KODU) VALUES(1, 'FAT90', 'EKSI_BAKIYEDEISLEM', 'I', 0)",
        "INSERT INTO TBLSUBELER(SUBE_KODU, SUBE_ADI) VALUES(0, 'Merkez')")
    /**
     * Table names passed as the second argument of TestOturum.baslat. Tests that seed reps or
     * reference groups append those tables to this list.
     */
    private val yerel = listOf("TBLSTOKSB", "TBLSTOKBARSB", "TBLSTOKDEPOSB", "TBLMOBKULYETKI", "TBLSTOKGRUP", "ATBLPROGPRMS", "TBLSUBELER")

    /**
     * Ends the session after each test, so the next test's baslat starts from its own seed.
     */
    @After fun tearDown() = TestOturum.bitir()

    /**
     * Shortcut for tests that need only the activity and never resume it through its controller.
     */
    private fun <T : Activity> menu(no: String, c: Class<T>): T = ekran(no, c).get()
    /**
     * Opens the screen for menu number no and returns its controller, so callers can pause and
     * resume it after a guide closes.
     */
    private fun <T : Activity> ekran(no: String, c: Class<T>): ActivityController<T> {
        val ana = Robolectric.buildActivity(Activity::class.java).setup().get()
        // appContext is set to ana before MenuAc runs, so the intent MenuAc starts is recorded on
        // ana's shadow, where nextStartedActivity reads it on the next line.
        com.obvatia.bitekmobil.appContext = ana; MenuAc(no)
        return Robolectric.buildActivity(c, shadowOf(ana).nextStartedActivity).setup().also { idle() }
    }
    /** Taps [v] (its XML onClick opens guide [r]), picks row [satir] of the guide's grid [grid] once it has [n] rows, and resumes the screen [c] when the guide closes. */
    private fun <R : Activity> rehber(c: ActivityController<*>, v: View, r: Class<R>, grid: Int, satir: Int, n: Int) {
        // The click makes the screen start the guide; its intent is then taken from the screen's
        // shadow to build the guide.
        v.performClick(); idle()
        val a = Robolectric.buildActivity(r, shadowOf(c.get() as Activity).nextStartedActivity).setup().get()
        val g = a.findViewById<BtGrid>(grid)
        // The grid is measured and laid out at 1000×2000 inside the check, so its cell views exist
        // before hucre looks for the row. The condition holds only once the data is ready, the row
        // count equals n and a clickable cell for satir is found.
        kadar { g.gridHazir && g.RecordCount() == n && run { g.measure(0, 0); g.layout(0, 0, 1000, 2000); hucre(g, satir) != null } }
        hucre(g, satir)!!.performClick()
        // The guide finishes itself after the pick. The pause/resume pair then returns the screen
        // to the foreground, where the tests read the picked value.
        kadar { a.isFinishing }
        c.pause().resume(); idle()
    }
    /**
     * Depth-first search for the first view whose tag equals satir and that has a click listener.
     * Non-group views without a match give null, and groups return the first match among their
     * children. With satir 0, a header view tagged 0 but without a listener is skipped.
     */
    private fun hucre(v: View, satir: Int): View? = if (v.tag == satir && v.hasOnClickListeners()) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { hucre(g.getChildAt(it), satir) } }
    /** Enters [miktar] in the open line dialog and presses its add button. */
    private fun miktar(miktar: String, dugme: Int = R.id.BtnStokEkle) { val d = bekleDlg(dugme); d.findViewById<BtEdit>(R.id.GCMIK).SetText(miktar); d.findViewById<Button>(dugme).performClick(); idle() }
    /**
     * Simulates a barcode scan in editStok. The shadow's current focus is set along with
     * requestFocus, so the Enter key-up is dispatched to a focused field.
     */
    private fun okut(f: Activity, kod: String) {
        val e = f.findViewById<EditText>(R.id.editStok); e.setText(kod); e.requestFocus(); shadowOf(f).setCurrentFocus(e)
        e.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)); idle()
    }
    /**
     * Matches metin as a substring of any text in any dialog still showing, so messages with extra
     * wording around them still match.
     */
    private fun mesaj(metin: String) = kadar { ShadowDialog.getShownDialogs().any { it.isShowing && metinler(it.window?.decorView).any { t -> t.contains(metin) } } }
    /**
     * Collects the texts of all TextViews below v in depth-first order. Buttons and edit fields
     * are TextViews too, so their labels and contents are included. A null view gives an empty
     * list.
     */
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    /**
     * The last matching dialog is taken so that, when several dialogs with the same button stack
     * up, the newest one is used.
     */
    private fun dlg(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
    /**
     * Waits for the dialog and then reads it again, so the returned dialog is the one showing at
     * that moment.
     */
    private fun bekleDlg(id: Int): Dialog { kadar { dlg(id) != null }; return dlg(id)!! }
    /**
     * Presses button id in whichever showing dialog holds it.
     */
    private fun bas(id: Int) { bekleDlg(id).findViewById<Button>(id).performClick(); idle() }

    /** Taps the stock in the open group, enters the quantity in the line dialog and saves it. */
    private fun kalem(f: MobDepoTransfer, kod: String, miktar: String) {
        // The stock list is the grid's content only after a group was opened. Its index in
        // stokListe is the position clicked below.
        val grd = f.findViewById<GridView>(R.id.GrdStoklar)
        kadar { !f.onGrup && f.stokListe.any { it.stokKodu == kod } }
        grd.performItemClick(null, f.stokListe.indexOfFirst { it.stokKodu == kod }, 0); idle()
        val d = bekleDlg(R.id.BtnStokKayit)
        d.findViewById<BtEdit>(R.id.GCMIK).SetText(miktar)
        d.findViewById<Button>(R.id.BtnStokKayit).performClick()
        // Two outcomes end the wait: the line dialog closes when the line is saved, or a message
        // with a Tamam button appears when it is refused (e.g. ARMUT 9 against a balance of 8).
        kadar { !d.isShowing || dlg(com.obvatia.bitekmobil.R.id.btnBtMesTamam) != null }
    }

    /** A transfer as the app sends it (PrgProc_MobDepoYuklemeIade): ISLEM 1 returns the number, 2 adds stock [stok] with [mik] to [no]. */
    private fun gonder(islem: Int, stok: String, mik: String, no: String, alan: String = "5, 1, 1", alanSube: Int = 1, ettn: String = "g-1") = web("DECLARE @SONUC VARCHAR(MAX) " +
        "EXEC PrgProc_MobDepoYuklemeIade NULL, '7_AtikERP_ali', '7', NULL, '7_AtikERP_ali', '7', 'R', '1', $islem, 0, 1, $stok, 1, $mik, NULL, NULL, 'P1', $alan, $no, $alanSube, '$ettn', " +
        "@SONUC OUTPUT \n SELECT @SONUC AS SONUC").FieldByName("SONUC").AsString()

    // Vehicle loading: two stocks from the central depot, a quantity over the depot balance refused, sent as a type-90 transfer
    @Test fun aracYukleme() {
        // Uses the base seed only: 20 ELMA and 8 ARMUT in depot 1.
        TestOturum.baslat(depo, yerel)
        val f = menu("7261261836363130", MobDepoTransfer::class.java)
        assertEquals("Araç Yükleme", f.title.toString())
        f.findViewById<BtComboBox>(R.id.VEREN_DEPO).SetSelection("Merkez")
        // The receiving depot comes up as 2 without being chosen, matching the '(2)' seeded as the
        // user's ACIK_DEPOLAR.
        assertEquals("2", f.findViewById<BtComboBox>(R.id.ALAN_DEPO).BtExDataText())
        // Opens the first stock group, so kalem finds the stocks listed in the grid.
        f.findViewById<GridView>(R.id.GrdStoklar).performItemClick(null, 0, 0); idle()
        kalem(f, "ELMA", "5")
        // 9 ARMUT is more than the 8 in depot 1, so this line is refused with a message, not
        // saved.
        kalem(f, "ARMUT", "9")
        val m = metinler(bekleDlg(com.obvatia.bitekmobil.R.id.btnBtMesTamam).window?.decorView).joinToString("|")
        // The message shows the available balance 8 from the seed.
        assertTrue(m, m.contains("Yetersiz Stok Bakiyesi") && m.contains("Bakiye = 8"))
        bas(com.obvatia.bitekmobil.R.id.btnBtMesTamam)
        // 3 is within the balance of 8, so this line is saved as the second local line.
        kalem(f, "ARMUT", "3")
        kadar { yerelSatirlar("SELECT STOK_KODU_RECID FROM TBLMOBDEPOHR WHERE TIP = 'YUKLEME'").size == 2 }
        // Columns are stock record, quantity, giving depot and receiving depot: ELMA (1) 5 and
        // ARMUT (2) 3, both from depot 1 to depot 2.
        assertEquals(listOf(listOf("1", "5", "1", "2"), listOf("2", "3", "1", "2")),
            yerelSatirlar("SELECT STOK_KODU_RECID, GCMIK, VEREN_DEPO, ALAN_DEPO FROM TBLMOBDEPOHR WHERE TIP = 'YUKLEME' ORDER BY BELGE_LIST_NO"))
        f.findViewById<Button>(R.id.btnDepoAktar).performClick()
        // Evet confirms the send. The next dialog's question is answered Hayır.
        bas(R.id.btnEvet)
        bas(com.obvatia.bitekmobil.R.id.btnBtMesHayir)
        val b = web("SELECT BELGE_NO, VEREN_DEPO, ALAN_DEPO FROM TBLFATSB WHERE BELGE_TIPI = 90")
        assertEquals(listOf("1", "2"), listOf(b.FieldByName("VEREN_DEPO").AsString(), b.FieldByName("ALAN_DEPO").AsString()))
        val k = web("SELECT S.STOK_KODU, H.GCMIK FROM TBLSTOKHR H JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID WHERE H.BELGE_NO = '${b.FieldByName("BELGE_NO").AsString()}' AND H.BELGE_TIPI = 90 ORDER BY H.KOD_SIRA_NO")
        assertEquals(2, k.RecordCount())
        assertEquals(listOf("ELMA", "5"), listOf(k.FieldByName("STOK_KODU").AsString(), k.FieldByName("GCMIK").AsInteger().toString()))
        // ELMA in depot 1: 20 − 5 = 15.
        assertEquals(15, web("SELECT DBO.PrgFn_SubeStokBakiye(1, 0, 1, NULL) AS B").FieldByName("B").AsInteger())
        // ARMUT in depot 2: 0 + 3 = 3.
        assertEquals(3, web("SELECT DBO.PrgFn_SubeStokBakiye(2, 0, 2, NULL) AS B").FieldByName("B").AsInteger())
        // The local lines are gone once the transfer is sent.
        assertTrue(yerelSatirlar("SELECT * FROM TBLMOBDEPOHR").isEmpty())
    }

    // The customer picker lists the customers of the user's reps (PrgFn_MOBDEPOCARI); the chosen one goes on the document's lines and the sent transfer
    @Test fun aracYuklemeCari() {
        // Rep P1 belongs to user 7 and P2 to user 8. Customers C1 and C3 are P1's, so only those
        // two should be listed; C2 belongs to P2.
        TestOturum.baslat(depo + listOf("INSERT INTO TBLPLASIYERSB(PLASIYER_KODU, PLASIYER_ADI, PROGRAM_KULLANICI_NO) VALUES('P1', 'Veli', 7), ('P2', 'Can', 8)",
            "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI, CARI_PLASIYER_KODU) VALUES('C1', 'Ali Gıda', 'P1'), ('C2', 'Can Ltd', 'P2'), ('C3', 'Veli Market', 'P1')"), yerel)
        val c = ekran("7261261836363130", MobDepoTransfer::class.java); val f = c.get()
        f.findViewById<Button>(R.id.btnCari).performClick(); idle()
        // The customer guide is built from the intent the transfer screen started when btnCari was
        // clicked.
        val lv = Robolectric.buildActivity(CariRehberList::class.java, shadowOf(f).nextStartedActivity).setup().get().findViewById<ListView>(R.id.lvCariListe)
        kadar { lv.adapter != null }
        assertEquals(listOf("Ali Gıda", "Veli Market"), (0 until lv.adapter.count).map { lv.adapter.getView(it, null, lv).findViewById<TextView>(R.id.tvCariAdi).text.toString() })
        // Picks the second listed customer. That is C3, third in insert order, so record 3 is
        // expected below. Pause/resume returns to the transfer screen after the pick.
        lv.performItemClick(lv.adapter.getView(1, null, lv), 1, 1); c.pause().resume()
        kadar { f.findViewById<EditText>(R.id.VEREN_CARI).text.toString() == "Veli Market" }
        f.findViewById<GridView>(R.id.GrdStoklar).performItemClick(null, 0, 0); idle()
        kalem(f, "ELMA", "5")
        // The only local line carries the chosen customer's record number 3.
        kadar { yerelSatirlar("SELECT CARI_KODU_RECID FROM TBLMOBDEPOHR") == listOf(listOf("3")) }
        f.findViewById<Button>(R.id.btnDepoAktar).performClick(); bas(R.id.btnEvet); bas(com.obvatia.bitekmobil.R.id.btnBtMesHayir)
        assertEquals("3", web("SELECT CARI_KODU_RECID FROM TBLFATSB WHERE BELGE_TIPI = 90").FieldByName("CARI_KODU_RECID").AsString())
    }

    // Vehicle return: less than the vehicle balance asks to go on; after sending, the leftover in the vehicle depot is reported (ZZ_PROC_DEPO_IADE_BAKIYE_KONTROL)
    @Test fun aracIade() {
        // Adds 5 ELMA to depot 2, which is the vehicle depot this return gives from.
        TestOturum.baslat(depo + "INSERT INTO TBLSTBAKIYE(STOK_KODU_RECID, DEPO_KODU, GIRIS_MIKTARI, CIKIS_MIKTARI) VALUES(1, 2, 5, 0)", yerel)
        val f = menu("7261261836363129", MobDepoTransfer::class.java)
        // The return screen comes up giving from depot 2 and receiving into depot 1, the opposite
        // of loading.
        assertEquals(listOf("2", "1"), listOf(f.findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText(), f.findViewById<BtComboBox>(R.id.ALAN_DEPO).BtExDataText()))
        f.findViewById<GridView>(R.id.GrdStoklar).performItemClick(null, 0, 0); idle()
        // Returning 3 of the 5 in depot 2 leaves 2 there, which brings up the question answered
        // below.
        kalem(f, "ELMA", "3")
        val m = metinler(bekleDlg(com.obvatia.bitekmobil.R.id.btnBtMesEvet).window?.decorView).joinToString("|")
        assertTrue(m, m.contains("Depoda Stok Bakiyesi Sıfırlanmadı"))
        // Evet goes on with the partial return, so the line is saved as IADE with quantity 3.
        bas(com.obvatia.bitekmobil.R.id.btnBtMesEvet)
        kadar { yerelSatirlar("SELECT GCMIK FROM TBLMOBDEPOHR WHERE TIP = 'IADE'") == listOf(listOf("3")) }
        f.findViewById<Button>(R.id.btnDepoAktar).performClick()
        bas(R.id.btnEvet)
        // One type-90 line on the server shows the send has gone through. The leftover report
        // should follow it.
        kadar { web("SELECT COUNT(*) AS A FROM TBLSTOKHR WHERE BELGE_TIPI = 90").FieldByName("A").AsInteger() == 1 }
        kadar { dlg(com.obvatia.bitekmobil.R.id.btnBtMesEvet)?.let { metinler(it.window?.decorView).any { t -> t.contains("plasiyer deposunda bakiye kaldı") } } == true }
        val b = web("SELECT VEREN_DEPO, ALAN_DEPO, BELGE_DURUM, TOP_KALEM FROM TBLFATSB WHERE BELGE_TIPI = 90")
        // Giving depot 2, receiving depot 1, one line.
        assertEquals(listOf(2, 1, 1), listOf("VEREN_DEPO", "ALAN_DEPO", "TOP_KALEM").map { b.FieldByName(it).AsInteger() })
        assertEquals("T", b.FieldByName("BELGE_DURUM").AsString())
        // ELMA left in depot 2: 5 − 3 = 2, the leftover the message reports.
        assertEquals(2, web("SELECT DBO.PrgFn_SubeStokBakiye(1, 0, 2, NULL) AS B").FieldByName("B").AsInteger())
    }

    // Loading check: the loading's ETTN lists its lines, a scanned barcode marks its stock loaded, an unknown one is refused; document and stock picked in their guides
    @Test fun yuklemeKontrol() {
        // Barcode 8690001 maps to stock 2 (ARMUT). Customer C1 is added as well.
        TestOturum.baslat(depo + "INSERT INTO TBLSTOKBARSB(BARKOD, STOK_KODU_RECID) VALUES('8690001', 2)" + "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Market')", yerel)
        val ettn = "0f8fad5b-d9cb-469f-a165-70867728950e"
        // ISLEM 1 with no stock, quantity or number creates the loading under this ETTN and
        // returns its number. The number is used by the two ISLEM 2 calls that add 4 of stock 1
        // and 2 of stock 2.
        val no = gonder(1, "NULL", "NULL", "NULL", "2, 1, 1", 0, ettn)
        gonder(2, "1", "4", "'$no'", "2, 1, 1", 0, ettn); gonder(2, "2", "2", "'$no'", "2, 1, 1", 0, ettn)
        val f = menu("7261261836363236", SiparisOnay::class.java)
        // Typing the ETTN loads the document. The field is then expected to show the document
        // number in place of the ETTN.
        f.findViewById<BtEdit>(R.id.URETIM_KOD).setText(ettn); idle()
        val lv = f.findViewById<android.widget.ListView>(R.id.lvStoklar)
        kadar { (lv.adapter?.count ?: 0) == 2 }
        assertEquals(no, f.findViewById<BtEdit>(R.id.URETIM_KOD).text.toString())
        assertEquals("Toplam Kalem: 2", f.findViewById<TextView>(R.id.tvTopKalem).text.toString())
        f.findViewById<BtEdit>(R.id.STOK_KODU).setText("8690001"); idle()
        // The scanned barcode is stock 2, listed as row 1. That row gets YÜKLENDİ and row 0 does
        // not.
        kadar { metinler(lv.adapter.getView(1, null, lv)).contains("YÜKLENDİ") }
        assertFalse(metinler(lv.adapter.getView(0, null, lv)).contains("YÜKLENDİ"))
        f.findViewById<BtEdit>(R.id.STOK_KODU).setText("999"); idle()
        kadar { dlg(com.obvatia.bitekmobil.R.id.btnBtMesTamam)?.let { metinler(it.window?.decorView).contains("Barkod Tanımlı Değil.") } == true }
        // A second check screen is opened to pick the document and stock through their guides
        // instead of typing them.
        val g = menu("7261261836363236", SiparisOnay::class.java); val gl = g.findViewById<ListView>(R.id.lvStoklar)
        for ((bt, satir) in listOf(R.id.BtnSTOK_KODURehber to 0, R.id.BtnSTOK_KODUR7ehber to 1)) {   // the document, then Elma, picked in their guides
            // A touch with action 0 (ACTION_DOWN) at (1, 1) is dispatched, since these buttons
            // open their guides from a touch rather than a click.
            g.findViewById<View>(bt).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1f, 1f, 0)); idle()
            kadar { shadowOf(g).peekNextStartedActivity() != null }
            val r = Robolectric.buildActivity(com.obvatia.bitekmobil.Rehber::class.java, shadowOf(g).nextStartedActivity).setup().get()
            kadar { r.grid.gridHazir && r.grid.RecordCount() > satir }
            // Sec picks the row directly on the guide, without clicking a grid cell.
            r.Sec(r.grid.getRowByIndex(satir)!!)
            kadar { (gl.adapter?.count ?: 0) == 2 }
        }
        // Picking the document's first stock in the guide marks row 0 as loaded.
        kadar { metinler(gl.adapter.getView(0, null, gl)).contains("YÜKLENDİ") }
    }

    // weighed barcode on the loading screen: the quantity is read from the barcode, and a second scan adds to the line of this document type; a scan of another weight adds that weight
    @Test fun tartiliBarkod() {
        // Barcode 2700001 belongs to stock 1 (ELMA). TBLSTOKREFERANSGRUP is added to the locally
        // listed tables.
        TestOturum.baslat(depo + "INSERT INTO TBLSTOKBARSB(BARKOD, STOK_KODU_RECID) VALUES('2700001', 1)", yerel + "TBLSTOKREFERANSGRUP")
        // Weighed-barcode settings are written straight into Libs.stokParam, so barcodes starting
        // with 27 are read as weighed ones, with a code length of 7 and a divisor of 1000.
        com.obvatia.atikerp.Libs.stokParam.apply { rec_TARTILI_UYGULAMASI = 'E'; rec_TARTILI_BASLANGIC = "27"; rec_TARTILI_CD = 'E'; rec_TARTILI_KOD_UZUNLUK = 7; rec_TARTILI_BOLEN = 1000.0 }
        val f = menu("7261261836363130", MobDepoTransfer::class.java)
        val e = f.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD)
        // Expected line totals after each scan: 1.25, then 2.5 after the same barcode again, then
        // 4.5 after a barcode expected to weigh 2, all on the one ELMA line.
        for ((b, m) in listOf("2700001012505" to "1.25", "2700001012505" to "2.5", "2700001020005" to "4.5")) {
            // BtExit on the field's listener plays the user leaving the field, which is what
            // triggers reading the barcode.
            e.setText(b); e.btEditEventListener?.BtExit()
            kadar { yerelSatirlar("SELECT STOK_KODU_RECID, GCMIK FROM TBLMOBDEPOHR WHERE TIP = 'YUKLEME'") == listOf(listOf("1", m)) }
        }
    }

    /**
     * Order SP1 for customer 1 asks for 10 ELMA (0 delivered) and 4 ARMUT (delivered NULL). SP2
     * asks for 3 ELMA, already fully delivered, so the order guide below expects a single row.
     */
    private val siparis = listOf("INSERT INTO TBLSTOKBARSB(BARKOD, STOK_KODU_RECID) VALUES('8690001', 2)", "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Market')",
        "INSERT INTO TBLSIPARSB(BELGE_NO, EVRAK_NO, BELGE_TIPI, CARI_KODU_RECID, SUBE_KODU, VEREN_DEPO, TARIH) VALUES('SP1', 'S-1', 21, 1, 0, 1, '2024-05-02'), ('SP2', 'S-2', 21, 1, 0, 1, '2024-05-01')",
        "INSERT INTO TBLSIPARHR(BELGE_NO, STOK_KODU_RECID, GCMIK, TESLIM_MIKTAR, STOK_BF, STOK_NF) VALUES('SP1', 1, 10, 0, 10, 10), ('SP1', 2, 4, NULL, 5, 5), ('SP2', 1, 3, 3, 10, 10)")
    /**
     * Runs sql and returns every record as a list of its fields' text, in the order Fields() gives
     * them. Write(i) is called before row i's fields are read.
     */
    private fun tablo(sql: String) = web(sql).let { q -> (0 until q.RecordCount()).map { i -> q.Write(i); q.Fields().map { q.FieldByName(it).AsString() } } }

    // Order to waybill: the open order from its guide, a stock from the stock guide (the first row), one scanned in quick mode (one a scan) until the order is
    // full, then, quick mode off, a scan opens the line again; more than ordered refused either way; ⋮ makes the waybill
    @Test fun siparistenIrsaliye() {
        TestOturum.baslat(depo + siparis, yerel)
        // These flags live in an object, outside any activity, so they are set to known values
        // before the screen opens.
        SiparisToIrsaliyeLib.apply { belgeNoDegisim = false; stokDegisim = false; seciliStokIndex = -1 }
        val c = ekran("7261261836363427", SiparisToIrsaliye::class.java); val f = c.get()
        // The order guide is expected to hold one row (SP1). Row 0 is picked.
        rehber(c, f.findViewById(R.id.tvBelgeNo), SipToIrsBelgeRehber::class.java, R.id.gridBelgeNo, 0, 1)
        assertEquals("SP1", f.findViewById<TextView>(R.id.tvBelgeNo).text.toString())
        assertEquals(listOf("ELMA", "ARMUT"), f.stokList.map { it.stokKodu })
        // Row 0 of the stock guide is ELMA. 12 is then refused, being more than the 10 ordered,
        // and 6 is accepted.
        rehber(c, f.findViewById(R.id.tvBelgeMiktar), SipToIrsStokRehber::class.java, R.id.gridStok, 0, 2)
        miktar("12"); mesaj("Girilen Miktar Sipariş Miktarından Fazla Olamaz."); bas(com.obvatia.bitekmobil.R.id.btnBtMesTamam)
        miktar("6")
        val hizli = f.findViewById<android.widget.CheckBox>(R.id.checkHizliStok)
        // Each quick-mode scan of 8690001 adds one ARMUT. Only 4 are ordered, so the fifth scan is
        // refused by the message handled next.
        hizli.isChecked = true; repeat(5) { okut(f, "8690001") }
        mesaj("Girilen Miktar Sipariş Miktarından Fazla Olamaz."); bas(com.obvatia.bitekmobil.R.id.btnBtMesTamam)
        // With quick mode off, the same scan opens the line dialog instead of adding. The dialog
        // is closed without changes.
        hizli.isChecked = false; okut(f, "8690001"); bekleDlg(R.id.btnKapat).findViewById<View>(R.id.btnKapat).performClick(); idle()
        shadowOf(f).clickMenuItem(R.id.menu_tamamla); bas(com.obvatia.bitekmobil.R.id.btnBtMesEvet)
        // The waybill is created with evrak number IRS-7 from the dialog the ⋮ menu's tamamla item
        // leads to.
        bekleDlg(R.id.btnBelgeOlustur).findViewById<BtEdit>(R.id.EVRAK_NO).SetText("IRS-7"); bas(R.id.btnBelgeOlustur)
        kadar { f.isFinishing }
        // Waybill type 3 for customer 1 with two lines. Its ACIKLAMA holds the order number SP1.
        assertEquals(listOf(listOf("IRS-7", "1", "T", "2", "SP1")), tablo("SELECT EVRAK_NO, CARI_KODU_RECID, BELGE_DURUM, CAST(TOP_KALEM AS INT), ACIKLAMA FROM TBLFATSB WHERE BELGE_TIPI = 3"))
        assertEquals(listOf(listOf("ELMA", "6"), listOf("ARMUT", "4")), tablo("SELECT S.STOK_KODU, CAST(H.GCMIK AS INT) FROM TBLSTOKHR H JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID WHERE H.BELGE_TIPI = 3 ORDER BY H.KOD_SIRA_NO"))
        // What is left of SP1 is ELMA 10 − 6 = 4, and ARMUT 4 − 4 leaves no row. Column 4 is
        // parsed through Float, so a decimal text also yields a whole number.
        assertEquals(listOf(listOf("ELMA", "4")), tablo("EXEC ZZ_MOB_SIPTOIRS_STOK 'SP1'").map { listOf(it[2], it[4].toFloat().toInt().toString()) })
    }

    /**
     * The UPDATE has no WHERE, so every ACIK_DEPOLAR row becomes '(1)', the depot that terminal()
     * waits for. The rows after it add depot 3, barcode 8690001 for stock 2 and rep P1 for user 7.
     */
    private val terminal = listOf("UPDATE TBLMOBKULYETKI SET VALUE_STR = '(1)'", "INSERT INTO TBLSTOKDEPOSB(DEPO_KODU, DEPO_ADI, SUBE_KODU) VALUES(3, 'Araç 35', 0)",
        "INSERT INTO TBLSTOKBARSB(BARKOD, STOK_KODU_RECID) VALUES('8690001', 2)", "INSERT INTO TBLPLASIYERSB(PLASIYER_KODU, PLASIYER_ADI, PROGRAM_KULLANICI_NO) VALUES('P1', 'Veli', 7)")
    /** Opens the handheld transfer screen from menu [no] and waits until it has read the user's depot. */
    private fun terminal(no: String): ActivityController<TerminalDepoTransfer> {
        // Guide flags and the read depot live in objects that outlive a screen, so they are
        // cleared first. Clearing kullDepo also makes the wait for "1" below meaningful.
        TerminalDepoRehber.TerminalDepoDepoLib.apply { depoSecim = false; kullDepo = "" }; TerminalDepoStokRehber.TerminalDepoStokLib.stokSecim = false
        return ekran(no, TerminalDepoTransfer::class.java).also { kadar { TerminalDepoRehber.TerminalDepoDepoLib.kullDepo == "1" } }
    }
    /**
     * Clicks list row i and enters quantity m with the dialog's default add button.
     */
    private fun satirSec(f: Activity, i: Int, m: String) { f.findViewById<ListView>(R.id.lvStokList).performItemClick(null, i, 0); idle(); miktar(m) }
    /**
     * After btnBelgeOlustur, the direction text shows "giving -> receiving" depot names. Waiting
     * for the expected text checks the depot choice before sending.
     */
    private fun aktar(f: Activity, yon: String) {
        f.findViewById<Button>(R.id.btnBelgeOlustur).performClick()
        kadar { f.findViewById<TextView>(R.id.tvAlanVeren).text.toString() == yon }
        f.findViewById<Button>(R.id.btnDepoAktar).performClick(); idle(); bas(com.obvatia.bitekmobil.R.id.btnBtMesEvet)
    }
    /**
     * Lines of the type-90 transfer joined with their header and stock: giving depot, receiving
     * depot, state, stock code and quantity, in line order.
     */
    private fun transfer() = tablo("SELECT F.VEREN_DEPO, F.ALAN_DEPO, F.BELGE_DURUM, S.STOK_KODU, CAST(H.GCMIK AS INT) FROM TBLFATSB F JOIN TBLSTOKHR H ON H.BELGESB_RECNO = F.REC_NO " +
        "JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID WHERE F.BELGE_TIPI = 90 ORDER BY H.KOD_SIRA_NO")
    /**
     * Balance of stock record stok in depot depo, with 0 as the second argument like the SUBE_KODU
     * of every seeded row.
     */
    private fun bakiye(stok: Int, depo: Int) = web("SELECT DBO.PrgFn_SubeStokBakiye($stok, 0, $depo, NULL) AS B").FieldByName("B").AsInteger()

    // Loading on the handheld terminal: the vehicle depot from its guide, a stock from the list and one by barcode, more than the depot holds or zero refused; sent as a type-90 transfer
    @Test fun terminalYukleme() {
        TestOturum.baslat(depo + terminal, yerel + "TBLPLASIYERSB")
        val c = terminal("7261261836363429"); val f = c.get()
        assertEquals("Araç Yükleme", f.title.toString())
        // The depot guide is expected to list two depots. Row 0 is chosen, which shows as the
        // vehicle depot.
        rehber(c, f.findViewById(R.id.tvDepo), TerminalDepoRehber::class.java, R.id.gridDepo, 0, 2)
        assertEquals("Araç 34", f.findViewById<TextView>(R.id.tvDepo).text.toString())
        kadar { f.findViewById<ListView>(R.id.lvStokList).adapter?.count == 2 }
        // Row 1 is ELMA. 25 is more than the 20 in depot 1, so it is refused.
        satirSec(f, 1, "25"); mesaj("Girilen Miktar, Depo Miktarından Fazla Olamaz."); bas(com.obvatia.bitekmobil.R.id.btnBtMesTamam)
        // The line dialog stays open after each refusal, so the next quantity goes into the same
        // dialog.
        miktar("0"); mesaj("Eklenen Miktar, 0' dan büyük olmalıdır."); bas(com.obvatia.bitekmobil.R.id.btnBtMesTamam)
        miktar("5")
        // The barcode opens the line dialog for ARMUT, where 3 is entered.
        okut(f, "8690001"); miktar("3")
        aktar(f, "Merkez -> Araç 34")
        mesaj("Belge Yazdırılsın Mı?"); bas(com.obvatia.bitekmobil.R.id.btnBtMesHayir)
        kadar { f.isFinishing }
        assertEquals(listOf(listOf("1", "2", "T", "ARMUT", "3"), listOf("1", "2", "T", "ELMA", "5")), transfer())
        // Depot 1: ELMA 20 − 5 = 15, ARMUT 8 − 3 = 5. Depot 2: ARMUT 3.
        assertEquals(listOf(15, 5, 3), listOf(bakiye(1, 1), bakiye(2, 1), bakiye(2, 2)))
    }

    // Return on the handheld terminal from the vehicle depot; stock left in it offers the leftover transfer
    @Test fun terminalIade() {
        // Depot 2 starts with 5 ELMA and 2 ARMUT.
        TestOturum.baslat(depo + terminal + "INSERT INTO TBLSTBAKIYE(STOK_KODU_RECID, DEPO_KODU, GIRIS_MIKTARI, CIKIS_MIKTARI) VALUES(1, 2, 5, 0), (2, 2, 2, 0)", yerel + "TBLPLASIYERSB")
        val c = terminal("7261261836363430"); val f = c.get()
        assertEquals("Araç İade", f.title.toString())
        rehber(c, f.findViewById(R.id.tvDepo), TerminalDepoRehber::class.java, R.id.gridDepo, 0, 2)
        kadar { f.findViewById<ListView>(R.id.lvStokList).adapter?.count == 2 }
        // All 5 ELMA (row 1) and 1 of the 2 ARMUT (row 0) are returned, leaving 1 ARMUT in depot
        // 2.
        satirSec(f, 1, "5"); satirSec(f, 0, "1")
        aktar(f, "Araç 34 -> Merkez")
        mesaj("plasiyer deposunda bakiye kaldı")
        assertEquals(listOf(listOf("2", "1", "T", "ARMUT", "1"), listOf("2", "1", "T", "ELMA", "5")), transfer())
        // Depot 2: ELMA 0 and ARMUT 1. Depot 1: ELMA 20 + 5 = 25.
        assertEquals(listOf(0, 1, 25), listOf(bakiye(1, 2), bakiye(2, 2), bakiye(1, 1)))
        bas(com.obvatia.bitekmobil.R.id.btnBtMesEvet)
        // Evet on the leftover message starts the leftover-balance screen.
        assertEquals(DepoTransferKalanBakiye::class.java.name, shadowOf(f).nextStartedActivity.component!!.className)
        // The leftover screen is handed depot "2", rep P1 and the class name "Terminal" through
        // DepoTransferBilgileri.
        assertEquals(listOf("2", "P1", "Terminal"), DepoTransferKalanBakiye.DepoTransferBilgileri.run { listOf(depo, plasiyer, sinifAdi) })
    }

    /** Terminal return of 3 Elma and 1 Armut from the rep's depot 2, leaving a balance, then the leftover screen with its two rows listed. */
    private fun kalanBakiyeEkrani(ekSql: List<String> = emptyList()): DepoTransferKalanBakiye {
        // Beside the depot-2 balances this adds customer C9, sets C9 as the CARI_KODU of every rep
        // (the UPDATE has no WHERE), and inserts a TBLMOBUYG row. ekSql lets a test add rows to
        // this seed.
        TestOturum.baslat(depo + terminal + listOf("INSERT INTO TBLSTBAKIYE(STOK_KODU_RECID, DEPO_KODU, GIRIS_MIKTARI, CIKIS_MIKTARI) VALUES(1, 2, 5, 0), (2, 2, 2, 0)",
            "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C9', 'Veli Cari')", "UPDATE TBLPLASIYERSB SET CARI_KODU = 'C9'", "INSERT INTO TBLMOBUYG(STOK_STOK) VALUES('0')") + ekSql, yerel + "TBLPLASIYERSB")
        val c = terminal("7261261836363430"); val f = c.get()
        rehber(c, f.findViewById(R.id.tvDepo), TerminalDepoRehber::class.java, R.id.gridDepo, 0, 2)
        kadar { f.findViewById<ListView>(R.id.lvStokList).adapter?.count == 2 }
        // Returning 3 of 5 ELMA and 1 of 2 ARMUT leaves 2 ELMA and 1 ARMUT in depot 2: the two
        // rows the leftover screen lists.
        satirSec(f, 1, "3"); satirSec(f, 0, "1")
        aktar(f, "Araç 34 -> Merkez"); mesaj("plasiyer deposunda bakiye kaldı"); bas(com.obvatia.bitekmobil.R.id.btnBtMesEvet)
        // The leftover screen is built from the intent the terminal screen started after Evet.
        val k = Robolectric.buildActivity(DepoTransferKalanBakiye::class.java, shadowOf(f).nextStartedActivity).setup().get()
        kadar { k.findViewById<ListView>(R.id.lvStokList).adapter?.count == 2 }
        return k
    }

    // Leftover transfer after a handheld return: the rep's depot stock listed, sent to the rep's customer as an invoice from the depot (FAT2DEV → TBLFATSB/TBLSTOKHR/TBLCARIHR, MOB_STHAR_GCMIK)
    @Test fun kalanBakiye() {
        val k = kalanBakiyeEkrani()
        val lv = k.findViewById<ListView>(R.id.lvStokList)
        // Text index 3 of each row view is the stock name; Armut comes first in the listing.
        assertEquals(listOf("Armut", "Elma Kg"), (0..1).map { metinler(lv.adapter.getView(it, null, lv))[3] })
        // 2 ELMA × 10 + 1 ARMUT × 5 = 25.
        assertTrue(k.findViewById<TextView>(R.id.tvToplamFiyat).text.toString(), k.findViewById<TextView>(R.id.tvToplamFiyat).text.startsWith("Toplam Tutar: 25"))
        // An adapter built by hand with one total row priced 25.0 shows the total's text format,
        // with two decimals and a comma.
        val toplam = com.obvatia.atikerp.adapters.DepoTransferKalanBakiyeAdapter(k, arrayListOf(com.obvatia.atikerp.adapters.DepoKalanBakiyeBilgileri(stokSatisFiyat = 25.0, stokToplamFiyatMi = true)))
        assertEquals("25,00", toplam.getView(0, null, lv).findViewById<TextView>(R.id.tvToplamFiyat).text.toString())
        k.findViewById<Button>(R.id.btnFaturaAktar).performClick()
        mesaj("Belge Başarıyla Oluşturuldu")
        // One MOB_STHAR_GCMIK row per leftover stock.
        kadar { web("SELECT COUNT(*) AS A FROM MOB_STHAR_GCMIK").FieldByName("A").AsInteger() == 2 }
        // Sorted by quantity: ARMUT 1 AD, then ELMA 2 KG, both under rep P1 and document
        // MF0000000001.
        assertEquals(listOf(listOf("P1", "1", "AD", "AÇIK", "MF0000000001"), listOf("P1", "2", "KG", "AÇIK", "MF0000000001")),
            tablo("SELECT ADRES_KODU, CAST(TOPLAM_MIKTAR AS INT), MIKTAR_BIRIMI, STATUS, BELGE_NO FROM MOB_STHAR_GCMIK ORDER BY TOPLAM_MIKTAR"))
        // The invoice goes to C9 from depot 2, with two lines and a total of 25.
        assertEquals(listOf(listOf("C9", "P1", "2", "T", "2", "25")), tablo("SELECT C.CARI_KODU, F.BELGE_PLASIYER_KODU, F.VEREN_DEPO, F.BELGE_DURUM, CAST(F.TOP_KALEM AS INT), CAST(F.GENEL_TOPLAM AS INT) " +
            "FROM TBLFATSB F JOIN TBLCARISB C ON C.REC_NO = F.CARI_KODU_RECID WHERE F.BELGE_NO LIKE 'MF%'"))
        assertEquals(listOf(listOf("ARMUT", "1", "2"), listOf("ELMA", "2", "2")), tablo("SELECT S.STOK_KODU, CAST(H.GCMIK AS INT), H.DEPO_KODU FROM TBLSTOKHR H JOIN TBLSTOKSB S " +
            "ON S.REC_NO = H.STOK_KODU_RECID WHERE H.BELGE_NO LIKE 'MF%' ORDER BY H.KOD_SIRA_NO"))
        // The invoice takes both leftovers out of depot 2, leaving both at 0.
        assertEquals(listOf(0, 0), listOf(bakiye(1, 2), bakiye(2, 2)))
        // C9 is debited the invoice total of 25.
        assertEquals(listOf(listOf("C9", "25")), tablo("SELECT C.CARI_KODU, CAST(H.BORC AS INT) FROM TBLCARIHR H JOIN TBLCARISB C ON C.REC_NO = H.CARI_KODU_RECID"))
    }

    // A row deselected before sending gets no stock-movement row, though that stock already went to the customer today
    @Test fun kalanBakiyeSecim() {
        // The extra seed is one ARMUT movement to customer 1 dated now.
        val k = kalanBakiyeEkrani(listOf("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, STOK_KODU_RECID, CARI_KODU_RECID, SUBE_KODU, TARIH, GCMIK) VALUES('F0', 1, 2, 1, 0, CURRENT_TIMESTAMP, 1)"))
        // Clicking row 0 (Armut) deselects it, so only the ELMA leftover is sent.
        k.findViewById<ListView>(R.id.lvStokList).performItemClick(null, 0, 0); idle()
        k.findViewById<Button>(R.id.btnFaturaAktar).performClick()
        mesaj("Belge Başarıyla Oluşturuldu")
        kadar { web("SELECT COUNT(*) AS A FROM MOB_STHAR_GCMIK WHERE MIKTAR_BIRIMI = 'KG'").FieldByName("A").AsInteger() == 1 }
        // Only ELMA's 2 KG reach MOB_STHAR_GCMIK.
        assertEquals(listOf(listOf("2", "KG")), tablo("SELECT CAST(TOPLAM_MIKTAR AS INT), MIKTAR_BIRIMI FROM MOB_STHAR_GCMIK"))
    }
}
