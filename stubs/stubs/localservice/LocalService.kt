// Stand-in for the customer's LocalService.asmx (ERP web service on SQL Server) and, on paths naming CenterService, the vendor centre.
package stubs.localservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.sql.Connection
import java.sql.DriverManager
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

/** An H2 database (MSSQLServer mode) holding one schema per ERP database name, plus DBO for the routines. */
open class LsDatabase(private val url: String, private val initSchema: String?) {
    private val ready = HashSet<String>()

    fun schemaFile(name: String): File {
        val dir = System.getProperty("localservice.dir")?.let { File(it) }
            ?: generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }.map { File(it, "stubs/stubs/localservice") }.firstOrNull { it.isDirectory }
            ?: throw LsError("schema folder stubs/stubs/localservice not found (set -Dlocalservice.dir)")
        return File(dir, name)
    }

    /** A connection whose current schema is [db], creating the schema from its file the first time. */
    fun connection(db: String): Connection {
        val name = db.trim().uppercase()
        if (!name.matches(Regex("\\w+"))) throw LsError("Cannot open database \"$db\"")
        val c = DriverManager.getConnection(url)
        try {
            synchronized(ready) {
                if (ready.isEmpty()) c.createStatement().use { st ->
                    st.execute("CREATE SCHEMA IF NOT EXISTS DBO")
                    if (initSchema == null) LsProc.aliases.forEach { (a, m) -> st.execute("CREATE ALIAS IF NOT EXISTS DBO.$a FOR '${LsFn::class.java.name}.$m'") }
                    ready.add("DBO")
                }
                if (name !in ready) {
                    c.createStatement().use { st ->
                        val rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = '$name'"); rs.next()
                        if (rs.getInt(1) == 0) {
                            st.execute("CREATE SCHEMA $name"); st.execute("SET SCHEMA $name")
                            schemaFile(initSchema ?: if (name == "BITEK") "bitek.sql" else "schema.sql").readLines().filterNot { it.trim().startsWith("--") }
                                .joinToString("\n").split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { st.execute(it) }
                            // the server stamps a row's REC_DATE with its insert time
                            st.executeQuery("SELECT C.TABLE_NAME FROM INFORMATION_SCHEMA.COLUMNS C JOIN INFORMATION_SCHEMA.TABLES T ON T.TABLE_SCHEMA = C.TABLE_SCHEMA AND T.TABLE_NAME = C.TABLE_NAME " +
                                "WHERE C.TABLE_SCHEMA = '$name' AND C.COLUMN_NAME = 'REC_DATE' AND T.TABLE_TYPE = 'BASE TABLE'").use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
                                .forEach { st.execute("ALTER TABLE $it ALTER COLUMN REC_DATE SET DEFAULT CURRENT_TIMESTAMP") }
                        }
                    }
                    ready.add(name)
                }
            }
            c.createStatement().use { it.execute("SET SCHEMA $name"); it.execute("SET SCHEMA_SEARCH_PATH $name, DBO") }
            return c
        } catch (e: Exception) { c.close(); throw e }
    }

    fun shutdown() = synchronized(ready) {
        if (ready.isNotEmpty()) DriverManager.getConnection(url).use { c -> c.createStatement().use { it.execute("SHUTDOWN") } }
        ready.clear()
    }
}

object LocalService {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    val database = LsDatabase(System.getProperty("localservice.db")?.let { "jdbc:h2:file:$it;MODE=MSSQLServer" }
        ?: "jdbc:h2:mem:localservice;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", null)

