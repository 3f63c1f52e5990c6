/*
 * Tests BtQuery in web-service mode against the LocalService stub, which is started for each test
 * with port 0 and stopped in tearDown. setUp points both the local and center service URLs at the
 * returned port and turns on LOKAL SERVIS. Web queries finish asynchronously, so every check first
 * waits in bekle until serviceCheck is set. Data is seeded straight into the stub's databases, and
 * the results are read back through the BtQuery field API.
 */
package com.obvatia.bitekmobil

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.localservice.LocalService

@RunWith(RobolectricTestRunner::class)
class WebServiceTest {
    @Before fun setUp() {
        appContext = RuntimeEnvironment.getApplication()
        appInfo.appSirket = "WEBTEST"; appInfo.appID = 1; appInfo.appSube_Kodu = 0
        // The port the stub reports is built into every URL below.
        val port = LocalService.start(0)
        VeriKaydetBool(true, "LOKAL SERVIS")
        VeriKaydetString("http://127.0.0.1:$port/LocalService/WebServicesASMX/LocalService.asmx", "LocalServiceURL")
        VeriKaydetString("127.0.0.1", "LocalServiceCheck")
        VeriKaydetString("http://127.0.0.1:$port/WebServicesASMX/CenterService.asmx", "CenterServiceURL")
        VeriKaydetString("127.0.0.1", "CenterServiceCheck")
    }

    @After fun tearDown() = LocalService.stop()

    /**
     * Runs statements straight on the named database through the stub's connection, outside
     * BtQuery; `use` closes the statement and the connection.
     */
    private fun seed(db: String, vararg sql: String) = LocalService.connection(db).use { c -> c.createStatement().use { st -> sql.forEach { st.execute(it) } } }
    /**
     * Polls every 50 ms until the query's service call has finished, failing with "timeout" after
     * 15000 ms; it returns the same query so calls can be chained.
     */
    private fun bekle(q: BtQuery) = q.also { val son = System.currentTimeMillis() + 15000; while (!q.serviceCheck) { assertTrue("timeout", System.currentTimeMillis() < son); Thread.sleep(50) } }
    /**
     * Builds a web-service query for company db, or for the center database when merkez is true,
     * then opens it and waits; db defaults to "WEBTEST".
     */
    private fun web(sql: String, merkez: Boolean = false, db: String = appInfo.appSirket) =
        bekle(BtQuery().apply { btUseWebServis = true; centerServiceDB = merkez; sirket = db; SQL.text = sql; Open() })

    @Test fun openAndRead() {
        seed("WEBTEST", "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI, SATIS_FIYAT1, GRUP_KODU, KULL_S1) VALUES('ELMA', 'Çiğdem & <Şahin>', 12.5, 3, '')",
            "INSERT INTO TBLSTOKSB(STOK_KODU, STOK_ADI) VALUES('ARMUT', NULL)")
        // Uses SQL Server syntax (db..[table], WITH (NOLOCK), CONVERT); the descending order puts
        // ELMA first.
        val q = web("SELECT STOK_KODU AS StokKod, STOK_ADI, SATIS_FIYAT1, GRUP_KODU, KULL_S1, CONVERT(DATETIME, '2020-12-05 10:30:00') AS TARIH " +
            "FROM WEBTEST..[TBLSTOKSB] WITH (NOLOCK) ORDER BY STOK_KODU DESC")
        assertEquals("0", q.errorCode)
        assertEquals(2, q.RecordCount())
        assertEquals("ELMA", q.FieldByName("StokKod").AsString())
        // &, < and > come back intact, and field lookup ignores case.
        assertEquals("Çiğdem & <Şahin>", q.FieldByName("stok_adi").AsString())
        assertEquals(12.5, q.FieldByName("SATIS_FIYAT1").AsFloat(), 0.0)
        assertEquals(3, q.FieldByName("GRUP_KODU").AsInteger())
        // A DATETIME comes back as ISO text with a "T" between date and time.
        assertEquals("2020-12-05T10:30:00", q.FieldByName("TARIH").AsString())
        // An empty string is not the same as NULL; only the second row's columns are NULL.
        assertFalse(q.FieldIsNull("KULL_S1")); assertEquals("", q.FieldByName("KULL_S1").AsString())
        assertEquals("", q.FieldByName("YOK").AsString())
        val tip = q.KolonTipList().veriler
        assertEquals(listOf("int", "Decimal", "DateTime", "String"), listOf(tip["GRUP_KODU"], tip["SATIS_FIYAT1"], tip["TARIH"], tip["STOK_ADI"]))
        q.Next()
        assertEquals("ARMUT", q.FieldByName("STOKKOD").AsString())
        // A NULL number reads as 0.0.
        assertTrue(q.FieldIsNull("STOK_ADI")); assertTrue(q.FieldIsNull("SATIS_FIYAT1")); assertEquals(0.0, q.FieldByName("SATIS_FIYAT1").AsFloat(), 0.0)
        // Next past the last row sets EOF.
        q.Next(); assertTrue(q.EOF())
        assertTrue(q.totalMB > 0 && q.compressData.isNotEmpty())
        assertFalse(web("SELECT * FROM TBLSTOKSB WHERE STOK_KODU = 'KIRAZ'").Found())
    }

