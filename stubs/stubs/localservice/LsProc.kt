// Stand-in for the customer ERP's stored procedures (EXEC …) and functions (dbo.Fn(…)) that the jobs call, over schema.sql.
package stubs.localservice

import java.sql.Connection
import java.sql.ResultSet

class Proc(val params: List<String>, val body: (LsBatch, MutableMap<String, Any?>) -> LsTable?)

internal object LsProc {
    fun exec(b: LsBatch, text: String, h: LsSql.Hidden) {
        val m = Regex("(?s)^([\\w.]+)\\s*(.*)$").find(text) ?: throw LsError("EXEC: procedure name missing")
        val name = m.groupValues[1].split('.').last().uppercase()
        val proc = procs[name] ?: throw LsError("Could not find stored procedure '$name'.")
        val args = HashMap<String, Any?>(); val outs = ArrayList<Pair<String, String>>()
        val rest = m.groupValues[2].trim()
        if (rest.isNotEmpty()) LsSql.splitTop(rest, ',').forEachIndexed { i, a0 ->
            var a = a0.trim(); val out = Regex("(?i)\\s+(OUTPUT|OUT)$").find(a)
            if (out != null) a = a.substring(0, out.range.first).trim()
            var p = proc.params.getOrElse(i) { "P$i" }
            Regex("^@(\\w+)\\s*=\\s*(.+)$", RegexOption.DOT_MATCHES_ALL).find(a)?.let { p = it.groupValues[1].uppercase(); a = it.groupValues[2].trim() }
            args[p] = when {
                a.matches(Regex("(?i)NULL")) -> null
                a.matches(Regex("[A-Za-z_][\\w.]*")) -> a
                else -> b.conn.createStatement().use { st -> st.executeQuery("SELECT " + h.show(a)).use { it.next(); it.getObject(1) } }
            }
            if (out != null && a.startsWith("@")) outs.add(p to a)
        }
        proc.body(b, args)?.let { b.res.table = it }
        for ((p, v) in outs) b.conn.prepareStatement("SET $v = ?").use { it.setObject(1, args[p]); it.execute() }
    }

    private fun s(m: Map<String, Any?>, k: String) = m[k]?.toString() ?: ""
    private fun i(m: Map<String, Any?>, k: String) = m[k]?.toString()?.trim()?.toBigDecimalOrNull()?.toInt() ?: 0

