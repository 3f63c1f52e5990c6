/*
 * Tests bitekmobil's local helpers under Robolectric: the compression round trip and tag
 * expansion, BtQuery and SQLQuery against the local SQLite database, transaction rollback, saved
 * preferences and date reformatting. setUp sets appContext and the company name before every test,
 * and the database helpers work on that company.
 */
package com.obvatia.bitekmobil

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BitekMobilTest {
    @Before fun setUp() {
        appContext = RuntimeEnvironment.getApplication()
        appInfo.appSirket = "TEST"
    }

    @Test fun compressionRoundTripAndTags() {
        val c = BtCompression()
        // The numbered tags and Turkish letters must survive compress, Base64 decoding and
        // decompress unchanged.
        val xml = "<0><1>Çiğdem Şahin</2></0>"
        assertEquals(xml, c.decompress(Base64.decode(c.compress(xml), Base64.DEFAULT)))
        // Each tag number is an index into the &-separated name list: 0→Table, 1→AD, 2→/AD,
        // 3→SOYAD, 4→/Table, so "<3 />" becomes "<SOYAD />".
        assertEquals("<Table><AD>x</AD><SOYAD /></Table>", c.TagDecompress("<0><1>x<2><3 /><4>", "Table&AD&/AD&SOYAD&/Table"))
    }

    @Test fun localQueryInsertReadEdit() {
        ExecuteSQL("CREATE TABLE TBLSTOK (REC_NO INTEGER PRIMARY KEY, STOK_KODU TEXT, MIKTAR REAL)")
        val q = BtQuery()
        q.SQL.text = "SELECT * FROM TBLSTOK"
        q.Open()
        assertFalse(q.Found())
        // Inserting on an empty result set is allowed; Post writes the row, and btTableIdentity
        // holds the new REC_NO.
        q.Insert()
        q.FieldByName("STOK_KODU").setAsString("ELMA")
        q.FieldByName("MIKTAR").setAsFloat(2.5)
        q.Post()
        assertEquals("0", q.errorCode)
        assertTrue(q.btTableIdentity > 0)

        val r = SQLQuery("SELECT * FROM TBLSTOK WHERE STOK_KODU = 'ELMA'")
        assertEquals(1, r.RecordCount())
        // Field names match whatever their case, and an unknown field reads as "".
        assertEquals(2.5, r.FieldByName("miktar").AsFloat(), 0.0)
        assertEquals(q.btTableIdentity, r.FieldByName("REC_NO").AsInteger())
        assertEquals("", r.FieldByName("YOK").AsString())

        r.Edit()
        r.FieldByName("MIKTAR").setAsFloat(4.0)
        r.Post()
        assertEquals(4, SQLQuery("SELECT MIKTAR FROM TBLSTOK").FieldByName("MIKTAR").AsInteger())
        assertFalse(SQLQuery("SELECT * FROM TBLSTOK WHERE STOK_KODU = 'ARMUT'").Found())
    }

    // Whole REAL numbers (the local copy keeps the server's numbers as REAL) read back as the integer text callers parse
    @Test fun localRealReadsAsIntegerText() {
        ExecuteSQL("CREATE TABLE TBLSAYI (SAYI REAL)"); ExecuteSQL("INSERT INTO TBLSAYI VALUES (2), (70000013), (2.5)")
        val q = SQLQuery("SELECT SAYI FROM TBLSAYI")
        // Write(i) moves to row i. Whole REAL values lose their ".0" and don't turn into exponent
        // form (70000013 stays 70000013), while 2.5 stays 2.5.
        assertEquals(listOf("2", "70000013", "2.5"), (0 until q.RecordCount()).map { q.Write(it); q.FieldByName("SAYI").AsString() })
    }

    @Test fun localQueryErrorIsReported() {
        val q = SQLQuery("SELECT * FROM TBLYOK")
        assertEquals("1", q.errorCode)
        assertFalse(q.Found())
    }

    // A failing statement rolls the whole list back, and the caller is told
    @Test fun transactionFailureReachesCaller() {
        // The second statement names a missing table. The check after this shows that the table
        // made by the first statement was undone as well.
        org.junit.Assert.assertThrows(Exception::class.java) { TransactionSQL(arrayListOf("CREATE TABLE TBLYENI (A TEXT)", "INSERT INTO TBLYOK VALUES (1)")) }
        assertEquals("1", SQLQuery("SELECT * FROM TBLYENI").errorCode)
    }

    @Test fun preferences() {
        VeriKaydetString("BITEK", "Sirket")
        VeriKaydetBool(true, "LOKAL SERVIS")
        assertEquals("BITEK", KayitliVeriString("Sirket"))
        assertTrue(KayitliVeriBool("LOKAL SERVIS"))
        // A key that was never saved reads as "".
        assertEquals("", KayitliVeriString("Yok"))
    }

    @Test fun dates() {
        // A "yyyy-MM-dd HH:mm:ss" value becomes dd.MM.yyyy, and a dotted date has its first two
        // parts swapped; text it can't parse returns the second argument.
        assertEquals("05.12.2020", TarihDuzenle("2020-12-05 10:30:00"))
        assertEquals("12.05.2020", TarihDuzenle("05.12.2020"))
        assertEquals("-", TarihDuzenle("2020", "-"))
    }
}
