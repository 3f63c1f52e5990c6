package com.obvatia.bitekmobil

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtImage
import com.obvatia.BitekTools.BtListBox
import com.obvatia.BitekTools.BtPanel
import com.obvatia.BitekTools.BtRadioGroup
import com.google.android.gms.maps.model.LatLng
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

// This file shows part 7 of 8 of the top-level members of the BitekLib file.
// This part holds the date helpers, the copy between panels, forms and queries,
// string and list conversions, the distance calculation and the SQL helpers.
// It uses these members, declared in other parts:
//   fun getChildsBtPanel(btPanel: BtPanel): ArrayList<View>
//   fun getBtChildsForm(cl: ConstraintLayout): ArrayList<View>
//   fun getHizliFaturaBelgeTipi(): Int

var appContext : Context? = null
var btLibServiceCheck = false

/**
 * The input is parsed as MM.dd.yyyy and written with dateFormat2 (dd.MM.yyyy by default). An empty
 * date gives "", and text that does not parse throws a ParseException.
 */
fun DateAddDay(date: String, day: Long, dateFormat2: SimpleDateFormat = SimpleDateFormat("dd.MM.yyyy")): String {
    val dateString3: String
    if (date.length > 0) {
        val sdf: SimpleDateFormat = SimpleDateFormat("MM.dd.yyyy")
        val convertedDate = sdf.parse(date)
        val c = Calendar.getInstance()
        c.time = convertedDate
        // day is a Long, so this is long math: a fixed 86,400,000 ms per day, and day = 3 adds
        // 259,200,000 ms.
        val r = day * (24 * 60 * 60 * 1000)

        c.setTimeInMillis(c.getTimeInMillis() + r)

        dateString3 = dateFormat2.format(c.time)
    }

    else
        dateString3 = ""

    return dateString3
}

fun BtPanelToFields(pnl: BtPanel, qry: BtQuery){
    // Cleared here and set again at the end of the UI-thread block. runOnUiThread returns at once
    // when called from another thread, so callers can poll this flag to see that the copy has
    // finished.
    btLibServiceCheck = false
    (appContext as Activity).runOnUiThread {
        getChildsBtPanel(pnl).forEach {
            view ->
            if (view is BtEdit) {
                // REC_NO is never written from the panel.
                if (view.btName.length > 0 && view.btName != "REC_NO") {
                    if (view.btTypeOfField == FieldType.taFloat.fieldType)
                        // Float edits with the dftCustom decimal type are stored as integers, not
                        // floats.
                        if (view.btDecimalType == DecimalType.dftCustom.fieldType)
                            qry.FieldByName(view.btName).setAsInteger(view.GetAsInteger())
                        else
                            qry.FieldByName(view.btName).setAsFloat(view.GetAsFloat())
                    else
                        qry.FieldByName(view.btName).setAsString(view.GetAsString())
                }
            }
            else if (view is BtComboBox) {
                if (view.btName.length > 0) {
                    if (view.btTypeOfField == FieldType.taFloat.fieldType)
                        qry.FieldByName(view.btName).setAsFloat(view.GetAsFloat())
                    else
                        qry.FieldByName(view.btName).setAsString(view.BtDataText())
                }
            }
            else if (view is BtCheck) {
                if (view.btName.length > 0) {
                    if (view.isChecked())
                        qry.FieldByName(view.btName).setAsString(view.btValueChecked)
                    else
                        qry.FieldByName(view.btName).setAsString(view.btValueUnChecked)
                }
            }
            else if (view is BtListBox) {
                if (view.btName.length > 0) {
                    qry.FieldByName(view.btName).setAsString(view.BtDataText())
                }
            }
            else if (view is BtRadioGroup) {
                if (view.btName.length > 0) {
                    qry.FieldByName(view.btName).setAsString(view.BtDataText())
                }
            }
            else if (view is BtImage) {
                if (view.btName.length > 0) {
                    if (view.bitmap != null) {
                        val stream: ByteArrayOutputStream = ByteArrayOutputStream()
                        // JPEG at quality 25 keeps the stored text short.
                        view.bitmap!!.compress(Bitmap.CompressFormat.JPEG, 25, stream)
                        val byteArray: ByteArray = stream.toByteArray()
                        var hexString: String = ""
                        for (b in byteArray) {

                            // %02X formats a negative byte as unsigned, so -1 becomes "FF". Every
                            // byte takes two upper-case characters, so the text is twice as long
                            // as the byte count.
                            val st = String.format("%02X", b)
                            hexString += st
                        }
                        qry.FieldByName(view.btName).setAsString(hexString)
                    }
                }
            }
        }
        btLibServiceCheck = true
    }
}

