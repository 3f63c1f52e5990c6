package com.obvatia.atikerp

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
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
import org.robolectric.shadows.ShadowDialog

// Warehouse transfer jobs (issue 11) from a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
class DepoTransferTest {
    private val depo = listOf(
        "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI, OLCU_BIRIMI_KODU, SATIS_FIYAT1) VALUES('ELMA', 'Elma Kg', 'KG', 10), ('ARMUT', 'Armut', 'AD', 5)",
        "INSERT INTO TBLSTOKDEPOSB(DEPO_KODU, DEPO_ADI, SUBE_KODU) VALUES(1, 'Merkez', 0), (2, 'Araç 34', 0)",
        "INSERT INTO TBLMOBKULYETKI(KULLANICI_NO, PARAM, SUBE_KODU, VALUE_STR) VALUES(7, 'ACIK_DEPOLAR', 0, '(2)')",
        "INSERT INTO TBLSTBAKIYE(STOK_KODU_RECID, DEPO_KODU, GIRIS_MIKTARI, CIKIS_MIKTARI) VALUES(1, 1, 20, 0), (2, 1, 8, 0)",
        "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, SUBE_KODU) VALUES(1, 'FAT90', 'EKSI_BAKIYEDEISLEM', 'I', 0)",
        "INSERT INTO TBLSUBELER(SUBE_KODU, SUBE_ADI) VALUES(0, 'Merkez')")
    private val yerel = listOf("TBLSTOKSB", "TBLSTOKBARSB", "TBLSTOKDEPOSB", "TBLMOBKULYETKI", "TBLSTOKGRUP", "ATBLPROGPRMS", "TBLSUBELER")

    @After fun tearDown() = TestOturum.bitir()

