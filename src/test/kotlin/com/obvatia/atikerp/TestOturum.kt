package com.obvatia.atikerp

import android.os.Looper
import com.obvatia.atikerp.Libs.GenelParamOku
import com.obvatia.atikerp.Libs.LisansDoldur
import com.obvatia.atikerp.Libs.StokParamOku
import com.obvatia.atikerp.Libs.TabloEsitle
import com.obvatia.atikerp.Libs.genelPrm
import com.obvatia.atikerp.Libs.lisansKayit
import com.obvatia.atikerp.Libs.stokParam
import com.obvatia.bitekmobil.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.localservice.LocalService

// Test fixture: the state a licensed, logged-in session holds (gaps/service.md §6), seeded by test code; the licence check itself is never passed
object TestOturum {
    const val SIRKET = "TESTAS"
    const val KULLANICI = 7

    /** Starts the replacement, points the prefs at it, seeds the session state; [sunucuSql] goes to the company DB on the replacement,
     *  [yerelTablolar] are then copied to the local SQLite DB by the app's own sync (TabloEsitle), and the parameter readers run. */
    fun baslat(sunucuSql: List<String> = emptyList(), yerelTablolar: List<String> = emptyList(), lisans: String = "0;1;2;5") {
        appContext = RuntimeEnvironment.getApplication()
        val port = LocalService.start(0)
        val ls = "http://127.0.0.1:$port/LocalService/WebServicesASMX/LocalService.asmx"
        mapOf("LocalServiceURL" to ls, "LocalServiceCheck" to "127.0.0.1", "CenterServiceURL" to "http://127.0.0.1:$port/WebServicesASMX/CenterService.asmx",
            "CenterServiceCheck" to "127.0.0.1", "Baglanti" to "127.0.0.1", "SiparisNumarasi" to "T-1001", "SiparisSifresi" to "t", "ImeiNo" to "test-imei-ERP",
            "LisansEPosta" to "test@example.com", "Lisans" to lisans, "ProgramKodu" to "1", "Versiyon" to "1", "MobilVersiyon" to "1",
            "KullaniciAdi" to "ali", "KullaniciSifre" to "123", "KullaniciNo" to "$KULLANICI", "GrupKodu" to "1", "RolModel" to "M1",
            "Sirketler" to "$SIRKET:2024;", "Sirket" to SIRKET, "DBName" to SIRKET, "ACIK_SIRKETLER" to SIRKET, "AppSube" to "0", "AcikSubeler" to "0",
            "Son_DB_Guncelleme_$SIRKET" to "2024-01-01 00:00:00").forEach { (k, v) -> VeriKaydetString(v, k) }
        VeriKaydetBool(true, "LOKAL SERVIS"); VeriKaydetBool(false, "LOKAL SERVIS2"); VeriKaydetBool(true, "INTERNET"); VeriKaydetBool(true, "KullaniciAdmin")
        VeriKaydetInt(15, "VeritabanıSıfırlaKontrol")
        appInfo.appSirket = SIRKET; appInfo.appSube_Kodu = 0; appInfo.appUserID = KULLANICI; appInfo.appUserName = "ali"; appInfo.appUserPwd = "123"
        appInfo.appID = 1; appInfo.versiyon = "1"; appInfo.appSiparisNumarasi = "T-1001"; appInfo.appSiparisSifresi = "t"; appInfo.appUserImei = "test-imei-ERP"
        appInfo.userSettings.USUPER_USER = true; appInfo.userSettings.Rec_GRUP_KODU = 1; appInfo.userSettings.rec_PLASIYER_KODU = ""
        appInfo.userSettings.onlineAktarimVarmi = false
        sunucu(*sunucuSql.toTypedArray())
        yerel(*yerelTablolar.toTypedArray())
        lisansKayit = com.obvatia.atikerp.Libs.TLisansKayit().also { LisansDoldur(it, KayitliVeriString("Lisans")) }
        GenelParamOku(genelPrm); StokParamOku(stokParam)
    }

    fun bitir() = LocalService.stop()

    /** SQL run on the replacement's company DB (or [db]) through JDBC. */
    fun sunucu(vararg sql: String, db: String = SIRKET) = LocalService.connection(db).use { c -> c.createStatement().use { st -> sql.forEach { st.execute(it) } } }

    /** Copies tables from the replacement to the local DB the way the sync does (column list from PrgFn_MobGetTableColumn, then TabloEsitle). */
    fun yerel(vararg tablolar: String) = runBlocking {
        ExecuteSQL("CREATE TABLE IF NOT EXISTS TBLINFO(TABLE_NAME TEXT, PRIMARY_LIST TEXT, FIELD_LIST TEXT, SIL_TABLE INT, STR_2 TEXT, INT_3 INTEGER)")
        tablolar.forEach { t ->
            val kolon = web("SELECT DBO.PrgFn_MobGetTableColumn('$t') AS VALUE_TEXT").FieldByName("VALUE_TEXT").AsString()
            TabloEsitle(t, ArrayList(kolon.split(';')), false, false, "", kolon, " 1=1 ")
        }
    }

    fun web(sql: String, db: String = SIRKET): BtQuery = bekle(BtQuery().apply { btUseWebServis = true; sirket = db; SQL.text = sql; Open() })

    fun bekle(q: BtQuery) = q.also { kadar { q.serviceCheck } }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits (running the main looper) until [kosul] holds. */
    fun kadar(sn: Int = 15, kosul: () -> Boolean) {
        val son = System.currentTimeMillis() + sn * 1000
        while (!kosul()) { assertTrue("zaman aşımı", System.currentTimeMillis() < son); Thread.sleep(20); idle() }
    }

    /** Rows of a local query as lists of strings. */
    fun yerelSatirlar(sql: String): List<List<String>> = SQLQuery(sql).let { q -> (0 until q.RecordCount()).map { i -> q.Write(i); q.Fields().map { q.FieldByName(it).AsString() } } }

    /** Empties FileProvider's process-wide path cache, which otherwise keeps the storage roots of the first test's temp dir (getUriForFile then fails in later tests). */
    fun dosyaSaglayiciSifirla() = (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
