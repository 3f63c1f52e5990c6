// Stand-in for the customer ERP's stored procedures (EXEC …) and functions (dbo.Fn(…)) that the jobs call, over schema.sql.
package stubs.localservice

import java.sql.Connection
import java.sql.ResultSet

class Proc(val params: List<String>, val body: (LsBatch, MutableMap<String, Any?>) -> LsTable?)

internal object LsProc {
    fun exec(b: LsBatch, text: String, h: LsSql.Hidden) {
        val m = Regex("(?s)^([\\w.]+)\\s*(.*)$").find(text) ?: throw LsError("EXEC: procedure name missing")
        // Only the last dotted part of the name is kept, so any schema or database prefix is
        // discarded, and two procedures with the same name in different schemas resolve to one
        // entry. SQL Server resolves the qualified name as written.
        val name = m.groupValues[1].split('.').last().uppercase()
        val proc = procs[name] ?: throw LsError("Could not find stored procedure '$name'.")
        val args = HashMap<String, Any?>(); val outs = ArrayList<Pair<String, String>>()
        val rest = m.groupValues[2].trim()
        if (rest.isNotEmpty()) LsSql.splitTop(rest, ',').forEachIndexed { i, a0 ->
            var a = a0.trim(); val out = Regex("(?i)\\s+(OUTPUT|OUT)$").find(a)
            if (out != null) a = a.substring(0, out.range.first).trim()
            // A positional argument beyond this stub's parameter list is stored under the key P
            // plus its index, and the body never asks for that key, so the extra value is silently
            // dropped. SQL Server instead rejects the call because too many arguments were given.
            // Near the end of a list, that generated key can also overwrite a declared placeholder
            // parameter with the same name.
            var p = proc.params.getOrElse(i) { "P$i" }
            // Named arguments are not checked against the procedure's parameter list, so a
            // misspelled @name is stored under its own key and ignored. Named and positional
            // arguments may also be mixed in any order, with later positions still counted by
            // index. SQL Server raises an error for a name that is not a parameter of the
            // procedure, and for a positional argument that follows a named one.
            Regex("^@(\\w+)\\s*=\\s*(.+)$", RegexOption.DOT_MATCHES_ALL).find(a)?.let { p = it.groupValues[1].uppercase(); a = it.groupValues[2].trim() }
            args[p] = when {
                a.matches(Regex("(?i)NULL")) -> null
                // The keyword DEFAULT matches this identifier pattern, so the procedure receives
                // the literal text "DEFAULT". SQL Server would instead use the parameter's
                // declared default value.
                a.matches(Regex("[A-Za-z_][\\w.]*")) -> a
                else -> b.conn.createStatement().use { st -> st.executeQuery("SELECT " + h.show(a)).use { it.next(); it.getObject(1) } }
            }
            // OUTPUT written after anything other than an @variable, such as a constant, is
            // silently ignored here, so nothing is written back. SQL Server rejects the OUTPUT
            // option when a constant is passed.
            if (out != null && a.startsWith("@")) outs.add(p to a)
        }
        proc.body(b, args)?.let { b.res.table = it }
        for ((p, v) in outs) b.conn.prepareStatement("SET $v = ?").use { it.setObject(1, args[p]); it.execute() }
    }

    private fun s(m: Map<String, Any?>, k: String) = m[k]?.toString() ?: ""
    private fun i(m: Map<String, Any?>, k: String) = m[k]?.toString()?.trim()?.toBigDecimalOrNull()?.toInt() ?: 0