/**
 * Each element is followed by chr, so an empty iterable gives an empty result.
 */
fun <T> Iterable<T>.toStr(chr: Char=';') : String
{
    var result = ""
    this.forEach { result += "${it}${chr}" }

    // This returns early because result.length - 1 would be -1.
    if (result.length == 0)
        return ""
    else
        return GetString(result, 0, result.length-1)
}

fun DBList() = ((appContext)!!.databaseList()).toArrayList()

fun String.toArrayList(chr: Char) = BtDelimitter(this, chr)

fun ArrayList<Char>.toStr(): String {
    var ret = ""
    for (i in 0..this.size-1)
        ret += this[i]
    return ret
}

/**
 * This is the inverse of AyoEncodeUser: even indexes go up by one code and odd indexes go down by
 * one. "`c" decodes to "ab".
 */
fun AyoDecodeUser(str: String): String {
    var res = ""
    var n = 0
    str.forEach
    {
        chr ->
        var code = chr.code
        if ((n % 2) == 0) {
            code++
        } else {
            code--
        }
        res += code.toChar()
        n++
    }
    return res
}

/**
 * Even indexes go down by one code and odd indexes go up by one. "ab" (97, 98) encodes to "`c"
 * (96, 99).
 */
fun AyoEncodeUser(str: String): String {
    var res = ""
    var n = 0

    str.forEach
    {
        chr ->
        var code = chr.code
        if ((n % 2) == 1)
            code++
        else
            code--
        res += code.toChar()
        n++
    }
    return res
}

fun Array<String>.toArrayList(): ArrayList<String> {

    val list: ArrayList<String> = ArrayList<String>()
    list.addAll(this)

    return list

}

fun toList(str: String, chr: Char = ';') = BtDelimitter(str, chr)

/**
 * With no elements this returns true.
 */
fun <T> Iterable<T>.containsAll(vararg elements: T): Boolean {
    for (element in elements) {
        if (!this.contains(element))
            return false
    }
    return true
}

/**
 * With no elements this returns false. notInList is its negation and returns true.
 */
fun <T> T.inList(vararg elements: T): Boolean {
    for (element in elements) {
        if (element == this)
            return true
    }
    return false
}

fun <T> T.notInList(vararg elements: T): Boolean {
    for (element in elements) {
        if (element == this)
            return false
    }
    return true
}

fun BtFieldsToPanel(pnl: BtPanel, qry: BtQuery, qToFirst: Boolean = true) {
    (appContext as Activity).runOnUiThread {
        // With qToFirst false, the panel is filled from the current record.
        if (qToFirst)
            qry.First()

        if(qry.Found()) {
            // Every column is checked against every child view. A view whose btName matches no
            // column keeps its current value.
            qry.kolonListe.forEach { kname ->
                getChildsBtPanel(pnl).forEach {
                    view ->
                    if (view is BtEdit) {
                        if (view.btName == kname) {
                            if (view.btTypeOfField == FieldType.taFloat.fieldType) {
                                if (view.btDecimalType != DecimalType.dftNone.fieldType &&
                                    view.btDecimalType != DecimalType.dftCustom.fieldType)
                                    view.SetText(qry.FieldByName(kname).AsFloat().toString())
                                else
                                    view.SetText(qry.FieldByName(kname).AsInteger().toString())
                            }
                            else
                                view.SetText(qry.FieldByName(kname).AsString())
                        }
                    }
                    else if (view is BtComboBox) {
                        if (view.btName == kname)
                            view.BtComboData(qry.FieldByName(kname).AsString())
                    }
                    else if (view is BtCheck) {
                        if (view.btName == kname)
                            view.setChecked(qry.FieldByName(kname).AsString() == view.btValueChecked)
                    }
                    else if (view is BtListBox) {
                        // List boxes are not filled from the query
                        if (view.btName == kname) {
                        }
                    }
                    else if (view is BtRadioGroup) {
                        // Radio groups are not filled from the query
                        if (view.btName == kname) {
                        }
                    }
                    else if (view is BtImage) {
                        if (view.btName == kname) {
                            val hStr: String = qry.FieldByName(kname).AsString()
                            // An empty value or one that StrHexMi rejects clears the image.
                            // BitmapFactory.decodeByteArray returns null for bytes it cannot
                            // decode.
                            if (hStr.length == 0) {
                                view.setImage(null)
                            }
                            else if (StrHexMi(hStr)) {
                                val imgBytes: ByteArray = hexStringToByteArray(hStr)
                                val btmObj = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.size)
                                view.setImage(btmObj)
                            } else {
                                view.setImage(null)
                            }
                        }
                    }
                }
            }
        }
    }
}

