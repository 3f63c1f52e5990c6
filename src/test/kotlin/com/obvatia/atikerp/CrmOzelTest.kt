/*
 * Drives the CRM, custom-screen and custom-report activities under Robolectric against a session
 * seeded by TestOturum.baslat, then checks the local tables through yerelSatirlar and the server
 * tables through web. Small helpers do the UI work: ac and sonraki build activities through their
 * whole lifecycle, while dokun, menuSec, sec, tamam and satirTikla play taps, menu picks, dialog
 * confirmations and grid row clicks. metinler flattens a view tree into its texts for assertions.
 * Screens fill in after a delay, so each step polls with kadar for the grid or list state it needs
 * before it acts, and idle runs after each action. Shared state travels through appContext,
 * appInfo.userSettings and the keys written by VeriKaydetString, VeriKaydetInt and VeriKaydetBool,
 * and each test sets these before it builds the activity that reads them.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.atikerp.TestOturum.idle
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.atikerp.TestOturum.web
import com.obvatia.atikerp.TestOturum.yerelSatirlar
import com.obvatia.atikerp.crm.*
import com.obvatia.atikerp.ozelRapor.OzelRaporFiltre
import com.obvatia.bitekmobil.getChildsBtPanel
import com.obvatia.atikerp.crm.CRMZiyaretNotu
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// CRM, custom screens and custom reports from a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
class CrmOzelTest {
    /**
     * Runs after every test, pass or fail, so TestOturum.bitir is called even when an assertion
     * has thrown.
     */
    @After fun tearDown() = TestOturum.bitir()

    /**
     * Builds activity T from an explicit intent for its own class and drives it through create,
     * start and resume with setup(). It then runs idle before returning the instance, so work
     * queued during startup is processed before the caller looks at the views.
     */
    private inline fun <reified T : Activity> ac(): T = Robolectric.buildActivity(T::class.java, Intent(appContext, T::class.java)).setup().get().also { idle() }
    /**
     * Plays a tap as a raw ACTION_DOWN followed by an ACTION_UP at point (1,1), both at time 0, so
     * the view's own touch handling runs rather than only its click listener. idle follows the UP,
     * so whatever the tap starts is processed.
     */
    private fun dokun(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0)); idle()
    }
    /**
     * Collects the text of every TextView under v depth-first in child order; Buttons count too
     * because they are TextViews, and a null or non-text leaf adds nothing. Example: a layout
     * holding a caption TextView and then a Button labelled OK yields [caption, OK].
     */
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    /**
     * Texts of the most recently shown dialog joined by '|'. With no dialog the result is empty,
     * so a contains check on it simply fails.
     */
    private fun mesaj() = metinler(ShadowDialog.getLatestDialog()?.window?.decorView).joinToString("|")
    /**
     * Works like mesaj but over every dialog shown so far, so it also finds a message that sits
     * behind a newer dialog.
     */
    private fun mesajlar() = ShadowDialog.getShownDialogs().flatMap { metinler(it.window?.decorView) }.joinToString("|")
    /**
     * Waits until some shown dialog holds the text, then presses btnBtMesTamam on the last dialog
     * that holds it and idles. last throws NoSuchElementException if no dialog matches.
     */
    private fun tamam(metin: String) {
        kadar { mesajlar().contains(metin) }
        ShadowDialog.getShownDialogs().last { d -> metinler(d.window?.decorView).any { it.contains(metin) } }.findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesTamam).performClick(); idle()
    }
    /**
     * Taps the button with dokun, then picks from the latest dialog the entry whose text equals
     * metin exactly.
     */
    private fun menuSec(bt: BitekBt, metin: String) { dokun(bt); sec(metin) }
    /**
     * Casts the latest dialog to a support AlertDialog, so any other dialog type throws
     * ClassCastException. The first adapter item whose toString equals metin is clicked through
     * performItemClick, with a freshly built item view and its index as both position and id. When
     * no item matches, first throws NoSuchElementException.
     */
    private fun sec(metin: String) {
        val lv = (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == metin }
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong()); idle()
    }
    /**
     * Finds the clickable views of one grid row: a view matches when its tag equals satir and it
     * has a click listener, and the parent is tested before its children, depth-first. Example:
     * for satir 1, a cell tagged 1 with a listener matches, while a cell tagged 0 or a tagged view
     * with no listener does not.
     */
    private fun hucreler(v: View, satir: Int): List<View> = (if (v.tag == satir && v.hasOnClickListeners()) listOf(v) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { hucreler(g.getChildAt(it), satir) } } ?: emptyList())
    /**
     * Gives the grid a measure and a fixed 1000 by 2000 layout before searching it, waits until
     * the row has at least one clickable cell, clicks the first such cell and idles. Rows count
     * from 0, and the tests click row 0 for the first record.
     */
    private fun satirTikla(g: BtGrid, satir: Int) { g.measure(0, 0); g.layout(0, 0, 1000, 2000); kadar { hucreler(g, satir).isNotEmpty() }; hucreler(g, satir).first().performClick(); idle() }

    // A rep adds a note to a CRM record, edits and deletes his own note; another rep's note is refused
    @Test fun crmNot() {
        // Seeds three notes: CRM 5 has note 1 owned by P2 and note 4 owned by P1, and CRM 6 has
        // note 3.
        TestOturum.baslat(listOf("INSERT INTO TBLCRM_NOT(CRM_NO, CRM_NOT, NOT_NO, NOT_SORUMLU_SICILNO) VALUES(5, 'Eski not', 1, 'P2'), (5, 'Teklif istendi', 4, 'P1'), (6, 'Başka', 3, 'P1')"), listOf("TBLCRM_NOT"))
        // With the rep set to P1, the P2 note is the foreign one that the screen must refuse.
        appInfo.userSettings.rec_PLASIYER_KODU = "P1"
        // Stored under CrmNo before the activity is built; the grid then waits for two rows, so
        // the CRM 6 note is not listed.
        VeriKaydetString("5", "CrmNo")
        val f = ac<CRMNot>()
        val grid = f.findViewById<BtGrid>(R.id.GrdCRMNot); val not = f.findViewById<BtEdit>(R.id.CRM_NOT); val bt = f.findViewById<BitekBt>(R.id.BtnCRMNotKayit)
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
        // Read from the resources, so sec compares against the exact label that the menu shows.
        val kaydet = f.getString(com.obvatia.bitekmobil.R.string.Kayit_Tamamla_Ve_Sakla)
        // Saving with no row picked adds a new note.
        not.setText("Ziyaret yapıldı"); menuSec(bt, kaydet)
        val sql = "SELECT CRM_NOT, CAST(NOT_NO AS INTEGER), NOT_SORUMLU_SICILNO FROM TBLCRM_NOT WHERE CRM_NO = 5 ORDER BY rowid"
        // The new note gets number 5, one past the highest seeded number 4, and P1 as owner. ORDER
        // BY rowid keeps insert order, so the lists compare by position.
        assertEquals(listOf(listOf("Eski not", "1", "P2"), listOf("Teklif istendi", "4", "P1"), listOf("Ziyaret yapıldı", "5", "P1")), yerelSatirlar(sql))
        kadar { grid.gridHazir && grid.RecordCount() == 3 }
        // Row 0 is the P2 note: clicking it raises the refusal message and leaves the edit box
        // empty.
        satirTikla(grid, 0)
        assertTrue(mesaj(), mesaj().contains("Başka Bir Plasiyere Ait Kayıt Düzenlenemez"))
        assertTrue(not.text.isEmpty())
        // Row 1 is P1's note 4, and its text loads into the edit box.
        satirTikla(grid, 1)
        assertEquals("Teklif istendi", not.text.toString())
        // Saving with a row loaded updates that row in place: note 4 keeps its number and only its
        // text changes.
        not.setText("Teklif verildi"); menuSec(bt, kaydet)
        assertEquals(listOf(listOf("Eski not", "1", "P2"), listOf("Teklif verildi", "4", "P1"), listOf("Ziyaret yapıldı", "5", "P1")), yerelSatirlar(sql))
        kadar { grid.gridHazir && grid.RecordCount() == 3 }
        // Row 1 is picked again after the reload, then the delete entry removes it.
        satirTikla(grid, 1)
        menuSec(bt, f.getString(com.obvatia.bitekmobil.R.string.Secili_Kaydi_Sil))
        assertEquals(listOf(listOf("Eski not", "1", "P2"), listOf("Ziyaret yapıldı", "5", "P1")), yerelSatirlar(sql))
        // Waits for the grid to show the two notes left after the delete.
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
    }

    // The visit note of an agenda row is saved for its CRM record
    @Test fun ziyaretNotu() {
        // The only note is number 3, under CRM 6. The visit note for CRM 8 is still expected to
        // get number 4, although CRM 8 has no notes, so in this test the numbering runs across the
        // whole table rather than per CRM.
        TestOturum.baslat(listOf("INSERT INTO TBLCRM_NOT(CRM_NO, CRM_NOT, NOT_NO, NOT_SORUMLU_SICILNO) VALUES(6, 'Eski', 3, 'P2')"), listOf("TBLCRM_NOT"))
        appInfo.userSettings.rec_PLASIYER_KODU = "P1"
        // The record number is read from the ZiyaretNoCrmNo key, stored before the activity is
        // built.
        VeriKaydetString("8", "ZiyaretNoCrmNo")
        val f = ac<CRMZiyaretNotu>()
        f.findViewById<BtEdit>(R.id.CRM_NOT).setText("Müşteri ziyaret edildi")
        // performClick is followed by idle only, so the saved row is expected to be there at once,
        // with no kadar wait.
        f.findViewById<Button>(R.id.btnZiyaretNotuKaydet).performClick(); idle()
        assertEquals(listOf(listOf("Müşteri ziyaret edildi", "4", "P1")), yerelSatirlar("SELECT CRM_NOT, CAST(NOT_NO AS INTEGER), NOT_SORUMLU_SICILNO FROM TBLCRM_NOT WHERE CRM_NO = 8"))
        // After a successful save the activity finishes itself.
        assertTrue(f.isFinishing)
    }

    /**
     * Runs each statement in order on the CENTER connection of the stub center service. The use
     * blocks close the statement and then the connection even when a statement throws, and that
     * throw skips the statements after it.
     */
    private fun merkez(vararg sql: String) = stubs.localservice.CenterService.database.connection("CENTER").use { c -> c.createStatement().use { st -> sql.forEach { st.execute(it) } } }
    /**
     * A bare Activity becomes appContext, MenuAc(no) is called, and the intent started from that
     * Activity is built as T. appContext stays pointed at the bare Activity afterwards.
     */
    private inline fun <reified T : Activity> menuAc(no: String): T {
        val ana = Robolectric.buildActivity(Activity::class.java).setup().get()
        appContext = ana; MenuAc(no)
        return sonraki(ana, T::class.java)
    }
    /**
     * Pops the next intent that f started (nextStartedActivity removes it, whereas
     * peekNextStartedActivity, used in the waits, does not) and builds class c from it with the
     * full lifecycle, then idles. Intents come out in the order they were started.
     */
    private fun <T : Activity> sonraki(f: Activity, c: Class<T>): T = Robolectric.buildActivity(c, shadowOf(f).nextStartedActivity).setup().get().also { idle() }

    /**
     * Seeds form 3: the UF_3 EKRAN_TABLO parameter names TBLZIYARET as its table, one customer row
     * feeds the field guide, and three TBLOZELKAYIT fields are added, where MUSTERI has a guide
     * query returning CARI_ADI. The extra sql runs after these seeds, so it can insert into
     * TBLZIYARET. The center database gets a FORM_ADMIN_SORGU query that lists the form under the
     * title Ziyaret Formu.
     */
    private fun ozelEkranListe(vararg sql: String): com.obvatia.atikerp.ozelEkran.OzelEkranListe {
        TestOturum.baslat(listOf("CREATE TABLE TBLZIYARET(REC_NO INT IDENTITY PRIMARY KEY, MUSTERI VARCHAR, ACIKLAMA VARCHAR)",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, SUBE_KODU) VALUES(1, 'UF_3', 'EKRAN_TABLO', 'TBLZIYARET', 0)", "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda')",
            "INSERT INTO TBLOZELKAYIT(FORM_KODU, SAHA_ADI, SAHA_BASLIK, SAHA_ANAHTARMI, SAHA_GIRIS_TIPI, SAHA_VERI_TIPI, SAHA_SALT_OKUNUR, SAHA_BOS_GECILIR, SAHA_SIRANO, SAHA_REHBER_SQL, REHBER_DONEN_SAHA) VALUES" +
                "('3', 'REC_NO', 'No', '1', '0', '3', '0', '1', 1, NULL, NULL), ('3', 'MUSTERI', 'Müşteri', '0', '0', '0', '0', '1', 2, 'SELECT CARI_ADI FROM TBLCARISB', 'CARI_ADI'), ('3', 'ACIKLAMA', 'Açıklama', '0', '0', '0', '0', '1', 3, NULL, NULL)") + sql)
        merkez("INSERT INTO ATBLMOBILPRMS(PROGRAM_KODU, SUBE_KODU, MODUL, PARAM, VALUE_TEXT) VALUES(1, 0, 'MOBIL', 'FORM_ADMIN_SORGU', " +
            "'SELECT DISTINCT FORM_KODU AS FORM_NO, ''Ziyaret Formu'' AS FORM_BASLIK, ''Saha'' AS GRUBU FROM TBLOZELKAYIT WHERE 1=1')")
        com.obvatia.bitekmobil.VeriKaydetInt(1, "OzelEkranlarGorunum")
        // T is inferred from this function's declared return type, so the popped intent is built
        // as OzelEkranListe.
        return menuAc("7261261836363132")
    }
    /**
     * Opens the first form listed by l. It returns once the grid reports gridHazir and the entry
     * panel holds at least one BtEdit, that is, once the fields from TBLOZELKAYIT have been built.
     */
    private fun ozelEkranAc(l: Activity): com.obvatia.atikerp.ozelEkran.OzelEkran {
        val lv = l.findViewById<android.widget.ExpandableListView>(R.id.lvOzelEkranlar)
        kadar { lv.expandableListAdapter != null }
        assertEquals("Ziyaret Formu", lv.expandableListAdapter.getChild(0, 0).toString())
        // After expandGroup(0) the flat list holds the group at position 0 and its first child at
        // position 1, so performItemClick at 1 picks the form. A new bare View is passed as the
        // clicked view.
        lv.expandGroup(0); lv.performItemClick(View(l), 1, 0); idle()
        return sonraki(l, com.obvatia.atikerp.ozelEkran.OzelEkran::class.java).also { f ->
            kadar { f.findViewById<BtGrid>(R.id.GrdVeriGiris).gridHazir && getChildsBtPanel(f.findViewById(R.id.pnlVeriGiris)).any { it is BtEdit } } }
    }

    // A custom screen listed from ATBLMOBILPRMS builds its fields from TBLOZELKAYIT, its field guide fills the field, saves a row of its table and deletes it
    @Test fun ozelEkran() {
        // Built with no extra seed rows, so TBLZIYARET starts empty.
        val f = ozelEkranAc(ozelEkranListe())
        val grid = f.findViewById<BtGrid>(R.id.GrdVeriGiris)
        // Local shortcut that binds alan to this form's entry panel.
        fun alan(ad: String) = alan(f, R.id.pnlVeriGiris, ad)
        assertEquals("Ziyaret Formu", f.title.toString())
        // The MUSTERI guide button carries the btName BtnMUSTERI; tapping it starts the Rehber
        // activity, which is popped and built next.
        dokun(getChildsBtPanel(f.findViewById(R.id.pnlVeriGiris)).filterIsInstance<BitekBt>().first { it.btName == "BtnMUSTERI" })
        kadar { shadowOf(f).peekNextStartedActivity() != null }
        val r = sonraki(f, com.obvatia.bitekmobil.Rehber::class.java)
        // The guide runs its seeded query, which returns the single customer.
        kadar { r.grid.gridHazir && r.grid.RecordCount() == 1 }
        // Picking row 0 returns the CARI_ADI value named by REHBER_DONEN_SAHA, and the form puts
        // it into MUSTERI.
        r.Sec(r.grid.getRowByIndex(0)!!)
        kadar { alan("MUSTERI").text.toString() == "Ali Gıda" }
        alan("ACIKLAMA").setText("Sipariş alındı")
        // With no row picked, the save inserts a new row.
        f.findViewById<Button>(R.id.btnKaydetGuncelle).performClick()
        tamam("Kayıt Başarıyla Eklendi")
        // web reads the server side, so this checks that TBLZIYARET got exactly one row holding
        // the guide value and the typed text.
        val q = web("SELECT REC_NO, MUSTERI, ACIKLAMA FROM TBLZIYARET")
        assertEquals(listOf(1, "Ali Gıda", "Sipariş alındı"), listOf(q.RecordCount(), q.FieldByName("MUSTERI").AsString(), q.FieldByName("ACIKLAMA").AsString()))
        kadar { grid.gridHazir && grid.RecordCount() == 1 }
        // Row 0 loads the saved record into the form, so the delete below acts on it.
        satirTikla(grid, 0)
        kadar { alan("MUSTERI").text.toString() == "Ali Gıda" }
        f.findViewById<Button>(R.id.btnSil).performClick()
        tamam("Kayıt Başarıyla Silindi")
        // The delete is checked on the server: no rows are left.
        assertEquals(0, web("SELECT REC_NO FROM TBLZIYARET").RecordCount())
    }

    // A row picked, the form left and opened again: saving adds a new row and leaves the picked one
    @Test fun ozelEkranYeniKayit() {
        // Starts with one existing row, which the first form picks and then leaves.
        val l = ozelEkranListe("INSERT INTO TBLZIYARET(MUSTERI, ACIKLAMA) VALUES('Eski', 'Önceki')")
        val f = ozelEkranAc(l)
        kadar { f.findViewById<BtGrid>(R.id.GrdVeriGiris).RecordCount() == 1 }
        satirTikla(f.findViewById(R.id.GrdVeriGiris), 0)
        kadar { alan(f, R.id.pnlVeriGiris, "MUSTERI").text.toString() == "Eski" }
        // The first form is finished with its row still loaded; both forms are opened from the
        // same list l.
        f.finish()
        val f2 = ozelEkranAc(l)
        alan(f2, R.id.pnlVeriGiris, "MUSTERI").setText("Yeni")
        f2.findViewById<Button>(R.id.btnKaydetGuncelle).performClick()
        tamam("Kayıt Başarıyla Eklendi")
        // Two rows, the old one and the new one, show that the second form inserted rather than
        // updating the row picked in the finished form.
        assertEquals(2, web("SELECT REC_NO FROM TBLZIYARET WHERE MUSTERI IN ('Eski', 'Yeni')").RecordCount())
    }
    // A report without filters, listed from ATBLMOBILPRMS, runs its DATASQL and shows its rows under the SAHA_BASLIK captions, also after a report with filters
    @Test fun ozelRapor() {
        // UR_6 has only a title and FILTRE_SAHALAR. UR_7 has a title, display mode, DATASQL, ORDER
        // BY text and captions, with SAHA_BASLIK holding one FIELD=Caption pair per line joined by
        // CHAR(10).
        TestOturum.baslat(listOf("INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda'), ('C2', 'Veli Ltd')",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, SUBE_KODU, MODUL, PARAM, VALUE_STR, VALUE_TEXT) VALUES(1, 0, 'UR_6', 'RAPOR_BASLIK', 'Filtreli', NULL), (1, 0, 'UR_6', 'FILTRE_SAHALAR', NULL, 'CARI_ADI;Ünvan;1;1;;'), " +
                "(1, 0, 'UR_7', 'RAPOR_BASLIK', 'Cari Listesi', NULL), " +
                "(1, 0, 'UR_7', 'RAPOR_GOSTERIM', '1', NULL), (1, 0, 'UR_7', 'DATASQL', NULL, 'SELECT CARI_KODU, CARI_ADI FROM TBLCARISB'), " +
                "(1, 0, 'UR_7', 'GROUPBY_TEXT', NULL, 'ORDER BY CARI_KODU'), (1, 0, 'UR_7', 'SAHA_BASLIK', NULL, 'CARI_KODU=Kod' || CHAR(10) || 'CARI_ADI=Ünvan')"))
        // The center query lists every RAPOR_BASLIK row as a report of group Cari, titled by
        // VALUE_STR and keyed by MODUL, so UR_6 and UR_7 both appear as children of group 0.
        merkez("INSERT INTO ATBLMOBILPRMS(PROGRAM_KODU, SUBE_KODU, MODUL, PARAM, VALUE_TEXT) VALUES(1, 0, 'MOBIL', 'SORGU_ADMIN', " +
            "'SELECT VALUE_STR AS RAPOR_BASLIK, MODUL AS RAPOR_KODU, ''Cari'' AS GRUBU, '''' AS ALT_GRUBU, '''' AS RAPOR_PARAM_KOD FROM ATBLPROGPRMS WHERE 1=1 AND PARAM = ''RAPOR_BASLIK''')")
        // 1 selects the grid display in OzelRapor; it is switched to 0 further down for the list
        // display.
        com.obvatia.bitekmobil.VeriKaydetInt(1, "RaporGorunum")
        val l = menuAc<com.obvatia.atikerp.ozelRapor.OzelRaporListe>("7261261836363133")
        val lv = l.findViewById<android.widget.ExpandableListView>(R.id.lvOzelRaporlarListe)
        kadar { lv.expandableListAdapter != null }
        // Builds each child view of group 0 straight from the adapter, clicks the tvAltBaslik
        // whose text equals baslik, waits until the list has started an activity and pops that
        // intent. When no child has that title, first throws NoSuchElementException.
        fun raporSec(baslik: String) = (0 until lv.expandableListAdapter.getChildrenCount(0)).map { lv.expandableListAdapter.getChildView(0, it, false, null, lv).findViewById<TextView>(R.id.tvAltBaslik) }
            .first { it.text.toString() == baslik }.performClick().let { kadar { shadowOf(l).peekNextStartedActivity() != null }; shadowOf(l).nextStartedActivity }
        // The report that has FILTRE_SAHALAR goes to the filter screen; its intent is popped and
        // never built.
        assertEquals(OzelRaporFiltre::class.java.name, raporSec("Filtreli").component!!.className)
        val i = raporSec("Cari Listesi")
        assertEquals(com.obvatia.atikerp.ozelRapor.OzelRapor::class.java.name, i.component!!.className)
        // Built from the popped intent directly instead of through sonraki, so that i can be
        // reused for the list-display run below.
        val r = Robolectric.buildActivity(com.obvatia.atikerp.ozelRapor.OzelRapor::class.java, i).setup().get().also { idle() }
        val grid = r.findViewById<BtGrid>(R.id.grdOzelRapor)
        val adet = r.findViewById<TextView>(R.id.tvKayitAdetOzelRapor)
        // Waits for both rows, both customer names and the count label, which reads the row count
        // followed by Kayıt.
        kadar { grid.RecordCount() == 2 && adet.text.toString() == "2 Kayıt" && metinler(grid).containsAll(listOf("Ali Gıda", "Veli Ltd")) }
        // Column captions come from SAHA_BASLIK: CARI_KODU shows as Kod and CARI_ADI as Ünvan.
        assertEquals(listOf("Kod", "Ünvan"), grid.baslikTextList)
        // the list view (RaporGorunum 0): a row per record, narrowed by the search
        com.obvatia.bitekmobil.VeriKaydetInt(0, "RaporGorunum")
        // The same intent is built again after the mode is set to 0, so the new mode is in place
        // when this report starts.
        val r0 = Robolectric.buildActivity(com.obvatia.atikerp.ozelRapor.OzelRapor::class.java, i).setup().get().also { idle() }
        val lv0 = r0.findViewById<android.widget.ListView>(R.id.lvOzelRapor)
        // Also waits until the search button is clickable before anything is typed into the search
        // box.
        kadar { lv0.adapter?.count == 2 && r0.findViewById<Button>(R.id.btnOzelRaporAra).isClickable }
        r0.findViewById<BtEdit>(R.id.etAramaOzelRapor).setText("Veli"); r0.findViewById<Button>(R.id.btnOzelRaporAra).performClick()
        // The typed search text leaves a single row, and that row's item view holds the C2
        // customer's name.
        kadar { lv0.adapter?.count == 1 && metinler(lv0.adapter.getView(0, null, lv0)).any { it.contains("Veli Ltd") } }
    }
    /**
     * Finds the BtEdit whose btName is ad among the panel's children; first throws
     * NoSuchElementException when no field has that name.
     */
    private fun alan(f: Activity, pnl: Int, ad: String) = getChildsBtPanel(f.findViewById(pnl)).filterIsInstance<BtEdit>().first { it.btName == ad }
    /**
     * Read from appContext on each access. ac already uses appContext to build its intent, so
     * appContext is set by the time this is read after an activity has been opened.
     */
    private val kaydet get() = appContext!!.getString(com.obvatia.bitekmobil.R.string.Kayit_Tamamla_Ve_Sakla)

    // The CRM hub lists the rep's leads, customers, agenda and notes from the local CRM tables; the FAB menu opens "Yeni Kayıt"; a picked date narrows the agenda
    @Test fun crmHub() {
        // CRM 5 is P1's lead with no customer code, CRM 6 is P1's record with customer C1, and CRM
        // 7 belongs to P2. Process type 99 is named Ajanda; CRM 5 and CRM 6 each have a type-99
        // row, CRM 6 also has a type-1 row, and CRM 5 has one note.
        TestOturum.baslat(listOf("INSERT INTO TBLCRM_KAYIT(CRM_NO, KISI_ADI, KISI_SOYADI, CARI_KODU, TEMSILCI_KODU) VALUES(5, 'Ayşe', 'Kaya', NULL, 'P1'), (6, 'Mehmet', 'Demir', 'C1', 'P1'), (7, 'Can', 'Aday', NULL, 'P2')",
            "INSERT INTO TBLCRM_SRCSB(SUREC_TIPI, SUREC_ADI) VALUES(99, 'Ajanda')",
            "INSERT INTO TBLCRM_SUREC(CRM_NO, SUREC_TIPI, SUREC_ACIKLAMA, SUREC_BAS_TARIH, SUREC_BAS_SAAT, SUREC_SORUMLU_SICILNO) VALUES(6, 99, 'Teklif sunumu', '2024-03-05', '10:00', 'P1'), (6, 1, 'Ziyaret', '2024-03-01', '09:00', 'P1'), (5, 99, 'Arama', '2024-03-04', '09:00', 'P1')",
            "INSERT INTO TBLCRM_NOT(CRM_NO, CRM_NOT, NOT_NO, NOT_SORUMLU_SICILNO, NOT_TARIH, NOT_SAAT) VALUES(5, 'Fiyat istedi', 1, 'P1', '2024-03-01', '09:00')"),
            listOf("TBLCRM_KAYIT", "TBLCRM_SRCSB", "TBLCRM_SUREC", "TBLCRM_NOT", "TBLPLASIYERSB", "ATBLPROGPRMS"))
        // With the rep set to P1, the P2 record is expected in none of the tabs.
        appInfo.userSettings.rec_PLASIYER_KODU = "P1"
        val f = ac<CRM>()
        val lv = f.findViewById<android.widget.ListView>(R.id.lvCRM); val nav = f.findViewById<android.support.design.widget.BottomNavigationView>(R.id.crm_nav)
        // One entry per list row holding its non-blank texts in view order, so [0] is the first
        // text shown, the person's name.
        fun liste() = (0 until lv.adapter.count).map { metinler(lv.adapter.getView(it, null, lv)).filter { t -> t.isNotBlank() } }
        // The default tab lists only CRM 5: CRM 6 has a customer code and CRM 7 belongs to P2.
        assertEquals("Ayşe Kaya", liste().single()[0])
        val yeni = f.findViewById<TextView>(R.id.tvCRMYeniKayit)
        // The FAB reveals the label with an animation, so the wait checks both visibility and an
        // alpha above 0.7.
        f.findViewById<View>(R.id.fabCRM).performClick()
        kadar { yeni.visibility == View.VISIBLE && yeni.alpha > 0.7f }
        assertEquals("Yeni Kayıt", yeni.text.toString())
        yeni.performClick(); idle()
        // The label starts the CRM record entry screen; the intent is only inspected, not built.
        assertEquals(CRMMusteri::class.java.name, shadowOf(f).nextStartedActivity.component?.className)
        nav.selectedItemId = R.id.musteriler; idle()
        // The customers tab shows only the P1 record that has a customer code.
        assertEquals("Mehmet Demir", liste().single()[0])
        nav.selectedItemId = R.id.ajanda; idle()
        // Two agenda rows: the two type-99 rows of P1, with the type-1 row left out.
        assertEquals(2, liste().size)
        f.findViewById<View>(R.id.tvCRMF).performClick(); idle()   // the date filter: 5 March alone
        val d = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The same day goes into both start and end, so only the agenda row dated that day
        // remains.
        listOf(R.id.BAS_TAR, R.id.BIT_TAR).forEach { d.findViewById<BtEdit>(it).setText("05/03/2024") }
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(liste().toString(), liste().single().containsAll(listOf("Mehmet Demir", "Teklif sunumu")))
        nav.selectedItemId = R.id.notlar; idle()
        // The notes tab shows the one note together with its record's person name.
        assertTrue(liste().toString(), liste().single().containsAll(listOf("Ayşe Kaya", "Fiyat istedi")))
    }

    // A lead is numbered from TBLOTONUM, saved with the rep's code, and gets a contact
    @Test fun crmMusteri() {
        // TBLOTONUM holds the last CRM_NO handed out under this key, as a zero-padded
        // ten-character string.
        TestOturum.baslat(listOf("INSERT INTO TBLOTONUM(TABLE_FIELD_NAME, SON_NUM) VALUES('TBLCRM_KAYIT_CRM_NO_MOB007', '0070000004')"), listOf("TBLOTONUM", "TBLCRM_KAYIT", "TBLCRM_YETKILI"))
        appInfo.userSettings.rec_PLASIYER_KODU = "P1"
        val f = ac<CRMMusteri>()
        // The form proposes the next number: 0070000004 plus one gives 0070000005, with the
        // padding kept.
        assertEquals("0070000005", alan(f, R.id.PnlCRMKayit, "CRM_NO").text.toString())
        mapOf("KISI_ADI" to "Ayşe", "KISI_SOYADI" to "Kaya", "GSM_TELEFON" to "5551234", "ADRES_IL" to "Ankara").forEach { (k, v) -> alan(f, R.id.PnlCRMKayit, k).setText(v) }
        menuSec(f.findViewById(R.id.BtnCRMKayit), kaydet)
        // CAST to INTEGER drops the leading zeros, so CRM_NO reads back as 70000005, and
        // TEMSILCI_KODU comes from the rep code set above.
        assertEquals(listOf(listOf("70000005", "Ayşe", "Kaya", "5551234", "Ankara", "P1")),
            yerelSatirlar("SELECT CAST(CRM_NO AS INTEGER), KISI_ADI, KISI_SOYADI, GSM_TELEFON, ADRES_IL, TEMSILCI_KODU FROM TBLCRM_KAYIT"))
        // After the save, SON_NUM holds the number just used.
        assertEquals(listOf(listOf("0070000005")), yerelSatirlar("SELECT SON_NUM FROM TBLOTONUM WHERE TABLE_FIELD_NAME = 'TBLCRM_KAYIT_CRM_NO_MOB007'"))
        // The contact is typed into the contacts panel of the same screen and saved with its own
        // button, and it lands under the record just saved.
        alan(f, R.id.PnlCRMYetkililer, "YETKILI_ISIM").setText("Ali"); alan(f, R.id.PnlCRMYetkililer, "YETKILI_GOREVI").setText("Müdür")
        menuSec(f.findViewById(R.id.BtnYetkiliKayit), kaydet)
        assertEquals(listOf(listOf("70000005", "Ali", "Müdür")), yerelSatirlar("SELECT CAST(CRM_NO AS INTEGER), YETKILI_ISIM, YETKILI_GOREVI FROM TBLCRM_YETKILI"))
    }

    // The card shows the customer, its balance and contacts; its "visit" action opens the process screen, where a row is added, edited and deleted
    @Test fun crmBilgiSurec() {
        // CRM 5 is P1's record for customer C1, with one contact. The customer's debit total is
        // 150 with no credit. The one existing process row, number 1 of type 2, is owned by P2.
        TestOturum.baslat(listOf("INSERT INTO TBLCRM_KAYIT(CRM_NO, KISI_ADI, KISI_SOYADI, GSM_TELEFON, EPOSTA, CARI_KODU, TEMSILCI_KODU) VALUES(5, 'Ayşe', 'Kaya', '5551234', 'ayse@example.com', 'C1', 'P1')",
            "INSERT INTO TBLCRM_YETKILI(CRM_NO, YETKILI_ISIM, YETKILI_GOREVI) VALUES(5, 'Ali', 'Müdür')", "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI, BORC_TOPLAM, ALACAK_TOPLAM) VALUES('C1', 'Ayşe Kaya', 150, 0)",
            "INSERT INTO TBLCRM_SUREC(CRM_NO, SUREC_NO, SUREC_TIPI, SUREC_ACIKLAMA, SUREC_BAS_TARIH, SUREC_SORUMLU_SICILNO) VALUES(5, 1, 2, 'Eski arama', '2024-02-01', 'P2')"),
            listOf("TBLCRM_KAYIT", "TBLCRM_YETKILI", "TBLCRM_SUREC", "TBLCARISB"))
        appInfo.userSettings.rec_PLASIYER_KODU = "P1"
        // CrmNo picks the record and AdayMusteri false opens it as a customer, which the title
        // shows as 5 - Müşteri; both values are stored before the card is built.
        VeriKaydetString("5", "CrmNo"); com.obvatia.bitekmobil.VeriKaydetBool(false, "AdayMusteri")
        val b = ac<CRMMusteriBilgi>()
        // tvCariBakiye2 reads Borç Bakiye, matching the 150 debit against 0 credit.
        assertEquals(listOf("5 - Müşteri", "Ayşe Kaya", "5551234", "ayse@example.com", "Cari Kodu: C1", "Borç Bakiye"), listOf(b.title.toString()) +
            listOf(R.id.KISI_ADI, R.id.GSM_TELEFON, R.id.EPOSTA, R.id.CARI_KODU, R.id.tvCariBakiye2).map { b.findViewById<TextView>(it).text.toString() })
        val gy = b.findViewById<BtGrid>(R.id.GrdYetkililer)
        kadar { gy.gridHazir && gy.RecordCount() == 1 }
        assertTrue(metinler(gy).containsAll(listOf("Ali", "Müdür")))
        val ziyaret = b.findViewById<TextView>(R.id.tvCRMZiyaret)
        // The FAB reveals the visit action; clicking it starts CRMSurec, which is popped and built
        // by sonraki.
        b.findViewById<View>(R.id.fabCRM).performClick()
        kadar { ziyaret.visibility == View.VISIBLE }
        ziyaret.performClick(); idle()
        val s = sonraki(b, CRMSurec::class.java)
        val grid = s.findViewById<BtGrid>(R.id.GrdCRMSurec); val bt = s.findViewById<BitekBt>(R.id.BtnSurecKayit)
        kadar { grid.gridHazir && grid.RecordCount() == 1 }
        s.findViewById<com.obvatia.BitekTools.BtComboBox>(R.id.SUREC_TIPI).SetSelection("1")
        alan(s, R.id.PnlSurecKayit, "SUREC_BAS_TARIH").setText("2024-03-05"); alan(s, R.id.PnlSurecKayit, "SUREC_ACIKLAMA").setText("Ziyaret yapıldı")
        menuSec(bt, kaydet)
        val sql = "SELECT CAST(SUREC_NO AS INTEGER), CAST(SUREC_TIPI AS INTEGER), SUREC_ACIKLAMA, SUREC_SORUMLU_SICILNO FROM TBLCRM_SUREC WHERE CRM_NO = 5 ORDER BY rowid"
        // The new row gets number 2, one past the existing 1, with type 1 and P1 as owner; the P2
        // row is untouched.
        assertEquals(listOf(listOf("1", "2", "Eski arama", "P2"), listOf("2", "1", "Ziyaret yapıldı", "P1")), yerelSatirlar(sql))
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
        // Row 1 is P1's new row. It loads into the form, and the save below updates it in place,
        // keeping number 2.
        satirTikla(grid, 1)
        assertEquals("Ziyaret yapıldı", alan(s, R.id.PnlSurecKayit, "SUREC_ACIKLAMA").text.toString())
        alan(s, R.id.PnlSurecKayit, "SUREC_ACIKLAMA").setText("Sipariş alındı"); menuSec(bt, kaydet)
        assertEquals(listOf(listOf("1", "2", "Eski arama", "P2"), listOf("2", "1", "Sipariş alındı", "P1")), yerelSatirlar(sql))
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
        // Row 1 is picked again after the reload, then deleted through the menu.
        satirTikla(grid, 1)
        menuSec(bt, s.getString(com.obvatia.bitekmobil.R.string.Secili_Kaydi_Sil))
        assertEquals(listOf(listOf("1", "2", "Eski arama", "P2")), yerelSatirlar(sql))
        kadar { grid.gridHazir && grid.RecordCount() == 1 }
        // another rep's row: the double-click warns and a delete after it leaves the row
        satirTikla(grid, 0)
        assertTrue(mesaj(), mesaj().contains("Başka Bir Plasiyere Ait Kayıt Düzenlenemez"))
        menuSec(bt, s.getString(com.obvatia.bitekmobil.R.string.Secili_Kaydi_Sil))
        // The table is unchanged, so the delete after the warning removed nothing.
        assertEquals(listOf(listOf("1", "2", "Eski arama", "P2")), yerelSatirlar(sql))
        // a new call with a planned follow-up: the follow-up is kept as an agenda row pointing back to it
        s.findViewById<com.obvatia.BitekTools.BtComboBox>(R.id.SUREC_TIPI).SetSelection("2")
        alan(s, R.id.PnlSurecKayit, "SUREC_BAS_TARIH").setText("2024-03-06"); alan(s, R.id.PnlSurecKayit, "SUREC_ACIKLAMA").setText("Arandı")
        // The planned date, time and description are filled alongside the call itself, and the
        // save then adds the follow-up row.
        mapOf(R.id.PLANLANAN_TARIH to "2024-03-08", R.id.PLANLANAN_SAAT to "10:00", R.id.PLANLANAN_ACIKLAMA to "Teklif götür").forEach { (id, v) -> s.findViewById<BtEdit>(id).setText(v) }
        menuSec(bt, kaydet)
        // The join finds the row whose PLAN_SUREC_NO equals the call's SUREC_NO on the same CRM.
        // It has type 99, the planned date, time and text, and P1 as owner.
        assertEquals(listOf(listOf("99", "2024-03-08", "10:00", "Teklif götür", "P1")), yerelSatirlar("SELECT CAST(P.SUREC_TIPI AS INTEGER), P.SUREC_BAS_TARIH, P.SUREC_BAS_SAAT, P.SUREC_ACIKLAMA, " +
            "P.SUREC_SORUMLU_SICILNO FROM TBLCRM_SUREC P JOIN TBLCRM_SUREC S ON P.PLAN_SUREC_NO = S.SUREC_NO AND P.CRM_NO = S.CRM_NO WHERE S.SUREC_ACIKLAMA = 'Arandı'"))
    }

    /**
     * Builds VALUES tuples for report UR_<kod> in the column order PROGRAM_KODU, SUBE_KODU, MODUL,
     * PARAM, VALUE_TEXT. v is pasted in as a raw SQL expression, so callers quote it themselves.
     * Example: rapor(9, "DATASQL" to "'SELECT 1'") gives (1, 0, 'UR_9', 'DATASQL', 'SELECT 1').
     */
    private fun rapor(kod: Int, vararg p: Pair<String, String>) = p.joinToString(", ") { (k, v) -> "(1, 0, 'UR_$kod', '$k', $v)" }

    // A report with filters runs with a date range; a row's drill-down opens the linked chart report (RAPOR_GOSTERIM 3) through its "Contxt" key, filtered and run
    @Test fun ozelRaporFiltre() {
        // C1 and C2 belong to reps P1 and P2, which map to user numbers 7 and 8, and TBLSATIS
        // holds two C2 sales and one C1 sale. rapor writes everything to VALUE_TEXT, so the UPDATE
        // copies RAPOR_GOSTERIM into VALUE_STR too. Only UR_7 gets a RAPOR_BASLIK, so the list
        // shows just that report, while the others are opened directly through OzelRaporKod.
        TestOturum.baslat(listOf("INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI, CARI_PLASIYER_KODU) VALUES('C1', 'Ali Gıda', 'P1'), ('C2', 'Veli Ltd', 'P2')",
            "INSERT INTO TBLPLASIYERSB(PLASIYER_KODU, PROGRAM_KULLANICI_NO) VALUES('P1', 7), ('P2', 8)", "CREATE TABLE TBLSATIS(CARI_KODU VARCHAR, TARIH DATETIME, ACIKLAMA VARCHAR)",
            "INSERT INTO TBLSATIS VALUES('C1', '2024-01-15', 'Ocak C1'), ('C2', '2024-01-20', 'Ocak C2'), ('C2', '2024-02-10', 'Şubat C2')",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, SUBE_KODU, MODUL, PARAM, VALUE_TEXT) VALUES" + rapor(7, "RAPOR_GOSTERIM" to "'1'", "DATASQL" to "'SELECT CARI_KODU, CARI_ADI FROM TBLCARISB'",
                "GROUPBY_TEXT" to "'ORDER BY CARI_KODU'", "FILTRE_SAHALAR" to "'CARI_ADI;Ünvan;1;1;;' || CHAR(10)", "SAHA_BASLIK" to "'CARI_KODU=Kod' || CHAR(10) || 'CARI_ADI=Ünvan' || CHAR(10)",
                "RAPOR_LINK_RAPORLAR" to "'8(Satışlar)=\"Edt_CARI_KODU_\",CARI_KODU'") + ", " + rapor(8, "RAPOR_GOSTERIM" to "'3'", "DATASQL" to "'SELECT CARI_KODU, TARIH, ACIKLAMA FROM TBLSATIS'",
                "GROUPBY_TEXT" to "'ORDER BY TARIH'", "FILTRE_SAHALAR" to "'CARI_KODU;Cari;1;1;;' || CHAR(10) || 'TARIH;Tarih;2;3;;' || CHAR(10)", "SAHA_BASLIK" to "'CARI_KODU=Kod' || CHAR(10) || 'ACIKLAMA=Açıklama' || CHAR(10)") + ", " +
                rapor(9, "RAPOR_GOSTERIM" to "'1'", "DATASQL" to "'SELECT CARI_KODU, TARIH, ACIKLAMA FROM TBLSATIS WHERE TARIH BETWEEN {BAS_TAR} AND {BIT_TAR} ORDER BY TARIH'",
                    "FILTRE_SAHALAR" to "'TARIH;Tarih;2;3;;' || CHAR(10)", "SAHA_BASLIK" to "'CARI_KODU=Kod' || CHAR(10) || 'ACIKLAMA=Açıklama' || CHAR(10)") + ", " +
                rapor(10, "RAPOR_GOSTERIM" to "'1'", "DATASQL" to "'SELECT CARI_KODU, CARI_ADI FROM TBLCARISB WHERE CARI_PLASIYER_KODU IN (SELECT PLASIYER_KODU FROM TBLPLASIYERSB WHERE PROGRAM_KULLANICI_NO = @KULLANICI_NO)'",
                    "FILTRE_SAHALAR" to "'CARI_ADI;Ünvan;1;1;;' || CHAR(10)", "SAHA_BASLIK" to "'CARI_KODU=Kod' || CHAR(10) || 'CARI_ADI=Ünvan' || CHAR(10)"),
            "UPDATE ATBLPROGPRMS SET VALUE_STR = VALUE_TEXT WHERE PARAM = 'RAPOR_GOSTERIM'",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, SUBE_KODU, MODUL, PARAM, VALUE_STR) VALUES(1, 0, 'UR_7', 'RAPOR_BASLIK', 'Cari Listesi')"))
        // Same center query as in ozelRapor: every RAPOR_BASLIK row becomes a list entry.
        merkez("INSERT INTO ATBLMOBILPRMS(PROGRAM_KODU, SUBE_KODU, MODUL, PARAM, VALUE_TEXT) VALUES(1, 0, 'MOBIL', 'SORGU_ADMIN', " +
            "'SELECT VALUE_STR AS RAPOR_BASLIK, MODUL AS RAPOR_KODU, ''Cari'' AS GRUBU, '''' AS ALT_GRUBU, '''' AS RAPOR_PARAM_KOD FROM ATBLPROGPRMS WHERE 1=1 AND PARAM = ''RAPOR_BASLIK''')")
        com.obvatia.bitekmobil.VeriKaydetInt(1, "RaporGorunum")
        Robolectric.buildActivity(AppLoginSplash::class.java).create()
        val l = menuAc<com.obvatia.atikerp.ozelRapor.OzelRaporListe>("7261261836363133")
        val lv = l.findViewById<android.widget.ExpandableListView>(R.id.lvOzelRaporlarListe)
        kadar { lv.expandableListAdapter != null }
        // The single child of group 0 is UR_7.
        lv.expandableListAdapter.getChildView(0, 0, true, null, lv).findViewById<TextView>(R.id.tvAltBaslik).performClick(); idle()
        kadar { shadowOf(l).peekNextStartedActivity() != null }
        val r = sonraki(l, OzelRaporFiltre::class.java)
        // The filter screen's form name is Frm_ followed by the report code, so this waits until
        // UR_7 has loaded.
        kadar { r.btFormAdi == "Frm_UR_7" }
        val grid = r.findViewById<BtGrid>(R.id.GrdOzelRapor)
        // BtnRapor runs the report with its filters empty, and both customers come back.
        dokun(r.findViewById(R.id.BtnRapor))
        kadar { grid.RecordCount() == 2 && metinler(grid).containsAll(listOf("Ali Gıda", "Veli Ltd")) }
        grid.measure(0, 0); grid.layout(0, 0, 1000, 2000)
        // Rows follow ORDER BY CARI_KODU, so C2 is row 1. A long click on its name cell opens the
        // drill-down menu built from RAPOR_LINK_RAPORLAR, whose only entry is Satışlar.
        hucreler(grid, 1).first { (it as TextView).text == "Veli Ltd" }.performLongClick(); idle()
        sec("Satışlar")
        kadar { shadowOf(r).peekNextStartedActivity() != null }
        val r2 = sonraki(r, OzelRaporFiltre::class.java)
        val grid2 = r2.findViewById<BtGrid>(R.id.GrdOzelRapor)
        fun edt(ad: String, f: Activity = r2) = getChildsBtPanel(f.findViewById(R.id.PnlOzelKisit)).filterIsInstance<BtEdit>().first { it.btName == ad }
        // Report 8 runs on opening with Edt_CARI_KODU_ set to C2 from the clicked row, so only
        // C2's two sales show.
        kadar { r2.btFormAdi == "Frm_UR_8" && grid2.RecordCount() == 2 && metinler(grid2).containsAll(listOf("Ocak C2", "Şubat C2")) }
        assertEquals(listOf("Satışlar", "C2"), listOf(r2.title.toString(), edt("Edt_CARI_KODU_").text.toString()))
        assertFalse(metinler(grid2).contains("Ocak C1"))
        // The date filter is a range, with Edt_TARIH_ as its start and Edt_TARIH__BIT as its end,
        // typed day first. The range covers only the Şubat C2 sale.
        edt("Edt_TARIH_").setText("01/02/2024"); edt("Edt_TARIH__BIT").setText("29/02/2024")
        dokun(r2.findViewById(R.id.BtnRapor))
        kadar { grid2.RecordCount() == 1 && metinler(grid2).contains("Şubat C2") }
        // The count label follows the filtered row count.
        assertEquals("1 Kayıt", r2.findViewById<TextView>(R.id.tvKayitAdetOzelRaporFiltre).text.toString())
        // a DATASQL with the date-range clause runs unfiltered, then narrowed to the entered range
        VeriKaydetString("UR_9", "OzelRaporKod"); val r3 = ac<OzelRaporFiltre>(); val grid3 = r3.findViewById<BtGrid>(R.id.GrdOzelRapor)
        // Three rows on the first run mean the whole TBLSATIS table came back while no range had
        // been entered.
        kadar { r3.btFormAdi == "Frm_UR_9" }; dokun(r3.findViewById(R.id.BtnRapor)); kadar { grid3.RecordCount() == 3 }
        edt("Edt_TARIH_", r3).setText("01/02/2024"); edt("Edt_TARIH__BIT", r3).setText("29/02/2024")
        dokun(r3.findViewById(R.id.BtnRapor)); kadar { grid3.RecordCount() == 1 && metinler(grid3).contains("Şubat C2") }
        // a DATASQL with @KULLANICI_NO runs with its filter empty for the user's own rows
        VeriKaydetString("UR_10", "OzelRaporKod"); val r4 = ac<OzelRaporFiltre>(); val grid4 = r4.findViewById<BtGrid>(R.id.GrdOzelRapor)
        kadar { r4.btFormAdi == "Frm_UR_10" }; dokun(r4.findViewById(R.id.BtnRapor))
        // Only C1 comes back: its rep P1 maps to user number 7 in TBLPLASIYERSB, so the row
        // follows the session user's number through @KULLANICI_NO.
        kadar { grid4.RecordCount() == 1 && metinler(grid4).contains("Ali Gıda") }
        // the list view (RaporGorunum 0) shows the report's rows in its list
        com.obvatia.bitekmobil.VeriKaydetInt(0, "RaporGorunum"); VeriKaydetString("UR_7", "OzelRaporKod"); val r5 = ac<OzelRaporFiltre>()
        kadar { r5.btFormAdi == "Frm_UR_7" }; dokun(r5.findViewById(R.id.BtnRapor))
        // In list mode the two rows go into lvOzelRaporFiltre instead of the grid.
        kadar { r5.findViewById<android.widget.ListView>(R.id.lvOzelRaporFiltre).adapter?.count == 2 }
    }

    // A tabbed custom screen (EKRAN_GRID_YERI 0), opened by BtFormCagir through its "Contxt" key, loads fields and grid, takes the passed value and saves a row
    @Test fun ozelEkranTab() {
        // Form 4 gets TBLZIYARET, whose TARIH column is a DATE, plus a title, EKRAN_GRID_YERI as 0
        // in VALUE_FLT, and four fields including TARIH. One old row exists with no date.
        TestOturum.baslat(listOf("CREATE TABLE TBLZIYARET(REC_NO INT IDENTITY PRIMARY KEY, MUSTERI VARCHAR, ACIKLAMA VARCHAR, TARIH DATE)", "INSERT INTO TBLZIYARET(MUSTERI, ACIKLAMA) VALUES('Eski', 'Önceki')",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, VALUE_FLT, SUBE_KODU) VALUES(1, 'UF_4', 'EKRAN_TABLO', 'TBLZIYARET', NULL, 0), (1, 'UF_4', 'FORM_BASLIK', 'Ziyaret', NULL, 0), (1, 'UF_4', 'EKRAN_GRID_YERI', NULL, 0, 0)",
            "INSERT INTO TBLOZELKAYIT(FORM_KODU, SAHA_ADI, SAHA_BASLIK, SAHA_ANAHTARMI, SAHA_GIRIS_TIPI, SAHA_VERI_TIPI, SAHA_SALT_OKUNUR, SAHA_BOS_GECILIR, SAHA_SIRANO) VALUES" +
                "('4', 'REC_NO', 'No', '1', '0', '3', '0', '1', 1), ('4', 'MUSTERI', 'Müşteri', '0', '0', '0', '0', '1', 2), ('4', 'ACIKLAMA', 'Açıklama', '0', '0', '0', '0', '1', 3), ('4', 'TARIH', 'Tarih', '0', '0', '2', '0', '1', 4)"))
        Robolectric.buildActivity(AppLoginSplash::class.java).create()
        val ana = Robolectric.buildActivity(Activity::class.java).setup().get(); appContext = ana
        // Asks for form 4 with MUSTERI preset to the passed value. The screen is started from ana,
        // which was made appContext just before, so its intent is popped from ana.
        com.obvatia.bitekmobil.BitekLib().BtFormCagir("4", "MUSTERI", "Ali Gıda", com.obvatia.bitekmobil.SayfaTip.OzelEkran.fieldType, false)
        kadar { shadowOf(ana).peekNextStartedActivity() != null }
        val t = sonraki(ana, com.obvatia.atikerp.ozelEkran.OzelEkranTab::class.java)
        val grid = t.findViewById<BtGrid>(R.id.GrdVeriGiris)
        // The grid lists only the seeded row, and the passed value already fills MUSTERI.
        kadar { grid.gridHazir && grid.RecordCount() == 1 && alan(t, R.id.pnlVeriGiris, "MUSTERI").text.toString() == "Ali Gıda" }
        assertEquals("Ziyaret", t.title.toString())
        alan(t, R.id.pnlVeriGiris, "ACIKLAMA").setText("Sipariş alındı")
        // With no row picked, the save inserts a row holding the passed customer and the typed
        // text.
        menuSec(t.findViewById(R.id.BtnKayit), kaydet)
        kadar { web("SELECT MUSTERI FROM TBLZIYARET WHERE ACIKLAMA = 'Sipariş alındı'").FieldByName("MUSTERI").AsString() == "Ali Gıda" }
        // a listed row saved again with its date left empty is updated
        kadar { grid.gridHazir && grid.RecordCount() == 2 }; satirTikla(grid, 0)
        // Row 0 is the old row: its text is changed while its date stays empty.
        kadar { alan(t, R.id.pnlVeriGiris, "MUSTERI").text.toString() == "Eski" }
        alan(t, R.id.pnlVeriGiris, "ACIKLAMA").setText("Güncel"); menuSec(t.findViewById(R.id.BtnKayit), kaydet)
        kadar { web("SELECT ACIKLAMA FROM TBLZIYARET WHERE MUSTERI = 'Eski'").FieldByName("ACIKLAMA").AsString() == "Güncel" }
        // the grid's reload after the update ends here, not in the next test
        kadar { grid.gridHazir && grid.fqr.serviceCheck && (0 until grid.fqr.RecordCount()).any { grid.fqr.Write(it); grid.fqr.FieldByName("ACIKLAMA").AsString() == "Güncel" } }; idle()
    }
}
