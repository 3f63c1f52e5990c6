package com.obvatia.atikerp

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp.TestOturum.idle
import com.obvatia.atikerp.TestOturum.yerelSatirlar
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Documents (issue 9): Fatura opened as MenuAc does, customer and two lines, completed into the local tables of its type
@RunWith(RobolectricTestRunner::class)
class FaturaTest {
    private val sb = listOf("REC_NO", "BELGE_NO", "BELGE_TIPI", "EVRAK_NO", "CARI_KODU_RECID", "ADRES_KODU", "CARI_ADRES_BASLIK", "BELGE_PLASIYER_KODU", "VEREN_DEPO", "ACIKLAMA",
        "SUBE_KODU", "TARIH", "BRUT_TOPLAM", "KDV_TUTARI", "GENEL_TOPLAM")
    private val hr = listOf("REC_NO", "BELGE_NO", "BELGE_TIPI", "STOK_KODU_RECID", "CARI_KODU_RECID", "DEPO_KODU", "GCMIK", "STOK_BF", "STOK_NF", "KDV_ORANI", "SUBE_KODU", "TARIH")
    private val belgeTablolari = listOf("TBLFATSB" to sb, "TBLSTOKHR" to hr, "TBLSIPARSB" to sb, "TBLSIPARHR" to hr, "TBLTEKLIFSB" to sb, "TBLTEKLIFHR" to hr)

    private fun baslat() = TestOturum.baslat(listOf(
        "INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda')",
        "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI, SATIS_FIYAT1, ALIS_FIYAT1, OLCU_BIRIMI_KODU, SATIS_KDV, ALIS_KDV) VALUES('ELMA', 'Elma Kg', 12.5, 8, 'KG', 18, 8), ('ARMUT', 'Armut Kg', 20, 15, 'AD', 18, 8)",
        "INSERT INTO TBLMOBTABLECOLUMN(TABLO_ADI, KOLON_ADI, SIRA) VALUES " + belgeTablolari.joinToString { (t, k) -> k.withIndex().joinToString { "('$t', '${it.value}', ${it.index})" } }),
        listOf("TBLCARISB", "TBLSTOKSB", "TBLNUMMAS") + belgeTablolari.map { it.first })

    @After fun tearDown() = TestOturum.bitir()