    val procs: Map<String, Proc> = mapOf(
        "SP_PKEYS" to Proc(listOf("TABLE_NAME")) { b, a ->
            b.query("SELECT TC.TABLE_SCHEMA AS TABLE_QUALIFIER, 'dbo' AS TABLE_OWNER, TC.TABLE_NAME, K.COLUMN_NAME, K.ORDINAL_POSITION AS KEY_SEQ, " +
                "TC.CONSTRAINT_NAME AS PK_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K " +
                "ON K.CONSTRAINT_SCHEMA = TC.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME = TC.CONSTRAINT_NAME " +
                "WHERE TC.CONSTRAINT_TYPE = 'PRIMARY KEY' AND TC.TABLE_SCHEMA = ? AND TC.TABLE_NAME = ? ORDER BY K.ORDINAL_POSITION", b.db, s(a, "TABLE_NAME").uppercase())
        },
        "SP_HELPINDEX" to Proc(listOf("OBJNAME")) { b, a ->
            val t = b.query("SELECT I.INDEX_NAME, I.INDEX_TYPE_NAME, C.COLUMN_NAME FROM INFORMATION_SCHEMA.INDEXES I JOIN INFORMATION_SCHEMA.INDEX_COLUMNS C " +
                "ON C.INDEX_SCHEMA = I.INDEX_SCHEMA AND C.INDEX_NAME = I.INDEX_NAME WHERE I.TABLE_SCHEMA = ? AND I.TABLE_NAME = ? ORDER BY I.INDEX_NAME, C.ORDINAL_POSITION",
                b.db, s(a, "OBJNAME").uppercase())
            val r = LsTable(mutableListOf("index_name", "index_description", "index_keys"), mutableListOf("String", "String", "String"))
            t.rows.groupBy { it[0] }.forEach { (n, rows) ->
                val d = when (rows[0][1]) { "PRIMARY KEY" -> "clustered, unique, primary key located on PRIMARY"; "UNIQUE INDEX" -> "nonclustered, unique located on PRIMARY"
                    else -> "nonclustered located on PRIMARY" }
                r.rows.add(arrayOf(n, d, rows.joinToString(", ") { it[2] ?: "" }))
            }
            r
        },
        "PRGPROC_MOBINSERTGEN" to Proc(listOf("TABLO", "KOLONLAR", "SART", "P4")) { b, a ->
            val cols = s(a, "KOLONLAR").split(';').map { it.trim() }.filter { it.isNotEmpty() }
            val where = s(a, "SART").trim()
            val sql = b.tsql("SELECT ${cols.joinToString(", ")} FROM ${s(a, "TABLO")}" + if (where.isEmpty()) "" else " WHERE $where")
            val r = LsTable(mutableListOf("KOLON"), mutableListOf("String"))
            b.conn.createStatement().use { st -> st.executeQuery(sql).use { rs ->
                val md = rs.metaData
                while (rs.next()) r.rows.add(arrayOf((1..md.columnCount).joinToString("|", "(", ")") { c ->
                    "'" + (LsSql.value(rs, c, md.getColumnType(c), true) ?: "NULL").replace("'", "''") + "'" }))
            } }
            r
        },
        "PRGPROCBTMASBELGENO" to Proc(listOf("SERI", "P2", "P3", "KAYDET", "MODUL", "TERMINAL", "BELGE_NO")) { b, a ->
            val seri = s(a, "SERI") + s(a, "TERMINAL"); val modul = s(a, "MODUL")
            val son = b.query("SELECT MAS_SONNO FROM TBLNUMMAS WHERE MAS_MODUL = ? AND MAS_SERI = ?", modul, seri).rows.firstOrNull()?.get(0)
            val no = (son?.removePrefix(seri)?.toLongOrNull() ?: 0L) + 1
            val belge = seri + no.toString().padStart(maxOf(6, (son?.length ?: 0) - seri.length), '0')
            if (s(a, "KAYDET").equals("E", true)) {
                if (son == null) b.update("INSERT INTO TBLNUMMAS(MAS_MODUL, MAS_SERI, MAS_SONNO) VALUES(?, ?, ?)", modul, seri, belge)
                else b.update("UPDATE TBLNUMMAS SET MAS_SONNO = ? WHERE MAS_MODUL = ? AND MAS_SERI = ?", belge, modul, seri)
            }
            a["BELGE_NO"] = belge; null
        },
        "PRGPROC_MOBSONEVRAKNOGUNCELLE" to Proc(listOf("EVRAK_NO", "SERI")) { b, a ->
            if (b.update("UPDATE TBLFATBELGENUMSB SET FATIRS_SONNO = ? WHERE FATIRS_SERI = ?", s(a, "EVRAK_NO"), s(a, "SERI")) == 0)
                b.update("INSERT INTO TBLFATBELGENUMSB(FATIRS_SERI, FATIRS_SONNO) VALUES(?, ?)", s(a, "SERI"), s(a, "EVRAK_NO"))
            null
        },
        "ZZ_MOBBELGESIL" to Proc(listOf("BELGE_NO", "EVRAK_SERI", "FIRMA_KOD", "TABLO")) { b, a ->
            val tablo = s(a, "TABLO").uppercase(); val no = s(a, "BELGE_NO")
            val n = if (tablo.matches(Regex("[A-Z_0-9]+"))) b.update("DELETE FROM $tablo WHERE BELGE_NO = ?", no).also { b.update("DELETE FROM TBLCARIHR WHERE BELGE_NO = ?", no) }
            else b.update("DELETE FROM TBLFATSB WHERE BELGE_NO = ?", no).also { if (it > 0) { b.update("DELETE FROM TBLSTOKHR WHERE BELGE_NO = ?", no); b.update("DELETE FROM TBLCARIHR WHERE BELGE_NO = ?", no) } }
            LsTable(mutableListOf("SONUC"), mutableListOf("String"), mutableListOf(arrayOf<String?>(if (n > 0) "Belge Silindi" else "Belge Bulunamadı")))
        },
        "ZZ_MOB_CARIKARTLARI" to Proc(listOf("KULLANICI_NO")) { b, a ->
            val pl = b.query("SELECT PLASIYER_KODU FROM TBLPLASIYERSB WHERE PROGRAM_KULLANICI_NO = ?", i(a, "KULLANICI_NO")).rows.map { it[0] }
            b.query("SELECT C.REC_NO, C.CARI_KODU, C.CARI_ADI, TRIM(ISNULL(C.CARI_IL, '') + ' ' + ISNULL(C.CARI_ILCE, '')) AS ADRES, C.CARI_TELEFON AS TELEFON, " +
                "'' AS EPOSTA, ISNULL(SUM(H.BORC), 0) AS BORC_TOPLAM, ISNULL(SUM(H.ALACAK), 0) AS ALACAK_TOPLAM, ISNULL(SUM(H.BORC - H.ALACAK), 0) AS BAKIYE, 0 AS RISK " +
                "FROM TBLCARISB C LEFT JOIN TBLCARIHR H ON H.CARI_KODU_RECID = C.REC_NO" + (if (pl.isEmpty()) "" else " WHERE C.CARI_PLASIYER_KODU IN (${pl.joinToString(",") { "?" }})") +
                " GROUP BY C.REC_NO, C.CARI_KODU, C.CARI_ADI, C.CARI_IL, C.CARI_ILCE, C.CARI_TELEFON ORDER BY C.CARI_ADI", *pl.toTypedArray())
        },
        "ZZ_MOB_CARISONISLEM" to Proc(listOf("CARI_KODU")) { b, a ->
            b.query("SELECT TOP 1 ISNULL(I.ISLEM_ADI, '') AS ISLEM_ADI, H.TARIH, CASE WHEN ISNULL(H.ALACAK, 0) <> 0 THEN H.ALACAK ELSE ISNULL(H.BORC, 0) END AS TUTAR, " +
                "CASE WHEN ISNULL(H.ALACAK, 0) <> 0 THEN 'A' ELSE 'B' END AS BORC_ALACAK FROM TBLCARIHR H JOIN TBLCARISB C ON C.REC_NO = H.CARI_KODU_RECID " +
                "LEFT JOIN TBLCARIISLEM I ON I.ISLEM_BELGE_TIPI = H.BELGE_TIPI WHERE C.CARI_KODU = ? ORDER BY H.TARIH DESC, H.REC_NO DESC", s(a, "CARI_KODU"))
        },
        "ZZ_MOB_BELGEKALEMDETAY_PROC" to Proc(listOf("KULLANICI_NO", "BELGE_NO", "BELGE_TIPI")) { b, a ->
            b.query("SELECT S.STOK_KODU, S.STOK_ADI, H.GCMIK AS MIKTAR, H.OLCU_BR, H.STOK_BF AS BIRIM_FIYAT, H.STOK_NF AS NET_FIYAT, H.GCMIK * H.STOK_NF AS TUTAR " +
                "FROM TBLSTOKHR H JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID WHERE H.BELGE_NO = ? ORDER BY H.REC_NO", s(a, "BELGE_NO"))
        },
    )