    private fun proc(n: String) = procs.getValue(n)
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
            // For a table that does not exist, this gives an empty table, whereas SQL Server's
            // sp_helpindex raises an error saying the object does not exist in the database. For a
            // table without indexes, it also gives an empty table, where sp_helpindex prints a
            // message instead of returning rows.
            val r = LsTable(mutableListOf("index_name", "index_description", "index_keys"), mutableListOf("String", "String", "String"))
            t.rows.groupBy { it[0] }.forEach { (n, rows) ->
                val d = when (rows[0][1]) { "PRIMARY KEY" -> "clustered, unique, primary key located on PRIMARY"; "UNIQUE INDEX" -> "nonclustered, unique located on PRIMARY"
                    else -> "nonclustered located on PRIMARY" }
                // Key columns are joined with ", " and no sort order is shown. SQL Server's
                // sp_helpindex marks a descending key column with "(-)" after its name.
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
        // A bank movement sent from the device (BankaOnlineAktarimTask): the amount goes in or out by its type's direction (TBLBANKISLEM), dates as 'MM.dd.yyyy' (no value date: the date); returns its REC_NO
        "PRGPROC_MOBBANKAHRISLE" to Proc(listOf("BANKA_HESAP_KODU_RECID", "SUBE_KODU", "BELGE_TIPI", "BELGE_NO", "EVRAK_NO", "MODUL_KOD", "TARIH", "VALOR_TARIHI", "CMBK_KODU", "TUTAR",
            "BANKA_ACIKLAMA", "DOVIZ_TUTAR", "DOVIZ_KUR", "PLASIYER_KODU", "PROJE_KODU", "KONTROL_KODU", "MODUL_TBL", "MODUL_RECNO", "YEVMIYE_ACIKLAMA", "BT_FLOAT5", "MUH_FISNUM",
            "KAYIT_BELGE_TURU", "KAYIT_BELGE_TURU_DIGER", "KAYIT_ODEME_SEKLI", "P25", "REC_USERNAME", "REC_USERID", "P28", "REC_UPUSERNAME", "REC_UPUSERID", "ISLEM", "P32", "VERSIYON")) { b, a ->
            fun t(k: String) = s(a, k).replace(Regex("^(\\d{2})\\.(\\d{2})\\.(\\d{4})"), "$3-$1-$2").ifEmpty { null }
            val cikis = b.query("SELECT 1 FROM TBLBANKISLEM WHERE ISLEM_BELGE_TIPI = ? AND ISLEM_CALISMA_TIPI = 'C'", i(a, "BELGE_TIPI")).rows.isNotEmpty()
            val tutar = s(a, "TUTAR").toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO
            b.update("INSERT INTO TBLBANKHR(BANKA_HESAP_KODU_RECID, SUBE_KODU, BELGE_TIPI, BELGE_NO, EVRAK_NO, MODUL_KOD, TARIH, VALOR_TARIHI, CMBK_KODU, GIREN_TUTAR, CIKAN_TUTAR, " +
                "BANKA_ACIKLAMA, DOVIZ_TUTAR, DOVIZ_KUR, PLASIYER_KODU, PROJE_KODU, KONTROL_KODU, MODUL_TBL, MODUL_RECNO, YEVMIYE_ACIKLAMA, BT_FLOAT5, MUH_FISNUM, KAYIT_BELGE_TURU, " +
                "KAYIT_BELGE_TURU_DIGER, KAYIT_ODEME_SEKLI, MOBIL_FLAG) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1)",
                i(a, "BANKA_HESAP_KODU_RECID"), i(a, "SUBE_KODU"), i(a, "BELGE_TIPI"), s(a, "BELGE_NO"), s(a, "EVRAK_NO"), s(a, "MODUL_KOD"), t("TARIH"), t("VALOR_TARIHI") ?: t("TARIH"), s(a, "CMBK_KODU"),
                if (cikis) java.math.BigDecimal.ZERO else tutar, if (cikis) tutar else java.math.BigDecimal.ZERO, s(a, "BANKA_ACIKLAMA"), a["DOVIZ_TUTAR"], a["DOVIZ_KUR"], s(a, "PLASIYER_KODU"),
                s(a, "PROJE_KODU"), a["KONTROL_KODU"]?.toString(), s(a, "MODUL_TBL"), i(a, "MODUL_RECNO"), s(a, "YEVMIYE_ACIKLAMA"), a["BT_FLOAT5"], s(a, "MUH_FISNUM"),
                a["KAYIT_BELGE_TURU"]?.toString(), a["KAYIT_BELGE_TURU_DIGER"]?.toString(), a["KAYIT_ODEME_SEKLI"]?.toString())
            b.query("SELECT MAX(REC_NO) AS REC_NO FROM TBLBANKHR WHERE BELGE_NO = ?", s(a, "BELGE_NO"))
        },
        "ZZ_MOBBELGESIL" to Proc(listOf("BELGE_NO", "EVRAK_SERI", "FIRMA_KOD", "TABLO")) { b, a ->
            val tablo = s(a, "TABLO").uppercase().let { mapOf("KS" to "TBLKASAHR", "KK" to "TBLBANKAKKHR")[it] ?: it }; val no = s(a, "BELGE_NO")
            val n = if (tablo.matches(Regex("[A-Z_0-9]+"))) b.update("DELETE FROM $tablo WHERE BELGE_NO = ?", no).also { b.update("DELETE FROM TBLCARIHR WHERE BELGE_NO = ?", no) }
            else b.update("DELETE FROM TBLFATSB WHERE BELGE_NO = ?", no).also { if (it > 0) { b.update("DELETE FROM TBLSTOKHR WHERE BELGE_NO = ?", no); b.update("DELETE FROM TBLCARIHR WHERE BELGE_NO = ?", no) } }
            LsTable(mutableListOf("SONUC"), mutableListOf("String"), mutableListOf(arrayOf<String?>(if (n > 0) "Belge Silindi" else "Belge Bulunamadı")))
        },
        "ZZ_MOB_DETAYLITAHSILAT" to Proc(listOf("KULLANICI_NO")) { b, a ->
            val pl = "IN (SELECT PLASIYER_KODU FROM TBLPLASIYERSB WHERE PROGRAM_KULLANICI_NO = ?)"
            b.query("SELECT K.BELGE_NO, C.CARI_KODU, C.CARI_ADI, K.GIREN_TUTAR, 'NAKİT' AS MODUL_KOD FROM TBLKASAHR K JOIN TBLCARISB C ON C.CARI_KODU = K.CMBK_KODU " +
                "WHERE ISNULL(K.GIREN_TUTAR, 0) > 0 AND K.PLASIYER_KODU $pl UNION ALL SELECT B.BELGE_NO, C.CARI_KODU, C.CARI_ADI, B.KK_CEKILEN_TUTAR, 'POS İŞLEMİ' " +
                "FROM TBLBANKAKKHR B JOIN TBLCARISB C ON C.CARI_KODU = B.CARI_KODU WHERE B.PLASIYER_KODU $pl ORDER BY 1", i(a, "KULLANICI_NO"), i(a, "KULLANICI_NO"))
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
        "PRGPROC_MOBPLASIYERGUNRAPORU" to Proc(listOf("GRUP_KODU", "KULLANICI_NO", "SUBE_KODU")) { b, a ->
            b.query("SELECT ISNULL(I.ISLEM_ADI, 'Diğer') AS BASLIK, CAST(SUM(ISNULL(H.BORC, 0) + ISNULL(H.ALACAK, 0)) AS DECIMAL(18,2)) AS DEGER FROM TBLCARIHR H " +
                "LEFT JOIN TBLCARIISLEM I ON I.ISLEM_BELGE_TIPI = H.BELGE_TIPI WHERE CAST(H.TARIH AS DATE) = CURRENT_DATE AND ISNULL(H.SUBE_KODU, 0) = ? " +
                "AND H.PLASIYER_KODU IN (SELECT PLASIYER_KODU FROM TBLPLASIYERSB WHERE PROGRAM_KULLANICI_NO = ?) GROUP BY I.ISLEM_ADI ORDER BY 1", i(a, "SUBE_KODU"), i(a, "KULLANICI_NO"))
        },
        "ZZ_PROC_PLASIYERANKET" to Proc(listOf("TIP", "CARI_KODU_RECID", "ATAMA_KODU_RECID", "P4", "PLASIYER_KODU")) { b, a ->
            if (i(a, "TIP") == 1) b.query("SELECT A.REC_NO, A.TARIH, S.ANKET_ADI, S.ANKET_KODU, C.CARI_ADI, A.CARI_KODU_RECID, A.ACIKLAMA, CASE WHEN EXISTS(SELECT 1 FROM " +
                "ZZ_TBLANKETCEVAPHR R WHERE R.ATAMA_KODU_RECID = A.REC_NO) THEN 1 ELSE 0 END AS DURUM FROM ZZ_TBLANKETATAMA A JOIN ZZ_TBLANKETSB S ON S.REC_NO = A.ANKET_KODU_RECID " +
                "LEFT JOIN TBLCARISB C ON C.REC_NO = A.CARI_KODU_RECID WHERE A.PLASIYER_KODU = ? AND (? IS NULL OR A.CARI_KODU_RECID = ?) ORDER BY A.TARIH, A.REC_NO",
                s(a, "PLASIYER_KODU"), a["CARI_KODU_RECID"], a["CARI_KODU_RECID"])
            else b.query("SELECT Q.SIRA, Q.SORU_ACIKLAMA, Q.CEVAP_TIPI, Q.CEVAP_SECENEK, Q.ITEMS, ISNULL(R.SORU_CEVAP, '') AS SORU_CEVAP, R.REC_NO AS CEVAP_KODU_RECID, " +
                "A.REC_NO AS ATAMA_KODU_RECID, Q.REC_NO AS SORU_KODU_RECID FROM ZZ_TBLANKETATAMA A JOIN ZZ_TBLANKETSORUHR Q ON Q.ANKET_KODU_RECID = A.ANKET_KODU_RECID " +
                "LEFT JOIN ZZ_TBLANKETCEVAPHR R ON R.ATAMA_KODU_RECID = A.REC_NO AND R.SORU_KODU_RECID = Q.REC_NO WHERE A.REC_NO = ? ORDER BY Q.SIRA", i(a, "ATAMA_KODU_RECID"))
        },
        // Vehicle loading/return: ISLEM 1 opens the transfer header (type 90; 'H' awaiting approval when it goes to another branch) and returns its number, 2 adds a line and moves the balance
        "PRGPROC_MOBDEPOYUKLEMEIADE" to Proc(listOf("P1", "KULLANICI", "KULLANICI_NO", "P4", "P5", "P6", "P7", "VERSIYON", "ISLEM", "SUBE_KODU", "DEPO_KODU", "STOK_KODU_RECID",
            "SIRA", "GCMIK", "CEVRIM_DEGERI", "CEVRIM_BR", "PLASIYER_KODU", "ALAN_DEPO", "VEREN_DEPO", "CARI_KODU_RECID", "BELGE_NO", "ALAN_SUBE", "ETTN", "SONUC")) { b, a ->
            if (i(a, "ISLEM") == 1) {
                val son = b.query("SELECT MAX(BELGE_NO) FROM TBLFATSB WHERE BELGE_TIPI = 90 AND BELGE_NO LIKE 'DT%'").rows.firstOrNull()?.get(0)
                val no = "DT" + ((son?.drop(2)?.toLongOrNull() ?: 0L) + 1).toString().padStart(13, '0')
                b.update("INSERT INTO TBLFATSB(BELGE_NO, EVRAK_NO, BELGE_TIPI, ALAN_DEPO, VEREN_DEPO, ALAN_SUBE, VEREN_SUBE, SUBE_KODU, CARI_KODU_RECID, BELGE_PLASIYER_KODU, EFATURA_GUID, " +
                    "BELGE_DURUM, MOBIL_FLAG, TARIH, TOP_KALEM, TOP_GCMIK, REC_DATE, REC_UPUSERID, REC_UPUSERNAME, REC_VERSION) VALUES(?, ?, 90, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, CURRENT_DATE, 0, 0, " +
                    "CURRENT_TIMESTAMP, ?, ?, ?)", no, no, a["ALAN_DEPO"], a["VEREN_DEPO"], a["ALAN_SUBE"], a["SUBE_KODU"], a["SUBE_KODU"], a["CARI_KODU_RECID"], a["PLASIYER_KODU"], a["ETTN"],
                    if (i(a, "ALAN_SUBE") != i(a, "SUBE_KODU")) "H" else "T",
                    i(a, "KULLANICI_NO"), a["KULLANICI"], a["VERSIYON"])
                a["SONUC"] = no
            } else {
                val bas = b.query("SELECT REC_NO, ALAN_DEPO, VEREN_DEPO FROM TBLFATSB WHERE BELGE_NO = ? AND BELGE_TIPI = 90", s(a, "BELGE_NO")).rows.firstOrNull() ?: throw LsError("Belge bulunamadı: ${s(a, "BELGE_NO")}")
                val stok = i(a, "STOK_KODU_RECID"); val mik = s(a, "GCMIK").toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO
                b.update("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, BELGESB_RECNO, STOK_KODU_RECID, GCMIK, GCADET, OLCU_BR, DEPO_KODU, SUBE_KODU, CARI_KODU_RECID, KOD_SIRA_NO, GC_ISLEM, TARIH, " +
                    "MOBIL_FLAG, REC_UPUSERID) VALUES(?, 90, ?, ?, ?, ?, ISNULL(NULLIF(?, ''), (SELECT OLCU_BIRIMI_KODU FROM TBLSTOKSB WHERE REC_NO = ?)), ?, ?, ?, ?, '-1', CURRENT_TIMESTAMP, 1, ?)",
                    s(a, "BELGE_NO"), bas[0], stok, mik, a["CEVRIM_DEGERI"], a["CEVRIM_BR"], stok, bas[2], a["SUBE_KODU"], a["CARI_KODU_RECID"], s(a, "SIRA"), i(a, "KULLANICI_NO"))
                // to another branch: the receiving depot's line (type 91) waits for its approval (DepoTransferOnay) with the sent quantity as delivered
                if (i(a, "ALAN_SUBE") != i(a, "SUBE_KODU")) b.update("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, BELGESB_RECNO, STOK_KODU_RECID, GCMIK, TESLIM_MIKTAR, OLCU_BR, DEPO_KODU, SUBE_KODU, KOD_SIRA_NO, GC_ISLEM, TARIH, MOBIL_FLAG) " +
                    "SELECT BELGE_NO, 91, BELGESB_RECNO, STOK_KODU_RECID, GCMIK, GCMIK, OLCU_BR, ?, ?, KOD_SIRA_NO, '1', TARIH, 1 FROM TBLSTOKHR WHERE BELGE_NO = ? AND BELGE_TIPI = 90 AND KOD_SIRA_NO = ?",
                    bas[1], a["ALAN_SUBE"], s(a, "BELGE_NO"), s(a, "SIRA"))
                b.update("UPDATE TBLFATSB SET TOP_KALEM = ISNULL(TOP_KALEM, 0) + 1, TOP_GCMIK = ISNULL(TOP_GCMIK, 0) + ? WHERE REC_NO = ?", mik, bas[0])
                for ((depo, kolon) in listOf(bas[2] to "CIKIS_MIKTARI", bas[1] to "GIRIS_MIKTARI"))
                    if (b.update("UPDATE TBLSTBAKIYE SET $kolon = ISNULL($kolon, 0) + ? WHERE STOK_KODU_RECID = ? AND DEPO_KODU = ?", mik, stok, depo) == 0)
                        b.update("INSERT INTO TBLSTBAKIYE(STOK_KODU_RECID, DEPO_KODU, $kolon) VALUES(?, ?, ?)", stok, depo, mik)
                a["SONUC"] = "OK"
            }
            null
        },
        // Return check of a rep's depot: 0 answers E/H (balance left or not), 1 lists the stocks with a balance there, 2 gives the open leftover document's number
        "ZZ_PROC_DEPO_IADE_BAKIYE_KONTROL" to Proc(listOf("ISLEM", "KULLANICI_NO", "SUBE_KODU", "DEPO_KODU", "PLASIYER_KODU", "MOB_GUID")) { b, a ->
            val kalan = b.query("SELECT S.STOK_KODU, S.STOK_ADI, S.OLCU_BIRIMI_KODU, SUM(ISNULL(B.GIRIS_MIKTARI, 0) - ISNULL(B.CIKIS_MIKTARI, 0)) AS GCMIK, ISNULL(S.SATIS_FIYAT1, 0) AS FIYAT, " +
                "'E' AS SONUC, '' AS BELGE_NO FROM TBLSTBAKIYE B JOIN TBLSTOKSB S ON S.REC_NO = B.STOK_KODU_RECID WHERE B.DEPO_KODU = ? GROUP BY S.STOK_KODU, S.STOK_ADI, S.OLCU_BIRIMI_KODU, S.SATIS_FIYAT1 " +
                "HAVING SUM(ISNULL(B.GIRIS_MIKTARI, 0) - ISNULL(B.CIKIS_MIKTARI, 0)) > 0 ORDER BY S.STOK_KODU", i(a, "DEPO_KODU"))
            when (i(a, "ISLEM")) {
                0 -> LsTable(mutableListOf("SONUC"), mutableListOf("String"), mutableListOf(arrayOf<String?>(if (kalan.rows.isEmpty()) "H" else "E")))
                1 -> kalan
                else -> {
                    // the leftover rows recorded under MOB_GUID (SP_MOBDEPOTRANSFER) become a sales document to the rep's customer, issued from the depot
                    val g = s(a, "MOB_GUID"); val depo = i(a, "DEPO_KODU")
                    if (b.query("SELECT 1 FROM TBLMOBDEPOPLASIYERCARI WHERE MOB_GUID = ?", g).rows.isEmpty()) return@Proc LsTable(mutableListOf("BELGE_NO", "SONUC"), mutableListOf("String", "String"))
                    val son = b.query("SELECT MAX(BELGE_NO) FROM TBLFATSB WHERE BELGE_TIPI = 1 AND BELGE_NO LIKE 'PC%'").rows.firstOrNull()?.get(0)
                    val no = "PC" + ((son?.drop(2)?.toLongOrNull() ?: 0L) + 1).toString().padStart(13, '0')
                    b.update("INSERT INTO TBLFATSB(BELGE_NO, EVRAK_NO, BELGE_TIPI, CARI_KODU_RECID, BELGE_PLASIYER_KODU, EFATURA_GUID, VEREN_DEPO, SUBE_KODU, TARIH, BELGE_DURUM, MOBIL_FLAG, GENEL_TOPLAM) " +
                        "SELECT ?, ?, 1, (SELECT TOP 1 C.REC_NO FROM TBLCARISB C JOIN TBLPLASIYERSB P ON P.CARI_KODU = C.CARI_KODU WHERE P.PLASIYER_KODU = ?), ?, ?, ?, ?, CURRENT_DATE, 'T', 1, " +
                        "SUM(M.GCMIK * ISNULL(S.SATIS_FIYAT1, 0)) FROM TBLMOBDEPOPLASIYERCARI M JOIN TBLSTOKSB S ON S.STOK_KODU = M.STOK_KODU WHERE M.MOB_GUID = ?", no, no, s(a, "PLASIYER_KODU"), s(a, "PLASIYER_KODU"), g, depo, i(a, "SUBE_KODU"), g)
                    b.update("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, BELGESB_RECNO, STOK_KODU_RECID, GCMIK, OLCU_BR, STOK_BF, STOK_NF, DEPO_KODU, SUBE_KODU, GC_ISLEM, TARIH, MOBIL_FLAG) " +
                        "SELECT ?, 1, (SELECT REC_NO FROM TBLFATSB WHERE BELGE_NO = ? AND BELGE_TIPI = 1), S.REC_NO, M.GCMIK, S.OLCU_BIRIMI_KODU, S.SATIS_FIYAT1, S.SATIS_FIYAT1, ?, ?, '-1', CURRENT_DATE, 1 " +
                        "FROM TBLMOBDEPOPLASIYERCARI M JOIN TBLSTOKSB S ON S.STOK_KODU = M.STOK_KODU WHERE M.MOB_GUID = ?", no, no, depo, i(a, "SUBE_KODU"), g)
                    b.update("UPDATE TBLSTBAKIYE SET CIKIS_MIKTARI = ISNULL(CIKIS_MIKTARI, 0) + (SELECT SUM(M.GCMIK) FROM TBLMOBDEPOPLASIYERCARI M JOIN TBLSTOKSB S ON S.STOK_KODU = M.STOK_KODU " +
                        "WHERE M.MOB_GUID = ? AND S.REC_NO = TBLSTBAKIYE.STOK_KODU_RECID) WHERE DEPO_KODU = ? AND STOK_KODU_RECID IN (SELECT S.REC_NO FROM TBLMOBDEPOPLASIYERCARI M " +
                        "JOIN TBLSTOKSB S ON S.STOK_KODU = M.STOK_KODU WHERE M.MOB_GUID = ?)", g, depo, g)
                    LsTable(mutableListOf("BELGE_NO", "SONUC"), mutableListOf("String", "String"), mutableListOf(arrayOf<String?>(no, "E")))
                }
            }
        },
        // Leftover stock of a rep's depot recorded for his customer under the screen's MOB_GUID (made into a document by ZZ_PROC_DEPO_IADE_BAKIYE_KONTROL 2)
        "SP_MOBDEPOTRANSFER" to Proc(listOf("PLASIYER_KODU", "DEPO_KODU", "STOK_KODU", "BIRIMI", "GCMIK", "KEP_YAZ", "KULLANICI_NO", "MOB_GUID")) { b, a ->
            b.update("INSERT INTO TBLMOBDEPOPLASIYERCARI(PLASIYER_KODU, STOK_KODU, GCMIK, MOB_GUID, TARIH) VALUES(?, ?, ?, ?, CURRENT_TIMESTAMP)",
                s(a, "PLASIYER_KODU"), s(a, "STOK_KODU"), s(a, "GCMIK").toBigDecimalOrNull(), s(a, "MOB_GUID"))
            // and as a line of the mobile document (type 16) under MOB_UID, made into an invoice by SP_MOBFATURA / SP_FAT2TBL
            b.update("INSERT INTO FAT2DEV(MOB_UID, BELGE_TIPI, STOK_KODU, BIRIMI, GCMIK, PLASIYER_KODU, DEPO_KODU, KULLANICI_NO, TARIH) VALUES(?, 16, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                s(a, "MOB_GUID"), s(a, "STOK_KODU"), s(a, "BIRIMI"), s(a, "GCMIK").toBigDecimalOrNull(), s(a, "PLASIYER_KODU"), s(a, "DEPO_KODU").toIntOrNull(), i(a, "KULLANICI_NO")); null
        },
        // Mobile document lines (FAT2DEV) to an invoice: a number reserved for the user, the header stamped on the lines of a MOB_UID, their list, and their transfer to TBLFATSB/TBLSTOKHR
        "GB_FAT_KULLAN" to Proc(listOf("KULLANICI", "KAYITBS", "KAYITGRIDID", "TEMPBELGENO", "BELGETIPI")) { b, a ->
            val son = b.query("SELECT MAX(B) FROM (SELECT BELGE_NO AS B FROM FAT2DEV UNION SELECT BELGE_NO FROM TBLFATSB) T WHERE B LIKE 'MF%'").rows.firstOrNull()?.get(0)
            a["TEMPBELGENO"] = "MF" + ((son?.drop(2)?.toLongOrNull() ?: 0L) + 1).toString().padStart(10, '0'); a["KAYITBS"] = 1; a["KAYITGRIDID"] = 0; null
        },
        "SP_MOBFATURA" to Proc(listOf("BELGE_NO", "CARI_KODU", "CARI_PLSYR", "DEPO", "SUBE_KODU", "TARIH", "MOBUID", "BELGE_TIPI", "UPDATE", "CURRENCY")) { b, a ->
            // the customer: the given account, else the rep's own customer account
            val cari = b.query("SELECT CARI_KODU FROM TBLCARISB WHERE CARI_KODU = ? UNION ALL SELECT CARI_KODU FROM TBLPLASIYERSB WHERE PLASIYER_KODU = ?", s(a, "CARI_KODU"), s(a, "CARI_PLSYR")).rows.firstOrNull()?.get(0)
            b.update("UPDATE FAT2DEV SET BELGE_NO = ?, CARI_KODU = ?, PLASIYER_KODU = ?, DEPO_KODU = ?, SUBE_KODU = ?, TARIH = ?, DOVIZ = ?, " +
                "STOK_BF = ISNULL(STOK_BF, (SELECT ISNULL(SATIS_FIYAT1, 0) FROM TBLSTOKSB S WHERE S.STOK_KODU = FAT2DEV.STOK_KODU)) WHERE MOB_UID = ?",
                s(a, "BELGE_NO"), cari, s(a, "CARI_PLSYR"), s(a, "DEPO").toIntOrNull(), i(a, "SUBE_KODU"), a["TARIH"], s(a, "CURRENCY"), s(a, "MOBUID")); null
        },
        "SP_RAPOR" to Proc(listOf("P1", "P2", "RAPOR_UID", "P4", "P5", "P6", "P7", "DOVIZ", "P9", "P10", "P11", "KAYNAK", "FILTRE")) { b, a ->
            if (!s(a, "KAYNAK").equals("FAT2DEV_BRW", true)) throw LsError("Rapor bulunamadı: ${s(a, "KAYNAK")}")
            b.query("SELECT * FROM FAT2DEV WHERE MOB_UID = ? ORDER BY REC_NO", s(a, "FILTRE"))
        },
        "SP_FAT2TBL" to Proc(listOf("P1", "BELGE_TIPI", "ISLEM", "REC_NOS", "KAYITDURUM", "URUNKAYITDURUM")) { b, a ->
            val ids = s(a, "REC_NOS").split(',').mapNotNull { it.trim().toIntOrNull() }.toTypedArray(); val tip = i(a, "BELGE_TIPI")
            val w = "FROM FAT2DEV F JOIN TBLSTOKSB S ON S.STOK_KODU = F.STOK_KODU LEFT JOIN TBLCARISB C ON C.CARI_KODU = F.CARI_KODU WHERE F.BELGE_NO = ? AND ISNULL(F.AKTARILDI, 0) = 0 " +
                "AND F.REC_NO IN (${ids.joinToString(",") { "?" }.ifEmpty { "NULL" }})"
            val nolar = b.query("SELECT DISTINCT F.BELGE_NO " + w.replace("F.BELGE_NO = ?", "F.BELGE_NO IS NOT NULL"), *ids).rows.map { it[0] }
            for (no in nolar) {
                b.update("INSERT INTO TBLFATSB(BELGE_NO, EVRAK_NO, BELGE_TIPI, CARI_KODU_RECID, BELGE_PLASIYER_KODU, VEREN_DEPO, SUBE_KODU, TARIH, EFATURA_GUID, BELGE_DURUM, MOBIL_FLAG, TOP_KALEM, " +
                    "TOP_GCMIK, BRUT_TOPLAM, KDV_TUTARI, GENEL_TOPLAM, REC_DATE) SELECT ?, ?, ?, MAX(C.REC_NO), MAX(F.PLASIYER_KODU), MAX(F.DEPO_KODU), MAX(F.SUBE_KODU), MAX(F.TARIH), MAX(F.MOB_UID), 'T', 1, " +
                    "COUNT(*), SUM(F.GCMIK), SUM(F.GCMIK * F.STOK_BF), SUM(F.GCMIK * F.STOK_BF * ISNULL(S.SATIS_KDV, 0) / 100), SUM(F.GCMIK * F.STOK_BF * (100 + ISNULL(S.SATIS_KDV, 0)) / 100), CURRENT_TIMESTAMP $w", no, no, tip, no, *ids)
                val rec = b.query("SELECT MAX(REC_NO) FROM TBLFATSB WHERE BELGE_NO = ?", no).rows[0][0]
                b.update("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, BELGESB_RECNO, STOK_KODU_RECID, GCMIK, OLCU_BR, STOK_BF, STOK_NF, KDV_ORANI, DEPO_KODU, SUBE_KODU, CARI_KODU_RECID, KOD_SIRA_NO, " +
                    "GC_ISLEM, TARIH, MOBIL_FLAG) SELECT F.BELGE_NO, ?, ?, S.REC_NO, F.GCMIK, ISNULL(NULLIF(F.BIRIMI, ''), S.OLCU_BIRIMI_KODU), F.STOK_BF, F.STOK_BF, ISNULL(S.SATIS_KDV, 0), F.DEPO_KODU, " +
                    "F.SUBE_KODU, C.REC_NO, F.REC_NO, '-1', F.TARIH, 1 $w ORDER BY F.REC_NO", tip, rec, no, *ids)
                for (l in b.query("SELECT S.REC_NO, F.GCMIK, F.DEPO_KODU $w", no, *ids).rows)
                    if (b.update("UPDATE TBLSTBAKIYE SET CIKIS_MIKTARI = ISNULL(CIKIS_MIKTARI, 0) + ? WHERE STOK_KODU_RECID = ? AND DEPO_KODU = ?", l[1], l[0], l[2]) == 0)
                        b.update("INSERT INTO TBLSTBAKIYE(STOK_KODU_RECID, DEPO_KODU, CIKIS_MIKTARI) VALUES(?, ?, ?)", l[0], l[2], l[1])
                b.update("INSERT INTO TBLCARIHR(BELGE_NO, EVRAK_NO, BELGE_TIPI, CARI_KODU_RECID, BORC, ALACAK, PLASIYER_KODU, SUBE_KODU, TARIH) SELECT BELGE_NO, EVRAK_NO, BELGE_TIPI, CARI_KODU_RECID, " +
                    "GENEL_TOPLAM, 0, BELGE_PLASIYER_KODU, SUBE_KODU, TARIH FROM TBLFATSB WHERE REC_NO = ?", rec)
                b.update("UPDATE FAT2DEV SET AKTARILDI = 1 WHERE BELGE_NO = ? AND REC_NO IN (${ids.joinToString(",") { "?" }})", no, *ids)
            }
            a["KAYITDURUM"] = if (nolar.isEmpty()) 0 else 1; a["URUNKAYITDURUM"] = 0; null
        },
        // The movement document of a stock to a customer (or to the rep's own customer) on a day in a branch, for its sub-stock quantity record (MOB_STHAR_GCMIK)
        "SP_SEL_990" to Proc(listOf("SUBE_KODU", "CARI_KODU", "TARIH", "STOK_KODU_RECID")) { b, a ->
            b.query("SELECT TOP 1 H.BELGE_NO AS SISTEM_ALTSTOKHR_GIR_BELGENO FROM TBLSTOKHR H JOIN TBLCARISB C ON C.REC_NO = H.CARI_KODU_RECID WHERE (C.CARI_KODU = ? OR C.CARI_KODU = " +
                "(SELECT MAX(CARI_KODU) FROM TBLPLASIYERSB WHERE PLASIYER_KODU = ?)) AND H.STOK_KODU_RECID = ? AND ISNULL(H.SUBE_KODU, 0) = ? AND CAST(H.TARIH AS DATE) = CAST(? AS DATE) ORDER BY H.REC_NO DESC",
                s(a, "CARI_KODU"), s(a, "CARI_KODU"), i(a, "STOK_KODU_RECID"), i(a, "SUBE_KODU"), s(a, "TARIH"))
        },
        // Market sale: ISLEM 1 opens a sales invoice (type 1) to the customer and returns its number, 2 adds a line at the given price (VAT from the stock) to it and its totals and issues it from the depot
        "PRGPROC_MOB2PRATIK" to Proc(listOf("ISLEM", "P1", "KULLANICI", "KULLANICI_NO", "P4", "P5", "P6", "P7", "VERSIYON", "SUBE_KODU", "DEPO_KODU", "STOK_KODU_RECID", "GCMIK",
            "PLASIYER_KODU", "CARI_KODU_RECID", "BELGE_NO", "STOK_BF", "SONUC")) { b, a ->
            if (i(a, "ISLEM") == 1) {
                val son = b.query("SELECT MAX(BELGE_NO) FROM TBLFATSB WHERE BELGE_TIPI = 1 AND BELGE_NO LIKE 'MP%'").rows.firstOrNull()?.get(0)
                val no = "MP" + ((son?.drop(2)?.toLongOrNull() ?: 0L) + 1).toString().padStart(13, '0')
                b.update("INSERT INTO TBLFATSB(BELGE_NO, EVRAK_NO, BELGE_TIPI, CARI_KODU_RECID, BELGE_PLASIYER_KODU, VEREN_DEPO, SUBE_KODU, TARIH, BELGE_DURUM, MOBIL_FLAG, TOP_KALEM, TOP_GCMIK, " +
                    "BRUT_TOPLAM, KDV_TUTARI, GENEL_TOPLAM, REC_DATE, REC_UPUSERID, REC_UPUSERNAME, REC_VERSION) VALUES(?, ?, 1, ?, ?, ?, ?, CURRENT_DATE, 'T', 1, 0, 0, 0, 0, 0, CURRENT_TIMESTAMP, ?, ?, ?)",
                    no, no, a["CARI_KODU_RECID"], s(a, "PLASIYER_KODU"), a["DEPO_KODU"], a["SUBE_KODU"], i(a, "KULLANICI_NO"), a["KULLANICI"], a["VERSIYON"])
                a["SONUC"] = no
            } else {
                val bas = b.query("SELECT REC_NO, VEREN_DEPO FROM TBLFATSB WHERE BELGE_NO = ? AND BELGE_TIPI = 1", s(a, "BELGE_NO")).rows.firstOrNull() ?: throw LsError("Belge bulunamadı: ${s(a, "BELGE_NO")}")
                val stok = i(a, "STOK_KODU_RECID"); val mik = s(a, "GCMIK").toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO; val bf = s(a, "STOK_BF").toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO
                val kdv = b.query("SELECT ISNULL(SATIS_KDV, 0) FROM TBLSTOKSB WHERE REC_NO = ?", stok).rows.firstOrNull()?.get(0)?.toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO
                val tutar = mik * bf; val kdvTutar = tutar * kdv / java.math.BigDecimal(100)
                b.update("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, BELGESB_RECNO, STOK_KODU_RECID, GCMIK, OLCU_BR, STOK_BF, STOK_NF, KDV_ORANI, DEPO_KODU, SUBE_KODU, CARI_KODU_RECID, GC_ISLEM, TARIH, MOBIL_FLAG, REC_UPUSERID) " +
                    "VALUES(?, 1, ?, ?, ?, (SELECT OLCU_BIRIMI_KODU FROM TBLSTOKSB WHERE REC_NO = ?), ?, ?, ?, ?, ?, ?, '-1', CURRENT_TIMESTAMP, 1, ?)",
                    s(a, "BELGE_NO"), bas[0], stok, mik, stok, bf, bf, kdv, bas[1], a["SUBE_KODU"], a["CARI_KODU_RECID"], i(a, "KULLANICI_NO"))
                b.update("UPDATE TBLFATSB SET TOP_KALEM = TOP_KALEM + 1, TOP_GCMIK = TOP_GCMIK + ?, BRUT_TOPLAM = BRUT_TOPLAM + ?, KDV_TUTARI = KDV_TUTARI + ?, GENEL_TOPLAM = GENEL_TOPLAM + ? WHERE REC_NO = ?",
                    mik, tutar, kdvTutar, tutar + kdvTutar, bas[0])
                if (b.update("UPDATE TBLSTBAKIYE SET CIKIS_MIKTARI = ISNULL(CIKIS_MIKTARI, 0) + ? WHERE STOK_KODU_RECID = ? AND DEPO_KODU = ?", mik, stok, bas[1]) == 0)
                    b.update("INSERT INTO TBLSTBAKIYE(STOK_KODU_RECID, DEPO_KODU, CIKIS_MIKTARI) VALUES(?, ?, ?)", stok, bas[1], mik)
                a["SONUC"] = "OK"
            }
            null
        },
        // Order to waybill: the branch's orders with lines still to deliver, their open lines (remaining quantity), and the waybill (type 3) made from one
        "ZZ_PROC_SIPARMOBLIST" to Proc(listOf("KULLANICI_NO", "SUBE_KODU")) { b, a ->
            b.query("SELECT F.BELGE_NO, F.EVRAK_NO, F.TARIH, C.CARI_ADI FROM TBLSIPARSB F LEFT JOIN TBLCARISB C ON C.REC_NO = F.CARI_KODU_RECID WHERE ISNULL(F.SUBE_KODU, 0) = ? " +
                "AND EXISTS (SELECT 1 FROM TBLSIPARHR H WHERE H.BELGE_NO = F.BELGE_NO AND H.GCMIK > ISNULL(H.TESLIM_MIKTAR, 0)) ORDER BY F.BELGE_NO", i(a, "SUBE_KODU"))
        },
        "ZZ_MOB_SIPTOIRS_STOK" to Proc(listOf("BELGE_NO")) { b, a ->
            b.query("SELECT H.REC_NO, (SELECT MIN(B.BARKOD) FROM TBLSTOKBARSB B WHERE B.STOK_KODU_RECID = S.REC_NO) AS BARKOD, S.STOK_KODU, S.STOK_ADI, " +
                "H.GCMIK - ISNULL(H.TESLIM_MIKTAR, 0) AS GCMIK FROM TBLSIPARHR H JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID WHERE H.BELGE_NO = ? " +
                "AND H.GCMIK > ISNULL(H.TESLIM_MIKTAR, 0) ORDER BY H.REC_NO", s(a, "BELGE_NO"))
        },
        // ISLEM 1 opens the waybill from the order's header (its number in SONUC), 2 adds the stock's open order line with the quantity and marks it delivered
        "ZZ_MOB_SIPTOIRS_IRS" to Proc(listOf("ISLEM", "SIP_BELGE_NO", "STOK_KODU", "GCMIK", "KULLANICI_NO", "KULLANICI", "VERSIYON", "EVRAK_NO", "TARIH", "SIRA", "IRS_BELGE_NO", "SONUC")) { b, a ->
            val sip = s(a, "SIP_BELGE_NO")
            if (i(a, "ISLEM") == 1) {
                val son = b.query("SELECT MAX(BELGE_NO) FROM TBLFATSB WHERE BELGE_TIPI = 3 AND BELGE_NO LIKE 'SI%'").rows.firstOrNull()?.get(0)
                val no = "SI" + ((son?.drop(2)?.toLongOrNull() ?: 0L) + 1).toString().padStart(13, '0')
                val t = s(a, "TARIH").let { if (it.matches(Regex("\\d\\d\\.\\d\\d\\.\\d{4}"))) java.sql.Date(java.text.SimpleDateFormat("MM.dd.yyyy").parse(it).time) else java.sql.Date(System.currentTimeMillis()) }
                if (b.update("INSERT INTO TBLFATSB(BELGE_NO, EVRAK_NO, BELGE_TIPI, CARI_KODU_RECID, BELGE_PLASIYER_KODU, VEREN_DEPO, SUBE_KODU, ACIKLAMA, TARIH, BELGE_DURUM, MOBIL_FLAG, " +
                    "TOP_KALEM, TOP_GCMIK, REC_DATE, REC_UPUSERID, REC_UPUSERNAME, REC_VERSION) SELECT ?, ?, 3, CARI_KODU_RECID, BELGE_PLASIYER_KODU, VEREN_DEPO, SUBE_KODU, ?, ?, 'H', 1, 0, 0, " +
                    "CURRENT_TIMESTAMP, ?, ?, ? FROM TBLSIPARSB WHERE BELGE_NO = ?", no, s(a, "EVRAK_NO"), sip, t, i(a, "KULLANICI_NO"), s(a, "KULLANICI"), s(a, "VERSIYON"), sip) == 0) throw LsError("Sipariş bulunamadı: $sip")
                a["SONUC"] = no
            } else {
                val irs = s(a, "IRS_BELGE_NO"); val mik = s(a, "GCMIK").toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO
                val h = b.query("SELECT TOP 1 H.REC_NO FROM TBLSIPARHR H JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID WHERE H.BELGE_NO = ? AND S.STOK_KODU = ? " +
                    "AND H.GCMIK - ISNULL(H.TESLIM_MIKTAR, 0) >= ? ORDER BY H.REC_NO", sip, s(a, "STOK_KODU"), mik).rows.firstOrNull()?.get(0) ?: throw LsError("Sipariş satırı bulunamadı: ${s(a, "STOK_KODU")}")
                b.update("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, BELGESB_RECNO, STOK_KODU_RECID, GCMIK, OLCU_BR, STOK_BF, STOK_NF, KDV_ORANI, DEPO_KODU, SUBE_KODU, CARI_KODU_RECID, " +
                    "KOD_SIRA_NO, GC_ISLEM, TARIH, MOBIL_FLAG, REC_UPUSERID) SELECT ?, 3, F.REC_NO, H.STOK_KODU_RECID, ?, S.OLCU_BIRIMI_KODU, H.STOK_BF, H.STOK_NF, H.KDV_ORANI, F.VEREN_DEPO, " +
                    "F.SUBE_KODU, F.CARI_KODU_RECID, ?, '-1', F.TARIH, 1, ? FROM TBLSIPARHR H JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID JOIN TBLFATSB F ON F.BELGE_NO = ? AND F.BELGE_TIPI = 3 " +
                    "WHERE H.REC_NO = ?", irs, mik, s(a, "SIRA"), i(a, "KULLANICI_NO"), irs, h)
                b.update("UPDATE TBLSIPARHR SET TESLIM_MIKTAR = ISNULL(TESLIM_MIKTAR, 0) + ? WHERE REC_NO = ?", mik, h)
                b.update("UPDATE TBLFATSB SET TOP_KALEM = ISNULL(TOP_KALEM, 0) + 1, TOP_GCMIK = ISNULL(TOP_GCMIK, 0) + ? WHERE BELGE_NO = ? AND BELGE_TIPI = 3", mik, irs)
                a["SONUC"] = irs
            }
            null
        },
        // Handheld terminal: the branch's depots other than the user's own ([KULL_DEPO], comma separated), and the stocks with a balance in a depot
        "ZZ_MOBTERMINALDEPO" to Proc(listOf("KULL_DEPO", "SUBE_KODU")) { b, a ->
            val kendi = s(a, "KULL_DEPO").split(',').mapNotNull { it.trim().toIntOrNull() }
            b.query("SELECT DEPO_KODU, DEPO_ADI FROM TBLSTOKDEPOSB WHERE ISNULL(SUBE_KODU, 0) = ?" + kendi.joinToString("") { " AND DEPO_KODU <> ?" } + " ORDER BY DEPO_KODU",
                i(a, "SUBE_KODU"), *kendi.toTypedArray())
        },
        "ZZPROC_MOBTERMINALDEPOSTOK" to Proc(listOf("SUBE_KODU", "DEPO_KODU")) { b, a ->
            b.query("SELECT S.REC_NO, (SELECT MIN(R.BARKOD) FROM TBLSTOKBARSB R WHERE R.STOK_KODU_RECID = S.REC_NO) AS BARKOD, S.STOK_KODU, S.STOK_ADI, " +
                "SUM(ISNULL(B.GIRIS_MIKTARI, 0) - ISNULL(B.CIKIS_MIKTARI, 0)) AS BAKIYE FROM TBLSTBAKIYE B JOIN TBLSTOKSB S ON S.REC_NO = B.STOK_KODU_RECID WHERE B.DEPO_KODU = ? " +
                "GROUP BY S.REC_NO, S.STOK_KODU, S.STOK_ADI HAVING SUM(ISNULL(B.GIRIS_MIKTARI, 0) - ISNULL(B.CIKIS_MIKTARI, 0)) > 0 ORDER BY S.STOK_KODU", i(a, "DEPO_KODU"))
        },
        "ZZ_MOBURT_USTBILGI" to Proc(listOf("USERID", "USERNAME", "VERSIYON", "SUBE_KODU", "ACIKLAMA")) { b, a ->
            val m = HashMap<String, Any?>(mapOf("SERI" to "US0", "KAYDET" to "E", "MODUL" to "US0", "TERMINAL" to "MOB" + i(a, "USERID").toString().padStart(3, '0')))
            proc("PRGPROCBTMASBELGENO").body(b, m)
            b.update("INSERT INTO TBLURTURETIMSONUSB(BELGE_NO, ACIKLAMA, REC_USERID, REC_USERNAME, REC_DATE, SUBE_KODU) VALUES(?, ?, ?, ?, CURRENT_TIMESTAMP, ?)",
                m["BELGE_NO"], s(a, "ACIKLAMA"), i(a, "USERID"), s(a, "USERNAME"), i(a, "SUBE_KODU"))
            b.query("SELECT BELGE_NO FROM TBLURTURETIMSONUSB WHERE BELGE_NO = ?", m["BELGE_NO"])
        },
        "ZZ_MOBURT_HAREKET" to Proc(listOf("BELGE_NO", "USERID", "USERNAME", "VERSIYON", "SUBE_KODU", "BELGE_TIPI", "STOK_KODU_RECID", "MIKTAR", "GC_ISLEM")) { b, a ->
            b.update("INSERT INTO TBLSTOKHR(BELGE_NO, BELGE_TIPI, STOK_KODU_RECID, GCMIK, GCADET, GC_ISLEM, SUBE_KODU, TARIH, REC_UPDATE, REC_UPUSERID, REC_UPUSERNAME, REC_VERSION) " +
                "VALUES(?, ?, ?, ?, 1, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, ?, ?, ?)", s(a, "BELGE_NO"), i(a, "BELGE_TIPI"), i(a, "STOK_KODU_RECID"),
                a["MIKTAR"]?.toString()?.toBigDecimalOrNull(), s(a, "GC_ISLEM"), i(a, "SUBE_KODU"), i(a, "USERID"), s(a, "USERNAME"), s(a, "VERSIYON"))
            b.query("SELECT MAX(REC_NO) AS REC_NO FROM TBLSTOKHR WHERE BELGE_NO = ?", s(a, "BELGE_NO"))
        },
        "ZZ_MOBURT_PROC_URETIMRAPOR" to Proc(listOf("BELGE_NO")) { b, a ->
            b.query("SELECT CASE WHEN H.BELGE_TIPI = 60 THEN 'Çıkış' WHEN H.STOK_KODU_RECID = -1 THEN 'Fire' ELSE 'Giriş' END AS BASLIK, ISNULL(S.STOK_ADI, '') AS STOK_ADI, " +
                "H.GCMIK AS MIKTAR FROM TBLSTOKHR H LEFT JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID WHERE H.BELGE_NO = ? AND H.BELGE_TIPI IN (60, 61) " +
                "UNION ALL SELECT 'Kalan', '', ISNULL(SUM(CASE WHEN BELGE_TIPI = 60 THEN GCMIK ELSE -GCMIK END), 0) FROM TBLSTOKHR WHERE BELGE_NO = ? AND BELGE_TIPI IN (60, 61)",
                s(a, "BELGE_NO"), s(a, "BELGE_NO")).also { t -> t.rows.sortBy { if (it[0] == "Kalan") 1 else 0 } }
        },
        // An image (hex text) attached to a record; the row of the same table, key, branch and sequence is replaced. Returns its REC_NO
        "ZZ_IMG" to Proc(listOf("KEYVALUE", "TABLO", "SUBE_KODU", "SIRA_NO", "BELGE_ADI", "ACIKLAMA", "DOSYA", "REC_USERNAME", "REC_USERID", "VERSIYON")) { b, a ->
            val w = arrayOf<Any?>(s(a, "TABLO"), s(a, "KEYVALUE"), i(a, "SUBE_KODU"), i(a, "SIRA_NO"))
            val v = arrayOf<Any?>(s(a, "DOSYA").removePrefix("0x").removePrefix("0X"), s(a, "BELGE_ADI"), s(a, "ACIKLAMA"), s(a, "REC_USERNAME"), i(a, "REC_USERID"))
            if (b.update("UPDATE ATBLBELGE SET BELGE_DOSYA = ?, BELGE_ADI = ?, ACIKLAMA = ?, REC_USERNAME = ?, REC_USERID = ? WHERE BAGLI_TABLO = ? AND BAGLI_KEYVALUE = ? AND SUBE_KODU = ? AND SIRA_NO = ?", *v, *w) == 0)
                b.update("INSERT INTO ATBLBELGE(BELGE_DOSYA, BELGE_ADI, ACIKLAMA, REC_USERNAME, REC_USERID, BAGLI_TABLO, BAGLI_KEYVALUE, SUBE_KODU, SIRA_NO) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)", *v, *w)
            b.query("SELECT REC_NO AS KAYIT_REC_NO FROM ATBLBELGE WHERE BAGLI_TABLO = ? AND BAGLI_KEYVALUE = ? AND SUBE_KODU = ? AND SIRA_NO = ?", *w)
        },
        "ZZ_PRGPROC_MOBGUNLUKEIRSALIYE" to Proc(listOf("KULLANICI_NO")) { b, a ->
            b.query("SELECT F.BELGE_NO, F.EVRAK_NO, F.BELGE_TIPI, ISNULL(T.BELGE_ADI, '') AS BELGE_TIP_ISIM, C.CARI_KODU, C.CARI_ADI, F.BELGE_PLASIYER_KODU, P.PLASIYER_ADI, " +
                "F.TOP_KALEM, F.BRUT_TOPLAM, F.KDV_TUTARI, F.GENEL_TOPLAM, F.EFATURA_GUID, F.BELGE_ACIKLAMA FROM TBLFATSB F JOIN TBLPLASIYERSB P ON P.PLASIYER_KODU = F.BELGE_PLASIYER_KODU " +
                "LEFT JOIN TBLCARISB C ON C.REC_NO = F.CARI_KODU_RECID LEFT JOIN TBLSTOKBELGETIPSB T ON T.BELGE_TIPI = F.BELGE_TIPI " +
                "WHERE P.PROGRAM_KULLANICI_NO = ? AND CAST(F.TARIH AS DATE) = CURRENT_DATE ORDER BY F.REC_NO", i(a, "KULLANICI_NO"))
        },
    )

    /** H2 aliases in schema DBO for the ERP's functions. */
    val aliases = listOf("AYODECODEUSER" to "ayoDecodeUser", "PRGFN_MOBGETTABLECOLUMN" to "mobGetTableColumn", "PRGFN_PROGPARAMOKU" to "progParamOku",
        "PRGFN_SUBESTOKBAKIYE" to "subeStokBakiye", "PRGFN_MOBCARIFISYAZDIR" to "mobCariFisYazdir", "PRGFN_MOBEVRAKNOOLUSTUR" to "mobEvrakNoOlustur",
        "PRGFN_MOBEVRAKNOOLUSTUR2" to "mobEvrakNoOlustur", "PRGFN_MOBFASONISEMRIOKU" to "mobFasonIsEmriOku", "PRGFN_MOBFASONSTOKFIYAT" to "mobFasonStokFiyat",
        "PRGFN_MOBFASONRECETEHROKU" to "mobFasonReceteHROku", "PRGFN_MOBFASONCIKISOKU" to "mobFasonCikisOku", "ZZ_MOBFN_MOBCARIREHBERHAREKETLIST" to "mobCariHareketList", "ZZ_PRGFN_GETMOBILDENETCICARILIST" to "mobDenetciCariList",
        "FN_PLASIYERBAKIYE" to "plasiyerBakiye", "PRGFN_MOBDEPOCARI" to "mobDepoCari")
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

    /** Customers for the audit pickers: all when [kul] is empty, else those with a survey assigned to one of the user's reps. */
    @JvmStatic fun mobDenetciCariList(c: Connection, kul: String?): ResultSet {
        val p = c.prepareStatement("SELECT C.REC_NO, C.CARI_KODU, C.CARI_ADI, TRIM(ISNULL(C.CARI_IL, '') + ' ' + ISNULL(C.CARI_ILCE, '')) AS MOBIL_ACIKLAMA, C.CARI_PLASIYER_KODU AS PLASIYER_KODU, " +
            "P.PLASIYER_ADI FROM TBLCARISB C LEFT JOIN TBLPLASIYERSB P ON P.PLASIYER_KODU = C.CARI_PLASIYER_KODU WHERE ISNULL(?, '') = '' OR EXISTS(SELECT 1 FROM ZZ_TBLANKETATAMA A " +
            "JOIN TBLPLASIYERSB R ON R.PLASIYER_KODU = A.PLASIYER_KODU WHERE A.CARI_KODU_RECID = C.REC_NO AND CAST(R.PROGRAM_KULLANICI_NO AS VARCHAR) = ?)")
        p.setString(1, kul); p.setString(2, kul); return p.executeQuery()
    }

    /** Customers of the user's reps (those open to branch [sube], or to all) for the vehicle loading and market sale pickers. */
    @JvmStatic fun mobDepoCari(c: Connection, kul: String?, sube: String?): ResultSet {
        val p = c.prepareStatement("SELECT C.REC_NO, C.CARI_KODU, C.CARI_ADI, TRIM(ISNULL(C.CARI_IL, '') + ' ' + ISNULL(C.CARI_ILCE, '')) AS MOBIL_ACIKLAMA FROM TBLCARISB C " +
            "WHERE C.CARI_PLASIYER_KODU IN (SELECT P.PLASIYER_KODU FROM TBLPLASIYERSB P WHERE CAST(P.PROGRAM_KULLANICI_NO AS VARCHAR) = ? " +
            "AND (ISNULL(P.ACIK_SUBELER, '') = '' OR P.ACIK_SUBELER LIKE CONCAT('%(', ?, ')%'))) ORDER BY C.CARI_ADI")
        p.setString(1, kul?.trim()); p.setString(2, sube?.trim()); return p.executeQuery()
    }

    /** A customer's movements (of branch [sube], all when 0) with the document name and the running balance; an invoice's type reads 'ft' + its document type. */
    @JvmStatic fun mobCariHareketList(c: Connection, sube: Int?, cari: Int?): ResultSet {
        val p = c.prepareStatement("SELECT H.REC_NO, H.TARIH, ISNULL(I.ISLEM_ADI, '') AS ISLEM_ADI, H.EVRAK_NO, H.BELGE_NO, H.KAYIT_ACIKLAMA, " +
            "ISNULL((SELECT MAX(CONCAT('ft', F.BELGE_TIPI)) FROM TBLFATSB F WHERE F.BELGE_NO = H.BELGE_NO), CAST(H.BELGE_TIPI AS VARCHAR)) AS BELGE_TIPI, " +
            "CASE WHEN ISNULL(H.ALACAK, 0) <> 0 THEN 'A' ELSE 'B' END AS BORC_MU_ALACAK_MI, ISNULL(H.BORC, 0) + ISNULL(H.ALACAK, 0) AS BORC_ALACAK, " +
            "SUM(ISNULL(H.BORC, 0) - ISNULL(H.ALACAK, 0)) OVER (ORDER BY H.TARIH, H.REC_NO) AS HAR_BAKIYE FROM TBLCARIHR H " +
            "LEFT JOIN TBLCARIISLEM I ON I.ISLEM_BELGE_TIPI = H.BELGE_TIPI WHERE H.CARI_KODU_RECID = ? AND (? = 0 OR ISNULL(H.SUBE_KODU, 0) = ?)")
        p.setObject(1, cari); p.setInt(2, sube ?: 0); p.setInt(3, sube ?: 0); return p.executeQuery()
    }

    /** A rep's balance: 1 = his customer account's balance (TUTAR); 2 = the stocks left in depot [depo]: quantity, price, barcode, amount (TUTAR). */
    @JvmStatic fun plasiyerBakiye(c: Connection, islem: Int?, depo: String?, plasiyer: String?): ResultSet = if (islem == 1) c.prepareStatement("SELECT " +
        "ISNULL(SUM(ISNULL(H.BORC, 0) - ISNULL(H.ALACAK, 0)), 0) AS TUTAR FROM TBLPLASIYERSB P JOIN TBLCARISB C ON C.CARI_KODU = P.CARI_KODU JOIN TBLCARIHR H ON H.CARI_KODU_RECID = C.REC_NO " +
        "WHERE P.PLASIYER_KODU = ?").apply { setString(1, plasiyer) }.executeQuery()
    else c.prepareStatement("SELECT S.STOK_KODU, S.STOK_ADI, S.OLCU_BIRIMI_KODU, SUM(ISNULL(B.GIRIS_MIKTARI, 0) - ISNULL(B.CIKIS_MIKTARI, 0)) AS GCMIK, ISNULL(S.SATIS_FIYAT1, 0) AS FIYAT, " +
        "(SELECT MIN(R.BARKOD) FROM TBLSTOKBARSB R WHERE R.STOK_KODU_RECID = S.REC_NO) AS BARKOD, SUM(ISNULL(B.GIRIS_MIKTARI, 0) - ISNULL(B.CIKIS_MIKTARI, 0)) * ISNULL(S.SATIS_FIYAT1, 0) AS TUTAR " +
        "FROM TBLSTBAKIYE B JOIN TBLSTOKSB S ON S.REC_NO = B.STOK_KODU_RECID WHERE B.DEPO_KODU = ? GROUP BY S.REC_NO, S.STOK_KODU, S.STOK_ADI, S.OLCU_BIRIMI_KODU, S.SATIS_FIYAT1 " +
        "HAVING SUM(ISNULL(B.GIRIS_MIKTARI, 0) - ISNULL(B.CIKIS_MIKTARI, 0)) > 0 ORDER BY S.STOK_KODU").apply { setObject(1, depo?.trim()?.toIntOrNull()) }.executeQuery()

    /** Work orders of a branch not yet sent to a subcontractor, with their product. */
    @JvmStatic fun mobFasonIsEmriOku(c: Connection, sube: Int?, kul: Int?): ResultSet = c.prepareStatement("SELECT I.IS_EMRI_NO, I.TARIH, S.STOK_KODU, S.STOK_ADI, I.MIKTAR " +
        "FROM TBLURTISEMRISB I JOIN TBLSTOKSB S ON S.REC_NO = I.MAMUL_KODU_RECID WHERE ISNULL(I.SUBE_KODU, 0) = ? AND NOT EXISTS(SELECT 1 FROM TBLURTFASONSB F " +
        "WHERE F.BELGE_TIPI = 62 AND F.ISEMRI_NO = I.IS_EMRI_NO) ORDER BY I.IS_EMRI_NO").apply { setInt(1, sube ?: 0) }.executeQuery()

    /** Subcontract unit price of a product: its first purchase price. */
    @JvmStatic fun mobFasonStokFiyat(c: Connection, stok: String?): java.math.BigDecimal? =
        c.prepareStatement("SELECT ISNULL(ALIS_FIYAT1, 0) FROM TBLSTOKSB WHERE STOK_KODU = ?").use { p -> p.setString(1, stok); p.executeQuery().use { if (it.next()) it.getBigDecimal(1) else null } }

    /** A product's recipe lines: per-unit quantity and the need for [miktar] units. */
    @JvmStatic fun mobFasonReceteHROku(c: Connection, mamul: String?, miktar: java.math.BigDecimal?): ResultSet = c.prepareStatement("SELECT S.STOK_KODU, S.STOK_ADI, " +
        "H.MIKTAR AS BR_MIKTAR, H.MIKTAR * ? AS GEREKSINIM, S.OLCU_BIRIMI_KODU, H.STOK_TIPI, R.REC_NO AS RECETE_KODU_RECID, H.REC_NO AS RECETEHR_RECID FROM TBLURTRECETESB R " +
        "JOIN TBLSTOKSB M ON M.REC_NO = R.MAMUL_KODU_RECID JOIN TBLURTRECETEHR H ON H.RECETE_KODU_RECID = R.REC_NO JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID " +
        "WHERE M.STOK_KODU = ? ORDER BY H.REC_NO").apply { setBigDecimal(1, miktar ?: java.math.BigDecimal.ZERO); setString(2, mamul) }.executeQuery()

    /** A subcontractor's issue documents (type 62) with the product quantity still to be received. */
    @JvmStatic fun mobFasonCikisOku(c: Connection, cari: Int?): ResultSet = c.prepareStatement("SELECT * FROM (SELECT F.BELGE_NO, F.EVRAK_NO, F.TARIH, S.STOK_KODU, S.STOK_ADI, " +
        "F.MAMUL_MALZEME_MIKTAR AS MALZEME_MIKTAR, F.MAMUL_MALZEME_MIKTAR - ISNULL((SELECT SUM(G.GELEN_MAMUL_MIKTAR) FROM TBLURTFASONSB G WHERE G.BELGE_TIPI = 64 " +
        "AND G.CIKIS_BELGE_NO = F.BELGE_NO), 0) AS KALAN_MIKTAR FROM TBLURTFASONSB F JOIN TBLSTOKSB S ON S.REC_NO = F.MAMUL_KODU_RECID WHERE F.BELGE_TIPI = 62 " +
        "AND F.CARI_KODU_RECID = ?) T WHERE KALAN_MIKTAR > 0 ORDER BY BELGE_NO").apply { setObject(1, cari) }.executeQuery()

    /** Next document number of a series: the series followed by the last number (stored or given) plus one, 16 characters long. */
    @JvmStatic fun mobEvrakNoOlustur(c: Connection, seri: String?, evrakNo: String?, sube: String?, belgeTip: String?): String {
        val sr = seri ?: ""
        val son = c.prepareStatement("SELECT FATIRS_SONNO FROM TBLFATBELGENUMSB WHERE FATIRS_SERI = ?").use { p -> p.setString(1, sr); p.executeQuery().use { if (it.next()) it.getString(1) else null } }
        fun num(x: String?) = x?.removePrefix(sr)?.filter { it.isDigit() }?.toLongOrNull() ?: 0L
        return sr + (maxOf(num(son), num(evrakNo)) + 1).toString().padStart(maxOf(1, 16 - sr.length), '0')
    }
}
