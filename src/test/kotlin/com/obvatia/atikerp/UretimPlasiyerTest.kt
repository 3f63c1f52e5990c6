package com.obvatia.atikerp

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.atikerp.TestOturum.web
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Lets TabHost run its own code (the default shadow keeps no tab views)
@Implements(android.widget.TabHost::class) class GercekTabHost : org.robolectric.shadows.ShadowViewGroup()
@Implements(android.widget.TabHost.TabSpec::class) class GercekTabSpec

// Production and field-rep jobs (issues 12, 13) opened from their menu numbers in a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
class UretimPlasiyerTest {
    private val plasiyer = listOf("INSERT INTO TBLPLASIYERSB(PLASIYER_KODU, PLASIYER_ADI, PROGRAM_KULLANICI_NO) VALUES('P1', 'Ayşe', 7), ('P2', 'Can', 8)",
        "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda'), ('C2', 'Veli Ltd')")

    @After fun tearDown() = TestOturum.bitir()

    private fun <T : Activity> menu(no: String, c: Class<T>): T {
        val ana = Robolectric.buildActivity(Activity::class.java).setup().get()
        com.obvatia.bitekmobil.appContext = ana; MenuAc(no)
        val i = shadowOf(ana).nextStartedActivity
        assertEquals(c.name, i.component!!.className)
        return Robolectric.buildActivity(c, i).setup().get().also { TestOturum.idle() }
    }
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    private fun mesaj() = metinler(ShadowDialog.getLatestDialog()?.window?.decorView).joinToString("|")
    private fun satirlar(lv: ListView) = (0 until lv.adapter.count).map { metinler(lv.adapter.getView(it, null, lv)).filter { s -> s.isNotBlank() } }

    // 61: daily summary lists today's totals per movement type of the user's reps from PrgProc_MobPlasiyerGunRaporu
    @Test fun gunlukOzet() {
        TestOturum.baslat(plasiyer + listOf("INSERT INTO TBLCARIISLEM(ISLEM_ADI, ISLEM_BELGE_TIPI) VALUES('Satış Faturası', 1), ('Tahsilat', 2)",
            "INSERT INTO TBLCARIHR(CARI_KODU_RECID, TARIH, BORC, ALACAK, BELGE_TIPI, PLASIYER_KODU, SUBE_KODU) VALUES(1, CURRENT_TIMESTAMP, 100, 0, 1, 'P1', 0), " +
                "(2, CURRENT_TIMESTAMP, 50, 0, 1, 'P1', 0), (1, CURRENT_TIMESTAMP, 0, 30, 2, 'P1', 0), (1, CURRENT_TIMESTAMP, 70, 0, 1, 'P2', 0), (1, DATEADD(DAY, -1, CURRENT_TIMESTAMP), 9, 0, 1, 'P1', 0)"))
        val f = menu("7261261836363127", PlasiyerBakiyeRaporu::class.java)
        val s = satirlar(f.findViewById(R.id.lvPlasiyerGunlukSatislar2))
        assertEquals(s.toString(), 2, s.size)
        assertTrue(s.toString(), s[0].contains("Satış Faturası") && s[0].any { it.startsWith("150") } && s[1].contains("Tahsilat") && s[1].any { it.startsWith("30") })
    }

