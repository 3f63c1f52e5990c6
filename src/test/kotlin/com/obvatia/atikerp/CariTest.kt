/*
 * Runs the customer screens against a session seeded by TestOturum.baslat. tearDown ends that
 * session and clears MarketSatis.GlobalMarketPlasiyerBilgileri.globalMarketPlasiyerAdi. Helpers
 * make a bare activity appContext so the intents it starts can be caught, and open a screen only
 * after checking that the intent targets it. They also read list rows straight from adapters, and
 * search or long-press in the CariRehberList picker, waiting through kadar for a new adapter. The
 * tests cover the picker, the customer statement and invoice viewer, photo upload, the old list,
 * saving a location, several small screens and the picker's visibility rules.
 */
package com.obvatia.atikerp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtDocument
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.TestOturum.idle
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.atikerp.TestOturum.web
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

// Customer jobs from a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
class CariTest {
    /**
     * C1 has a 100 debit and a 30 credit, leaving the 70,00 balance the tests read; movements
     * refer to customers by CARI_KODU_RECID 1 and 2. C2 holds a stored place in KULL_S10, while C3
     * has none.
     */
    private val cariler = listOf("INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI, CARI_IL, CARI_TELEFON, KULL_S10) VALUES('C1', 'Ali Gıda', 'Ankara', '555', NULL), " +
            "('C2', 'Veli Ltd', 'İzmir', '', '38.41920;27.12870'), ('C3', 'Ayşe Market', 'Bursa', '', NULL)",
        "INSERT INTO TBLCARIISLEM(ISLEM_ADI, ISLEM_BELGE_TIPI) VALUES('Satış Faturası', 1), ('Tahsilat', 2)",
        "INSERT INTO TBLCARIHR(CARI_KODU_RECID, TARIH, BORC, ALACAK, BELGE_TIPI, BELGE_NO, EVRAK_NO) VALUES(1, '2024-03-01', 100, 0, 1, 'F1', 'E1'), " +
            "(1, '2024-03-05', 0, 30, 2, 'T1', 'E2'), (2, '2024-03-02', 0, 40, 2, 'T2', 'E3')")

    private val app get() = RuntimeEnvironment.getApplication()
    @After fun tearDown() { TestOturum.bitir(); MarketSatis.GlobalMarketPlasiyerBilgileri.globalMarketPlasiyerAdi = "" }

