/*
 * Robolectric tests open the field-rep screens through MenuAc or directly, seeded by
 * TestOturum.baslat and closed by TestOturum.bitir after each test. Rows are picked from guide
 * activities, saved through the BitekBt save menu, or tapped in BtGrid cells, and the outcome is
 * checked with queries run through TestOturum.web. ctl keeps the controller of the activity built
 * last by ac, so rehberSec can pause and resume the screen that opened a guide, and a test can
 * stop it. Location tests give both providers a simulated position and read map markers through
 * the SupportMapFragment.
 */
package com.obvatia.atikerp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.view.*
import android.widget.*
import com.google.android.gms.maps.*
import com.obvatia.BitekTools.*
import com.obvatia.atikerp.TestOturum.idle
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.atikerp.TestOturum.web
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.R as BR
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Field-rep and route jobs in a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
class PlasiyerTest {
    /**
     * Seed for every test: reps P1 and P2, tied to program users 7 and 8, and customers C1 and C2,
     * which get record numbers 1 and 2 in insert order as the later queries expect.
     */
    private val plasiyer = listOf("INSERT INTO TBLPLASIYERSB(PLASIYER_KODU, PLASIYER_ADI, PROGRAM_KULLANICI_NO, ACIK_SUBELER) VALUES('P1', 'Ayşe', 7, '(0)'), ('P2', 'Can', 8, '(0)')",
        "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda'), ('C2', 'Veli Ltd')")
    /**
     * Reassigned on each ac call; rehberSec and plasiyerKonumRapor use it to move the last screen
     * built by ac through its lifecycle.
     */
    private var ctl: ActivityController<out Activity>? = null

    @After fun tearDown() = TestOturum.bitir()

