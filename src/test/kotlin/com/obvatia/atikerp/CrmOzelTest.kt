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
import com.obvatia.atikerp.crm.CRMNot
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

// CRM (issue 14), custom screens and custom reports (issue 15) from a seeded logged-in session
@RunWith(RobolectricTestRunner::class)
class CrmOzelTest {
    @After fun tearDown() = TestOturum.bitir()

    private inline fun <reified T : Activity> ac(): T = Robolectric.buildActivity(T::class.java, Intent(appContext, T::class.java)).setup().get().also { idle() }
    private fun dokun(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0)); idle()
    }
    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    private fun mesaj() = metinler(ShadowDialog.getLatestDialog()?.window?.decorView).joinToString("|")
    private fun mesajlar() = ShadowDialog.getShownDialogs().flatMap { metinler(it.window?.decorView) }.joinToString("|")
    private fun tamam(metin: String) {
        kadar { mesajlar().contains(metin) }
        ShadowDialog.getShownDialogs().last { d -> metinler(d.window?.decorView).any { it.contains(metin) } }.findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesTamam).performClick(); idle()
    }
    private fun menuSec(bt: BitekBt, metin: String) {
        dokun(bt)
        val lv = (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == metin }
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong()); idle()
    }
    private fun hucreler(v: View, satir: Int): List<View> = (if (v.tag == satir && v.hasOnClickListeners()) listOf(v) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { hucreler(g.getChildAt(it), satir) } } ?: emptyList())
    private fun satirTikla(g: BtGrid, satir: Int) { g.measure(0, 0); g.layout(0, 0, 1000, 2000); hucreler(g, satir).first().performClick(); idle() }

    // 72: a rep adds a note to a CRM record, edits and deletes his own note; another rep's note is refused
    @Test fun crmNot() {
        TestOturum.baslat(listOf("INSERT INTO TBLCRM_NOT(CRM_NO, CRM_NOT, NOT_NO, NOT_SORUMLU_SICILNO) VALUES(5, 'Eski not', 1, 'P2'), (5, 'Teklif istendi', 4, 'P1'), (6, 'Başka', 3, 'P1')"), listOf("TBLCRM_NOT"))
        appInfo.userSettings.rec_PLASIYER_KODU = "P1"
        VeriKaydetString("5", "CrmNo")
        val f = ac<CRMNot>()
        val grid = f.findViewById<BtGrid>(R.id.GrdCRMNot); val not = f.findViewById<BtEdit>(R.id.CRM_NOT); val bt = f.findViewById<BitekBt>(R.id.BtnCRMNotKayit)
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
        val kaydet = f.getString(com.obvatia.bitekmobil.R.string.Kayit_Tamamla_Ve_Sakla)
        not.setText("Ziyaret yapıldı"); menuSec(bt, kaydet)
        val sql = "SELECT CRM_NOT, CAST(NOT_NO AS INTEGER), NOT_SORUMLU_SICILNO FROM TBLCRM_NOT WHERE CRM_NO = 5 ORDER BY rowid"
        assertEquals(listOf(listOf("Eski not", "1", "P2"), listOf("Teklif istendi", "4", "P1"), listOf("Ziyaret yapıldı", "5", "P1")), yerelSatirlar(sql))
        kadar { grid.gridHazir && grid.RecordCount() == 3 }
        satirTikla(grid, 0)
        assertTrue(mesaj(), mesaj().contains("Başka Bir Plasiyere Ait Kayıt Düzenlenemez"))
        assertTrue(not.text.isEmpty())
        satirTikla(grid, 1)
        assertEquals("Teklif istendi", not.text.toString())
        not.setText("Teklif verildi"); menuSec(bt, kaydet)
        assertEquals(listOf(listOf("Eski not", "1", "P2"), listOf("Teklif verildi", "4", "P1"), listOf("Ziyaret yapıldı", "5", "P1")), yerelSatirlar(sql))
        kadar { grid.gridHazir && grid.RecordCount() == 3 }
        satirTikla(grid, 1)
        menuSec(bt, f.getString(com.obvatia.bitekmobil.R.string.Secili_Kaydi_Sil))
        assertEquals(listOf(listOf("Eski not", "1", "P2"), listOf("Ziyaret yapıldı", "5", "P1")), yerelSatirlar(sql))
        kadar { grid.gridHazir && grid.RecordCount() == 2 }
    }

    // 74: the visit note of an agenda row is saved for its CRM record
    @Test fun ziyaretNotu() {
        TestOturum.baslat(listOf("INSERT INTO TBLCRM_NOT(CRM_NO, CRM_NOT, NOT_NO, NOT_SORUMLU_SICILNO) VALUES(6, 'Eski', 3, 'P2')"), listOf("TBLCRM_NOT"))
        appInfo.userSettings.rec_PLASIYER_KODU = "P1"
        VeriKaydetString("8", "ZiyaretNoCrmNo")
        val f = ac<CRMZiyaretNotu>()
        f.findViewById<BtEdit>(R.id.CRM_NOT).setText("Müşteri ziyaret edildi")
        f.findViewById<Button>(R.id.btnZiyaretNotuKaydet).performClick(); idle()
        assertEquals(listOf(listOf("Müşteri ziyaret edildi", "4", "P1")), yerelSatirlar("SELECT CRM_NOT, CAST(NOT_NO AS INTEGER), NOT_SORUMLU_SICILNO FROM TBLCRM_NOT WHERE CRM_NO = 8"))
        assertTrue(f.isFinishing)
    }

    private fun merkez(vararg sql: String) = stubs.localservice.CenterService.database.connection("CENTER").use { c -> c.createStatement().use { st -> sql.forEach { st.execute(it) } } }
    private inline fun <reified T : Activity> menuAc(no: String): T {
        val ana = Robolectric.buildActivity(Activity::class.java).setup().get()
        appContext = ana; MenuAc(no)
        return sonraki(ana, T::class.java)
    }
    private fun <T : Activity> sonraki(f: Activity, c: Class<T>): T = Robolectric.buildActivity(c, shadowOf(f).nextStartedActivity).setup().get().also { idle() }

    // 75: a custom screen listed from ATBLMOBILPRMS builds its fields from TBLOZELKAYIT, saves a row of its table and deletes it
    @Test fun ozelEkran() {
        TestOturum.baslat(listOf("CREATE TABLE TBLZIYARET(REC_NO INT IDENTITY PRIMARY KEY, MUSTERI VARCHAR, ACIKLAMA VARCHAR)",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, PARAM, VALUE_STR, SUBE_KODU) VALUES(1, 'UF_3', 'EKRAN_TABLO', 'TBLZIYARET', 0)",
            "INSERT INTO TBLOZELKAYIT(FORM_KODU, SAHA_ADI, SAHA_BASLIK, SAHA_ANAHTARMI, SAHA_GIRIS_TIPI, SAHA_VERI_TIPI, SAHA_SALT_OKUNUR, SAHA_BOS_GECILIR, SAHA_SIRANO) VALUES" +
                "('3', 'REC_NO', 'No', '1', '0', '3', '0', '1', 1), ('3', 'MUSTERI', 'Müşteri', '0', '0', '0', '0', '1', 2), ('3', 'ACIKLAMA', 'Açıklama', '0', '0', '0', '0', '1', 3)"))
        merkez("INSERT INTO ATBLMOBILPRMS(PROGRAM_KODU, SUBE_KODU, MODUL, PARAM, VALUE_TEXT) VALUES(1, 0, 'MOBIL', 'FORM_ADMIN_SORGU', " +
            "'SELECT DISTINCT FORM_KODU AS FORM_NO, ''Ziyaret Formu'' AS FORM_BASLIK, ''Saha'' AS GRUBU FROM TBLOZELKAYIT WHERE 1=1')")
        com.obvatia.bitekmobil.VeriKaydetInt(1, "OzelEkranlarGorunum")
        val l = menuAc<com.obvatia.atikerp.ozelEkran.OzelEkranListe>("7261261836363132")
        val lv = l.findViewById<android.widget.ExpandableListView>(R.id.lvOzelEkranlar)
        kadar { lv.expandableListAdapter != null }
        assertEquals("Ziyaret Formu", lv.expandableListAdapter.getChild(0, 0).toString())
        lv.expandGroup(0); lv.performItemClick(View(l), 1, 0); idle()
        val f = sonraki(l, com.obvatia.atikerp.ozelEkran.OzelEkran::class.java)
        val grid = f.findViewById<BtGrid>(R.id.GrdVeriGiris)
        fun alan(ad: String) = com.obvatia.bitekmobil.getChildsBtPanel(f.findViewById(R.id.pnlVeriGiris)).filterIsInstance<BtEdit>().first { it.btName == ad }
        kadar { grid.gridHazir && com.obvatia.bitekmobil.getChildsBtPanel(f.findViewById(R.id.pnlVeriGiris)).any { it is BtEdit } }
        assertEquals("Ziyaret Formu", f.title.toString())
        alan("MUSTERI").setText("Ali Gıda"); alan("ACIKLAMA").setText("Sipariş alındı")
        f.findViewById<Button>(R.id.btnKaydetGuncelle).performClick()
        tamam("Kayıt Başarıyla Eklendi")
        val q = web("SELECT REC_NO, MUSTERI, ACIKLAMA FROM TBLZIYARET")
        assertEquals(listOf(1, "Ali Gıda", "Sipariş alındı"), listOf(q.RecordCount(), q.FieldByName("MUSTERI").AsString(), q.FieldByName("ACIKLAMA").AsString()))
        kadar { grid.gridHazir && grid.RecordCount() == 1 }
        satirTikla(grid, 0)
        kadar { alan("MUSTERI").text.toString() == "Ali Gıda" }
        f.findViewById<Button>(R.id.btnSil).performClick()
        tamam("Kayıt Başarıyla Silindi")
        assertEquals(0, web("SELECT REC_NO FROM TBLZIYARET").RecordCount())
    }
    // 77: a report without filters, listed from ATBLMOBILPRMS, runs its DATASQL and shows its rows under the SAHA_BASLIK captions
    @Test fun ozelRapor() {
        TestOturum.baslat(listOf("INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda'), ('C2', 'Veli Ltd')",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, SUBE_KODU, MODUL, PARAM, VALUE_STR, VALUE_TEXT) VALUES(1, 0, 'UR_7', 'RAPOR_BASLIK', 'Cari Listesi', NULL), " +
                "(1, 0, 'UR_7', 'RAPOR_GOSTERIM', '1', NULL), (1, 0, 'UR_7', 'DATASQL', NULL, 'SELECT CARI_KODU, CARI_ADI FROM TBLCARISB'), " +
                "(1, 0, 'UR_7', 'GROUPBY_TEXT', NULL, 'ORDER BY CARI_KODU'), (1, 0, 'UR_7', 'SAHA_BASLIK', NULL, 'CARI_KODU=Kod' || CHAR(10) || 'CARI_ADI=Ünvan')"))
        merkez("INSERT INTO ATBLMOBILPRMS(PROGRAM_KODU, SUBE_KODU, MODUL, PARAM, VALUE_TEXT) VALUES(1, 0, 'MOBIL', 'SORGU_ADMIN', " +
            "'SELECT VALUE_STR AS RAPOR_BASLIK, MODUL AS RAPOR_KODU, ''Cari'' AS GRUBU, '''' AS ALT_GRUBU, '''' AS RAPOR_PARAM_KOD FROM ATBLPROGPRMS WHERE 1=1 AND PARAM = ''RAPOR_BASLIK''')")
        com.obvatia.bitekmobil.VeriKaydetInt(1, "RaporGorunum")
        val l = menuAc<com.obvatia.atikerp.ozelRapor.OzelRaporListe>("7261261836363133")
        val lv = l.findViewById<android.widget.ExpandableListView>(R.id.lvOzelRaporlarListe)
        kadar { lv.expandableListAdapter != null }
        val satir = lv.expandableListAdapter.getChildView(0, 0, true, null, lv)
        assertEquals("Cari Listesi", satir.findViewById<TextView>(R.id.tvAltBaslik).text.toString())
        satir.findViewById<TextView>(R.id.tvAltBaslik).performClick(); idle()
        val r = sonraki(l, com.obvatia.atikerp.ozelRapor.OzelRapor::class.java)
        val grid = r.findViewById<BtGrid>(R.id.grdOzelRapor)
        val adet = r.findViewById<TextView>(R.id.tvKayitAdetOzelRapor)
        kadar { grid.RecordCount() == 2 && adet.text.toString() == "2 Kayıt" && metinler(grid).containsAll(listOf("Ali Gıda", "Veli Ltd")) }
        assertEquals(listOf("Kod", "Ünvan"), grid.baslikTextList)
    }
}