    /** H2 aliases in schema DBO for the ERP's functions. */
    val aliases = listOf("AYODECODEUSER" to "ayoDecodeUser", "PRGFN_MOBGETTABLECOLUMN" to "mobGetTableColumn", "PRGFN_PROGPARAMOKU" to "progParamOku",
        "PRGFN_SUBESTOKBAKIYE" to "subeStokBakiye", "PRGFN_MOBCARIFISYAZDIR" to "mobCariFisYazdir", "PRGFN_MOBEVRAKNOOLUSTUR" to "mobEvrakNoOlustur",
        "PRGFN_MOBEVRAKNOOLUSTUR2" to "mobEvrakNoOlustur", "ZZ_MOBFN_MOBCARIREHBERHAREKETLIST" to "mobCariHareketList")
}

object LsFn {
    @JvmStatic fun ayoDecodeUser(s: String?): String? = s?.mapIndexed { n, c -> if (n % 2 == 0) c + 1 else c - 1 }?.joinToString("")

    @JvmStatic fun mobGetTableColumn(c: Connection, t: String?): String? {
        val l = ArrayList<String>()
        c.prepareStatement("SELECT KOLON_ADI FROM TBLMOBTABLECOLUMN WHERE TABLO_ADI = ? ORDER BY SIRA, REC_NO").use { p ->
            p.setString(1, t); p.executeQuery().use { while (it.next()) l.add(it.getString(1)) }
        }
        if (l.isEmpty()) c.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION").use { p ->
            p.setString(1, t?.uppercase()); p.executeQuery().use { while (it.next()) l.add(it.getString(1)) }
        }
        return if (l.isEmpty()) null else l.joinToString(";")
    }

    /** Module parameters of a program; a branch's own row overrides the branch-0 row of the same PARAM. */
    @JvmStatic fun progParamOku(c: Connection, prg: Int?, modul: String?, sube: Int?): ResultSet {
        val p = c.prepareStatement("SELECT PARAM, VALUE_STR, VALUE_TEXT, VALUE_FLT, VALUE_DATE, PARAM_INPUT_TYPE, PARAM_ITEMS, MODUL, SUBE_KODU FROM ATBLPROGPRMS A " +
            "WHERE PROGRAM_KODU = ? AND MODUL = ? AND (ISNULL(SUBE_KODU, 0) = ? OR (ISNULL(SUBE_KODU, 0) = 0 AND NOT EXISTS (SELECT 1 FROM ATBLPROGPRMS B " +
            "WHERE B.PROGRAM_KODU = A.PROGRAM_KODU AND B.MODUL = A.MODUL AND B.PARAM = A.PARAM AND B.SUBE_KODU = ?))) ORDER BY PARAM")
        p.setObject(1, prg); p.setString(2, modul); p.setInt(3, sube ?: 0); p.setInt(4, sube ?: 0)
        return p.executeQuery()
    }

    /** Stock balance (entries - issues) of a stock in a depot (all depots when null). */
    @JvmStatic fun subeStokBakiye(c: Connection, stok: Int?, sube: Int?, depo: Int?, tarih: String?): java.math.BigDecimal? =
        c.prepareStatement("SELECT ISNULL(SUM(ISNULL(GIRIS_MIKTARI, 0) - ISNULL(CIKIS_MIKTARI, 0)), 0) FROM TBLSTBAKIYE WHERE STOK_KODU_RECID = ? AND (? IS NULL OR DEPO_KODU = ?)").use { p ->
            p.setObject(1, stok); p.setObject(2, depo); p.setObject(3, depo); p.executeQuery().use { it.next(); it.getBigDecimal(1) }
        }

    /** A customer's debit, credit and balance from its movements. */
    @JvmStatic fun mobCariFisYazdir(c: Connection, cari: Int?): ResultSet {
        val p = c.prepareStatement("SELECT C.REC_NO AS CARI_KODU_RECID, C.CARI_KODU, C.CARI_ADI, ISNULL(SUM(H.BORC), 0) AS BORC_TOPLAM, ISNULL(SUM(H.ALACAK), 0) AS ALACAK_TOPLAM, " +
            "ISNULL(SUM(H.BORC - H.ALACAK), 0) AS BAKIYE FROM TBLCARISB C LEFT JOIN TBLCARIHR H ON H.CARI_KODU_RECID = C.REC_NO WHERE C.REC_NO = ? GROUP BY C.REC_NO, C.CARI_KODU, C.CARI_ADI")
        p.setObject(1, cari); return p.executeQuery()
    }

    /** A customer's movements (of branch [sube], all when 0) with the document name and the running balance. */
    @JvmStatic fun mobCariHareketList(c: Connection, sube: Int?, cari: Int?): ResultSet {
        val p = c.prepareStatement("SELECT H.REC_NO, H.TARIH, ISNULL(I.ISLEM_ADI, '') AS ISLEM_ADI, H.EVRAK_NO, H.BELGE_NO, H.BELGE_TIPI, H.KAYIT_ACIKLAMA, " +
            "CASE WHEN ISNULL(H.ALACAK, 0) <> 0 THEN 'A' ELSE 'B' END AS BORC_MU_ALACAK_MI, ISNULL(H.BORC, 0) + ISNULL(H.ALACAK, 0) AS BORC_ALACAK, " +
            "SUM(ISNULL(H.BORC, 0) - ISNULL(H.ALACAK, 0)) OVER (ORDER BY H.TARIH, H.REC_NO) AS HAR_BAKIYE FROM TBLCARIHR H " +
            "LEFT JOIN TBLCARIISLEM I ON I.ISLEM_BELGE_TIPI = H.BELGE_TIPI WHERE H.CARI_KODU_RECID = ? AND (? = 0 OR ISNULL(H.SUBE_KODU, 0) = ?)")
        p.setObject(1, cari); p.setInt(2, sube ?: 0); p.setInt(3, sube ?: 0); return p.executeQuery()
    }

    /** Next document number of a series: the series followed by the last number (stored or given) plus one, 16 characters long. */
    @JvmStatic fun mobEvrakNoOlustur(c: Connection, seri: String?, evrakNo: String?, sube: String?, belgeTip: String?): String {
        val sr = seri ?: ""
        val son = c.prepareStatement("SELECT FATIRS_SONNO FROM TBLFATBELGENUMSB WHERE FATIRS_SERI = ?").use { p -> p.setString(1, sr); p.executeQuery().use { if (it.next()) it.getString(1) else null } }
        fun num(x: String?) = x?.removePrefix(sr)?.filter { it.isDigit() }?.toLongOrNull() ?: 0L
        return sr + (maxOf(num(son), num(evrakNo)) + 1).toString().padStart(maxOf(1, 16 - sr.length), '0')
    }
}