    private fun metinler(v: View?): List<String> = when (v) { is TextView -> listOf(v.text.toString()); is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }; else -> emptyList() }
    private fun mesaj() = metinler(ShadowDialog.getLatestDialog()?.window?.decorView).joinToString("|")

    /** Opens the document of [menuNo] as MenuAc does; refusals without customer/lines; customer from the picker, two lines, complete. */
    private fun belge(menuNo: String, tip: Int, ustTablo: String, kalemTablo: String) {
        baslat()
        val menu = Robolectric.buildActivity(BtAltForm::class.java).setup().get()
        MenuAc(menuNo)
        assertEquals(tip, FATURA_BELGE_TIPI)
        val c = Robolectric.buildActivity(Fatura::class.java, shadowOf(menu).nextStartedActivity).setup()
        val f = c.get(); idle()
        fun ed(id: Int) = f.findViewById<BtEdit>(id)
        fun bas(id: Int) { f.findViewById<Button>(id).performClick(); idle() }
        val belgeNo = ed(R.id.edBelgeNo).BtDataText()
        assertTrue(belgeNo, belgeNo.endsWith("MOB00700001"))
        bas(R.id.BtnTamamla)
        assertEquals("Cari Seçiniz...", ShadowToast.getTextOfLatestToast())
        bas(R.id.BtnCariSec)
        val rehber = shadowOf(f).nextStartedActivity
        assertEquals(CariRehberList::class.java.name, rehber.component!!.className)
        assertEquals("Fatura", rehber.getStringExtra("gonderilenSinif"))
        Fatura.GlobalCariBilgileri.globalCariAdi = "Ali Gıda"; Fatura.GlobalCariBilgileri.globalCariKodu = "C1"
        c.pause().resume(); idle()
        assertEquals("C1", ed(R.id.edCariAdresKodu).BtDataText())
        bas(R.id.BtnTamamla)
        assertTrue(mesaj(), mesaj().contains("Belgede Kalem Bulunamadı !"))
        ShadowDialog.getLatestDialog().dismiss()
        for ((kod, mik, fiyat, kdv) in listOf(listOf("ELMA", "2", "", ""), listOf("ARMUT", "3", "10", "8"))) {
            ed(R.id.STOK_KODU).setText(kod); ed(R.id.GCMIK).setText(mik); ed(R.id.STOK_BF).setText(fiyat); ed(R.id.KDV_ORANI).setText(kdv)
            bas(R.id.BtnKalemEkle)
        }
        assertEquals(2, f.kalemler.size)
        assertEquals(listOf("55.00", "6.90", "61.90"), listOf(R.id.edBrutToplam, R.id.edKdvToplam, R.id.edGenelToplam).map { ed(it).text.toString() })
        bas(R.id.BtnTamamla)
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Belge aktarım için hazır"))
        val u = yerelSatirlar("SELECT BELGE_TIPI, CARI_KODU_RECID, BRUT_TOPLAM, KDV_TUTARI, GENEL_TOPLAM, AKTAR_KONTROL, MOBIL_FLAG FROM $ustTablo WHERE BELGE_NO = '$belgeNo'")
        assertEquals(1, u.size)
        assertEquals(listOf(tip.toDouble(), 1.0, 55.0, 6.9, 61.9, 1.0, 1.0), u[0].map { it.toDouble() })
        val k = yerelSatirlar("SELECT H.BELGE_TIPI, S.STOK_KODU, H.GCMIK, H.STOK_BF, H.KDV_ORANI, H.AKTAR_KONTROL FROM $kalemTablo H JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID WHERE H.BELGE_NO = '$belgeNo' ORDER BY S.STOK_KODU DESC")
        assertEquals(listOf(listOf("$tip.0", "ELMA", "2.0", "12.5", "18.0", "1"), listOf("$tip.0", "ARMUT", "3.0", "10.0", "8.0", "1")), k)
    }

    // 25: sales invoice into TBLFATSB/TBLSTOKHR
    @Test fun satisFaturasi() = belge("61813612021181191209196120", 1, "TBLFATSB", "TBLSTOKHR")

    // 25 (orders, type 21): received order into TBLSIPARSB/TBLSIPARHR
    @Test fun siparis() = belge("61813612019916118919", 21, "TBLSIPARSB", "TBLSIPARHR")

    // 29: sales quote into TBLTEKLIFSB/TBLTEKLIFHR
    @Test fun teklif() = belge("6181320511129619120919", 31, "TBLTEKLIFSB", "TBLTEKLIFHR")

    // 31: document detail from the sales report (delete allowed): header and lines shown, "Sil" asks through Sor, Evet deletes it on the service
    @Test fun belgeIzleVeSil() {
        TestOturum.baslat(listOf("INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI) VALUES('C1', 'Ali Gıda')",
            "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI) VALUES('ELMA', 'Elma Kg')",
            "INSERT INTO TBLSTOKBELGETIPSB(BELGE_TIPI, BELGE_ADI) VALUES(1, 'Satış Faturası')",
            "INSERT INTO TBLMOBKULYETKI(KULLANICI_NO, PARAM, VALUE_STR) VALUES(${TestOturum.KULLANICI}, 'BELGE_SILME', 'E')",
            "INSERT INTO TBLFATSB(BELGE_NO, BELGE_TIPI, EVRAK_NO, CARI_KODU_RECID, GENEL_TOPLAM, REC_DATE) VALUES('26RF01001', 1, 'ABC000001', 1, 29.5, '2024-03-01 10:00:00')",
            "INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, STOK_KODU_RECID, GCMIK, STOK_BF, STOK_NF, TARIH) VALUES('26RF01001', 1, 1, 2, 12.5, 12.5, '2024-03-01')"),
            emptyList())
        mapOf("IptalEtme" to "E", "FatIrsBelgeNo" to "26RF01001", "FatIrsBelgeTipi" to "1", "FatIrsEvrakNo" to "ABC000001", "Cari" to "Ali Gıda",
            "FatIrsCariKodu" to "C1", "FatIrsGenelToplam" to "29.5").forEach { (k, v) -> com.obvatia.bitekmobil.VeriKaydetString(v, k) }
        val f = Robolectric.buildActivity(FatIrsBelgeIzle::class.java, android.content.Intent(com.obvatia.bitekmobil.appContext, FatIrsBelgeIzle::class.java)).setup().get()
        val grid = f.findViewById<com.obvatia.BitekTools.BtGrid>(R.id.GrdKalem)
        TestOturum.kadar { grid.gridHazir && f.findViewById<TextView>(R.id.lblTitle).text.isNotEmpty() }
        assertEquals("Satış Faturası\n26RF01001\nAli Gıda", f.findViewById<TextView>(R.id.lblTitle).text.toString())
        assertEquals(1, grid.RecordCount())
        assertTrue(shadowOf(f).optionsMenu.findItem(R.id.menu_sil).isVisible)
        shadowOf(f).clickMenuItem(R.id.menu_sil); idle()
        assertTrue(mesaj(), mesaj().contains("Belge Silinecek Emin misiniz?"))
        ShadowDialog.getLatestDialog().findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesEvet).performClick(); idle()
        assertTrue(mesaj(), mesaj().contains("Belge Silindi"))
        assertEquals("0 0 F1", TestOturum.web("SELECT (SELECT COUNT(*) FROM TBLFATSB) AS A, (SELECT COUNT(*) FROM TBLSTOKHR) AS B, (SELECT MAX(BELGE_TIPI) FROM ZZ_MOBSILINENBELGE WHERE BELGE_NO = '26RF01001') AS C")
            .let { q -> listOf("A", "B", "C").joinToString(" ") { q.FieldByName(it).AsString() } })
        ShadowDialog.getLatestDialog().findViewById<Button>(com.obvatia.bitekmobil.R.id.btnBtMesTamam).performClick(); idle()
        assertTrue(f.isFinishing)
    }
}
