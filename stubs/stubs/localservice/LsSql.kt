// Stand-in for the customer's SQL Server behind LocalService: T-SQL batches rewritten for H2 (MSSQLServer mode) and run.
package stubs.localservice

import java.math.BigDecimal
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement
import java.sql.Types
import java.text.SimpleDateFormat
import java.util.Base64

/**
 * Runs T-SQL batches on H2 over JDBC. LsBatch.run first sets string literals and comments aside,
 * then applies textual rewrites, splits the batch into statements and dispatches each by its first
 * word. TRY/CATCH blocks are emulated with Kotlin exceptions. Every statement writes into one
 * shared LsResult, which keeps the last result set, the sum of update counts and the last
 * generated key.
 */
class LsTable(val cols: MutableList<String> = ArrayList(), val types: MutableList<String> = ArrayList(),
              val rows: MutableList<Array<String?>> = ArrayList()) {
    fun col(name: String) = cols.indexOfFirst { it.equals(name, true) }
    fun value(row: Int, name: String): String? = col(name).let { if (it < 0) null else rows[row][it] }
}

class LsResult { var table: LsTable? = null; var rows = 0; var identity = "" }

class LsError(msg: String) : Exception(msg)

internal object LsSql {
    private val lit = Regex("\u0001(\\d+)\u0001")
    private val starts = setOf("SELECT", "INSERT", "UPDATE", "DELETE", "EXEC", "EXECUTE", "DECLARE", "SET", "BEGIN", "END",
        "PRINT", "CREATE", "DROP", "ALTER", "TRUNCATE", "RETURN")

    class Hidden(val text: String, val lits: List<String>) { fun show(s: String) = LsSql.show(s, lits) }

    /** Drops comments and puts each string literal aside, so rewrites and splitting see code only. */
    fun hide(sql: String): Hidden {
        val out = StringBuilder(); val lits = ArrayList<String>(); var i = 0
        while (i < sql.length) {
            val c = sql[i]
            if (c == '\'' || ((c == 'N' || c == 'n') && sql.getOrNull(i + 1) == '\'' && (i == 0 || !sql[i - 1].isLetterOrDigit()))) {
                var j = if (c == '\'') i + 1 else i + 2; val b = StringBuilder()
                while (j < sql.length) {
                    if (sql[j] == '\'') { if (sql.getOrNull(j + 1) == '\'') { b.append('\''); j += 2; continue } else break }
                    b.append(sql[j]); j++
                }
                out.append('\u0001').append(lits.size).append('\u0001'); lits.add(b.toString()); i = j + 1
            } else if (c == '-' && sql.getOrNull(i + 1) == '-') { while (i < sql.length && sql[i] != '\n') i++ }
            else if (c == '/' && sql.getOrNull(i + 1) == '*') { val e = sql.indexOf("*/", i + 2); i = if (e < 0) sql.length else e + 2; out.append(' ') }
            else { out.append(c); i++ }
        }
        return Hidden(out.toString(), lits)
    }

    fun show(s: String, lits: List<String>): String = lit.replace(s) { m ->
        var v = lits[m.groupValues[1].toInt()]
        if (Regex("(?i)(BETWEEN|AND|=|[<>]=?)\\s*$").containsMatchIn(s.substring(0, m.range.first)))
            Regex("^(\\d{2})\\.(\\d{2})\\.(\\d{4})(.*)$").find(v)?.let { d -> v = "${d.groupValues[3]}-${d.groupValues[1]}-${d.groupValues[2]}${d.groupValues[4]}" }
        "'" + v.replace("'", "''") + "'"
    }

    /** The textual rewrites H2 needs, on literal-free text. */
    fun rewrite(s0: String): String {
        var s = s0.replace("[", "").replace("]", "").replace(Regex("(\\w)\\.\\.(\\w)"), "$1.$2")
        s = s.replace(Regex("(?i)WITH\\s*\\(\\s*NOLOCK\\s*\\)"), " ").replace(Regex("(?i)\\(\\s*NOLOCK\\s*\\)"), " ")
        s = s.replace(Regex("(?i)\\w+\\.INFORMATION_SCHEMA\\."), "INFORMATION_SCHEMA.").replace(Regex("(?i)\\bTABLE_CATALOG\\b"), "TABLE_SCHEMA")
        // @@IDENTITY becomes SCOPE_IDENTITY(). In SQL Server, @@IDENTITY also reports identities
        // created in other scopes such as triggers, but this stub does not tell the two apart.
        s = s.replace(Regex("@@IDENTITY", RegexOption.IGNORE_CASE), "SCOPE_IDENTITY()").replace(Regex("@(\\w+)")) { "@" + it.groupValues[1].uppercase() }
        return selectAliases(convertStyles(s))
    }

