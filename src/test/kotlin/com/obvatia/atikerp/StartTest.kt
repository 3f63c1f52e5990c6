package com.obvatia.atikerp

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvatia.atikerp.TestOturum.kadar
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetString
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.localservice.CenterService
import stubs.localservice.LocalService

// The start: a fresh install run from the launcher with the stubs/ services on loopback; README start command
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After fun tearDown() = LocalService.stop()

    private fun metinler(v: View?): List<String> = when {
        v == null || !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(v.text.toString().takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { metinler(v.getChildAt(it)) }
        else -> emptyList() }
    private fun ekran(a: Activity) = println("Ekran: ${a.javaClass.simpleName} ${metinler(a.window.decorView)}" + (ShadowToast.getTextOfLatestToast()?.let { " Mesaj: $it" } ?: ""))

    /** Follows the started activities from [a] until a screen starts none within [sn] seconds. */
    private fun izle(a: Activity, sn: Int = 5): Activity {
        var son = a
        while (true) {
            val devam = try { kadar(sn) { shadowOf(son).peekNextStartedActivity() != null }; true } catch (e: AssertionError) { false }
            ekran(son)
            if (!devam) return son
            val i = shadowOf(son).nextStartedActivity
            @Suppress("UNCHECKED_CAST") son = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
        }
    }

    /** Points the URL prefs at the loopback stand-ins and starts the launcher activity, following it to the screen it stops on. */
    private fun baslat(vararg ayar: Pair<String, String>): Activity {
        val app = RuntimeEnvironment.getApplication()
        val port = LocalService.start(0)
        ayar.forEach { (k, v) -> VeriKaydetString(v, k, app) }
        mapOf("LocalServiceURL" to "http://127.0.0.1:$port/LocalService/WebServicesASMX/LocalService.asmx", "LocalServiceCheck" to "127.0.0.1",
            "CenterServiceURL" to "http://127.0.0.1:$port/WebServicesASMX/CenterService.asmx", "CenterServiceCheck" to "127.0.0.1")
            .forEach { (k, v) -> VeriKaydetString(v, k, app) }
        val giris = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return izle(Robolectric.buildActivity(AppLoginSplash::class.java, giris).setup().get())
    }

    // Fresh install: no order number stored, so the splash opens licence entry; the centre finds no such order and nothing is stored; the first-screen splash (AtikErpFirstSecreen) opens licence entry too
    @Test fun baslangic() {
        val son = baslat()
        assertTrue(son is LisansGiris)
        val l = son as LisansGiris
        kadar { l.findViewById<View>(R.id.btnKayitOl).isShown }
        mapOf(R.id.SIPARIS_NUMARASI to "T-1001", R.id.SIPARIS_SIFRESI to "sifre", R.id.EPOSTA to "test@example.com", R.id.TEL_NO to "5550000")
            .forEach { (id, s) -> l.findViewById<TextView>(id).text = s }
        l.findViewById<View>(R.id.btnKayitOl).performClick()
        kadar { ShadowToast.getTextOfLatestToast() != null }
        println("Lisans kaydı: ${ShadowToast.getTextOfLatestToast()}")
        assertEquals(l.getString(R.string.Siparis_No_Kayit_Bulunamadi), ShadowToast.getTextOfLatestToast())
        assertEquals("", KayitliVeriString("SiparisNumarasi"))
        assertNull(shadowOf(l).peekNextStartedActivity())
        assertEquals(0, CenterService.database.connection("CENTER").use { c -> c.createStatement().executeQuery("SELECT COUNT(*) FROM TBLMOBILCIHAZ").let { it.next(); it.getInt(1) } })
        val f = Robolectric.buildActivity(com.obvatia.atikerp.loginPages.AtikErpFirstSecreen::class.java).setup().get()
        kadar { shadowOf(f).peekNextStartedActivity()?.component?.className == LisansGiris::class.java.name }
    }

    // An order number stored but the device not approved by the centre: the splash stops at licence entry, which shows the activation wait
    @Test fun cihazOnaysiz() {
        val son = baslat("SiparisNumarasi" to "T-1001", "SiparisSifresi" to "x", "ImeiNo" to "test-imei")
        assertTrue(son is LisansGiris)
        assertEquals("Cihaz Onayı Yok.", ShadowToast.getTextOfLatestToast())
        kadar { son.findViewById<View>(R.id.tvAktivasyonMesaj).isShown }
        assertFalse(son.findViewById<View>(R.id.btnKayitOl).isShown)
    }
}
