/*
 * Exercises login, company and branch choice, the main menu and the data screen's jobs under
 * Robolectric against a session TestOturum seeds. Service rows are added with sunucu, with logins,
 * companies and devices in the "BITEK" database. They are read back with web, and local rows are
 * read and written with yerelSatirlar and ExecuteSQL. ac builds any screen from a plain intent and
 * idles; girisYap drives Giris; belgeler seeds local invoices for the transfer and report tests.
 * evet and ayar click through the confirmation dialog and the settings dialog, and tearDown ends
 * the session after every test.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import androidx.test.platform.app.InstrumentationRegistry
import com.obvatia.atikerp.adapters.MenuButonData
import android.widget.TextView
import com.obvatia.atikerp.TestOturum.idle
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.atikerp.TestOturum.sunucu
import com.obvatia.atikerp.TestOturum.web
import com.obvatia.bitekmobil.AyoEncodeUser
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.ExecuteSQL
import com.obvatia.atikerp.TestOturum.yerelSatirlar
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import java.time.Duration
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

// Login, company choice, main menu and the data jobs of the menu from a seeded licensed state
@RunWith(RobolectricTestRunner::class)
class GirisMenuTest {
    @After fun tearDown() = TestOturum.bitir()

    /**
     * Touch mode is set before the screen is built; the activity gets an explicit intent on
     * appContext, and idle lets the work it posts during creation run.
     */
    private inline fun <reified T : Activity> ac(): T = InstrumentationRegistry.getInstrumentation().setInTouchMode(true).let { Robolectric.buildActivity(T::class.java, Intent(appContext, T::class.java)).setup().get().also { idle() } }
    /**
     * Gathers the texts of every TextView under v in child order; other or null views give
     * nothing.
     */
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    private fun mesaj() = metinler(ShadowDialog.getLatestDialog()?.window?.decorView).joinToString("|")
    /**
     * Adds user 7 with name and password stored in their AyoEncodeUser form, which is what a
     * correct login must match; group 2 with ROL_SEVIYE 'H' later reads back as not a super user.
     */
    private fun kullanici() = sunucu("INSERT INTO TBLLOGINMAS(KULLANICI_NO, KULLANICI_ISIM, KULLANICI_SIFRE, GRUP_KODU, ROL_SEVIYE) VALUES(7, '${AyoEncodeUser("veli")}', '${AyoEncodeUser("s3cr")}', 2, 'H')", db = "BITEK")
    private fun girisYap(ad: String, sifre: String): Giris {
        // Both permissions are held before Giris is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val g = ac<Giris>()
        g.findViewById<EditText>(R.id.KULLANICI_ADI).setText(ad); g.findViewById<EditText>(R.id.KULLANICI_SIFRE).setText(sifre)
        // Runs the work the screen scheduled within its first second before the login button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        g.findViewById<View>(R.id.btnGiris).performClick(); idle()
        return g
    }

    // Login against the replacement's TBLLOGINMAS; the user is stored, the device bound, SirketSube opens; a wrong password is refused
    @Test fun giris() {
        TestOturum.baslat(); kullanici()
        val h = girisYap("veli", "yanlis")
        // The refusal toast comes asynchronously, so the test waits for any toast first.
        kadar { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Kullanıcı Adı ya da Şifre Hatalı", ShadowToast.getTextOfLatestToast())
        // A refused login starts no screen.
        assertNull(shadowOf(h).peekNextStartedActivity())
        val g = girisYap("veli", "s3cr")
        kadar { shadowOf(g).peekNextStartedActivity() != null }
        assertEquals(SirketSube::class.java.name, shadowOf(g).nextStartedActivity.component!!.className)
        // A successful login stores the name, number and group under these keys.
        assertEquals(listOf("veli", "7", "2"), listOf("KullaniciAdi", "KullaniciNo", "GrupKodu").map { KayitliVeriString(it) })
        assertEquals(7, appInfo.appUserID); assertFalse(appInfo.userSettings.USUPER_USER)
        // The login binds this device by writing an approved row for user 7.
        assertEquals("E", web("SELECT ONAY FROM TBLMOBAKTIFCIHAZ WHERE KULL_NO = 7", "BITEK").getFieldByName("ONAY"))
    }

    // A user whose approved device is another one is stopped with the message
    @Test fun girisBaskaCihaz() {
        TestOturum.baslat(); kullanici()
        // An approved device row with another key already exists for the user, so this device must
        // be refused.
        sunucu("INSERT INTO TBLMOBAKTIFCIHAZ(KULL_NO, KULL_ADI, ANDROID_KEY, ONAY) VALUES(7, 'veli', 'baska-cihaz', 'E')", db = "BITEK")
        val g = girisYap("veli", "s3cr")
        kadar { mesaj().contains("farklı bir cihaza") }
        // The refusal is a message dialog, and no screen is started.
        assertNull(shadowOf(g).peekNextStartedActivity())
    }

    // Company choice (two companies of the year), first download of the local DB from the tables TBLMOBTABLENAME lists, then the main menu;
    // the reset flag (VT_Sifirla) is cleared once the company list is read, so the local databases are deleted on one start only
    @Test fun sirketSecimiIlkYukleme() {
        // TBLMOBTABLENAME lists four tables for the first download; the service holds two stock
        // rows and one customer row.
        TestOturum.baslat(listOf("INSERT INTO TBLMOBTABLENAME(TABLO_ADI, AKTARIM) VALUES('TBLSTOKSB', 0), ('TBLCARISB', 0), ('ATBLPROGPRMS', 0), ('TBLPLASIYERSB', 0)",
            "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI) VALUES('ELMA', 'Elma Kg'), ('ARMUT', 'Armut Kg')", "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda')"))
        sunucu("INSERT INTO TBLSIRKETSB(SIRKET, DBYIL, PROGRAM_KODU) VALUES('DIGER', '2024', 1), ('TESTAS', '2024', 1)", db = "BITEK")
        // An empty last-update key means the company has never been downloaded, and the reset flag
        // asks for the local databases to be deleted.
        VeriKaydetString("", "Son_DB_Guncelleme_${TestOturum.SIRKET}"); com.obvatia.bitekmobil.VeriKaydetBool(true, "VT_Sifirla")
        val s = ac<SirketSube>()
        val lv = s.findViewById<ListView>(R.id.lvSirketListe)
        kadar { (lv.adapter?.count ?: 0) == 2 }
        // The flag is already cleared once the list is shown, so a later start deletes nothing.
        assertFalse(com.obvatia.bitekmobil.KayitliVeriBool("VT_Sifirla"))
        // Clicks the row whose item equals the session's company, wherever it sits in the list.
        lv.performItemClick(null, (0 until lv.adapter.count).first { lv.adapter.getItem(it) == TestOturum.SIRKET }, 0)
        kadar(90) { shadowOf(s).peekNextStartedActivity() != null }
        assertEquals(AnaMenu::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        assertEquals(listOf(listOf("ARMUT", "Armut Kg"), listOf("ELMA", "Elma Kg")), yerelSatirlar("SELECT STOK_KODU, STOK_ADI FROM TBLSTOKSB ORDER BY STOK_KODU"))
        assertEquals(listOf(listOf("C1", "Ali Gıda")), yerelSatirlar("SELECT CARI_KODU, CARI_ADI FROM TBLCARISB"))
        // A finished download stores its last-update key.
        assertTrue(KayitliVeriString("Son_DB_Guncelleme_${TestOturum.SIRKET}").isNotEmpty())
    }

    // A branch-based company (SUBELI_SISTEM 'E'): a restricted user is offered only his branches (ACIK_SUBELER) and reaches the menu on the chosen one;
    // another restricted user without an ACIK_SUBELER row is then offered all branches, not the first user's stored ones
    @Test fun subeSecimi() {
        // Turns on the branch system with three branches; user 7's ACIK_SUBELER holds two entries
        // in the form "name (code)" separated by ';'.
        TestOturum.baslat(listOf("INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, SUBE_KODU) VALUES(1, 'PROGPARAM', 'SUBELI_SISTEM', 'E', 0)",
            "INSERT INTO TBLSUBELER(SUBE_KODU, SUBE_ADI) VALUES(1, 'Merkez'), (2, 'Ankara'), (3, 'İzmir')",
            "INSERT INTO TBLMOBKULYETKI(KULLANICI_NO, PARAM, SUBE_KODU, VALUE_STR) VALUES(7, 'ACIK_SUBELER', 0, 'Merkez (1);İzmir (3)')"), listOf("ATBLPROGPRMS", "TBLSUBELER"))
        // Both user 7 and user 8 are linked to the company.
        sunucu("INSERT INTO TBLSIRKETSB(SIRKET, DBYIL, PROGRAM_KODU) VALUES('TESTAS', '2024', 1)", "INSERT INTO TBLLOGINDBS(KULLANICI_DB, KULLANICI_NO) VALUES('TESTAS', 7), ('TESTAS', 8)", db = "BITEK")
        // A non-admin user is limited to his own branches.
        com.obvatia.bitekmobil.VeriKaydetBool(false, "KullaniciAdmin")
        val s = ac<SirketSube>()
        kadar { ShadowDialog.getLatestDialog()?.findViewById<ListView>(R.id.lvSubeler) != null }
        val lv = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.lvSubeler)
        assertEquals(listOf("Merkez (1)", "İzmir (3)"), (0 until lv.adapter.count).map { lv.adapter.getItem(it) })
        // Position 1 is "İzmir (3)", so the branch code becomes 3 and the entry text is stored as
        // AppSube.
        lv.performItemClick(null, 1, 1)
        assertEquals(AnaMenu::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        assertEquals(listOf(3, "İzmir (3)"), listOf(appInfo.appSube_Kodu, KayitliVeriString("AppSube")))
        // User 8 has no ACIK_SUBELER row; reopening must offer all three branches and not reuse
        // user 7's stored choice.
        VeriKaydetString("8", "KullaniciNo")
        ac<SirketSube>()
        kadar { ShadowDialog.getLatestDialog()?.findViewById<ListView>(R.id.lvSubeler)?.adapter?.count == 3 }
    }

    /**
     * User 7 has full control on Menu B, 'H' on Menu A and no row for Menu C.
     */
    private val menuler = listOf("INSERT INTO TBLMENUSB(MENU_NO, MENU_ADI, PROGRAM_KODU) VALUES('618136120497518', 'Menu A', 1), ('6181311119191912513818', 'Menu B', 1), ('999', 'Menu C', 1)",
        "INSERT INTO TBLKULLYETKI(KULLANICI_NO, MENU_NO, FULL_CONTROL) VALUES(7, '6181311119191912513818', 'E'), (7, '618136120497518', 'H')")
    private val menuTablolari = listOf("TBLMENUSB", "TBLKULLYETKI", "TBLMOBANAMENUDIZAYN", "ATBLPROGPRMS", "TBLMOBKULYETKI", "TBLPLASIYERSB")
    /**
     * Returns the tile captions in adapter order.
     */
    private fun anaMenu(): List<String> {
        val m = ac<AnaMenu>()
        val g = m.findViewById<GridView>(R.id.grdAnaMenu)
        kadar { g.adapter != null }
        return (0 until g.adapter.count).map { (g.adapter.getItem(it) as MenuButonData).caption }
    }

    // The main menu shows the licensed menus (licence string), a plain user only the permitted ones; the data button opens the refresh screen (MenuAc)
    @Test fun anaMenuLisansVeYetki() {
        TestOturum.baslat(menuler, menuTablolari, lisans = "0")
        // With licence "0" only Menu A is licensed; the data tile always comes last.
        assertEquals(listOf("Menu A", "Veri İşlemleri"), anaMenu())
        // The session is ended and started again to change the licence.
        TestOturum.bitir(); TestOturum.baslat(menuler, menuTablolari, lisans = "0;1")
        // The shown order, B before A, is not the insertion order.
        assertEquals(listOf("Menu B", "Menu A", "Veri İşlemleri"), anaMenu())
        // Affects the next AnaMenu built; as a plain user only Menu B, with full control, remains.
        appInfo.userSettings.USUPER_USER = false
        val m = ac<AnaMenu>()
        val g = m.findViewById<GridView>(R.id.grdAnaMenu)
        kadar { g.adapter != null }
        assertEquals(listOf("Menu B", "Veri İşlemleri"), (0 until g.adapter.count).map { (g.adapter.getItem(it) as MenuButonData).caption })
        // Builds the last tile's view and clicks its button, since the grid itself holds no
        // laid-out children to click.
        g.adapter.getView(g.adapter.count - 1, null, g).findViewById<View>(R.id.btnClick).performClick(); idle()
        assertEquals(VeriTabaniSecimliSenkron::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
    }

    // "Stok" refresh replaces the local stock table from the service (TBLMOBTABLENAME, column list, PrgProc_MobInsertGen)
    @Test fun tabloYenile() {
        // Local ELMA starts at price 10; the service then gets ELMA at 12.5 and a new ARMUT at 20.
        TestOturum.baslat(listOf("INSERT INTO TBLMOBTABLENAME(TABLO_ADI, AKTARIM) VALUES('TBLSTOKSB', 0)",
            "INSERT INTO TBLMOBTABLECOLUMN(TABLO_ADI, KOLON_ADI, SIRA) VALUES('TBLSTOKSB', 'STOK_KODU', 1), ('TBLSTOKSB', 'STOK_ADI', 2), ('TBLSTOKSB', 'SATIS_FIYAT1', 3)", "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI, SATIS_FIYAT1) VALUES('ELMA', 'Elma Kg', 10)"), listOf("TBLSTOKSB"))
        sunucu("UPDATE TBLSTOKSB SET SATIS_FIYAT1 = 12.5", "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI, SATIS_FIYAT1) VALUES('ARMUT', 'Armut Kg', 20)")
        val v = ac<VeriTabaniSecimliSenkron>()
        v.findViewById<View>(R.id.btnStokGuncelle).performClick()
        // The refresh runs in the background and ends with a toast containing "Tamamlandı".
        kadar(60) { ShadowToast.getTextOfLatestToast()?.contains("Tamamlandı") == true }
        // The local table now mirrors the service: the changed price and the new row.
        assertEquals(listOf(listOf("ARMUT", "20"), listOf("ELMA", "12.5")), yerelSatirlar("SELECT STOK_KODU, SATIS_FIYAT1 FROM TBLSTOKSB ORDER BY STOK_KODU"))
    }

    /**
     * kolonlar("T", "A", "B") yields ... VALUES ('T', 'A', 0), ('T', 'B', 1).
     */
    private fun kolonlar(t: String, vararg k: String) = "INSERT INTO TBLMOBTABLECOLUMN(TABLO_ADI, KOLON_ADI, SIRA) VALUES " + k.mapIndexed { i, c -> "('$t', '$c', $i)" }.joinToString()
    private fun belgeler(tarih: Boolean = false) {
        // With tarih set, the header also registers TARIH and GENEL_TOPLAM for the report.
        TestOturum.baslat(listOf(kolonlar("TBLFATSB", *listOf("BELGE_NO", "BELGE_TIPI", "CARI_KODU_RECID").plus(if (tarih) listOf("TARIH", "GENEL_TOPLAM") else emptyList()).toTypedArray()), kolonlar("TBLSTOKHR", "BELGE_NO", "BELGE_TIPI", "GCMIK", "STOK_BF"),
            kolonlar("TBLCARISB", "REC_NO", "CARI_KODU", "CARI_ADI"), "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda')"), listOf("TBLFATSB", "TBLSTOKHR", "TBLCARISB"))
        // M1 is marked for transfer (AKTAR_KONTROL 1) and M2 is not; neither has been sent.
        ExecuteSQL("INSERT INTO TBLFATSB(BELGE_NO, BELGE_TIPI, CARI_KODU_RECID, MOBIL_FLAG, AKTAR_KONTROL, ATIKSE_KAYIT, AKTARILDI) VALUES('M1', 1, 1, 1, 1, 0, 0), ('M2', 1, 1, 1, 0, 0, 0)")
        // Gives both headers one TARIH value in the text form the report reads.
        if (tarih) ExecuteSQL("UPDATE TBLFATSB SET TARIH = '03.01.2024'")
        // M1's one line is 2 × 12.5 = 25.
        ExecuteSQL("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, GCMIK, STOK_BF, MOBIL_FLAG, AKTAR_KONTROL, ATIKSE_KAYIT, AKTARILDI) VALUES('M1', 1, 2, 12.5, 1, 1, 0, 0)")
    }

    // "Belgeleri Aktar" sends the documents marked for transfer (header and lines) to the service and marks them sent; the unmarked one stays
    @Test fun belgeleriAktar() {
        belgeler()
        val v = ac<VeriTabaniSecimliSenkron>()
        v.findViewById<View>(R.id.btnBelgeleriAktar).performClick(); idle()
        evet()
        // Only M1 and its line become AKTARILDI 1; M2 keeps 0.
        kadar(30) { yerelSatirlar("SELECT BELGE_NO FROM TBLFATSB WHERE AKTARILDI = 1") == listOf(listOf("M1")) && yerelSatirlar("SELECT AKTARILDI FROM TBLSTOKHR") == listOf(listOf("1")) }
        val f = web("SELECT BELGE_NO, BELGE_TIPI FROM TBLFATSB")
        // The service holds exactly one header, M1.
        assertEquals(listOf(1, "M1"), listOf(f.RecordCount(), f.getFieldByName("BELGE_NO")))
        val h = web("SELECT BELGE_NO, GCMIK FROM TBLSTOKHR")
        assertEquals(listOf(1, "M1", 2.0), listOf(h.RecordCount(), h.getFieldByName("BELGE_NO"), h.FieldByName("GCMIK").AsFloat()))
    }

    // The local documents report lists the device's invoices with customer and total; a tap reopens the document in its screen
    @Test fun lokalBelgeler() {
        belgeler(true)
        val b = ac<MobLokalBelgeler>()
        val lv = b.findViewById<ListView>(R.id.lvBelgeler)
        kadar { lv.adapter != null }
        // Both M1 and M2 are listed, whatever their transfer mark.
        assertEquals(2, lv.adapter.count)
        val satir = metinler(lv.adapter.getView(0, null, lv)).joinToString("|")
        // The 25 equals M1's one line, 2 × 12.5.
        assertTrue(satir, listOf("Ali Gıda", "C1", "Satış Faturası", "1 Mart", "25").all { satir.contains(it) })
        lv.performItemClick(null, 0, 0)
        assertEquals(Fatura::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        // The tap stores the chosen document number under LokalBelgeSecimBelgeNo.
        assertEquals("M1", KayitliVeriString("LokalBelgeSecimBelgeNo"))
    }

    /**
     * Confirms the latest message dialog with its Evet button and idles.
     */
    private fun evet() { ShadowDialog.getLatestDialog().findViewById<View>(com.obvatia.bitekmobil.R.id.btnBtMesEvet).performClick(); idle() }
    /**
     * Opens the settings dialog from the options menu, then clicks the row with the given id.
     */
    private fun ayar(m: AnaMenu, id: Int) { shadowOf(m).clickMenuItem(R.id.menu_ayarlar); idle(); ShadowDialog.getLatestDialog().findViewById<View>(id).performClick(); idle() }

    // Main menu settings: switch user returns to Giris; clearing the company DB (two confirmations) deletes the local DB and returns to SirketSube
    @Test fun kullaniciDegistirVeritabaniTemizle() {
        TestOturum.baslat(menuler, menuTablolari)
        val m = ac<AnaMenu>()
        // Switching user asks once before returning to Giris.
        ayar(m, R.id.llKul); evet()
        assertEquals(Giris::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
        val m2 = ac<AnaMenu>()
        // Clearing the company database needs two confirmations.
        ayar(m2, R.id.llVeri); evet(); evet()
        assertEquals(SirketSube::class.java.name, shadowOf(m2).nextStartedActivity.component!!.className)
        // The local database file of the company is deleted and the last-update key is emptied.
        assertFalse(appContext!!.getDatabasePath(TestOturum.SIRKET).exists())
        assertEquals("", KayitliVeriString("Son_DB_Guncelleme_${TestOturum.SIRKET}"))
    }

    // The automatic reset flag of the user (OTOMATIK_DB_SIFIRLAMA) clears the local DB on entering the menu, once
    @Test fun otomatikSifirlama() {
        // Sets user 7's automatic reset flag to 'E' on the service.
        TestOturum.baslat(menuler + "INSERT INTO TBLMOBKULYETKI(KULLANICI_NO, PARAM, SUBE_KODU, VALUE_STR) VALUES(7, 'OTOMATIK_DB_SIFIRLAMA', 0, 'E')", menuTablolari)
        val m = ac<AnaMenu>()
        assertEquals("Veri Tabanı Sıfırlama Aktif Halde", ShadowToast.getTextOfLatestToast())
        assertEquals(SirketSube::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
        assertEquals("", KayitliVeriString("Son_DB_Guncelleme_${TestOturum.SIRKET}"))
        // The menu sets the service flag back to 'H', so the reset runs on one entry only.
        assertEquals("H", web("SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM = 'OTOMATIK_DB_SIFIRLAMA'").getFieldByName("VALUE_STR"))
    }

    // Reset deletes the local DB and installs it again from the service
    @Test fun veritabaniSifirlaKur() {
        TestOturum.baslat(listOf("INSERT INTO TBLMOBTABLENAME(TABLO_ADI, AKTARIM) VALUES('TBLSTOKSB', 0)", "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI) VALUES('ELMA', 'Elma Kg')"), listOf("TBLSTOKSB"))
        // A row that exists only locally; the reinstall must drop it.
        ExecuteSQL("INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI) VALUES('YEREL', 'x')")
        val v = ac<VeriTabaniSecimliSenkron>()
        v.findViewById<View>(R.id.btnVeriTabaniSifirla).performClick(); idle(); evet()
        // The reinstall ends by storing the last-update key again.
        kadar(90) { KayitliVeriString("Son_DB_Guncelleme_${TestOturum.SIRKET}").isNotEmpty() }
        assertEquals(listOf(listOf("ELMA")), yerelSatirlar("SELECT STOK_KODU FROM TBLSTOKSB"))
    }
}