    private fun <T : Activity> menu(no: String, c: Class<T>): T {
        val ana = Robolectric.buildActivity(Activity::class.java).setup().get()
        com.obvatia.bitekmobil.appContext = ana; MenuAc(no)
        return Robolectric.buildActivity(c, shadowOf(ana).nextStartedActivity).setup().get().also { idle() }
    }
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    private fun dlg(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
    private fun bekleDlg(id: Int): Dialog { kadar { dlg(id) != null }; return dlg(id)!! }
    private fun bas(id: Int) { bekleDlg(id).findViewById<Button>(id).performClick(); idle() }

    /** Taps the stock in the open group, enters the quantity in the line dialog and saves it. */
    private fun kalem(f: MobDepoTransfer, kod: String, miktar: String) {
        val grd = f.findViewById<GridView>(R.id.GrdStoklar)
        kadar { !f.onGrup && f.stokListe.any { it.stokKodu == kod } }
        grd.performItemClick(null, f.stokListe.indexOfFirst { it.stokKodu == kod }, 0); idle()
        val d = bekleDlg(R.id.BtnStokKayit)
        d.findViewById<BtEdit>(R.id.GCMIK).SetText(miktar)
        d.findViewById<Button>(R.id.BtnStokKayit).performClick()
        kadar { !d.isShowing || dlg(com.obvatia.bitekmobil.R.id.btnBtMesTamam) != null }
    }

    /** A transfer as the app sends it (PrgProc_MobDepoYuklemeIade): ISLEM 1 returns the number, 2 adds stock [stok] with [mik] to [no]. */
    private fun gonder(islem: Int, stok: String, mik: String, no: String, alan: String = "5, 1, 1", alanSube: Int = 1, ettn: String = "g-1") = web("DECLARE @SONUC VARCHAR(MAX) " +
        "EXEC PrgProc_MobDepoYuklemeIade NULL, '7_AtikERP_ali', '7', NULL, '7_AtikERP_ali', '7', 'R', '1', $islem, 0, 1, $stok, 1, $mik, NULL, NULL, 'P1', $alan, $no, $alanSube, '$ettn', " +
        "@SONUC OUTPUT \n SELECT @SONUC AS SONUC").FieldByName("SONUC").AsString()

    // 46: vehicle loading: two stocks from the central depot, a quantity over the depot balance refused, sent as a type-90 transfer
    @Test fun aracYukleme() {
        TestOturum.baslat(depo, yerel)
        val f = menu("7261261836363130", MobDepoTransfer::class.java)
        assertEquals("Araç Yükleme", f.title.toString())
        f.findViewById<BtComboBox>(R.id.VEREN_DEPO).SetSelection("Merkez")
        assertEquals("2", f.findViewById<BtComboBox>(R.id.ALAN_DEPO).BtExDataText())
        f.findViewById<GridView>(R.id.GrdStoklar).performItemClick(null, 0, 0); idle()
        kalem(f, "ELMA", "5")
        kalem(f, "ARMUT", "9")
        val m = metinler(bekleDlg(com.obvatia.bitekmobil.R.id.btnBtMesTamam).window?.decorView).joinToString("|")
        assertTrue(m, m.contains("Yetersiz Stok Bakiyesi") && m.contains("Bakiye = 8"))
        bas(com.obvatia.bitekmobil.R.id.btnBtMesTamam)
        kalem(f, "ARMUT", "3")
        kadar { yerelSatirlar("SELECT STOK_KODU_RECID FROM TBLMOBDEPOHR WHERE TIP = 'YUKLEME'").size == 2 }
        assertEquals(listOf(listOf("1", "5.0", "1", "2"), listOf("2", "3.0", "1", "2")),
            yerelSatirlar("SELECT STOK_KODU_RECID, GCMIK, VEREN_DEPO, ALAN_DEPO FROM TBLMOBDEPOHR WHERE TIP = 'YUKLEME' ORDER BY BELGE_LIST_NO"))
        f.findViewById<Button>(R.id.btnDepoAktar).performClick()
        bas(R.id.btnEvet)
        bas(com.obvatia.bitekmobil.R.id.btnBtMesHayir)
        val b = web("SELECT BELGE_NO, VEREN_DEPO, ALAN_DEPO FROM TBLFATSB WHERE BELGE_TIPI = 90")
        assertEquals(listOf("1", "2"), listOf(b.FieldByName("VEREN_DEPO").AsString(), b.FieldByName("ALAN_DEPO").AsString()))
        val k = web("SELECT S.STOK_KODU, H.GCMIK FROM TBLSTOKHR H JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID WHERE H.BELGE_NO = '${b.FieldByName("BELGE_NO").AsString()}' AND H.BELGE_TIPI = 90 ORDER BY H.KOD_SIRA_NO")
        assertEquals(2, k.RecordCount())
        assertEquals(listOf("ELMA", "5"), listOf(k.FieldByName("STOK_KODU").AsString(), k.FieldByName("GCMIK").AsInteger().toString()))
        assertEquals(15, web("SELECT DBO.PrgFn_SubeStokBakiye(1, 0, 1, NULL) AS B").FieldByName("B").AsInteger())
        assertEquals(3, web("SELECT DBO.PrgFn_SubeStokBakiye(2, 0, 2, NULL) AS B").FieldByName("B").AsInteger())
        assertTrue(yerelSatirlar("SELECT * FROM TBLMOBDEPOHR").isEmpty())
    }

    // 47: vehicle return: less than the vehicle balance asks to go on; after sending, the leftover in the vehicle depot is reported (ZZ_PROC_DEPO_IADE_BAKIYE_KONTROL)
    @Test fun aracIade() {
        TestOturum.baslat(depo + "INSERT INTO TBLSTBAKIYE(STOK_KODU_RECID, DEPO_KODU, GIRIS_MIKTARI, CIKIS_MIKTARI) VALUES(1, 2, 5, 0)", yerel)
        val f = menu("7261261836363129", MobDepoTransfer::class.java)
        assertEquals(listOf("2", "1"), listOf(f.findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText(), f.findViewById<BtComboBox>(R.id.ALAN_DEPO).BtExDataText()))
        f.findViewById<GridView>(R.id.GrdStoklar).performItemClick(null, 0, 0); idle()
        kalem(f, "ELMA", "3")
        val m = metinler(bekleDlg(com.obvatia.bitekmobil.R.id.btnBtMesEvet).window?.decorView).joinToString("|")
        assertTrue(m, m.contains("Depoda Stok Bakiyesi Sıfırlanmadı"))
        bas(com.obvatia.bitekmobil.R.id.btnBtMesEvet)
        kadar { yerelSatirlar("SELECT GCMIK FROM TBLMOBDEPOHR WHERE TIP = 'IADE'") == listOf(listOf("3.0")) }
        f.findViewById<Button>(R.id.btnDepoAktar).performClick()
        bas(R.id.btnEvet)
        kadar { web("SELECT COUNT(*) AS A FROM TBLSTOKHR WHERE BELGE_TIPI = 90").FieldByName("A").AsInteger() == 1 }
        kadar { dlg(com.obvatia.bitekmobil.R.id.btnBtMesEvet)?.let { metinler(it.window?.decorView).any { t -> t.contains("plasiyer deposunda bakiye kaldı") } } == true }
        val b = web("SELECT VEREN_DEPO, ALAN_DEPO, BELGE_DURUM, TOP_KALEM FROM TBLFATSB WHERE BELGE_TIPI = 90")
        assertEquals(listOf(2, 1, 1), listOf("VEREN_DEPO", "ALAN_DEPO", "TOP_KALEM").map { b.FieldByName(it).AsInteger() })
        assertEquals("T", b.FieldByName("BELGE_DURUM").AsString())
        assertEquals(2, web("SELECT DBO.PrgFn_SubeStokBakiye(1, 0, 2, NULL) AS B").FieldByName("B").AsInteger())
    }

    // 41: loading check: the loading's ETTN lists its lines, a scanned barcode marks its stock loaded, an unknown one is refused
    @Test fun yuklemeKontrol() {
        TestOturum.baslat(depo + "INSERT INTO TBLSTOKBARSB(BARKOD, STOK_KODU_RECID) VALUES('8690001', 2)", yerel)
        val ettn = "0f8fad5b-d9cb-469f-a165-70867728950e"
        val no = gonder(1, "NULL", "NULL", "NULL", "2, 1, 1", 0, ettn)
        gonder(2, "1", "4", "'$no'", "2, 1, 1", 0, ettn); gonder(2, "2", "2", "'$no'", "2, 1, 1", 0, ettn)
        val f = menu("7261261836363236", SiparisOnay::class.java)
        f.findViewById<BtEdit>(R.id.URETIM_KOD).setText(ettn); idle()
        val lv = f.findViewById<android.widget.ListView>(R.id.lvStoklar)
        kadar { (lv.adapter?.count ?: 0) == 2 }
        assertEquals(no, f.findViewById<BtEdit>(R.id.URETIM_KOD).text.toString())
        assertEquals("Toplam Kalem: 2", f.findViewById<TextView>(R.id.tvTopKalem).text.toString())
        f.findViewById<BtEdit>(R.id.STOK_KODU).setText("8690001"); idle()
        kadar { metinler(lv.adapter.getView(1, null, lv)).contains("YÜKLENDİ") }
        assertFalse(metinler(lv.adapter.getView(0, null, lv)).contains("YÜKLENDİ"))
        f.findViewById<BtEdit>(R.id.STOK_KODU).setText("999"); idle()
        kadar { dlg(com.obvatia.bitekmobil.R.id.btnBtMesTamam)?.let { metinler(it.window?.decorView).contains("Barkod Tanımlı Değil.") } == true }
    }

    // weighed barcode on the loading screen: the quantity is read from the barcode, and a second scan adds to the line of this document type
    @Test fun tartiliBarkod() {
        TestOturum.baslat(depo + "INSERT INTO TBLSTOKBARSB(BARKOD, STOK_KODU_RECID) VALUES('2700001', 1)", yerel + "TBLSTOKREFERANSGRUP")
        com.obvatia.atikerp.Libs.stokParam.apply { rec_TARTILI_UYGULAMASI = 'E'; rec_TARTILI_BASLANGIC = "27"; rec_TARTILI_CD = 'E'; rec_TARTILI_KOD_UZUNLUK = 7; rec_TARTILI_BOLEN = 1000.0 }
        val f = menu("7261261836363130", MobDepoTransfer::class.java)
        val e = f.findViewById<BtEdit>(R.id.STOK_KODU_BARKOD)
        for (m in listOf("1.25", "2.5")) {
            e.setText("2700001012505"); e.btEditEventListener?.BtExit()
            kadar { yerelSatirlar("SELECT STOK_KODU_RECID, GCMIK FROM TBLMOBDEPOHR WHERE TIP = 'YUKLEME'") == listOf(listOf("1", m)) }
        }
    }
}