fun BtFormToFields(form: BtAltForm, qry: BtQuery) {
    (appContext as Activity).runOnUiThread {
        val cl = form.cl
        // When the form has a layout, its panels are used and pnlList is ignored.
        if (cl != null) {
            getBtChildsForm(cl).forEach {
                if (it is BtPanel)
                    BtPanelToFields(it, qry)
            }
        } else if (form.pnlList.size > 0) {
            form.pnlList.forEach {
                BtPanelToFields(it, qry)
            }
        }
    }
}

fun BtXCopyRecord(qry1: BtQuery, qry2: BtQuery): BtQuery {
    (appContext as Activity).runOnUiThread {
        qry1.Fields().forEach { field ->
            if (field != "REC_NO" && !qry1.btUseWebServis) {
                // Field type codes: 1 integer, 2 float, 3 text
                when (qry1.GetFieldType(field)) {
                    1 ->
                        qry2.FieldByName(field).setAsInteger(qry1.FieldByName(field).AsInteger())
                    2 ->
                        qry2.FieldByName(field).setAsFloat(qry1.FieldByName(field).AsFloat())
                    3 ->
                        qry2.FieldByName(field).setAsString(qry1.FieldByName(field).AsString())
                }
            }
        }
    }

    return qry2
}

fun BtFloatToDecimal(number: Double, decimal: Int = 2) =
    KarakterDegistir(String.format("%.2f", number),',', '.').toDouble()

fun BtDoldur_Chr(str: String, len: Int, chr: Char) = BasinaEkle(str, len, chr)

/**
 * Haversine distance in kilometres. Two points one degree of latitude apart on the same meridian
 * give about 111.2 km.
 */
fun CalculationByDistance(startP: LatLng, endP: LatLng): Double{
    val Radius = 6371 //radius of earth in Km
    val lat1 = startP.latitude
    val lat2 = endP.latitude
    val lon1 = startP.longitude
    val lon2 = endP.longitude
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = (sin(dLat / 2) * sin(dLat / 2) + (cos(Math.toRadians(lat1)) * cos(Math.toRadians(
        lat2
    )) * sin(dLon / 2) * sin(dLon / 2)))
    // This is the central angle in radians. Multiplying it by the radius gives the arc length.
    val c = 2 * asin(Math.sqrt(a))
    val result: Double = Radius * c

    return result
}

/**
 * The query is opened before it is returned, so its first record can be read at once.
 */
fun SQLQuery(text: String, dbName: String = appInfo.appSirket) : BtQuery {
    val qry: BtQuery = BtQuery(dbName)
    qry.sql.setText(text)
    qry.Open()
    return qry
}

fun ExecuteSQL(text: String, sirket: String = appInfo.appSirket) {
    val qry: BtQuery = BtQuery(sirket)
    qry.sql.setText(text)
    qry.ExecSQL()
}

/**
 * IFNULL returns an empty string when BELGE_ADI is null.
 */
fun getHizliFaturaAdi() = SQLQuery(
    "SELECT IFNULL(BELGE_ADI, '') AS BELGE_ADI FROM TBLSTOKBELGETIPSB " +
            "WHERE BELGE_TIPI = " + getHizliFaturaBelgeTipi()
).FieldByName("BELGE_ADI").AsString()

fun getFaturaAdiWithBelgeTipi(belgeTipi: Int) = SQLQuery(
    "SELECT IFNULL(BELGE_ADI, '') AS BELGE_ADI FROM TBLSTOKBELGETIPSB " +
            "WHERE BELGE_TIPI = " + belgeTipi
).FieldByName("BELGE_ADI").AsString()
