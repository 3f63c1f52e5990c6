/*
 * Runs SQL on a SQLite database shared through dbList or on a remote HTTP service, and keeps the
 * results as row arrays with column names. Callers set SQL, call Open or ExecSQL, walk the rows
 * with First, Next and EOF, and read values through Field. Staged edits in degisen take precedence
 * for the current row, and Post turns them into parameterised SQL. In web mode the work runs on a
 * new thread, so results are ready only once serviceCheck is true again.
 */
package com.obvatia.bitekmobil

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import java.util.HashMap
import java.util.TreeMap

var dbList = HashMap<SQLiteDatabase,Context>()

// TDataSet-like query: local SQLite DB `sirket` (synchronous) or, with btUseWebServis, the web service (asynchronous, serviceCheck)
class BtQuery(dbName: String = appInfo.appSirket, private val context: Context = appContext!!) {
    class SqlText { @JvmField var text = ""; fun getText() = text; fun setText(s: String) { text = s }; fun Add(s: String) { text += " $s" } }
    inner class Field(private val ad: String, private val satir: Int = kayitNo) {
        /**
         * The row index is fixed when the Field is created. A staged value wins only while that
         * row is still current; otherwise an unknown column or an out-of-range row gives null.
         */
        internal fun deger() = if (satir == kayitNo && degisen.containsKey(ad)) degisen[ad] else rows.getOrNull(satir)?.getOrNull(kolonNo(ad))
        /**
         * Blobs become uppercase hex, whole doubles drop the fraction (3.0 gives "3"), and null
         * gives "".
         */
        fun AsString(): String = deger().let { if (it is ByteArray) it.joinToString("") { b -> "%02X".format(b) } else if (it is Double && it % 1.0 == 0.0) it.toLong().toString() else it?.toString() ?: "" }
        /**
         * Converts through Double and truncates: "12.7" gives 12, and non-numeric text gives 0.
         */
        fun AsInteger() = AsString().toDoubleOrNull()?.toInt() ?: 0
        fun AsFloat() = AsString().toDoubleOrNull() ?: 0.0
        /**
         * True for "true" in any case, or for any number whose integer part is non-zero.
         */
        fun AsBoolean() = AsString().equals("true", true) || AsInteger() != 0
        fun asString() = AsString()
        fun asFloat() = AsFloat()
        fun setAsString(v: String) { degisen[ad] = v }
        fun setAsInteger(v: Int) { degisen[ad] = v }
        fun setAsFloat(v: Double) { degisen[ad] = v }
    }
    inner class Param(private val satir: Int) {
        fun AsString() = Field("VALUE_STR", satir).AsString()
        fun AsText() = Field("VALUE_TEXT", satir).AsString()
        fun AsFloat() = Field("VALUE_FLT", satir).AsFloat()
        fun AsInteger() = Field("VALUE_FLT", satir).AsInteger()
    }