    /** T-SQL's "SELECT NAME = expr, …" column aliases become "expr AS NAME". */
    private fun selectAliases(s0: String): String {
        var s = s0; var at = 0
        while (true) {
            at = (Regex("(?i)\\bSELECT\\b").find(s, at) ?: return s).range.last + 1
            var d = 0; var k = at; var end = -1
            while (k < s.length && d >= 0 && end < 0) {
                if (s[k] == '(') d++ else if (s[k] == ')') d--
                else if (d == 0 && s.regionMatches(k, "FROM", 0, 4, true) && !(s[k - 1].isLetterOrDigit() || s[k - 1] == '_') && !(s.getOrNull(k + 4)?.let { it.isLetterOrDigit() || it == '_' } ?: false)) end = k
                k++
            }
            if (end < 0) continue
            val list = splitTop(s.substring(at, end), ',').map { Regex("(?s)^(\\s*)([A-Za-z_]\\w*)\\s*=\\s*(.+?)(\\s*)$").find(it)?.let { m -> "${m.groupValues[1]}${m.groupValues[3]} AS ${m.groupValues[2]}${m.groupValues[4]}" } ?: it }
            s = s.substring(0, at) + list.joinToString(",") + s.substring(end)
        }
    }

    private fun convertStyles(s0: String): String {
        var s = s0; var from = s.length
        while (true) {
            val m = Regex("(?i)\\bCONVERT\\s*\\(").findAll(s).lastOrNull { it.range.first < from } ?: return s
            from = m.range.first
            val close = closeParen(s, m.range.last) ?: return s
            val args = splitTop(s.substring(m.range.last + 1, close), ',')
            if (args.size != 3 || !args[2].trim().matches(Regex("\\d+"))) continue
            val type = args[0].trim().uppercase(); val x = args[1].trim(); val style = args[2].trim().toInt()
            val len = Regex("\\((\\d+)\\)").find(type)?.groupValues?.get(1)
            // A DATE or SMALLDATETIME target ignores the style argument, so a string is parsed by
            // H2's rules. SQL Server instead reads the string according to the given style.
            val rep = if (type.startsWith("DATE") || type.startsWith("SMALLDATE")) "CAST($x AS ${if (type == "DATE") "DATE" else "TIMESTAMP"})"
            else {
                // Styles 4 and 3 produce four-digit years here, while SQL Server gives two-digit
                // years for them (dd.mm.yy, dd/mm/yy). Any style not listed falls back to
                // yyyy-MM-dd HH:mm:ss.SSS, whereas SQL Server uses that style's own format or
                // rejects an invalid style number.
                val f = when (style) { 104, 4 -> "dd.MM.yyyy"; 108, 8 -> "HH:mm:ss"; 23 -> "yyyy-MM-dd"; 126 -> "yyyy-MM-dd''T''HH:mm:ss.SSS"
                    103, 3 -> "dd/MM/yyyy"; 112 -> "yyyyMMdd"; 120, 20 -> "yyyy-MM-dd HH:mm:ss"; else -> "yyyy-MM-dd HH:mm:ss.SSS" }
                val e = "FORMATDATETIME($x, '$f')"; if (len != null) "LEFT($e, $len)" else e
            }
            s = s.substring(0, m.range.first) + rep + s.substring(close + 1)
        }
    }

    fun closeParen(s: String, open: Int): Int? {
        var d = 0
        for (i in open until s.length) { if (s[i] == '(') d++ else if (s[i] == ')') { d--; if (d == 0) return i } }
        return null
    }

    fun splitTop(s: String, sep: Char): List<String> {
        val r = ArrayList<String>(); var d = 0; var st = 0
        s.forEachIndexed { i, c -> if (c == '(') d++ else if (c == ')') d-- else if (c == sep && d == 0) { r.add(s.substring(st, i)); st = i + 1 } }
        r.add(s.substring(st)); return r
    }

