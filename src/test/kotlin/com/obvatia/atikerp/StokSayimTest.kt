/*
 * Drives the stock count, quick count and unit-of-measure screens under Robolectric against a
 * session seeded by TestOturum. Company rows go to the loopback service, listed tables are copied
 * into the local SQLite database, and each test then works the screen through view ids, touches,
 * Enter keys and dialog buttons. Results are read back both locally with yerelSatirlar and on the
 * service with web, so each check shows where a line ended up. Helpers idle the main looper after
 * acting so posted handlers run before the next step, and kadar polls for work done on other
 * threads. Each test must start through TestOturum.baslat, directly or via sayimAc.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.atikerp.Libs.TabloEsitle
import com.obvatia.atikerp.TestOturum.idle
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.atikerp.TestOturum.web
import com.obvatia.atikerp.TestOturum.yerelSatirlar
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Stock count and units jobs from a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
class StokSayimTest {
    /**
     * Tests rely on the three stocks getting record ids 1, 2 and 3 in insert order, so barcode
     * 8690001 resolves to ARMUT (id 2) and AYVA shows as 3; the last statement builds the count
     * table's mobile column list from INFORMATION_SCHEMA in the service's column order.
     */
    private val stoklar = listOf("INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI, OLCU_BIRIMI_KODU) VALUES('ELMA', 'Elma Kg', 'KG'), ('ARMUT', 'Armut', 'AD'), ('AYVA', 'Ayva', 'AD')",
        "INSERT INTO TBLSTOKBARSB(BARKOD, STOK_KODU_RECID) VALUES('8690001', 2)",
        // the mobile column list of the count table leaves out the flags the sync adds itself
        "INSERT INTO TBLMOBTABLECOLUMN(TABLO_ADI, KOLON_ADI, SIRA) SELECT TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION FROM INFORMATION_SCHEMA.COLUMNS " +
            "WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = 'TBLSTOKLPSSAYIM' AND COLUMN_NAME NOT IN ('MOBIL_FLAG', 'ATIKSE_KAYIT', 'AKTAR_KONTROL', 'AKTARILDI')")
    /**
     * Tables copied into the local database by TestOturum.yerel; TBLNUMMAS holds the counter the
     * count screen numbers its document from, and TBLSTOKLPSSAYIM gives count lines a local table.
     */
    private val yerel = listOf("TBLSTOKSB", "TBLSTOKBARSB", "TBLNUMMAS", "TBLSTOKLPSSAYIM")
    /**
     * Local count lines as (document, stock id, quantity), ordered by stock id so expected lists
     * don't depend on entry order; the cast returns the id as a whole number.
     */
    private val satirSql = "SELECT BELGE_NO, CAST(STOK_KODU_RECID AS INTEGER), GCMIK FROM TBLSTOKLPSSAYIM ORDER BY STOK_KODU_RECID"

    /**
     * Stops the loopback service after each test; the next baslat starts a new one on a free port
     * from start(0).
     */
    @After fun tearDown() = TestOturum.bitir()

    /**
     * Builds the activity through setup() (create, start, resume) and idles so work posted during
     * startup has run; the default intent uses appContext, so baslat must have set it first.
     */
    private inline fun <reified T : Activity> ac(i: Intent = Intent(appContext, T::class.java)): T = Robolectric.buildActivity(T::class.java, i).setup().get().also { idle() }
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    /**
     * Texts of the latest dialog joined with "|", or an empty string if none has been shown; used
     * both as the checked value and as the failure message.
     */
    private fun mesaj() = metinler(ShadowDialog.getLatestDialog()?.window?.decorView).joinToString("|")
    /**
     * Presses yes on the latest dialog, so it must be called while the confirmation is the newest
     * dialog.
     */
    private fun evet() { ShadowDialog.getLatestDialog().findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesEvet).performClick(); idle() }
    /**
     * BtEdit text goes through its own SetText; focus then moves to sonraki so the field's leave
     * handling runs, and kalem counts on leaving GCMIK to store the line.
     */
    private fun yaz(e: EditText, s: String, sonraki: View) {  if (e is BtEdit) e.SetText(s) else e.setText(s); sonraki.requestFocus(); idle() }
    private fun menuSec(bt: BitekBt, metin: String) {
        // The menu is opened by a touch down/up pair, then the item is picked from the AlertDialog
        // list that appears.
        bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)); bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0)); idle()
        val lv = (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView
        // Exact text match; first throws if no item carries that text, failing the test at this
        // point.
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == metin }
        // performItemClick gets a freshly built row view for the matched position.
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong()); idle()
    }

    /** StSayGir opened from the menu as MenuAc does, the header confirmed. */
    private fun sayimAc(): StSayGir {
        // Seeds the session with the three stocks and copies the count tables locally.
        TestOturum.baslat(stoklar, yerel)
        // A bare activity is the context MenuAc starts from; assigning it to appContext makes the
        // started intent land on its shadow.
        val ana = Robolectric.buildActivity(Activity::class.java).setup().get()
        appContext = ana; MenuAc("618131920191257918")
        // The intent MenuAc issued builds the count screen, as the menu would.
        val f = ac<StSayGir>(shadowOf(ana).nextStartedActivity)
        // Confirming the header opens line entry for the document.
        f.findViewById<View>(R.id.BtnBelgeyeGiris).performClick(); idle()
        return f
    }
    private fun kalem(f: StSayGir, kod: String, mik: String) {
        // A line is stored when focus leaves GCMIK, so the code field gets focus back at the end.
        yaz(f.findViewById(R.id.STOK_KODU), kod, f.findViewById(R.id.GCMIK))
        yaz(f.findViewById(R.id.GCMIK), mik, f.findViewById(R.id.STOK_KODU))
    }

    // Count lines by code and barcode (a repeated code adds up), numbered SY0; completed and sent through SayimOnlineAktarim
    @Test fun sayimGiris() {
        val f = sayimAc()
        val no = f.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        // Only the last thirteen characters and the total length of 16 are checked.
        assertTrue(no, no.endsWith("SY0MOB0070001") && no.length == 16)
        // ELMA 3 and ELMA 1 fall on one line, and barcode 8690001 gives stock 2 with 2, so two
        // lines are expected: (no, 1, 4) and (no, 2, 2).
        kalem(f, "ELMA", "3"); kalem(f, "8690001", "2"); kalem(f, "ELMA", "1")
        assertEquals(listOf(listOf(no, "1", "4"), listOf(no, "2", "2")), yerelSatirlar(satirSql))
        // The SY0 counter holds the document number just issued.
        assertEquals(listOf(listOf(no)), yerelSatirlar("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = 'SY0'"))
        assertEquals(2, f.findViewById<ListView>(R.id.lvStSayGir).adapter.count)
        // Turning on online transfer makes completion send the lines at once.
        appInfo.userSettings.onlineAktarimVarmi = true
        f.findViewById<View>(R.id.BtnFisTamamla).performClick(); evet()
        // Re-queried on every call; style 23 formats the date as yyyy-MM-dd so it compares with
        // gun.
        val sunucu = { web("SELECT BELGE_NO, STOK_KODU_RECID, GCMIK, CONVERT(VARCHAR(10), TARIH, 23) AS T, REC_USERID FROM TBLSTOKLPSSAYIM ORDER BY STOK_KODU_RECID") }
        // Done when the service holds both lines and the local table is empty.
        kadar { sunucu().RecordCount() == 2 && yerelSatirlar(satirSql).isEmpty() }
        val q = sunucu(); val gun = java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())
        // Write(i) moves to row i before its fields are read.
        val satirlar = (0 until 2).map { i -> q.Write(i); listOf("STOK_KODU_RECID", "GCMIK", "T", "REC_USERID").map { q.FieldByName(it).AsString() } }
        // The service returns quantities with eight decimals; user 7 is TestOturum.KULLANICI.
        assertEquals(listOf(listOf("1", "4.00000000", gun, "7"), listOf("2", "2.00000000", gun, "7")), satirlar)
        // Only the presence of the number on the service is checked.
        q.Write(0); assertTrue(q.FieldByName("BELGE_NO").AsString().isNotEmpty())
        // After completion the screen opens a fresh StSayGir.
        assertEquals(StSayGir::class.java.name, shadowOf(f).nextStartedActivity.component?.className)
    }

    // A line the service refuses stays on the device for the next transfer; the line it takes is sent and removed
    @Test fun sayimAktarimReddi() {
        val f = sayimAc()
        val no = f.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        kalem(f, "ELMA", "4"); kalem(f, "8690001", "2")
        // A service-side check rejects any quantity of 3 or more, so the ELMA line (4) fails while
        // the barcode line (2) goes through.
        TestOturum.sunucu("ALTER TABLE TBLSTOKLPSSAYIM ADD CHECK (GCMIK < 3)")
        appInfo.userSettings.onlineAktarimVarmi = true
        f.findViewById<View>(R.id.BtnFisTamamla).performClick(); evet()
        // Waits until the stored AnlıkAktarım flag reads true before the rows are compared.
        kadar { com.obvatia.bitekmobil.KayitliVeriBool("AnlıkAktarım") }
        // The refused line stays locally, unchanged.
        assertEquals(listOf(listOf(no, "1", "4")), yerelSatirlar(satirSql))
        // Only stock 2 reached the service.
        assertEquals(listOf("2"), web("SELECT STOK_KODU_RECID FROM TBLSTOKLPSSAYIM").let { q -> (0 until q.RecordCount()).map { q.Write(it); q.FieldByName("STOK_KODU_RECID").AsString() } })
    }

    // Setting up a table the service doesn't have, or one whose emptied local copy lacks a column the service now sends, is reported as failed
    @Test fun tabloKurulamadi() {
        // Used only for its seeded session and local tables.
        sayimAc()
        // TabloEsitle runs inside runBlocking; idle then lets the toast it posts appear.
        fun kur(t: String) = runBlocking { TabloEsitle(t, arrayListOf("BARKOD", "STOK_KODU_RECID"), false, false, "", "BARKOD;STOK_KODU_RECID", " 1=1 ") }.also { idle() }
        kur("TBLYOK")
        // startsWith leaves the rest of the message free.
        assertEquals(true, ShadowToast.getTextOfLatestToast()?.startsWith("TBLYOK kurulamadı"))
        // The local table is rebuilt empty with BARKOD alone, so the STOK_KODU_RECID the service
        // sends has no column.
        com.obvatia.bitekmobil.ExecuteSQL("DROP TABLE TBLSTOKBARSB"); com.obvatia.bitekmobil.ExecuteSQL("CREATE TABLE TBLSTOKBARSB(BARKOD TEXT)")
        kur("TBLSTOKBARSB")
        assertEquals(true, ShadowToast.getTextOfLatestToast()?.startsWith("TBLSTOKBARSB kurulamadı"))
    }

    // Quick count: a scanned code (Enter) is inserted on the service under the session's branch, a second scan adds to the same row;
    // the list shows the lines and "Tamamla" marks them all for transfer
    @Test fun hizliSayim() {
        // The quick count screen is opened directly, not through the menu.
        TestOturum.baslat(stoklar, yerel)
        val f = ac<YeniSayim>()
        // The number is read before the header is confirmed.
        val no = f.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        f.findViewById<View>(R.id.BtnBelgeyeGiris).performClick(); idle()
        f.findViewById<BtCheck>(R.id.HIZLI_GIRIS).setSelect(true); idle()
        val kod = f.findViewById<EditText>(R.id.STOK_KODU)
        // The cursor is put at the end and Enter is sent as a down and an up event.
        fun okut(s: String) { kod.requestFocus(); kod.setText(s); kod.setSelection(s.length); listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { kod.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_ENTER)) }; idle() }
        // Quick count rows are read from the service, where this mode writes them.
        val sunucu = { web("SELECT BELGE_NO, STOK_KODU_RECID, GCMIK FROM TBLSTOKLPSSAYIM").let { q -> (0 until q.RecordCount()).map { q.Write(it); listOf(q.FieldByName("BELGE_NO").AsString(), q.FieldByName("STOK_KODU_RECID").AsString(), q.FieldByName("GCMIK").AsString()) } } }
        okut("8690001")
        // The first scan of barcode 8690001 inserts stock 2 with 1.
        assertEquals(listOf(listOf(no, "2", "1.00000000")), sunucu())
        okut("8690001")
        // The second scan adds to the same row, giving 2.
        assertEquals(listOf(listOf(no, "2", "2.00000000")), sunucu())
        okut("YOK")
        // An unknown code shows a dialog naming it and adds no row.
        assertTrue(mesaj(), mesaj().contains("Kod Bulunmadı") && mesaj().contains("YOK"))
        assertEquals(1, sunucu().size)
        // ELMA in fast entry inserts stock 1 with 1, as the next service check shows.
        okut("ELMA")
        // normal entry: a known code, then Enter on an empty quantity saves nothing
        f.findViewById<BtCheck>(R.id.HIZLI_GIRIS).setSelect(false); okut("ARMUT")
        // Enter on the empty quantity after ARMUT stores nothing.
        f.findViewById<EditText>(R.id.GCMIK).apply { requestFocus(); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)) }; idle()
        // ARMUT is absent: stock 2 with 2 and ELMA with 1 are the only rows.
        assertEquals(listOf(listOf(no, "2", "2.00000000"), listOf(no, "1", "1.00000000")), sunucu())
        assertEquals(2, f.findViewById<ListView>(R.id.lvStSayGir).adapter.count)
        f.findViewById<View>(R.id.BtnFisTamamla).performClick(); evet()
        // Completing marks both rows with branch 0, the session's appSube_Kodu, and AKTAR_KONTROL
        // 1.
        kadar { web("SELECT COUNT(*) AS N FROM TBLSTOKLPSSAYIM WHERE SUBE_KODU = 0 AND AKTAR_KONTROL = 1").FieldByName("N").AsInteger() == 2 }
    }

    // Units of measure listed from the local copy; new, changed and deleted rows through the save/delete button, an empty code refused
    @Test fun olcuBirimleri() {
        // Two units, KG and AD, seeded on the service and copied locally.
        TestOturum.baslat(listOf("INSERT INTO TBLSTOKBIRIMSB(OLCU_KODU, OLCU_ADI, REC_UPDATE) VALUES('KG', 'Kilogram', '2024-01-02'), ('AD', 'Adet', '2024-01-01')"), listOf("TBLSTOKBIRIMSB"))
        val f = ac<StokOlcu>()
        // One button carries both save and delete in its menu.
        val grid = f.findViewById<BtGrid>(R.id.GrdGrup); val bt = f.findViewById<BitekBt>(R.id.BtnACIKLAMA1KayitveSil)
        val kod = f.findViewById<BtEdit>(R.id.OLCU_KODU); val ad = f.findViewById<BtEdit>(R.id.OLCU_ADI)
        val kaydet = f.getString(com.obvatia.bitekmobil.R.string.Kayit_Tamamla_Ve_Sakla)
        // gridHazir is false while the grid reloads, so the count is read only once it is ready.
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
        kod.setText("LT"); ad.setText("Litre"); menuSec(bt, kaydet)
        // The new unit LT shows as a third row.
        kadar { grid.gridHazir && grid.RecordCount() == 3 }
        // Leaving the code field with an existing code loads that unit's name.
        yaz(kod, "KG", ad)
        assertEquals("Kilogram", ad.text.toString())
        ad.setText("Kilo"); menuSec(bt, kaydet)
        kadar { grid.gridHazir } // the grid reloads on a thread and shows its progress dialog; the next menu waits for it
        // Delete needs the yes press.
        yaz(kod, "AD", ad); menuSec(bt, f.getString(com.obvatia.bitekmobil.R.string.Secili_Kaydi_Sil)); evet()
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
        // An empty code with a name is refused by the save.
        yaz(kod, "", ad); ad.setText("Gram"); menuSec(bt, kaydet)
        assertTrue(mesaj(), mesaj().contains("[Olcu Kodu] boş olamaz"))
        // AD is gone, KG renamed, LT kept, and Gram never stored.
        assertEquals(listOf(listOf("KG", "Kilo"), listOf("LT", "Litre")), yerelSatirlar("SELECT OLCU_KODU, OLCU_ADI FROM TBLSTOKBIRIMSB ORDER BY OLCU_KODU"))
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
    }

    // StSayGir rules: scans in fast entry (unknown code refused, 1 each), a long-pressed line is edited (+ replaces its quantity), later entries add again, a line deleted, - stops at 1, zero only with SIFIR_GIRIS, no stock code refused, cancel
    @Test fun sayimKurallari() {
        val f = sayimAc()
        val no = f.findViewById<BtEdit>(R.id.BELGE_NO).GetAsString()
        // Save and delete are items in the menu of BtnKalemKayit.
        val bt = f.findViewById<BitekBt>(R.id.BtnKalemKayit); val kaydet = f.getString(com.obvatia.bitekmobil.R.string.Kayit_Tamamla_Ve_Sakla)
        val kod = f.findViewById<BtEdit>(R.id.STOK_KODU); val mik = f.findViewById<BtEdit>(R.id.GCMIK); val hizli = f.findViewById<BtCheck>(R.id.HIZLI_GIRIS)
        // Unlike the okut in hizliSayim, only a key-up Enter is sent, with no focus change.
        fun okut(s: String) { kod.SetText(s); kod.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)); idle() }
        fun sakla(k: String, m: String) { kod.SetText(k); mik.SetText(m); menuSec(bt, kaydet) }
        hizli.setSelect(true)
        // The unknown code is refused and stores nothing.
        okut("YOK")
        assertTrue(mesaj(), mesaj().contains("Kod Bulunmadı") && mesaj().contains("YOK"))
        assertTrue(yerelSatirlar(satirSql).isEmpty())
        // Two fast scans of ELMA store one line with 2.
        okut("ELMA"); okut("ELMA")
        assertEquals(listOf(listOf(no, "1", "2")), yerelSatirlar(satirSql))
        hizli.setSelect(false)
        sakla("ARMUT", "2")
        val lv = f.findViewById<ListView>(R.id.lvStSayGir)
        // Long-pressing position 0 loads the ELMA line into the fields for editing.
        lv.onItemLongClickListener.onItemLongClick(lv, null, 0, 0); idle()
        assertEquals("ELMA", kod.GetAsString())
        // Three presses raise 2 to 5, and saving replaces the line's quantity with 5.
        repeat(3) { f.findViewById<View>(R.id.BtnGCMIKPlus).performClick() }
        menuSec(bt, kaydet)
        // A later entry of ELMA 1 adds to it: 5 + 1 = 6.
        sakla("ELMA", "1")
        assertEquals(listOf(listOf(no, "1", "6"), listOf(no, "2", "2")), yerelSatirlar(satirSql))
        // Position 1 is the ARMUT line; the delete item removes it.
        lv.onItemLongClickListener.onItemLongClick(lv, null, 1, 1); idle()
        menuSec(bt, f.getString(com.obvatia.bitekmobil.R.string.Secili_Kaydi_Sil))
        assertEquals(listOf(listOf(no, "1", "6")), yerelSatirlar(satirSql))
        kod.SetText("ARMUT"); mik.SetText("2")
        // Two presses from 2 give 1 and then stay at 1.
        repeat(2) { f.findViewById<View>(R.id.BtnGCMIKDec).performClick() }
        assertEquals(1.0, mik.GetAsFloat(), 0.0)
        // A zero quantity is not saved while SIFIR_GIRIS is off.
        mik.SetText("0"); menuSec(bt, kaydet)
        assertEquals(listOf(listOf(no, "1", "6")), yerelSatirlar(satirSql))
        // With SIFIR_GIRIS on, the same save stores ARMUT with 0.
        f.findViewById<BtCheck>(R.id.SIFIR_GIRIS).setSelect(true); menuSec(bt, kaydet)
        // An empty stock code is refused with a message.
        sakla("", "3")
        assertTrue(mesaj(), mesaj().contains("[Stok Kodu] boş olamaz"))
        assertEquals(listOf(listOf(no, "1", "6"), listOf(no, "2", "0")), yerelSatirlar(satirSql))
        // a long-pressed line given another stock code: that line changes, no second line
        lv.onItemLongClickListener.onItemLongClick(lv, null, 0, 0); idle()
        // The long-pressed ELMA line takes stock 3 and keeps its 6; ordered by stock id it now
        // comes after ARMUT.
        kod.SetText("AYVA"); menuSec(bt, kaydet)
        assertEquals(listOf(listOf(no, "2", "0"), listOf(no, "3", "6")), yerelSatirlar(satirSql))
        // Cancelling the document with yes empties the local count table.
        f.findViewById<View>(R.id.BtnFisIptal).performClick(); evet()
        assertTrue(yerelSatirlar(satirSql).isEmpty())
    }
}