    // 58: a survey with a blank answer is refused and nothing is written; answered in full it is saved and shown completed
    @Config(shadows = [GercekTabHost::class, GercekTabSpec::class]) @Test fun denetimBosCevapReddi() {
        TestOturum.baslat(plasiyer + listOf("INSERT INTO ZZ_TBLANKETSB(ANKET_KODU, ANKET_ADI) VALUES('A1', 'Mağaza Denetimi')",
            "INSERT INTO ZZ_TBLANKETSORUHR(ANKET_KODU_RECID, SIRA, SORU_ACIKLAMA, CEVAP_TIPI) VALUES(1, 1, 'Raf düzeni?', '1'), (1, 2, 'Stok durumu?', '1')",
            "INSERT INTO ZZ_TBLANKETATAMA(ANKET_KODU_RECID, CARI_KODU_RECID, PLASIYER_KODU, ACIKLAMA, TARIH, ONAY) VALUES(1, 1, 'P1', 'Mayıs', '2024-05-01', '0'), (1, 2, 'P2', '', '2024-05-01', '0')"))
        val f = menu("7261261836363034", PlasiyerDenetim::class.java)
        val liste = f.findViewById<ListView>(R.id.lvCariHareket)
        assertEquals(1, liste.adapter.count)
        assertTrue(metinler(liste.adapter.getView(0, null, liste)).toString(), metinler(liste.adapter.getView(0, null, liste)).containsAll(listOf("Mağaza Denetimi", "Ali Gıda")))
        liste.performItemClick(null, 0, 0); TestOturum.idle()
        val sorular = f.findViewById<ListView>(R.id.lvSorular)
        assertEquals(2, sorular.adapter.count)
        fun cevapla(i: Int, s: String) = sorular.adapter.getView(i, null, sorular).findViewById<TextView>(R.id.btEditCevap).setText(s)
        cevapla(0, "Düzenli")
        f.findViewById<Button>(R.id.btnKaydet).performClick()
        kadar { mesaj().contains("Cevaplanmamış Sorular") }
        assertTrue(mesaj(), mesaj().trimEnd('|').endsWith("Boş Bırakılmış Sorular\n2") || mesaj().contains("Sorular\n2"))
        assertEquals(0, web("SELECT COUNT(*) AS ADET FROM ZZ_TBLANKETCEVAPHR").FieldByName("ADET").AsInteger())
        cevapla(1, "Yeterli")
        f.findViewById<Button>(R.id.btnKaydet).performClick()
        kadar { web("SELECT COUNT(*) AS ADET FROM ZZ_TBLANKETCEVAPHR").FieldByName("ADET").AsInteger() == 2 }
        val q = web("SELECT R.SORU_CEVAP, A.ONAY FROM ZZ_TBLANKETCEVAPHR R JOIN ZZ_TBLANKETATAMA A ON A.REC_NO = R.ATAMA_KODU_RECID ORDER BY R.SORU_KODU_RECID")
        assertEquals(listOf("Düzenli", "0"), listOf(q.FieldByName("SORU_CEVAP").AsString(), q.FieldByName("ONAY").AsString()))
        f.findViewById<Button>(R.id.btnTamamlanmis).performClick()
        kadar { liste.adapter.count == 1 && f.findViewById<View>(R.id.lvCariHareket).visibility == View.VISIBLE }
    }