    /** Starts the service on 127.0.0.1 (port 0 = any free port) and returns the bound port. */
    @JvmStatic @Synchronized fun start(port: Int = 0): Int {
        server?.let { return it.address.port }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "LocalService").also { it.isDaemon = true } }; s.executor = pool
        s.createContext("/") { ex -> handle(ex) }
        s.start(); server = s
        return s.address.port
    }

    @JvmStatic @Synchronized fun stop() {
        // requests still being answered finish first, so none writes into the next start's databases
        server?.stop(0); server = null; pool?.run { shutdown(); awaitTermination(30, TimeUnit.SECONDS) }; pool = null
        database.shutdown(); CenterService.database.shutdown()
    }

    /** A connection to the database [db] (company name or "BITEK"), e.g. for seeding data. */
    @JvmStatic fun connection(db: String): Connection = database.connection(db)

    private fun handle(ex: HttpExchange) {
        val body = try {
            if (ex.requestMethod.equals("GET", true) || ex.requestMethod.equals("HEAD", true)) "BtService".also { ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8") }
            else {
                val kv = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { it.contains('=') }
                    .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val f = kv.toMap()
                ex.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
                val center = ex.requestURI.path.contains("CenterService", true)
                answer(f["sql"] ?: "", f["db"] ?: "", f["user"] ?: "", f["pwd"] ?: "", f["mode"] ?: "open", f["cols"] ?: "", center, kv.filter { it.first == "p" }.map { it.second })
            }
        } catch (e: Exception) { reply("1", e.toString(), null, "") }
        val b = body.toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(200, if (ex.requestMethod.equals("HEAD", true)) -1 else b.size.toLong())
        ex.responseBody.use { if (!ex.requestMethod.equals("HEAD", true)) it.write(b) }
    }

    /** One request: the SQL text (or KULLANICI, or /*belgetamamla*/no) run on database [db], its '?' bound to [params]; the reply XML of the wire. */
    @JvmStatic fun answer(sql: String, db: String, user: String, pwd: String, mode: String, cols: String, center: Boolean = false, params: List<String> = emptyList()): String = try {
        if (center) CenterService.answer(sql)?.let { reply("0", "", it, cols) } ?: reply("1", CenterService.REFUSED, null, cols)
        else when {
            sql.trim().equals("KULLANICI", true) -> database.connection("BITEK").use { c ->
                val t = LsBatch(c, "BITEK").query("SELECT KULLANICI_NO, DBO.AYODECODEUSER(KULLANICI_ISIM) AS KULLANICI_ADI, GRUP_KODU, MODEL_KODU, " +
                    "ISNULL(ROL_SEVIYE, 'H') AS ROL_SEVIYE FROM TBLLOGINMAS WHERE DBO.AYODECODEUSER(KULLANICI_ISIM) = ? AND DBO.AYODECODEUSER(KULLANICI_SIFRE) = ?", user, pwd)
                if (t.rows.isEmpty()) reply("1", "Kullanıcı adı veya şifre hatalı", null, cols) else reply("0", "", LsResult().also { it.table = t }, cols)
            }
            sql.trim().startsWith("/*belgetamamla*/", true) -> database.connection(db.ifEmpty { "BITEK" }).use { c ->
                val b = LsBatch(c, db.uppercase())
                b.res.rows = b.update("UPDATE TBLFATSB SET BELGE_DURUM = 'T', REC_UPDATE = GETDATE() WHERE BELGE_NO = ?", sql.trim().substring(16).trim())
                if (b.res.rows == 0) reply("1", "Belge bulunamadı", null, cols) else reply("0", "", b.res, cols)
            }
            else -> database.connection(db.ifEmpty { "BITEK" }).use { c -> reply("0", "", LsBatch(c, db.trim().uppercase().ifEmpty { "BITEK" }, params).run(sql), cols) }
        }
    } catch (e: Exception) { reply("1", e.message ?: e.toString(), null, cols) }

    fun gz64(s: String): String = Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(s.toByteArray(Charsets.UTF_8)) } }.toByteArray())

    private fun esc(s: String) = s.filter { it >= ' ' || it == '\t' || it == '\n' || it == '\r' }.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** errorCode, errorDetail, rowsAffected, identity and the three Base64(gzip) blobs: tag-indexed data, '&' dictionary, column types. */
    fun reply(code: String, detail: String, r: LsResult?, cols: String): String {
        val t = r?.table
        val dict = arrayListOf("NewDataSet", "/NewDataSet"); val data = StringBuilder("<0>"); val tip = StringBuilder()
        if (t == null) tip.append("<NewDataSet />") else {
            dict.add("Table"); dict.add("/Table")
            val want = cols.split(';').map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { w -> t.cols.indexOfFirst { it.equals(w, true) }.takeIf { it >= 0 } }.distinct()
            val order = want + t.cols.indices.filter { it !in want }
            val tag = order.map { i -> dict.indexOf(t.cols[i]).let { if (it >= 0) it else { dict.add(t.cols[i]); dict.add("/" + t.cols[i]); dict.size - 2 } } }
            for (row in t.rows) {
                data.append("<2>")
                order.forEachIndexed { k, i -> row[i]?.let { v -> if (v.isEmpty()) data.append("<${tag[k]} />") else data.append("<${tag[k]}>").append(esc(v)).append("<${tag[k] + 1}>") } }
                data.append("<3>")
            }
            tip.append("<NewDataSet><Table>"); order.forEach { i -> tip.append("<${t.cols[i]}>${t.types[i]}</${t.cols[i]}>") }; tip.append("</Table></NewDataSet>")
        }
        data.append("<1>")
        val d = if (detail.isEmpty()) "<errorDetail/>" else "<errorDetail>${esc(detail)}</errorDetail>"
        return "<BtResult><errorCode>$code</errorCode>$d<rowsAffected>${r?.rows ?: 0}</rowsAffected><identity>${r?.identity ?: ""}</identity>" +
            "<dt>${gz64(data.toString())}</dt><xmlSchema>${gz64(dict.joinToString("&"))}</xmlSchema><kolonTip>${gz64(tip.toString())}</kolonTip></BtResult>"
    }

    /** java … stubs.localservice.LocalService [port]  (-Dlocalservice.db=<file> keeps the data) */
    @JvmStatic fun main(args: Array<String>) {
        val p = start(args.getOrNull(0)?.toInt() ?: 8090)
        println("LocalService: http://127.0.0.1:$p/LocalService/WebServicesASMX/LocalService.asmx")
        println("CenterService: http://127.0.0.1:$p/WebServicesASMX/CenterService.asmx")
    }
}

/** The vendor centre: empty, read-only centre tables; every write, procedure, login and licence/activation/purchase step is refused. */
object CenterService {
    const val REFUSED = "Merkez servis: işlem reddedildi"
    val database = LsDatabase("jdbc:h2:mem:centerservice;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "center.sql")

    /** The result of a read-only batch, or null (refused). */
    fun answer(sql: String): LsResult? {
        val h = LsSql.hide(sql)
        val st = LsSql.split(LsSql.rewrite(h.text))
        if (sql.trim().equals("KULLANICI", true) || st.isEmpty() || st.any { !it.uppercase().startsWith("SELECT") } ||
            Regex("(?i)\\b(INSERT|UPDATE|DELETE|MERGE|CREATE|DROP|ALTER|TRUNCATE|SET|CALL|EXEC|EXECUTE|DECLARE|SHUTDOWN|RUNSCRIPT|SCRIPT)\\b").containsMatchIn(h.text)) return null
        return database.connection("CENTER").use { c -> LsBatch(c, "CENTER").run(sql) }
    }
}