    @Test fun insertThroughOpenAndPost() {
        // An INSERT sent through Open returns no rows, but it does report the new identity.
        val q = web("INSERT INTO TBLCARISB(CARI_KODU, CARI_ADI, CARI_TIPI) VALUES('C1', 'Ali', 1)")
        assertEquals("0", q.errorCode); assertFalse(q.Found())
        val id1 = q.btTableIdentity
        assertTrue(id1 > 0)
        // With zzTableName set, Insert/Post turns the fields into an insert; the apostrophe in the
        // value must survive quoting. Post is asynchronous, hence bekle(p).
        val p = BtQuery().apply { btUseWebServis = true; zzTableName = "TBLCARISB"; Insert()
            FieldByName("CARI_KODU").setAsString("C2"); FieldByName("CARI_ADI").setAsString("Ayşe O'Neil"); FieldByName("ALACAK_TOPLAM").setAsFloat(2.5); Post() }
        bekle(p)
        assertEquals(p.errorMessage, "0", p.errorCode)
        // The second insert must get the next identity after the first.
        assertEquals(id1 + 1, p.btTableIdentity)
        val r = web("SELECT REC_NO, CARI_KODU, CARI_ADI, ALACAK_TOPLAM FROM TBLCARISB ORDER BY REC_NO")
        assertEquals(2, r.RecordCount())
        r.Next()
        assertEquals(p.btTableIdentity, r.FieldByName("REC_NO").AsInteger())
        assertEquals("Ayşe O'Neil", r.FieldByName("CARI_ADI").AsString())
        assertEquals(2.5, r.FieldByName("ALACAK_TOPLAM").AsFloat(), 0.0)
        // The fetched query needs zzTableName set before Post can write the edited row back.
        r.zzTableName = "TBLCARISB"; r.Edit(); r.FieldByName("CARI_ADI").setAsString("Veli"); r.Post()
        assertEquals("0", bekle(r).errorCode)
        assertEquals(listOf("Ali", "Veli"), web("SELECT CARI_ADI FROM TBLCARISB ORDER BY REC_NO").let { q -> (0..1).map { q.Write(it); q.FieldByName("CARI_ADI").AsString() } })
    }