    /** Splits a batch into statements: at ';' and at each top-level statement keyword (newline batches, DECLARE/EXEC/SELECT). */
    fun split(s: String): List<String> {
        val toks = Regex("@?\\w+|\\S").findAll(s).toList()
        val res = ArrayList<String>(); var st = -1; var d = 0; var cases = 0; var head = ""; var sawSet = false; var sawSel = false; var sawVal = false
        fun cut(end: Int) { if (st >= 0) s.substring(st, end).trim().let { if (it.isNotEmpty()) res.add(it) }; st = -1 }
        for ((k, t) in toks.withIndex()) {
            val w = t.value.uppercase(); val prev = if (k > 0) toks[k - 1].value.uppercase() else ""
            when {
                w == "(" -> d++
                w == ")" -> d--
                w == ";" && d == 0 -> { cut(t.range.first); continue }
                w == "CASE" -> cases++
                w == "END" && cases > 0 -> { cases--; continue }
                w == "VALUES" && d == 0 -> sawVal = true
            }
            if (st < 0) { st = t.range.first; head = w; sawSet = false; sawSel = false; sawVal = false; continue }
            if (d != 0 || w !in starts) continue
            if (w == "SELECT" && (prev in setOf("UNION", "ALL", "EXCEPT", "INTERSECT") || (head == "INSERT" && !sawVal && !sawSel))) { sawSel = true; continue }
            if (w == "SET" && head == "UPDATE" && !sawSet) { sawSet = true; continue }
            if (head in setOf("BEGIN", "END") && w in setOf("TRY", "CATCH", "TRAN", "TRANSACTION")) continue
            cut(t.range.first); st = t.range.first; head = w; sawSet = false; sawSel = false; sawVal = false
        }
        cut(s.length); return res
    }

    private val isoFmt = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss") }
    private val sqlFmt = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm:ss") }

    fun typeWord(t: Int) = when (t) {
        Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> "int"
        Types.DECIMAL, Types.NUMERIC -> "Decimal"
        Types.DOUBLE, Types.FLOAT, Types.REAL -> "Double"
        Types.DATE, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE, Types.TIME -> "DateTime"
        Types.BOOLEAN, Types.BIT -> "Boolean"
        else -> "String"
    }

    /** Value text as the reply carries it (ISO dates, '.' decimals, true/false); forSql = the KOLON form of PrgProc_MobInsertGen. */
    fun value(rs: ResultSet, i: Int, t: Int, forSql: Boolean = false): String? {
        val o = rs.getObject(i) ?: return null
        return when (t) {
            Types.DATE, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> rs.getTimestamp(i).let { ts ->
                (if (forSql) sqlFmt else isoFmt).get().format(ts) + if (!forSql && ts.nanos / 1000000 != 0) ".%03d".format(ts.nanos / 1000000) else "" }
            Types.TIME -> rs.getTime(i).toString()
            Types.DECIMAL, Types.NUMERIC -> rs.getBigDecimal(i).toPlainString()
            Types.DOUBLE, Types.FLOAT, Types.REAL -> BigDecimal.valueOf((o as Number).toDouble()).toPlainString()
            Types.BOOLEAN, Types.BIT -> if (rs.getBoolean(i)) (if (forSql) "1" else "true") else (if (forSql) "0" else "false")
            Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> Base64.getEncoder().encodeToString(rs.getBytes(i))
            else -> rs.getString(i)
        }
    }

    fun table(rs: ResultSet): LsTable {
        val m = rs.metaData; val n = m.columnCount; val t = LsTable()
        for (i in 1..n) {
            val l = m.getColumnLabel(i)
            t.cols.add(if (l.matches(Regex("[A-Za-z_][\\w.-]*"))) l else "Column$i"); t.types.add(typeWord(m.getColumnType(i)))
        }
        while (rs.next()) t.rows.add(Array(n) { value(rs, it + 1, m.getColumnType(it + 1)) })
        return t
    }
}

/** Runs one request batch on a connection whose schema is the request's database. */
class LsBatch(val conn: Connection, val db: String, private val params: List<String> = emptyList()) {
    val res = LsResult()