    @JvmField val SQL = SqlText()
    val sql get() = SQL
    fun getSQL() = SQL
    var sirket = dbName
    var kullAdi = appInfo.appUserName
    var kullSifre = appInfo.appUserPwd
    var decrypted = false
    var soapMethod = false
    @Volatile @JvmField var serviceCheck = true
    @JvmField var btUseWebServis = false
    @JvmField var centerServiceDB = false
    // Open maps 1 to insert, 0 to edit, -2 to "-2" and anything else to open; Post treats every
    // value except 0 as an insert.
    @JvmField var mode = -1
    @JvmField var btTableIdentity = 0
    @JvmField var kolonListe = ArrayList<String>()
    @JvmField var compressData = ""
    @JvmField var compressSchema = ""
    @JvmField var compressKolonTip = ""
    var errorCode = "0"
    var errorMessage = ""
    var localDBError = ""
    var totalMB = 0.0
    var webServiceTime = 0L
    var zzTableName = ""
    var zzWhereStr = ""
    @JvmField val zzWhereParams = ArrayList<Any?>()
    val RecEOF get() = EOF()
    private var rows = ArrayList<Array<Any?>>()
    private var kolonlar: List<String> = emptyList()
    private var kayitNo = 0
    private var sonKolonlar: Any? = null
    private var kolonTip = BtXML.Table()
    // Keys are case-insensitive and sorted, so "ad" and "AD" stage a single value, and Post's
    // column names and values come out in matching order.
    private val degisen = TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER)

    fun getServiceCheck() = serviceCheck
    fun setBtUseWebServis(b: Boolean) { btUseWebServis = b }
    fun setCenterServiceDB(b: Boolean) { centerServiceDB = b }
    fun getMode() = mode
    fun getBtTableIdentity() = btTableIdentity
    fun setKolonListe(l: ArrayList<String>) { kolonListe = l }
    fun getCompressData() = compressData
    fun getCompressSchema() = compressSchema
    fun getCompressKolonTip() = compressKolonTip

    // Reuses a registered open handle with the same context and file name; otherwise it opens or
    // creates the file and registers it.
    private fun db(): SQLiteDatabase = synchronized(dbList) {
        dbList.keys.firstOrNull { it.isOpen && dbList[it] == context && File(it.path).name == sirket }
            ?: context.openOrCreateDatabase(sirket, Context.MODE_PRIVATE, null).also { dbList[it] = context }
    }
    private fun kolonNo(ad: String) = kolonlar.indexOfFirst { it.equals(ad, true) }
    private fun hata(e: Exception) { localDBError = e.message ?: e.toString(); errorMessage = localDBError; errorCode = "1" }
    private fun sonuc(k: List<String>, r: ArrayList<Array<Any?>>) { kolonlar = k; rows = r; kolonListe = ArrayList(k); sonKolonlar = kolonListe }
    // Binds values starting at index 1. When mode is not 0 and the text starts with uppercase
    // INSERT, the new row id goes into btTableIdentity.
    private fun yerel(s: String, p: List<Any?> = emptyList()) = try { db().compileStatement(s).use { st -> p.forEachIndexed { i, v -> DatabaseUtils.bindObjectToProgram(st, i + 1, v) }; if (mode != 0 && s.startsWith("INSERT")) btTableIdentity = st.executeInsert().toInt() else st.execute() }; errorCode = "0" } catch (e: Exception) { hata(e) }

    fun Open() {
        rows = ArrayList(); kayitNo = 0; degisen.clear()
        // Returns at once with the rows already cleared; the new rows arrive later from the worker
        // thread.
        if (btUseWebServis) return istek(when (mode) { 1 -> "insert"; 0 -> "edit"; -2 -> "-2"; else -> "open" })
        try {
            db().rawQuery(SQL.text, null).use { c ->
                val r = ArrayList<Array<Any?>>()
                // Cursor types 1 to 4 are integer, float, string and blob; SQL NULL stays null.
                while (c.moveToNext()) r.add(Array(c.columnCount) { i -> when (c.getType(i)) { 1 -> c.getLong(i); 2 -> c.getDouble(i); 3 -> c.getString(i); 4 -> c.getBlob(i); else -> null } })
                sonuc(c.columnNames.toList(), r)
            }
            errorCode = "0"
        } catch (e: Exception) { hata(e) }
    }
    fun ExecSQL() = if (btUseWebServis) istek("exec") else try { db().execSQL(SQL.text); errorCode = "0" } catch (e: Exception) { hata(e) }
    fun ExecSQL2() = try { db().execSQL(SQL.text) } catch (e: Exception) { }
    fun SQLExecDirect(s: String) { SQL.text = s; Open() }
    fun InsertSQL() = if (btUseWebServis) istek("insert") else ExecSQL()
    fun Close() { rows = ArrayList(); kolonlar = emptyList(); kayitNo = 0; degisen.clear(); kolonListe = ArrayList() }
    fun DeleteDB() {
        // Closes every handle with this file name, whatever context opened it, before deleting the
        // file.
        synchronized(dbList) { dbList.keys.filter { File(it.path).name == sirket }.forEach { it.close(); dbList.remove(it) } }
        context.deleteDatabase(sirket)
    }

    fun Found() = rows.isNotEmpty()
    fun RecordCount() = rows.size
    fun First() { kayitNo = 0 }
    fun Next() { kayitNo++ }
    fun EOF() = kayitNo >= rows.size
    fun Write(index: Int) { kayitNo = index }
    fun open() = Open()
    fun found() = Found()
    fun recordCount() = RecordCount()
    fun first() = First()
    fun next() = Next()

    fun FieldByName(ad: String) = Field(ad)
    fun fieldByName(ad: String) = Field(ad)
    fun getFieldByName(ad: String) = Field(ad).AsString()
    fun getFieldByIndex(i: Int) = Field(kolonlar.getOrElse(i) { "" }).AsString()
    fun FieldIsNull(ad: String) = Field(ad).deger() == null
    fun IfFieldExists(ad: String) = kolonNo(ad) >= 0
    fun Fields() = ArrayList(kolonlar)
    fun getFieldCount() = kolonlar.size
    fun FieldCount() = kolonlar.size
    fun GetFieldType(ad: String) = when (Field(ad).deger()) { null -> 0; is Long, is Int -> 1; is Double -> 2; is ByteArray -> 4; else -> 3 }
    fun KolonTipList() = kolonTip
    // Scans for a row whose trimmed PARAM value equals p; with no match, the Param points at row
    // -1.
    fun ValueByParam(p: String) = Param(rows.indices.firstOrNull { Field("PARAM", it).AsString().trim() == p } ?: -1)

    fun Insert() { mode = 1; degisen.clear() }
    fun Edit() { mode = 0; degisen.clear() }
    // Falls back to the first name after FROM: "SELECT * FROM [STOK] WHERE X=1" gives STOK.
    private fun tablo() = zzTableName.ifEmpty { Regex("(?i)\\bFROM\\s+([^\\s,;()]+)").find(SQL.text)?.groupValues?.get(1)?.trim('\'', '"', '[', ']') ?: "" }
    // Any mode other than 0, including the initial -1, builds an INSERT of the staged columns.
    fun Post() {
        val p = ArrayList<Any?>(degisen.values)
        // Staged Ad="x" and Fiyat=5 on a row of STOK with REC_NO 7 give "UPDATE STOK SET Ad = ?,
        // Fiyat = ? WHERE REC_NO = ?" bound to x, 5, 7. A non-empty zzWhereStr is used as written,
        // with zzWhereParams appended.
        val s = if (mode == 0) "UPDATE ${tablo()} SET ${degisen.keys.joinToString { "$it = ?" }} " + zzWhereStr.ifEmpty { p.add(Field("REC_NO").deger()); "WHERE REC_NO = ?" }.also { if (zzWhereStr.isNotEmpty()) p.addAll(zzWhereParams) }
                else "INSERT INTO ${tablo()} (${degisen.keys.joinToString()}) VALUES (${degisen.keys.joinToString { "?" }})"
        if (btUseWebServis) istek(if (mode == 0) "edit" else "insert", s, p) else yerel(s, p)
    }
    fun Delete() {
        // Takes REC_NO from every loaded row, not only the current one.
        val p = rows.indices.map { Field("REC_NO", it).deger() }
        val s = "DELETE FROM ${tablo()} " + zzWhereStr.ifEmpty { "WHERE REC_NO IN (${p.joinToString { "?" }})" }
        if (btUseWebServis) istek("exec", s, if (zzWhereStr.isEmpty()) p else zzWhereParams) else yerel(s, if (zzWhereStr.isEmpty()) p else zzWhereParams)
    }
    fun Delete(table: String, where: String) = yerel("DELETE FROM $table WHERE $where")

    // web request: POST sql/db/user/pwd/mode/cols (+ p per bound value) to the service URL from the prefs; reply BtResult XML
    private fun istek(tur: String, s: String = SQL.text, p: List<Any?> = emptyList()) {
        // Cleared before the thread starts, so a caller polling right after this call never sees a
        // stale true.
        serviceCheck = false
        // Sends no column list while kolonListe is still the last result's list; a newly assigned
        // list is sent joined by ';'.
        val cols = if (kolonListe === sonKolonlar) "" else kolonListe.joinToString(";")
        Thread {
            val t0 = System.currentTimeMillis()
            try {
                // Chooses CenterServiceURL when centerServiceDB is set, then LocalServiceURL2,
                // then LocalServiceURL, and otherwise CenterServiceURL.
                val url = KayitliVeriString(if (centerServiceDB) "CenterServiceURL" else if (KayitliVeriBool("LOKAL SERVIS2", context)) "LocalServiceURL2"
                    else if (KayitliVeriBool("LOKAL SERVIS", context)) "LocalServiceURL" else "CenterServiceURL", context)
                // Each bound value is sent as a repeated p field in order, with null sent as
                // empty.
                val govde = (listOf("sql" to s, "db" to sirket, "user" to kullAdi, "pwd" to kullSifre, "mode" to tur, "cols" to cols) + p.map { "p" to (it ?: "").toString() })
                    .joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
                val con = URL(url).openConnection() as HttpURLConnection
                con.requestMethod = "POST"; con.doOutput = true
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                con.outputStream.use { it.write(govde.toByteArray()) }
                val cevap = con.inputStream.use { it.readBytes() }
                totalMB = cevap.size / 1048576.0
                val x = BtXML().BtXmlSatirlar(String(cevap, Charsets.UTF_8), 2).firstOrNull() ?: emptyMap<String, String>()
                // A reply without errorCode counts as an error.
                errorCode = x["errorCode"] ?: "1"; errorMessage = x["errorDetail"] ?: ""
                x["identity"]?.toIntOrNull()?.let { btTableIdentity = it }
                compressData = x["dt"] ?: ""; compressSchema = x["xmlSchema"] ?: ""; compressKolonTip = x["kolonTip"] ?: ""
                val bc = BtCompression()
                fun ac(b: String) = bc.decompress(Base64.decode(b, Base64.NO_PADDING))
                kolonTip = if (compressKolonTip.isEmpty()) BtXML.Table() else BtXML().BtXmlParse(ac(compressKolonTip))
                if (compressData.isNotEmpty()) {
                    val sozluk = ac(compressSchema)
                    // Column names are the dictionary entries minus empty ones, ones starting or
                    // ending with '/', NewDataSet and Table, with duplicates removed.
                    val k = sozluk.split('&').filter { it.isNotEmpty() && !it.startsWith("/") && !it.endsWith("/") && it != "NewDataSet" && it != "Table" }.distinct()
                    // TagDecompress gets the unfiltered dictionary so tag numbers keep their
                    // positions; columns missing from a row become null.
                    sonuc(k, BtXML().BtXmlSatirlar(bc.TagDecompress(ac(compressData), sozluk), 3).mapTo(ArrayList()) { m -> Array<Any?>(k.size) { m[k[it]] } })
                } else sonuc(emptyList(), ArrayList())
            } catch (e: Exception) { errorCode = "1"; errorMessage = e.message ?: e.toString() }
            // serviceCheck is set last, so every field above has been written by the time it turns
            // true.
            webServiceTime = System.currentTimeMillis() - t0
            serviceCheck = true
        }.start()
    }
}