    @Test fun procedureAndParams() {
        val belgeNo = "DECLARE @BELGE_NO AYODBKOD='' EXEC PrgProcBtMasBelgeNo 'SY0','','','E','MOB','001',@BELGE_NO OUTPUT SELECT @BELGE_NO AS BELGE_NO"
        // The procedure keeps a counter on the server, so two calls in a row give ...001 and then
        // ...002.
        assertEquals("SY0001000001", web(belgeNo).FieldByName("BELGE_NO").AsString())
        assertEquals("SY0001000002", web(belgeNo).FieldByName("BELGE_NO").AsString())
        seed("WEBTEST", "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, SUBE_KODU, PARAM, VALUE_STR, VALUE_FLT) VALUES(1, 'STOK', 0, 'DEPO', 'D1', 3)",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, SUBE_KODU, PARAM, VALUE_TEXT) VALUES(1, 'STOK', 0, 'NOT', 'uzun')",
            "INSERT INTO ATBLPROGPRMS(PROGRAM_KODU, MODUL, SUBE_KODU, PARAM, VALUE_STR) VALUES(1, 'CARI', 0, 'DEPO', 'X')")
        // Loads only module STOK parameters, so the CARI row with the same DEPO name must not
        // override them.
        val q = bekle(ParamGenelAyar(BtQuery().apply { btUseWebServis = true }, "STOK"))
        assertEquals("0", q.errorCode)
        // One parameter answers both as text from VALUE_STR and as a number from VALUE_FLT; AsText
        // reads VALUE_TEXT, and a missing parameter reads as "".
        assertEquals("D1", q.ValueByParam("DEPO").AsString())
        assertEquals(3, q.ValueByParam("DEPO").AsInteger())
        assertEquals("uzun", q.ValueByParam("NOT").AsText())
        assertEquals("", q.ValueByParam("YOK").AsString())
    }

    @Test fun sqlErrorIsReported() {
        val q = web("SELECT * FROM TBLYOK")
        assertEquals("1", q.errorCode)
        // The server's message names the missing table.
        assertTrue(q.errorMessage.contains("TBLYOK", true))
        assertFalse(q.Found())
        // A working query right after the failure shows the service keeps serving.
        assertEquals("0", web("SELECT 1 AS BIR").errorCode)
    }

    @Test fun centreRefusesWritesAndLicence() {
        assertTrue(getUsServerControl())
        VeriKaydetString("12345", "SiparisNumarasi")
        // No customer network address is returned for an order number that the center holds no
        // record of.
        assertEquals("", getCustomerNetworkAddres())
        assertEquals(0, web("SELECT COUNT(*) AS ADET FROM TBLWEBSERVICESSB WHERE SIPARIS_NUMARASI = '12345'", true).FieldByName("ADET").AsInteger())
        // On the center database the INSERT and the UPDATE both return "1", and the SELECT after
        // them confirms that no row was written.
        assertEquals("1", web("INSERT INTO TBLMOBILCIHAZ(SIPARIS_NUMARASI, IMEI_NO, ONAY) VALUES('284537', '1', 'E')", true).errorCode)
        assertEquals("1", web("UPDATE TBLMOBKULLANICIKONTROL SET ONAY = 1", true).errorCode)
        assertFalse(web("SELECT * FROM TBLMOBILCIHAZ WHERE ONAY = 'E'", true).Found())
        // The KULLANICI login request is refused when it is sent to the center database.
        assertEquals("1", bekle(BtQuery().apply { btUseWebServis = true; centerServiceDB = true; sirket = "BITEK"; kullAdi = "ali"; kullSifre = "123"; SQL.text = "KULLANICI"; Open() }).errorCode)
    }

    @Test fun loginRequest() {
        seed("BITEK", "INSERT INTO TBLLOGINMAS(KULLANICI_NO, KULLANICI_ISIM, KULLANICI_SIFRE, GRUP_KODU, MODEL_KODU, ROL_SEVIYE) " +
            "VALUES(7, '${AyoEncodeUser("ali")}', '${AyoEncodeUser("123")}', 2, 'M1', 'E')")
        // Setting SQL.text to "KULLANICI" together with kullAdi and kullSifre sends a login
        // request instead of a plain query.
        fun giris(sifre: String) = bekle(BtQuery().apply { btUseWebServis = true; sirket = "BITEK"; kullAdi = "ali"; kullSifre = sifre; SQL.text = "KULLANICI"; Open() })
        val q = giris("123")
        assertEquals("0", q.errorCode)
        assertEquals("E", q.FieldByName("ROL_SEVIYE").AsString())
        assertEquals(7, q.FieldByName("KULLANICI_NO").AsInteger())
        val h = giris("124")
        // A wrong password gives a non-zero errorCode and no row.
        assertNotEquals("0", h.errorCode); assertFalse(h.Found())
    }
}