    // 55: a production document picked from its guide shows issue, receipt and the balance; "Fire Aktar" posts the balance as scrap
    @Test fun uretimRaporuVeFire() {
        TestOturum.baslat(listOf("INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI) VALUES('UN', 'Un'), ('EKMEK', 'Ekmek')",
            "INSERT INTO TBLURTURETIMSONUSB(BELGE_NO, ACIKLAMA, REC_USERID) VALUES('US0MOB0070001', 'Sabah', 7), ('US0MOB0080001', '', 8)",
            "INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, STOK_KODU_RECID, GCMIK, GC_ISLEM) VALUES('US0MOB0070001', 60, 1, 10, '-1'), ('US0MOB0070001', 61, 2, 7.5, '1')"))
        val f = menu("7261261836363328", BarkodluUretimRapor::class.java)
        val bt = f.findViewById<com.obvatia.BitekTools.BitekBt>(R.id.BtnBelgeNo)
        bt.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1f, 1f, 0)); bt.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 1, 1f, 1f, 0)); TestOturum.idle()
        val r = Robolectric.buildActivity(com.obvatia.bitekmobil.Rehber::class.java, shadowOf(f).nextStartedActivity).setup().get()
        kadar { r.grid.gridHazir && r.grid.RecordCount() > 0 }
        assertEquals(1, r.grid.RecordCount())
        r.Sec(r.grid.getRowByIndex(0)!!)
        val lv = f.findViewById<ListView>(R.id.lvBarkodluUretimRapor)
        kadar { (lv.adapter?.count ?: 0) == 3 }
        assertEquals("US0MOB0070001", f.findViewById<com.obvatia.BitekTools.BtEdit>(R.id.BELGE_NO).BtDataText())
        val s = satirlar(lv)
        assertTrue(s.toString(), s[0].containsAll(listOf("Çıkış", "Un")) && s[1].containsAll(listOf("Giriş", "Ekmek")) && s[2].contains("Kalan") && s[2].any { it.startsWith("2,5") || it.startsWith("2.5") })
        val fire = f.findViewById<Button>(R.id.btnFireAktar)
        assertEquals(View.VISIBLE, fire.visibility)
        fire.performClick()
        kadar { web("SELECT COUNT(*) AS ADET FROM TBLSTOKHR WHERE STOK_KODU_RECID = -1").FieldByName("ADET").AsInteger() == 1 && lv.adapter.count == 4 && fire.visibility == View.GONE }
        assertEquals(2.5, web("SELECT GCMIK FROM TBLSTOKHR WHERE STOK_KODU_RECID = -1 AND BELGE_TIPI = 61 AND BELGE_NO = 'US0MOB0070001'").FieldByName("GCMIK").AsFloat(), 0.001)
    }

    // 60: today's documents of the user's reps from zz_PrgProc_MobGunlukEirsaliye; a tap opens FatIrsBelgeIzle for that document with delete allowed
    @Test fun gunlukSatislar() {
        TestOturum.baslat(plasiyer + listOf("INSERT INTO TBLSTOKBELGETIPSB(BELGE_TIPI, BELGE_ADI) VALUES(1, 'Satış Faturası')",
            "INSERT INTO TBLFATSB(BELGE_NO, EVRAK_NO, BELGE_TIPI, CARI_KODU_RECID, BELGE_PLASIYER_KODU, TARIH, GENEL_TOPLAM, TOP_KALEM) VALUES" +
                "('B1', 'E1', 1, 1, 'P1', CURRENT_TIMESTAMP, 118, 2), ('B2', 'E2', 1, 2, 'P1', CURRENT_TIMESTAMP, 50, 1), ('B3', 'E3', 1, 1, 'P2', CURRENT_TIMESTAMP, 9, 1), " +
                "('B4', 'E4', 1, 1, 'P1', DATEADD(DAY, -1, CURRENT_TIMESTAMP), 9, 1)"))
        val f = menu("7261261836363136", PlasiyerSatisRaporu::class.java)
        val lv = f.findViewById<ListView>(R.id.lvBelgeler)
        val s = satirlar(lv)
        assertEquals(s.toString(), 2, s.size)
        assertTrue(s.toString(), s[0].containsAll(listOf("Ali Gıda", "C1", "Satış Faturası")) && s[1].contains("Veli Ltd"))
        lv.performItemClick(null, 1, 1)
        kadar { shadowOf(f).peekNextStartedActivity() != null }
        assertEquals(FatIrsBelgeIzle::class.java.name, shadowOf(f).nextStartedActivity.component!!.className)
        assertEquals(listOf("B2", "E2", "E"), listOf("FatIrsBelgeNo", "FatIrsEvrakNo", "IptalEtme").map { com.obvatia.bitekmobil.KayitliVeriString(it) })
    }

    // 53: barcode production issue: the first line opens a US0 document, lines are written on the service and listed; an unknown barcode is refused
    @Test fun barkodluUretimCikis() {
        TestOturum.baslat(listOf("INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI) VALUES('UN', 'Un'), ('SEKER', 'Şeker')"), listOf("TBLSTOKSB", "TBLSTOKBARSB", "TBLNUMMAS"))
        val f = menu("7261261836363336", BarkodluUretim::class.java)
        assertEquals("Üretime Çıkış Kaydı", f.title.toString())
        val kod = f.findViewById<com.obvatia.BitekTools.BtEdit>(R.id.STOK_KODU); val mik = f.findViewById<com.obvatia.BitekTools.BtEdit>(R.id.GCMIK)
        val ekle = f.findViewById<com.obvatia.BitekTools.BitekBt>(R.id.BtnGcmikEkle); val lv = f.findViewById<ListView>(R.id.lvUretimKalem)
        for ((n, km) in listOf("UN" to "4", "SEKER" to "2").withIndex()) {
            kod.requestFocus(); kod.setText(km.first); mik.requestFocus(); mik.SetText(km.second); TestOturum.idle()
            ekle.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1f, 1f, 0)); ekle.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 1, 1f, 1f, 0)); TestOturum.idle()
            kadar { (lv.adapter?.count ?: 0) == n + 1 }
        }
        val belge = f.findViewById<com.obvatia.BitekTools.BtEdit>(R.id.BELGE_NO).BtDataText()
        assertTrue(belge, belge.startsWith("US0"))
        val q = web("SELECT S.STOK_KODU, H.GCMIK FROM TBLSTOKHR H JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID WHERE H.BELGE_TIPI = 60 AND H.BELGE_NO = '$belge' ORDER BY H.REC_NO")
        assertEquals(listOf("UN", "4", "SEKER", "2"), (0 until q.RecordCount()).flatMap { q.Write(it); listOf(q.FieldByName("STOK_KODU").AsString(), q.FieldByName("GCMIK").AsInteger().toString()) })
        assertEquals(1, web("SELECT COUNT(*) AS ADET FROM TBLURTURETIMSONUSB WHERE BELGE_NO = '$belge' AND REC_USERID = 7").FieldByName("ADET").AsInteger())
        kod.requestFocus(); kod.setText("8690009999999"); kod.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER)); TestOturum.idle()
        assertTrue(mesaj(), mesaj().contains("Barkod Kodu Bulunamadı") && mesaj().contains("8690009999999"))
        assertEquals(2, web("SELECT COUNT(*) AS ADET FROM TBLSTOKHR").FieldByName("ADET").AsInteger())
    }
}