    /**
     * Builds, sets up and idles the activity, using the intent passed in when there is one, and
     * stores the controller in ctl.
     */
    private fun <T : Activity> ac(c: Class<T>, i: Intent = Intent(appContext, c)): T = Robolectric.buildActivity(c, i).also { ctl = it }.setup().get().also { idle() }
    /**
     * A fresh Activity set as appContext gives MenuAc a place to start the menu entry from; the
     * recorded intent must name the expected class before ac builds the screen from it.
     */
    private fun <T : Activity> menu(no: String, c: Class<T>): T {
        appContext = Robolectric.buildActivity(Activity::class.java).setup().get(); MenuAc(no)
        val i = shadowOf(appContext as Activity).nextStartedActivity
        assertEquals(c.name, i.component!!.className)
        return ac(c, i)
    }
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    private fun mesaj() = metinler(ShadowDialog.getLatestDialog()?.window?.decorView).joinToString("|")
    private fun dugme(id: Int) = ShadowDialog.getLatestDialog().findViewById<Button>(id).performClick().also { idle() }
    /**
     * A down and an up event at (1,1) are sent so that views that react to touch events are
     * triggered the way a finger would trigger them, then tasks are idled.
     */
    private fun dokun(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0)); idle()
    }
    /**
     * The save button opens an AlertDialog list; the item whose text matches the
     * Kayit_Tamamla_Ve_Sakla string is clicked. first throws if no item matches.
     */
    private fun kaydet(bt: BitekBt) {
        dokun(bt)
        val lv = (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == bt.context.getString(BR.string.Kayit_Tamamla_Ve_Sakla) }
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong()); idle()
    }
    /**
     * One list of non-blank texts per adapter row, built through getView without laying out the
     * ListView.
     */
    private fun satirlar(lv: ListView) = (0 until lv.adapter.count).map { metinler(lv.adapter.getView(it, null, lv)).filter { s -> s.isNotBlank() } }
    /**
     * The controller is read before the guide is built, because the guide is built with
     * Robolectric directly and must not overwrite ctl.
     */
    private fun rehberSec(f: Activity, ad: String) {
        val geri = ctl!!
        val r = Robolectric.buildActivity(CariRehberList::class.java, shadowOf(f).nextStartedActivity).setup().get()
        val lv = r.findViewById<ListView>(R.id.lvCariListe)
        kadar { lv.adapter != null }
        // `ad in it` tests whole elements of the row's text list, so the row needs a text exactly
        // equal to the name; a substring does not match.
        val i = satirlar(lv).indexOfFirst { ad in it }
        assertTrue(satirlar(lv).toString(), i >= 0)
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong()); idle()
        // The guide must finish after the pick; pausing and resuming the caller runs its resume
        // path so it can take over the picked value.
        assertTrue(r.isFinishing); geri.pause().resume(); idle()
    }
    /**
     * Collects every view in the tree whose tag equals the row index and that has a click
     * listener; a tag that is not that boxed Int never matches.
     */
    private fun hucreler(v: View, satir: Int): List<View> = (if (v.tag == satir && v.hasOnClickListeners()) listOf(v) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { hucreler(g.getChildAt(it), satir) } } ?: emptyList())
    /**
     * The cells are created asynchronously, so the test waits for them first; measure and layout
     * come before the click on the first cell found.
     */
    private fun satirTikla(g: BtGrid, satir: Int) { kadar { hucreler(g, satir).isNotEmpty() }; g.measure(0, 0); g.layout(0, 0, 1000, 2000); hucreler(g, satir).first().performClick(); idle() }
    /**
     * The SQL must return a column aliased ADET, such as COUNT(*) AS ADET.
     */
    private fun sayi(sql: String) = web(sql).FieldByName("ADET").AsInteger()
    /**
     * Reads the named fields of the query's current record as strings, in the order given.
     */
    private fun alanlar(q: BtQuery, vararg a: String) = a.map { q.FieldByName(it).AsString() }
    /**
     * For each index from 0 to RecordCount − 1, Write is called with it and the field is read, so
     * the values come back in record order.
     */
    private fun sutun(sql: String, a: String) = web(sql).let { q -> (0 until q.RecordCount()).map { q.Write(it); q.FieldByName(a).AsString() } }

    // A customer and a rep picked from their guides, one survey and then "Tümü" (one row per survey) assigned
    @Test fun denetimAtama() {
        // Two surveys, so the survey combo is expected to hold three entries once "Tümü" is added.
        TestOturum.baslat(plasiyer + "INSERT INTO ZZ_TBLANKETSB(ANKET_KODU, ANKET_ADI) VALUES('A1', 'Mağaza Denetimi'), ('A2', 'Raf Kontrolü')")
        val f = menu("7261261836363033", PlasiyerDenetimAtama::class.java)
        val anket = f.findViewById<BtComboBox>(R.id.ANKET_KODU); val kayit = f.findViewById<BitekBt>(R.id.BtnBelgeyeGiris)
        val cari = f.findViewById<BtEdit>(R.id.CARI_KODU); val pl = f.findViewById<BtEdit>(R.id.PLASIYER_KODU)
        dokun(f.findViewById(R.id.BtnCARI_KODURehber)); rehberSec(f, "Veli Ltd")
        kadar { cari.BtDataText() == "C2" }
        dokun(f.findViewById(R.id.BtnRehPlasiyerKodu)); rehberSec(f, "Can")
        kadar { pl.BtDataText() == "P2" }
        assertEquals("Can", f.findViewById<BtEdit>(R.id.PLASIYER_ADI).BtDataText())
        // Survey items arrive asynchronously; only after all three are present can a selection by
        // text succeed.
        kadar { anket.itemListe.size == 3 }
        anket.SetSelection("Raf Kontrolü"); f.findViewById<BtEdit>(R.id.ACIKLAMA).setText("Haziran")
        // After the second survey is picked, the combo's extra value is expected to be its record
        // number, 2.
        kadar { anket.BtExDataText() == "2" }
        kaydet(kayit)
        kadar { sayi("SELECT COUNT(*) AS ADET FROM ZZ_TBLANKETATAMA") == 1 }
        val q = web("SELECT A.*, C.CARI_KODU, CASE WHEN A.TARIH = CURRENT_DATE THEN 1 END AS BUGUN FROM ZZ_TBLANKETATAMA A JOIN TBLCARISB C ON C.REC_NO = A.CARI_KODU_RECID")
        // The first save writes one row: survey 2, customer C2 through CARI_KODU_RECID, rep P2,
        // the note, ONAY 0 and today's date, which the query turns into BUGUN 1.
        assertEquals(listOf("2", "C2", "P2", "Haziran", "0", "1"), alanlar(q, "ANKET_KODU_RECID", "CARI_KODU", "PLASIYER_KODU", "ACIKLAMA", "ONAY", "BUGUN"))
        // The form clears the customer after saving, so the second entry starts from an empty
        // field.
        kadar { cari.BtDataText().isEmpty() }
        cari.setText("C1"); pl.setText("P1"); anket.SetSelection("Tümü")
        kaydet(kayit)
        // "Tümü" writes one row per survey for C1/P1, so two rows, with survey record numbers 1
        // and 2.
        kadar { sayi("SELECT COUNT(*) AS ADET FROM ZZ_TBLANKETATAMA WHERE PLASIYER_KODU = 'P1' AND CARI_KODU_RECID = 1") == 2 }
        assertEquals(listOf("1", "2"), sutun("SELECT ANKET_KODU_RECID FROM ZZ_TBLANKETATAMA WHERE PLASIYER_KODU = 'P1' ORDER BY 1", "ANKET_KODU_RECID"))
        val grid = f.findViewById<BtGrid>(R.id.GrdPlasiyerAnketAtama)
        // The grid then shows all three assignments: one from the first save and two from "Tümü".
        kadar { grid.gridHazir && grid.RecordCount() == 3 }
    }

    // The user's cash and card collections listed from ZZ_MOB_DETAYLITAHSILAT; a long press deletes one and logs it
    @Test fun tahsilatRaporuSil() {
        // Collections: cash 150 from C1 and card 80 from C2 for P1, and cash 40 for P2. The
        // customer movement mirrors KS1, and BELGE_SILME 'E' for user 7 allows deleting.
        TestOturum.baslat(plasiyer + listOf("INSERT INTO TBLKASAHR(BELGE_NO, CMBK_KODU, GIREN_TUTAR, PLASIYER_KODU) VALUES('KS1', 'C1', 150, 'P1'), ('KS2', 'C2', 40, 'P2')",
            "INSERT INTO TBLBANKAKKHR(BELGE_NO, CARI_KODU, KK_CEKILEN_TUTAR, PLASIYER_KODU) VALUES('KK1', 'C2', 80, 'P1')",
            "INSERT INTO TBLCARIHR(CARI_KODU_RECID, BELGE_NO, ALACAK) VALUES(1, 'KS1', 150)",
            "INSERT INTO TBLMOBKULYETKI(KULLANICI_NO, PARAM, VALUE_STR) VALUES(7, 'BELGE_SILME', 'E')"))
        val f = menu("7261261836363035", PlasiyerTahsilatRaporu::class.java)
        val lv = f.findViewById<ListView>(R.id.lvBelgeler); val s = satirlar(lv)
        // Only P1's two documents are listed; KS2 belongs to P2.
        assertEquals(s.toString(), 2, s.size)
        // The card collection comes first as "POS İŞLEMİ" with 80,00 ₺, and the cash one second as
        // "NAKİT" with 150,00 ₺ and code C1.
        assertTrue(s.toString(), s[0].containsAll(listOf("Veli Ltd", "POS İŞLEMİ", "80,00 ₺")) && s[1].containsAll(listOf("Ali Gıda", "C1", "NAKİT", "150,00 ₺")))
        // The long-press listener is called directly on row 1, the cash document, to open its
        // action dialog.
        lv.onItemLongClickListener.onItemLongClick(lv, lv.adapter.getView(1, null, lv), 1, 1); idle()
        dugme(R.id.btnTahsilatSil)
        // Delete first asks for confirmation; only the yes button carries on.
        assertTrue(mesaj(), mesaj().contains("Belge Silinecek"))
        dugme(BR.id.btnBtMesEvet)
        kadar { mesaj().contains("Belge Silindi") }
        // Both the cash row KS1 and its customer movement must be gone; the sum of the two counts
        // is 0 only if each is 0.
        assertEquals(0, sayi("SELECT COUNT(*) AS ADET FROM TBLKASAHR WHERE BELGE_NO = 'KS1'") + sayi("SELECT COUNT(*) AS ADET FROM TBLCARIHR"))
        val l = web("SELECT CARI_KODU, BELGE_NO, GENEL_TOPLAM, REC_USER FROM ZZ_MOBSILINENBELGE")
        // The deleted document is logged with customer, number, a total of 150 stored with eight
        // decimals, and the session's user.
        assertEquals(listOf("C1", "KS1", "150.00000000", "ali"), alanlar(l, "CARI_KODU", "BELGE_NO", "GENEL_TOPLAM", "REC_USER"))
        dugme(BR.id.btnBtMesTamam)
        // Closing the result dialog finishes the report and starts it again; the new instance
        // lists only the card collection.
        assertTrue(f.isFinishing)
        val yeni = ac(PlasiyerTahsilatRaporu::class.java, shadowOf(f).nextStartedActivity)
        assertTrue(satirlar(yeni.findViewById(R.id.lvBelgeler)).single().contains("Veli Ltd"))
    }

    // Without BELGE_SILME the long-press dialog offers printing only; the receipt spells the balance out over two lines
    @Test fun tahsilatSilmeYetkisiYok() {
        // With no BELGE_SILME row for the user, deleting is not allowed; the debit of 1234.56
        // gives the balance that the receipt spells out.
        TestOturum.baslat(plasiyer + listOf("INSERT INTO TBLKASAHR(BELGE_NO, CMBK_KODU, GIREN_TUTAR, PLASIYER_KODU) VALUES('KS1', 'C1', 150, 'P1')",
            "INSERT INTO TBLCARIHR(CARI_KODU_RECID, BORC, ALACAK) VALUES(1, 1234.56, 0)"), listOf("TBLCARISB"))
        val f = menu("7261261836363035", PlasiyerTahsilatRaporu::class.java)
        val lv = f.findViewById<ListView>(R.id.lvBelgeler)
        lv.onItemLongClickListener.onItemLongClick(lv, lv.adapter.getView(0, null, lv), 0, 0); idle()
        val d = ShadowDialog.getLatestDialog()
        // The action dialog hides the delete button (GONE) and keeps the print button visible.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.btnTahsilatSil, R.id.btnTahsilatYazdir).map { d.findViewById<View>(it).visibility })
        dugme(R.id.btnTahsilatYazdir)   // fault: the second "Yalnız" line skipped the 34th character
        // Lines before the "  Yalnız:" line are dropped, so y[0] holds the first part of the
        // spelled-out amount and y[1] its indented continuation.
        val y = ShadowDialog.getLatestDialog().findViewById<BtEdit>(R.id.edtYazici).text.lines().dropWhile { !it.startsWith("  Yalnız:") }
        // Joined without their prefixes and trailing spaces, the two lines must equal
        // SayiyiYaziyaCevir's output for "1.234,56".
        assertEquals(com.obvatia.atikerp.Libs.SayiyiYaziyaCevir("1.234,56"), y[0].removePrefix("  Yalnız:") + y[1].removePrefix("          ").trimEnd())
    }

    // A scanned customer's visit questions answered, a photo attached; save writes the visit, its answers and the photo (ZZ_IMG), and the list shows it; a looked-up customer starts the next
    @Config(shadows = [GercekTabHost::class, GercekTabSpec::class]) @Test fun ziyaret() {
        // Three visit questions: two with answer type '1' and a photo question of type '5';
        // TBLCARISB goes to the local copy for the customer lookup.
        TestOturum.baslat(plasiyer + "INSERT INTO ZZ_PLASIYERZIYARETSORUSB(SIRA, SORU_ACIKLAMA, CEVAP_TIPI, HAZIR_MI) VALUES(1, 'Vitrin düzeni?', '1', 1), (2, 'Rakip ürün?', '1', 1), (3, 'Fotoğraf', '5', 1)",
            listOf("TBLCARISB"))
        // The visit is saved for rep P1, whatever rep code the session had.
        appInfo.userSettings.rec_PLASIYER_KODU = "P1"
        val f = menu("7261261836363135", PlasiyerZiyaret::class.java)
        // A resolver is registered for the scanner's SCAN intent, so the screen finds an app to
        // start when the code field is touched.
        shadowOf(f.packageManager).addResolveInfoForIntent(Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.google.zxing.client.android"; name = "$packageName.A" } })
        dokun(f.findViewById(R.id.SP_CARI_KOD))   // the scanner app answers with the customer's QR code
        // The pending scan request gets RESULT_OK with SCAN_RESULT C1, as the scanner would return
        // it.
        shadowOf(f).receiveResult(shadowOf(f).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "C1")); idle()
        val sorular = f.findViewById<ListView>(R.id.lvSorular_PZ)
        kadar { (sorular.adapter?.count ?: 0) == 3 }
        assertEquals("Ali Gıda", f.findViewById<TextView>(R.id.tvCariAdiZiyaret).text.toString())
        // Answers are typed into the rows built by getView for the first two questions; the photo
        // question gets the bitmap added next.
        listOf("Düzenli", "Yok").forEachIndexed { i, c -> sorular.adapter.getView(i, null, sorular).findViewById<TextView>(R.id.btEditCevap).setText(c) }
        f.findViewById<BtDocument>(R.id.bdSoruAdapter).imageList.add(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))   // the camera's picture
        f.findViewById<Button>(R.id.btnKaydet).performClick()
        kadar { f.isFinishing }
        val sb = alanlar(web("SELECT * FROM ZZ_PLASIYERZIYARETSB"), "CARI_KODU", "PROGRAM_KULLANICI_NO", "PLASIYER_KODU", "REC_NO", "MOB_UID")
        // The visit header keeps the customer, program user 7 and rep P1; REC_NO and MOB_UID are
        // kept to match against the answer rows.
        assertEquals(listOf("C1", "7", "P1"), sb.take(3))
        val resim = web("SELECT * FROM ATBLBELGE")
        assertEquals(listOf("C1", "ZZ_PLASIYERZIYARETHR"), alanlar(resim, "BAGLI_KEYVALUE", "BAGLI_TABLO"))
        // Text answers are stored as typed; the photo answer holds the image record's REC_NO in
        // brackets.
        assertEquals(listOf("Düzenli", "Yok", "(" + resim.FieldByName("REC_NO").AsString() + ")"), sutun("SELECT CEVAP FROM ZZ_PLASIYERZIYARETHR ORDER BY SORU_RECNO", "CEVAP"))
        // Each of the three answer rows points back to the header through both its record number
        // and MOB_UID.
        assertEquals(List(3) { sb[3] + "|" + sb[4] }, sutun("SELECT CONCAT(ZIYARETSB_RECNO, '|', MOB_UID) AS B FROM ZZ_PLASIYERZIYARETHR", "B"))
        // Saving finishes the screen and starts it again; the new instance lists the visit just
        // made.
        val z = ac(PlasiyerZiyaret::class.java, shadowOf(f).nextStartedActivity)
        kadar { z.findViewById<ListView>(R.id.lvCariHareket_PZ).adapter != null }
        val liste = satirlar(z.findViewById(R.id.lvCariHareket_PZ))
        assertTrue(liste.toString(), liste.single().containsAll(listOf("Ali Gıda", "C1")))
        dokun(z.findViewById(R.id.BtnCari_KodRehber))   // the next visit's customer looked up in the guide
        kadar { shadowOf(z).peekNextStartedActivity() != null }
        val r = Robolectric.buildActivity(com.obvatia.bitekmobil.Rehber::class.java, shadowOf(z).nextStartedActivity).setup().get()
        // The customer guide must show both customers before a row can be picked.
        kadar { r.grid.gridHazir && r.grid.RecordCount() == 2 }
        // The server's question types change while the guide is open, so the questions loaded for
        // the next customer have the photo question first.
        TestOturum.sunucu("UPDATE ZZ_PLASIYERZIYARETSORUSB SET CEVAP_TIPI = CASE REC_NO WHEN 1 THEN '5' ELSE '1' END")   // fault 399: the photo question comes first now
        r.Sec(r.grid.getRowByIndex(1)!!)
        // Picking row 1 selects customer C2 and reloads its three questions.
        kadar { z.findViewById<TextView>(R.id.tvCariAdiZiyaret).text.toString() == "Veli Ltd" && z.findViewById<ListView>(R.id.lvSorular_PZ).adapter?.count == 3 }
        val s2 = z.findViewById<ListView>(R.id.lvSorular_PZ)   // the photo question is saved with the photo, each other question with its answer
        listOf("Açık", "Var").forEachIndexed { i, c -> s2.adapter.getView(i, null, s2).findViewById<TextView>(R.id.btEditCevap).setText(c) }
        z.findViewById<BtDocument>(R.id.bdSoruAdapter).imageList.add(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        z.findViewById<Button>(R.id.btnKaydet).performClick()
        kadar { z.isFinishing }
        val resim2 = web("SELECT REC_NO FROM ATBLBELGE WHERE BAGLI_KEYVALUE = 'C2'").FieldByName("REC_NO").AsString()
        // For C2 the photo reference comes first in SORU_RECNO order, followed by the two text
        // answers.
        assertEquals(listOf("($resim2)", "Açık", "Var"), sutun("SELECT CEVAP FROM ZZ_PLASIYERZIYARETHR WHERE CARI_KODU = 'C2' ORDER BY SORU_RECNO", "CEVAP"))
    }

    /**
     * Location permissions are granted on the application, then GPS and network are enabled with a
     * position of accuracy 5 on each distinct LocationManager, the application's and, if given,
     * the activity's.
     */
    private fun konum(lat: Double, lng: Double, f: Activity? = null) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        for (lm in listOfNotNull(app, f).map { it.getSystemService(LocationManager::class.java) }.distinct()) for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(lm).setProviderEnabled(p, true); shadowOf(lm).simulateLocation(Location(p).apply { latitude = lat; longitude = lng; accuracy = 5f })
        }
    }
    /**
     * getMapAsync gets its callback only when idle runs; m!! throws if the map was not delivered
     * by then.
     */
    private fun harita(f: Activity): GoogleMap {
        var m: GoogleMap? = null
        ((f as android.support.v4.app.FragmentActivity).supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback { override fun onMapReady(googleMap: GoogleMap?) { m = googleMap } })
        idle(); return m!!
    }
    /**
     * R1: today, P1, customer 1, checked in at 39.9;32.8 with a note. R2: tomorrow, P1, customer
     * 2, still open. R3: today, P2, checked in.
     */
    private val rutPlan = "INSERT INTO TBLPLASIYERRUTPLANLAMA(PLASIYER_KODU, PLAN_KODU, TARIH, CARI_KODU_RECID, ACIKLAMA, DURUM, REC_LOCATION, PLASIYER_ACIKLAMA) VALUES" +
        "('P1', 'R1', CURRENT_DATE, 1, 'Tahsilat', 1, '39.9;32.8', 'Görüşüldü'), ('P1', 'R2', DATEADD(DAY, 1, CURRENT_DATE), 2, 'Sipariş', 0, NULL, NULL), ('P2', 'R3', CURRENT_DATE, 2, '', 1, '38.4;27.1', 'Can gitti')"

    // The route-plan location report, after a rep is picked, lists and maps that rep's checked-in plans
    @Test fun rutPlanKonumRaporu() {
        // The licence string is passed as given for this screen.
        TestOturum.baslat(plasiyer + rutPlan, lisans = "0;1;2;5;6")
        val f = menu("6181316121199255181821201612114121131", RutPlanKonumRaporu::class.java)
        f.findViewById<Button>(R.id.BtnPlasiyerRehber).performClick(); idle()
        rehberSec(f, "Ayşe")
        val lv = f.findViewById<ListView>(R.id.lvRutPlanKonum)
        kadar { (lv.adapter?.count ?: 0) == 1 }
        assertEquals("Ayşe", f.findViewById<TextView>(R.id.PLASIYER_ADI).text.toString())
        // Only R1 is listed for P1: R2 has no location. The item text starts with the customer's
        // name, a line break and the plan code, and ends with the rep's note.
        assertTrue(lv.adapter.getItem(0).toString(), lv.adapter.getItem(0).toString().let { it.startsWith("Ali Gıda\nR1") && it.endsWith("Görüşüldü") })
        val m = harita(f).markers.single()
        // The marker's position comes from R1's REC_LOCATION split at ';' into 39.9 and 32.8,
        // titled with the customer's name.
        assertEquals(listOf(39.9, 32.8, "Ali Gıda"), listOf(m.position!!.latitude, m.position!!.longitude, m.title))
    }

    // The salesperson location report lists the rep's CRM records with their latest process; the map shows both kinds of position, listening to the location once; a start date narrows the processes
    @Config(shadows = [GercekTabHost::class, GercekTabSpec::class]) @Test fun plasiyerKonumRapor() {
        // CRM records 5 and 7 belong to P1 and 6 to P2; only record 5 has a process, with its own
        // position.
        TestOturum.baslat(plasiyer + listOf("INSERT INTO TBLCRM_KAYIT(CRM_NO, KISI_ADI, KISI_SOYADI, ADRES_IL, TEMSILCI_KODU, KONUM) VALUES(5, 'Ece', 'Kaya', 'Ankara', 'P1', '39.9;32.8'), (6, 'Oya', 'Er', 'İzmir', 'P2', '38.4;27.1'), (7, 'Cem', 'Ak', 'Ankara', 'P1', '39.8;32.7')",
            "INSERT INTO TBLCRM_SRCSB(SUREC_TIPI, SUREC_ADI) VALUES(1, 'Ziyaret')",
            "INSERT INTO TBLCRM_SUREC(CRM_NO, SUREC_SORUMLU_SICILNO, SUREC_TIPI, SUREC_BAS_TARIH, SUREC_BAS_SAAT, REC_LOCATION) VALUES(5, 'P1', 1, '2024-05-02', '10:30', '39.95;32.85')"))
        // Called before the activity is built so permissions and a position are there when it
        // starts, and again with the activity for its own LocationManager.
        konum(39.0, 32.0)
        val f = ac(PlasiyerKonumRapor::class.java).also { konum(39.0, 32.0, it) }
        f.findViewById<BtEdit>(R.id.PLASIYER_KODU).setText("P1")
        dokun(f.findViewById(R.id.BtnRapor))
        val grid = f.findViewById<BtGrid>(R.id.GrdListe)
        kadar { grid.gridHazir && grid.RecordCount() == 2 && f.findViewById<Button>(R.id.BtnHarita).visibility == View.VISIBLE }
        // Waits until no live thread has a stack frame in a PlasiyerKonumRapor class, inner
        // classes included, so background work is over before the grid is read.
        fun bitti() { kadar { Thread.getAllStackTraces().none { (t, st) -> t.isAlive && st.any { it.className.startsWith("com.obvatia.atikerp.PlasiyerKonumRapor") } } }; idle() }
        bitti()
        // Row 0 is record 5 with its process: the person's full name, the rep, the process type,
        // and its date and time as dd.MM.yyyy HH:mm.
        assertEquals(listOf("Ece Kaya", "Ayşe", "Ziyaret", "02.05.2024 10:30"), listOf("CRM_ADI", "PLASIYER_ADI", "SUREC_TIPI", "TARIH").map { grid.getRowByIndex(0)!![it] })
        f.findViewById<Button>(R.id.BtnHarita).performClick(); idle()
        val m = harita(f)
        kadar { m.markers.size == 3 }
        // Three markers: the two CRM positions, titled with the person's name, and the process
        // position, titled with the rep and the process time.
        assertEquals(listOf("Ece Kaya", "Cem Ak", "Ayşe\n02.05.2024 10:30"), m.markers.map { it.title })
        val lm = shadowOf(f.getSystemService(LocationManager::class.java))
        // Exactly one network-provider listener is registered once the map is open; stopping the
        // activity must remove it.
        assertEquals(1, lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)
        ctl!!.pause().stop()
        assertEquals(0, lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)
        f.findViewById<BtEdit>(R.id.BASTAR).setText("03/05/2024"); dokun(f.findViewById(R.id.BtnRapor))   // a later start date leaves out the 2 May visit
        // Both records stay listed, but row 0 loses its process, so its TARIH is empty.
        kadar { grid.gridHazir && grid.RecordCount() == 2 && grid.getRowByIndex(0)!!["TARIH"] == "" }
        bitti()
    }

    // The rep's route plans listed; a double tap on an open plan checks in with the position and the note; a start date narrows the list
    @Test fun rutPlanlariKonumOnay() {
        // Only R1 and R2 are P1's plans, so the grid is expected to hold two rows.
        TestOturum.baslat(plasiyer + rutPlan)
        appInfo.userSettings.rec_PLASIYER_KODU = "P1"
        konum(40.1, 29.0)
        val f = ac(RutPlanlari::class.java).also { konum(40.1, 29.0, it) }
        val grid = f.findViewById<BtGrid>(R.id.GrdRutPlanlari)
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
        assertEquals(listOf("R1", "R2"), (0..1).map { grid.getRowByIndex(it)!!["PLAN_KODU"] })
        // Grid row 1 is R2, the open plan; tapping its cell opens the library's text-input dialog.
        satirTikla(grid, 1)
        kadar { ShadowDialog.getLatestDialog()?.findViewById<View>(BR.id.BtMesInput) != null }
        ShadowDialog.getLatestDialog().findViewById<BtEdit>(BR.id.BtMesInput).setText("Kapalıydı")
        dugme(BR.id.btnBtMesTamamInput)
        kadar { sayi("SELECT COUNT(*) AS ADET FROM TBLPLASIYERRUTPLANLAMA WHERE PLAN_KODU = 'R2' AND DURUM = 1") == 1 }
        // Check-in stores the simulated position as "40.1;29.0" together with the typed note.
        assertEquals(listOf("40.1;29.0", "Kapalıydı"), alanlar(web("SELECT * FROM TBLPLASIYERRUTPLANLAMA WHERE PLAN_KODU = 'R2'"), "REC_LOCATION", "PLASIYER_ACIKLAMA"))
        // The grid reloads after the check-in and shows R2 with DURUM 1.
        kadar { grid.gridHazir && grid.RecordCount() == 2 && grid.getRowByIndex(1)!!["DURUM"] == "1" }
        // Tomorrow is today's time plus 86400000 ms, one day, written as dd/MM/yyyy; with it as
        // start date only R2 is left.
        f.findViewById<BtEdit>(R.id.BAS_TARIH).setText(java.text.SimpleDateFormat("dd/MM/yyyy").format(java.util.Date(System.currentTimeMillis() + 86400000)))
        dokun(f.findViewById(R.id.BtnRapor))
        kadar { grid.gridHazir && grid.RecordCount() == 1 && grid.getRowByIndex(0)!!["PLAN_KODU"] == "R2" }
    }

    // Today's route plan of the rep
    @Test fun gunlukRutPlani() {
        TestOturum.baslat(plasiyer + rutPlan)
        appInfo.userSettings.rec_PLASIYER_KODU = "P1"
        val f = ac(GunlukRutPlani::class.java)
        val grid = f.findViewById<BtGrid>(R.id.GrdGunlukRutPlani)
        // Without a start date both of P1's plans are listed, today's and tomorrow's.
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
        f.findViewById<BtEdit>(R.id.BAS_TARIH).setText(java.text.SimpleDateFormat("dd/MM/yyyy").format(java.util.Date()))
        dokun(f.findViewById(R.id.BtnRapor))
        // With today as the start date, tomorrow's R2 drops out and R1 is left with its customer.
        kadar { grid.gridHazir && grid.RecordCount() == 1 }
        assertEquals(listOf("R1", "Ali Gıda"), listOf("PLAN_KODU", "CARI_ADI").map { grid.getRowByIndex(0)!![it] })
    }

    // Salesperson definitions: a known code fills the panel; save updates it, a new code is inserted, an empty one refused (local DB)
    @Test fun plasiyerKayit() {
        // TBLPLASIYERSB goes to the local copy; the screen reads and writes it there, and
        // yerelSatirlar reads it back at the end.
        TestOturum.baslat(plasiyer, listOf("TBLPLASIYERSB"))
        val f = ac(PlasiyerKayit::class.java)
        val grid = f.findViewById<BtGrid>(R.id.GrdPlasiyer); val kod = f.findViewById<BtEdit>(R.id.PLASIYER_KODU); val ad = f.findViewById<BtEdit>(R.id.PLASIYER_ADI)
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
        // Moving focus from the code field to the name field triggers the code lookup; known code
        // P2 fills the name.
        kod.requestFocus(); kod.setText("P2"); ad.requestFocus(); idle()
        assertEquals("Can", ad.BtDataText())
        ad.setText("Can Yılmaz"); kaydet(f.findViewById(R.id.BtnPlasiyerKayit))
        // P3 is not in the table, so the save inserts a new rep.
        kod.requestFocus(); kod.setText("P3"); ad.requestFocus(); idle(); ad.setText("Ece")
        kaydet(f.findViewById(R.id.BtnPlasiyerKayit))
        // An empty code is refused with a validation message and nothing is written.
        kod.requestFocus(); kod.setText(""); ad.requestFocus(); idle(); ad.setText("Boş"); kaydet(f.findViewById(R.id.BtnPlasiyerKayit))
        assertTrue(mesaj(), mesaj().contains("[Plasiyer Kodu] boş olamaz"))
        // The local table ends with P1 unchanged, P2 renamed and P3 added; no row was written for
        // the empty code.
        assertEquals(listOf(listOf("P1", "Ayşe"), listOf("P2", "Can Yılmaz"), listOf("P3", "Ece")), TestOturum.yerelSatirlar("SELECT PLASIYER_KODU, PLASIYER_ADI FROM TBLPLASIYERSB ORDER BY PLASIYER_KODU"))
    }
}