    /**
     * Making the bare activity appContext lets its shadow record the intent that MenuAc starts.
     */
    private fun ana(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { appContext = it }
    /**
     * The class check comes first, so a wrong intent fails clearly instead of building the screen;
     * idle then runs the screen's posted start-up work.
     */
    private inline fun <reified T : Activity> ac(i: Intent = Intent(appContext, T::class.java)): T {
        assertEquals(T::class.java.name, i.component?.className)
        return Robolectric.buildActivity(T::class.java, i).setup().get().also { idle() }
    }
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    /**
     * Joins the latest dialog's texts with "|"; with no dialog the null chain yields an empty
     * string.
     */
    private fun mesaj() = metinler(ShadowDialog.getLatestDialog()?.window?.decorView).joinToString("|")
    private fun tx(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Rows come from the adapter directly, so they can be read even though the ListView is never
     * laid out.
     */
    private fun satir(lv: ListView, i: Int) = lv.adapter.getView(i, null, lv)
    private fun adlar(lv: ListView) = (0 until lv.adapter.count).map { satir(lv, it).findViewById<TextView>(R.id.tvCariAdi).text.toString() }
    private fun sec(lv: ListView, i: Int) { lv.performItemClick(satir(lv, i), i, i.toLong()); idle() }
    /**
     * With no sinif, the picker uses the intent the caller last started; otherwise a fresh intent
     * sets gonderilenSinif and empty ustCari and ustCariAdi. Either way the helper waits until the
     * list has an adapter.
     */
    private fun rehber(caller: Activity, sinif: String? = null) = ac<CariRehberList>(if (sinif == null) shadowOf(caller).nextStartedActivity
        else Intent(caller, CariRehberList::class.java).putExtra("gonderilenSinif", sinif).putExtra("ustCari", "").putExtra("ustCariAdi", ""))
        .also { r -> kadar { r.findViewById<ListView>(R.id.lvCariListe).adapter != null } }
    /**
     * Focuses the search box, types and sends an Enter key-up. It then waits until the list holds
     * a different adapter object, since a search installs a new adapter.
     */
    private fun ara(r: CariRehberList, s: String) {
        val e = r.findViewById<BtEdit>(R.id.etArama); val eski = r.findViewById<ListView>(R.id.lvCariListe).adapter
        e.requestFocus(); shadowOf(r).setCurrentFocus(e); e.setText(s); e.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)); idle()
        kadar { r.findViewById<ListView>(R.id.lvCariListe).adapter !== eski }
    }
    /**
     * Calls the long-click listener directly and returns the list inside the popup dialog.
     */
    private fun uzunBas(lv: ListView, i: Int): ListView {
        lv.onItemLongClickListener.onItemLongClick(lv, satir(lv, i), i, i.toLong()); idle()
        return ShadowDialog.getLatestDialog().findViewById(R.id.listView)
    }
    /**
     * An 8 by 8 bitmap compressed to JPEG at quality 80; its bytes begin FF D8, which cariResim
     * checks on the server copy.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()

    // Picker from CariStokResim: sort, search, long-press popup, a tap hands the customer back; from MarketSatis: the branch's reps
    @Test fun cariRehberList() {
        // P3 opens only "(2)" in ACIK_SUBELER and never shows in the MarketPlasiyer list, while P1
        // and P2 both include "(0)".
        TestOturum.baslat(cariler + "INSERT INTO TBLPLASIYERSB(PLASIYER_KODU, PLASIYER_ADI, ACIK_SUBELER) VALUES('P1', 'Ahmet Plasiyer', '(0)'), ('P2', 'Mehmet Plasiyer', '(0)(1)'), ('P3', 'Şube İki', '(2)')",
            listOf("TBLCARISB"))
        // MenuAc, called with a menu code from the bare activity, starts CariStokResim.
        val f = ac<CariStokResim>(ana().let { MenuAc("7261261836363131"); shadowOf(it).nextStartedActivity })
        f.findViewById<View>(R.id.btnCariAra).performClick()
        val r = rehber(f)
        val lv = r.findViewById<ListView>(R.id.lvCariListe)
        // The default order is by CARI_ADI from A to Z: C1, C3, C2.
        assertEquals(listOf("Ali Gıda", "Ayşe Market", "Veli Ltd"), adlar(lv))
        // Clicks the radio button whose text is t and waits for the list's adapter to change.
        fun sirala(t: String) { val eski = lv.adapter; r.findViewById<ViewGroup>(R.id.rgSiralama).let { g -> (0 until g.childCount).map { g.getChildAt(it) as RadioButton }.first { it.text == t }.performClick() }; kadar { lv.adapter !== eski } }
        // "Artan" gives C2, C3, C1, the name order reversed, and "Cari Kod" orders the rows by
        // code.
        sirala("Artan"); assertEquals(listOf("Veli Ltd", "Ayşe Market", "Ali Gıda"), adlar(lv))
        sirala("Cari Kod"); assertEquals(listOf("Ali Gıda", "Veli Ltd", "Ayşe Market"), adlar(lv))
        // Searching "i" drops C3, whose name has no i, and keeps the code order chosen before.
        ara(r, "i")
        assertEquals(listOf("Ali Gıda", "Veli Ltd"), adlar(lv))
        // The popup heads with the name, " - " and the code, and shows the balance 100 - 30 =
        // 70,00.
        val popup = uzunBas(lv, 0)
        assertTrue(mesaj(), mesaj().contains("Ali Gıda - C1|Bakiye 70,00"))
        // Its first entry opens a message with the name and the city after ": ".
        sec(popup, 0)
        assertTrue(mesaj(), mesaj().contains("Ali Gıda") && mesaj().contains(": Ankara"))
        // A tap on a row closes the picker and fills CARI_ADI and CARI_KODU on CariStokResim.
        sec(lv, 0)
        assertTrue(r.isFinishing)
        kadar { tx(f, R.id.CARI_ADI) == "Ali Gıda" }
        assertEquals("C1", tx(f, R.id.CARI_KODU))
        val p = rehber(f, "MarketPlasiyer")
        assertEquals(View.GONE, p.findViewById<View>(R.id.rbArtan).visibility)
        val pl = p.findViewById<ListView>(R.id.lvCariListe)
        assertEquals(listOf("Ahmet Plasiyer", "Mehmet Plasiyer"), adlar(pl))
        ara(p, "Meh")
        sec(pl, 0)
        assertEquals("P2", MarketSatis.GlobalMarketPlasiyerBilgileri.globalMarketPlasiyerKodu)
        assertTrue(p.isFinishing)
    }

    // Long press "Cari Hareketleri" opens the statement (summary, movements); an invoice opens read-only in FatIrsBelgeIzle
    @Test fun cariHareket() {
        // The session user holds BELGE_SILME 'E', and invoice F1 of customer 1 carries one
        // TBLSTOKHR line.
        TestOturum.baslat(cariler + listOf("INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI) VALUES('ELMA', 'Elma Kg')",
            "INSERT INTO TBLSTOKBELGETIPSB(BELGE_TIPI, BELGE_ADI) VALUES(1, 'Satış Faturası')",
            "INSERT INTO TBLMOBKULYETKI(KULLANICI_NO, PARAM, VALUE_STR) VALUES(${TestOturum.KULLANICI}, 'BELGE_SILME', 'E')",
            "INSERT INTO TBLFATSB(BELGE_NO, BELGE_TIPI, EVRAK_NO, CARI_KODU_RECID, GENEL_TOPLAM, REC_DATE) VALUES('F1', 1, 'E1', 1, 100, '2024-03-01 10:00:00')",
            "INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, STOK_KODU_RECID, GCMIK, STOK_BF, STOK_NF, TARIH) VALUES('F1', 1, 1, 8, 12.5, 12.5, '2024-03-01')"), listOf("TBLCARISB"))
        val r = rehber(ana(), "carilerList")
        val popup = uzunBas(r.findViewById(R.id.lvCariListe), 0)
        sec(popup, 1)
        val h = ac<CariHareket>(shadowOf(r).nextStartedActivity)
        assertEquals("C1 - Ali Gıda", h.title.toString())
        val lv = h.findViewById<ListView>(R.id.lvCariHareket)
        // Waits for C1's two movements and for the balance text to be filled.
        kadar { (lv.adapter?.count ?: 0) == 2 && tx(h, R.id.tvCariBakiye2).isNotEmpty() }
        assertEquals("Borç Bakiye 70,00", listOf(R.id.tvCariBakiye2, R.id.tvCariBakiyeMiktar2).joinToString(" ") { tx(h, it) })
        // Row 0 starts nothing. Row 1, the F1 invoice, stores its number, type 1 and IptalEtme "H"
        // before starting FatIrsBelgeIzle.
        lv.performItemClick(null, 0, 0)
        assertNull(shadowOf(h).nextStartedActivity)
        lv.performItemClick(null, 1, 1)
        assertEquals(listOf("F1", "1", "H"), listOf("FatIrsBelgeNo", "FatIrsBelgeTipi", "IptalEtme").map { KayitliVeriString(it) })
        val b = ac<FatIrsBelgeIzle>(shadowOf(h).nextStartedActivity)
        val grid = b.findViewById<com.obvatia.BitekTools.BtGrid>(R.id.GrdKalem)
        kadar { grid.gridHazir && tx(b, R.id.lblTitle).isNotEmpty() && shadowOf(b).optionsMenu != null }
        // The title has three lines: document type name, document number and customer name.
        assertEquals("Satış Faturası\nF1\nAli Gıda", tx(b, R.id.lblTitle))
        assertEquals(1, grid.RecordCount())
        // The delete item stays hidden even though the user holds BELGE_SILME 'E'.
        assertFalse(shadowOf(b).optionsMenu.findItem(R.id.menu_sil).isVisible)
    }

    // Photos of a customer: the one on file loads, the camera adds one, "Aktar" writes both through ZZ_IMG
    @Test fun cariResim() {
        TestOturum.dosyaSaglayiciSifirla()
        // The JPEG goes in as upper-case hex text in BELGE_DOSYA, so C1 starts with one stored
        // picture at SIRA_NO 1.
        val hex = jpeg().joinToString("") { "%02X".format(it) }
        TestOturum.baslat(cariler + "INSERT INTO ATBLBELGE(BAGLI_KEYVALUE, BAGLI_TABLO, BELGE_DOSYA, SIRA_NO, SUBE_KODU) VALUES('C1', 'TBLCARISB', '$hex', 1, 0)", listOf("TBLCARISB"))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The camera permission and a capture handler are set up before btnAdd is touched.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "kamera"; name = "kamera.Cek" } })
        val f = ac<CariStokResim>(ana().let { MenuAc("7261261836363131"); shadowOf(it).nextStartedActivity })
        assertEquals("Cari Resim Ekle", f.title.toString())
        // Typing C1 and pressing btnKonumGetir loads the customer, filling CARI_ADI and the stored
        // picture.
        f.findViewById<BtEdit>(R.id.CARI_KODU).setText("C1"); f.findViewById<View>(R.id.btnKonumGetir).performClick(); idle()
        assertEquals("Ali Gıda", tx(f, R.id.CARI_ADI))
        val bd = f.findViewById<BtDocument>(R.id.bdCariStok)
        kadar { bd.ImageCount() == 1 }
        bd.findViewById<View>(com.obvatia.bitekmobil.R.id.btnAdd).performClick()
        val kamera = shadowOf(f).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kamera.action)
        // The photo is written where EXTRA_OUTPUT points, under SampleCariResim, before the result
        // is delivered.
        File(Environment.getExternalStorageDirectory(), "SampleCariResim/" + kamera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment).writeBytes(jpeg())
        shadowOf(f).receiveResult(kamera, Activity.RESULT_OK, null); idle()
        assertEquals(2, bd.ImageCount())
        f.findViewById<View>(R.id.BtnAktar).performClick()
        // kadar is given 30 here and waits for the completion toast after Aktar.
        kadar(30) { ShadowToast.getTextOfLatestToast() == "Aktarım Tamamlandı..." }
        // web reads the server copy: each picture is named code_SIRA_NO.jpg, and its hex text
        // starts FFD8.
        val q = web("SELECT SIRA_NO, BELGE_ADI, LEFT(BELGE_DOSYA, 4) AS BAS FROM ATBLBELGE WHERE BAGLI_TABLO = 'TBLCARISB' AND BAGLI_KEYVALUE = 'C1' ORDER BY SIRA_NO")
        assertEquals(listOf("1 C1_1.jpg FFD8", "2 C1_2.jpg FFD8"), (0 until q.RecordCount()).map { q.Write(it); listOf("SIRA_NO", "BELGE_ADI", "BAS").joinToString(" ") { c -> q.FieldByName(c).AsString() } })
    }

    // The old list hands over to the picker and closes; its own list searches TBLCARISB and opens the movements
    @Test fun cariler() {
        TestOturum.baslat(cariler, listOf("TBLCARISB"))
        val c = ac<Cariler>()
        // Cariler finishes at once and starts the picker with gonderilenSinif "carilerList", yet
        // its own list still holds all three rows and can be searched.
        assertTrue(c.isFinishing)
        assertEquals("carilerList", shadowOf(c).nextStartedActivity.getStringExtra("gonderilenSinif"))
        val lv = c.findViewById<ListView>(R.id.lvCariler)
        assertEquals(3, lv.adapter.count)
        c.findViewById<BtEdit>(R.id.edtCariAra).setText("Veli"); c.findViewById<BitekBt>(R.id.BtnAra).performClick(); idle()
        assertEquals(1, lv.adapter.count)
        lv.performItemClick(null, 0, 0)
        // A tap stores the code under Cariler_CARI_KODU and starts CariHareket.
        assertEquals("C2", KayitliVeriString("Cariler_CARI_KODU"))
        assertEquals(CariHareket::class.java.name, shadowOf(c).nextStartedActivity.component?.className)
    }

    // With no fix "Konum Kaydet" says so and stores nothing; the picked customer's saved place is shown on the map once location is allowed;
    // a never-located one opens with no place and "Konum Kaydet" stores the current fix in KULL_S10, later the map listener's newer one
    @Test fun cariKonumKayit() {
        TestOturum.baslat(cariler, listOf("TBLCARISB"))
        val lm = app.getSystemService(LocationManager::class.java)
        // The providers are on but no last-known position exists yet, so the first save shows
        // "Konum Bilgisi Alınamadı".
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { shadowOf(lm).setProviderEnabled(it, true) }
        val k0 = ac<CariKonumKayit>(Intent(ana(), CariKonumKayit::class.java))
        k0.findViewById<BtEdit>(R.id.CARI_KODU).setText("C3"); k0.findViewById<View>(R.id.btnKonumKaydet).performClick(); idle()
        assertTrue(mesaj(), mesaj().contains("Konum Bilgisi Alınamadı"))
        // A GPS position with accuracy 5 becomes the last known one before the second screen
        // opens.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.92077; longitude = 32.85411; accuracy = 5f })
        val k = ac<CariKonumKayit>(Intent(ana(), CariKonumKayit::class.java))
        k.findViewById<View>(R.id.BtnKODRehber).performClick()
        val r = rehber(k)
        // Index 2 in the default name order is C2, whose stored KULL_S10 appears in KONUM.
        sec(r.findViewById(R.id.lvCariListe), 2)
        kadar { tx(k, R.id.KONUM).isNotEmpty() }
        assertEquals(listOf("Veli Ltd", "C2", "38.41920;27.12870"), listOf(R.id.CARI_ADI, R.id.CARI_KODU, R.id.KONUM).map { tx(k, it) })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission is granted and the screen's callback is called with its last request code, as
        // the system would after the user allows it.
        k.onRequestPermissionsResult(shadowOf(k).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        var harita: GoogleMap? = null
        (k.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback { override fun onMapReady(googleMap: GoogleMap?) { harita = googleMap } })
        kadar { harita != null }
        assertEquals(listOf(38.4192 to 27.1287), harita!!.markers.map { it.position!!.latitude to it.position!!.longitude })
        k.findViewById<View>(R.id.BtnKODRehber).performClick()
        sec(rehber(k).findViewById(R.id.lvCariListe), 0)
        // C1 has no stored place, so KONUM is empty after picking it.
        kadar { tx(k, R.id.CARI_KODU) == "C1" && tx(k, R.id.KONUM).isEmpty() }
        // Saving uses the last known GPS position, written as "lat;lon" to KONUM and to KULL_S10
        // on the server.
        k.findViewById<View>(R.id.btnKonumKaydet).performClick()
        kadar { tx(k, R.id.KONUM) == "39.92077;32.85411" }
        assertEquals("39.92077;32.85411", web("SELECT KULL_S10 FROM TBLCARISB WHERE CARI_KODU = 'C1'").FieldByName("KULL_S10").AsString())
        // The screen keeps exactly one NETWORK_PROVIDER update listener.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)
        // The listener's newer network position is what the next save writes, even though its
        // accuracy of 50 is worse than 5.
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 40.12345; longitude = 33.23456; accuracy = 50f }); idle()
        k.findViewById<View>(R.id.btnKonumKaydet).performClick()
        kadar { tx(k, R.id.KONUM) == "40.12345;33.23456" }
    }

    // The stubs open and do their little: GL lookup SQL, empty screen, the only POS account filled in, stock guide page hosted
    @Test fun cariTaslaklari() {
        // Only B1 is open to "(1)" and fills the POS name; K1 and K2 both are, and the cash name
        // stays empty.
        TestOturum.baslat(listOf("INSERT INTO TBLBANKASB(BANKA_HESAP_KODU, BANKA_HESAP_ISIM, ACIK_GRUPLAR) VALUES('B1', 'Ziraat POS', '(1)'), ('B2', 'Başka', '(3)')",
            "INSERT INTO TBLKASASB(KASA_KODU, KASA_TANIMI, ACIK_GRUPLAR) VALUES('K1', 'Kasa 1', '(1)'), ('K2', 'Kasa 2', '(1)(2)')"), listOf("TBLBANKASB", "TBLKASASB"))
        val t = ac<CariTipleri>()
        assertTrue(t.findViewById<BitekBt>(R.id.BtnMUHASEBE_HESABIRehber).btSQL.contains("FROM TBLMUHSB"))
        assertFalse(ac<CariIslemEkrani>().isFinishing)
        val h = ac<com.obvatia.atikerp.hizliTahsilat.CariTahsilat>()
        assertEquals(listOf("Ziraat POS", ""), listOf(R.id.tvPosAdi, R.id.tvKasaAdi).map { tx(h, it) })
        val cr = ac<com.obvatia.atikerp.hizliFatura.cari.CariRehber>()
        assertTrue(cr.supportFragmentManager.findFragmentById(R.id.frameCariRehber) is com.obvatia.atikerp.hizliFatura.cari.stok.StokRehberFragment)
    }

    // Rules: a plain user sees unassigned and his own customers only; a quoted search; long press on a rep row opens the popup
    @Test fun rehberKurallari() {
        // CARI_PLASIYER_KODU covers NULL, "(7)", P1, P2 and empty. A user who is not super and has
        // code P1 sees every row but C4, sorted by name.
        TestOturum.baslat(listOf("INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI, CARI_PLASIYER_KODU) VALUES('C1', 'Boş', NULL), ('C2', 'Benim', '(7)'), " +
            "('C3', 'Plasiyerim', 'P1'), ('C4', 'Başkası', 'P2'), ('C5', 'O''Neil', '')"))
        appInfo.userSettings.apply { USUPER_USER = false; rec_PLASIYER_KODU = "P1" }
        val r = rehber(ana(), "carilerList")
        val lv = r.findViewById<ListView>(R.id.lvCariListe)
        assertEquals(listOf("Benim", "Boş", "O'Neil", "Plasiyerim"), adlar(lv))
        // A search containing a single quote finds C5 alone.
        ara(r, "O'N")
        assertEquals(listOf("O'Neil"), adlar(lv))
        // TestOturum.sunucu adds the TBLPLASIYERSB row for P1 after the session has started.
        TestOturum.sunucu("INSERT INTO TBLPLASIYERSB(PLASIYER_KODU, PLASIYER_ADI, ACIK_SUBELER) VALUES('P1', 'Ahmet Plasiyer', '(0)')")
        val p = rehber(r, "MarketPlasiyer")
        val popup = uzunBas(p.findViewById(R.id.lvCariListe), 0)
        // The popup heads the P1 row with its name, " - " and the code.
        assertTrue(mesaj(), mesaj().contains("Ahmet Plasiyer - P1"))
        // Its second entry starts no activity for this row.
        sec(popup, 1)
        assertNull(shadowOf(p).nextStartedActivity)
    }
}