    fun run(sql: String): LsResult {
        val h = LsSql.hide(sql)
        runList(LsSql.split(LsSql.rewrite(h.text)), h)
        return res
    }

    private fun runList(stmts: List<String>, h: LsSql.Hidden) {
        var i = 0
        while (i < stmts.size) {
            val u = stmts[i].uppercase().replace(Regex("\\s+"), " ")
            if (u == "BEGIN TRY") {
                val e1 = stmts.indexOfFirst(i) { it.uppercase().startsWith("END TRY") }
                val b2 = stmts.indexOfFirst(e1) { it.uppercase().startsWith("BEGIN CATCH") }
                val e2 = stmts.indexOfFirst(b2) { it.uppercase().startsWith("END CATCH") }
                try { runList(stmts.subList(i + 1, e1), h) } catch (e: Exception) {
                    val msg = "'" + (e.message ?: "").replace("'", "''") + "'"
                    runList(stmts.subList(b2 + 1, e2).map { it.replace(Regex("(?i)ERROR_MESSAGE\\s*\\(\\s*\\)"), msg) }, h)
                }
                i = e2 + 1; continue
            }
            one(stmts[i], h); i++
        }
    }

    private fun List<String>.indexOfFirst(from: Int, p: (String) -> Boolean): Int {
        for (k in from + 1 until size) if (p(this[k])) return k
        throw LsError("Eksik TRY/CATCH bloğu")
    }

    private fun one(s: String, h: LsSql.Hidden) {
        val head = Regex("^\\w+").find(s)?.value?.uppercase() ?: ""
        when {
            // PRINT does nothing in this stub, unlike SQL Server, which sends its text to the
            // client as an informational message.
            head == "BEGIN" || head == "END" || head == "PRINT" -> {}
            head == "DECLARE" -> for (p in LsSql.splitTop(s.substring(7), ',')) {
                val eq = LsSql.splitTop(p, '=')
                val v = Regex("@\\w+").find(eq[0])?.value ?: continue
                exec("SET $v = " + (if (eq.size > 1) h.show(eq.drop(1).joinToString("=")) else "NULL"))
            }
            // A SET that does not assign a variable, such as SET NOCOUNT ON, is skipped here,
            // while SQL Server applies the session option.
            head == "SET" -> if (s.substring(3).trim().startsWith("@")) exec(h.show(s))
            head == "EXEC" || head == "EXECUTE" -> LsProc.exec(this, s.substring(head.length).trim(), h)
            head == "SELECT" && Regex("(?is)^SELECT\\s+(TOP\\s*\\(?\\s*\\d+\\s*\\)?\\s+)?@\\w+\\s*=").containsMatchIn(s) -> assignSelect(s, h)
            head == "INSERT" -> insert(s, h)
            else -> exec(h.show(s))
        }
    }

    /** SELECT @V = expr, … FROM … : H2's SET(@V, expr) per row. */
    private fun assignSelect(s: String, h: LsSql.Hidden) {
        val body = s.substring(6)
        val fm = Regex("(?i)\\bFROM\\b").findAll(body).firstOrNull { depth(body, it.range.first) == 0 }
        val list = if (fm == null) body else body.substring(0, fm.range.first)
        val items = LsSql.splitTop(list, ',').joinToString(", ") {
            val p = LsSql.splitTop(it, '='); val v = p[0].replace(Regex("(?i)TOP\\s*\\(?\\s*\\d+\\s*\\)?"), "").trim()
            "SET($v, ${p.drop(1).joinToString("=")})"
        }
        conn.createStatement().use { st -> st.executeQuery(h.show("SELECT $items " + (if (fm == null) "" else body.substring(fm.range.first)))).use { rs -> while (rs.next()) {} } }
    }

    private fun depth(s: String, end: Int) = s.substring(0, end).count { it == '(' } - s.substring(0, end).count { it == ')' }

    /** INSERT INTO T VALUES (…) without a column list skips the IDENTITY column, as SQL Server does. */
    private fun insert(s: String, h: LsSql.Hidden) {
        val m = Regex("(?is)^INSERT\\s+(?:INTO\\s+)?([\\w.]+)\\s+VALUES\\b").find(s) ?: return exec(h.show(tarihler(s, h)))
        val name = m.groupValues[1].uppercase().split('.'); val schema = if (name.size > 1) name[0] else db
        val cols = ArrayList<String>()
        conn.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND IS_IDENTITY = 'NO' ORDER BY ORDINAL_POSITION").use { p ->
            p.setString(1, schema); p.setString(2, name.last()); p.executeQuery().use { while (it.next()) cols.add(it.getString(1)) }
        }
        exec(h.show(s.substring(0, m.range.last - 5) + "(" + cols.joinToString(",") + ") " + s.substring(m.range.last - 5)))
    }

    /** INSERT INTO T(cols) SELECT … [UNION ALL SELECT …]|VALUES(…)[, (…)]: in every row, a text literal given to a DATETIME column converts as SQL Server's (mdy 'MM.dd.yyyy[ time]'; '' = 1900-01-01). */
    private fun tarihler(s: String, h: LsSql.Hidden): String {
        val m = Regex("(?is)^INSERT\\s+(?:INTO\\s+)?([\\w.]+)\\s*\\(([^)]*)\\)\\s*(SELECT\\b|VALUES\\s*\\()").find(s) ?: return s
        val name = m.groupValues[1].uppercase().split('.'); val tarih = HashSet<String>()
        conn.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND DATA_TYPE IN ('DATE', 'TIMESTAMP')").use { p ->
            p.setString(1, if (name.size > 1) name[0] else db); p.setString(2, name.last()); p.executeQuery().use { while (it.next()) tarih.add(it.getString(1)) }
        }
        var r = s; val govde = s.substring(m.groups[3]!!.range.first)
        val satirlar = if (govde.startsWith("VALUES", true)) LsSql.splitTop(govde.substring(6), ',').map { it.trim().removePrefix("(").removeSuffix(")") }
            else govde.split(Regex("(?i)\\bUNION\\s+ALL\\s+SELECT\\b")).map { it.trim().replaceFirst(Regex("(?i)^SELECT\\b"), "") }
        for (satir in satirlar) m.groupValues[2].split(',').map { it.trim().uppercase() }.zip(LsSql.splitTop(satir, ',')).filter { it.first in tarih }.forEach { (_, v) ->
            val k = Regex("^\u0001(\\d+)\u0001$").find(v.trim()) ?: return@forEach
            val t = h.lits[k.groupValues[1].toInt()]
            val d = if (t.isEmpty()) "1900-01-01" else Regex("^(\\d{2})\\.(\\d{2})\\.(\\d{4})(( \\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?)?)$").find(t)?.let { "${it.groupValues[3]}-${it.groupValues[1]}-${it.groupValues[2]}${it.groupValues[4]}" } ?: return@forEach
            r = r.replace(k.value, "'$d'")
        }
        return r
    }

    fun exec(sql: String) {
        conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { st ->
            // a date bound as text takes SQL Server's month-first form (MM.dd.yyyy) too, and '' is 1900-01-01 as there
            for (i in 1..st.parameterMetaData.parameterCount) st.setString(i, params.getOrNull(i - 1)?.let { v ->
                if (st.parameterMetaData.getParameterType(i) in listOf(Types.DATE, Types.TIMESTAMP)) v.replace(Regex("^(\\d{2})\\.(\\d{2})\\.(\\d{4})"), "$3-$1-$2").ifEmpty { "1900-01-01" } else v })
            if (st.execute()) st.resultSet.use { res.table = LsSql.table(it) }
            else {
                res.rows += maxOf(st.updateCount, 0)
                if (sql.trimStart().startsWith("INSERT", true)) st.generatedKeys.use { while (it.next()) res.identity = it.getString(1) ?: "" }
            }
        }
    }

    fun query(sql: String, vararg args: Any?): LsTable = conn.prepareStatement(sql).use { p ->
        args.forEachIndexed { i, a -> p.setObject(i + 1, a) }; p.executeQuery().use { LsSql.table(it) }
    }

    fun update(sql: String, vararg args: Any?): Int = conn.prepareStatement(sql).use { p ->
        args.forEachIndexed { i, a -> p.setObject(i + 1, a) }; p.executeUpdate()
    }

    /** Runs a T-SQL fragment given as data (e.g. a WHERE clause handed to a procedure) through the same rewrites. */
    fun tsql(sql: String): String = LsSql.hide(sql).let { it.show(LsSql.rewrite(it.text)) }
}
