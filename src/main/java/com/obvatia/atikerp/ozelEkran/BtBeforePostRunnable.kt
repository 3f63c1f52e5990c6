/*
 * Saves the values on the data-entry panel to the screen's table through the web-service query
 * layer. It first builds a WHERE clause from the panel's key controls and runs a SELECT. If a row
 * is found it sends an UPDATE built from the panel; otherwise it sends an INSERT, which can carry
 * the device location. Each query is opened and then polled every 50 ms until serviceCheck turns
 * true, so run() holds its calling thread for each round trip. Results, messages, clearing the
 * panel and reloading the grid are handed to the UI thread through runOnUiThread or
 * PostResultRunnable.
 */
package com.obvatia.atikerp.ozelEkran

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtImage
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.FieldType
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.DetayKelimeKontrol
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KarakterDegistir
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.getAppContext
import com.obvatia.bitekmobil.getLastKnownLocation

import java.io.ByteArrayOutputStream

/**
 * Every step reaches the screen, its panel, grid and data sets through outer.tab, so tab must be
 * non-null whenever run() executes.
 */
class BtBeforePostRunnable(internal val outer: OzelEkranTabBtListener) : Runnable{
    override fun run() {
        // The progress indicator started here is stopped in this class only on the INSERT,
        // location and exception paths; the UPDATE path hands its finished query to
        // PostResultRunnable instead.
        outer.tab!!.ProgressStart(outer.tab!!.getString(R.string.Lutfen_Bekleyiniz))
        // qrySorgu is reused: it holds the SELECT first, then is replaced by the UPDATE or INSERT
        // text.
        var qrySorgu = "SELECT * FROM ${outer.tab!!.ekranTablo} WHERE "
        var btSorguWhere = ""
        // First pass: only BtEdit and BtComboBox children whose btTag is 100 contribute to the
        // match condition; every other child is ignored.
        for (i in 0 until outer.tab!!.findViewById<BtPanel>(R.id.pnlVeriGiris).childCount) {

            val baseControl = outer.tab!!.findViewById<BtPanel>(R.id.pnlVeriGiris).getChildAt(i)

            if (baseControl is BtEdit) {

                if (baseControl.btTag == 100) {

                    // Float fields pick their form from DetayKelimeKontrol, but only when
                    // kolonTipDataSet has an entry for the field. A result of -1 compares as
                    // quoted text after KarakterDegistir with '.' and ','. A result of 0 compares
                    // as a bare number through sqlSayi.
                    if (baseControl.btTypeOfField == FieldType.taFloat.fieldType) {

                        var isikaKontrol = false
                        if (outer.tab!!.kolonTipDataSet?.veriler!![(baseControl).btFieldName] !=  null){

                            when(DetayKelimeKontrol((baseControl).btFieldName,outer.tab!!.kolonTipDataSet!!)) {
                                -1 -> {
                                    btSorguWhere += baseControl.btFieldName +
                                            " = '" + sqlMetin(KarakterDegistir(baseControl.BtDataText(),'.',',')) + "' AND "
                                    isikaKontrol = true
                                }

                                0 -> {
                                    btSorguWhere += baseControl.btFieldName +
                                            " = " + sqlSayi(baseControl.BtDataText()) + " AND "
                                    isikaKontrol = true
                                }
                            }
                        }

                        // Any other DetayKelimeKontrol result, or a field with no entry, falls
                        // back to sqlSayi. For example, "12.5" gives "FIELD = 12.5 AND " and an
                        // empty box gives "FIELD = NULL AND ".
                        if (!isikaKontrol) {
                            btSorguWhere += baseControl.btFieldName +
                                    " = " + sqlSayi(baseControl.BtDataText()) + " AND "
                        }
                    }
                    else {
                        // Every non-float edit is compared as quoted text, with single quotes
                        // doubled by sqlMetin.
                        btSorguWhere += baseControl.btFieldName +
                                " = '" + sqlMetin(baseControl.BtDataText()) + "' AND "
                    }
                }
            }
            else if (baseControl is BtComboBox) {

                if (baseControl.btTag == 100) {
                    // Combo box values are always compared as quoted text.
                    btSorguWhere += baseControl.btFieldName +
                            " = '" + sqlMetin(baseControl.BtDataText()) + "' " + "AND "
                }
            }

        }

        // Fallback when no control is tagged 100: each name in keyStr, split on commas, is matched
        // against the panel's field names. Clauses follow keyStr order. A key with no matching
        // control adds nothing, and a control matching two keys is added twice.
        if (btSorguWhere.length == 0){

            for (btKeyField in BtDelimitter(outer.tab!!.keyStr, ',')) {

                for (i in 0 until outer.tab!!.findViewById<BtPanel>(R.id.pnlVeriGiris).childCount) {

                    val baseControl = outer.tab!!.findViewById<BtPanel>(R.id.pnlVeriGiris).getChildAt(i)

                    if (baseControl is BtEdit) {
                        if (baseControl.btFieldName == btKeyField) {
                            // The same float/text rules as the tagged pass above, so a key field
                            // yields the same SQL either way.
                            if (baseControl.btTypeOfField == FieldType.taFloat.fieldType) {

                                var isikaKontrol = false

                                if (outer.tab!!.kolonTipDataSet?.veriler!![(baseControl).btFieldName] !=  null){

                                    when(DetayKelimeKontrol((baseControl).btFieldName,outer.tab!!.kolonTipDataSet!!)) {
                                        -1 -> {
                                            btSorguWhere += baseControl.btFieldName +
                                                    " = '" + sqlMetin(KarakterDegistir(baseControl.BtDataText(),'.',',')) + "' AND "
                                            isikaKontrol = true
                                        }

                                        0 -> {
                                            btSorguWhere += baseControl.btFieldName +
                                                    " = " + sqlSayi(baseControl.BtDataText()) + " AND "
                                            isikaKontrol = true
                                        }
                                    }
                                }

                                if (!isikaKontrol) {
                                    btSorguWhere += baseControl.btFieldName +
                                            " = " + sqlSayi(baseControl.BtDataText()) + " AND "
                                }
                            }
                            else {
                                btSorguWhere += baseControl.btFieldName +
                                        " = '" + sqlMetin(baseControl.BtDataText()) + "' AND "
                            }
                        }
                    }
                    else if (baseControl is BtComboBox) {
                        if (baseControl.btFieldName == btKeyField) {
                            btSorguWhere += baseControl.btFieldName +
                                    " = '" + sqlMetin(baseControl.BtDataText()) + "' " + "AND "
                        }
                    }

                }

            }

        }
        // The trailing " AND " is dropped, so "A = 1 AND B = 'x' AND " becomes "A = 1 AND B =
        // 'x'".
        qrySorgu += GetString(btSorguWhere, 0, btSorguWhere.length - 5)

        // The lookup runs through the web service; Open() starts the request and serviceCheck
        // reports when it has finished.
        val btKayitBul = BtQuery()
        btKayitBul!!.btUseWebServis = true
        btKayitBul!!.sql.text = qrySorgu
        btKayitBul!!.Open()

        // There is no timeout, so this loop runs until the service reports completion.
        while (!btKayitBul!!.serviceCheck) {
            Thread.sleep(50)
        }

        // Found() on the SELECT result decides between updating the matched row and inserting a
        // new one.
        if (btKayitBul!!.Found()) {

            qrySorgu = "UPDATE ${outer.tab!!.ekranTablo} SET "
            var alanlar = ""
            // Set when any image is written, which switches the exec query to decrypted and
            // soapMethod below.
            var blobField = false

            for (i in 0 until outer.tab!!.findViewById<BtPanel>(R.id.pnlVeriGiris).childCount) {

                val baseControl = outer.tab!!.findViewById<BtPanel>(R.id.pnlVeriGiris).getChildAt(i)

                if (baseControl is BtEdit) {
                    // REC_NO is never written, on update or on insert.
                    if (baseControl.btFieldName != "REC_NO") {
                        if (baseControl.btTypeOfField == FieldType.taFloat.fieldType) {

                            var isikaKontrol = false

                            if (outer.tab!!.kolonTipDataSet?.veriler!![(baseControl).btFieldName] !=  null){

                                when(DetayKelimeKontrol((baseControl).btFieldName,outer.tab!!.kolonTipDataSet!!)) {
                                    -1 -> {
                                        alanlar += baseControl.btFieldName +
                                                " = '" + sqlMetin(KarakterDegistir(baseControl.BtDataText(),'.',',')) + "', "
                                        isikaKontrol = true
                                    }

                                    0 -> {
                                        alanlar += baseControl.btFieldName +
                                                " = " + sqlSayi(baseControl.BtDataText()) + ", "
                                        isikaKontrol = true
                                    }
                                }
                            }

                            if (!isikaKontrol) {
                                alanlar += baseControl.btFieldName +
                                        " = " + sqlSayi(baseControl.BtDataText()) + ", "
                            }
                        }
                        else if (baseControl.btTypeOfField == FieldType.taDate.fieldType &&
                                baseControl.BtDataText().isEmpty()){
                            // An empty date box is stored as NULL rather than as an empty quoted
                            // string.
                            alanlar += baseControl.btFieldName + " = NULL, "
                        }
                        else {
                            // Same quoted-text form as the other text branches, re-reading child i
                            // from the panel.
                            alanlar += (outer.tab!!.findViewById<BtPanel>(R.id.pnlVeriGiris).
                                    getChildAt(i) as BtEdit).btFieldName
                            alanlar += " = '"
                            alanlar += (outer.tab!!.findViewById<BtPanel>(R.id.pnlVeriGiris).
                                    getChildAt(i) as BtEdit).BtDataText().let { sqlMetin(it) }
                            alanlar += "', "
                        }
                    }
                } else if (baseControl is BtComboBox) {

                    alanlar += baseControl.btFieldName +
                            " = '" + sqlMetin(baseControl.BtDataText()) + "', "

                } else if (baseControl is BtImage) {

                    // The image is JPEG-compressed at quality 25, and each byte becomes two
                    // uppercase hex digits, so 1,000 bytes give a 2,000-character literal. Java's
                    // formatter prints a negative byte unsigned, so -1 gives "FF".
                    if (baseControl.bitmap != null) {

                        val stream = ByteArrayOutputStream()
                        baseControl.bitmap!!.compress(Bitmap.CompressFormat.JPEG, 25, stream)
                        val data = stream.toByteArray()
                        var sonucHex = ""
                        for (b in data) {
                            val hex = String.format("%02X", b)
                            sonucHex += hex
                        }
                        alanlar += baseControl.btFieldName +
                                " = '" + sonucHex + "', "
                        blobField = true
                    } else {
                        // With no bitmap, the column is set to NULL, clearing any stored image.
                        alanlar += baseControl.btFieldName +
                                " = NULL, "
                    }

                }

            }

            qrySorgu += GetString(alanlar, 0, alanlar.length - 2)
            qrySorgu += " WHERE "
            // The UPDATE reuses the WHERE clause that found the row, so it targets the same row or
            // rows the SELECT matched.
            qrySorgu += GetString(btSorguWhere, 0, btSorguWhere.length - 5)

            val btQryExec = BtQuery()
            // Image data makes the exec query use decrypted and soapMethod; queries without images
            // keep the query's own defaults.
            if (blobField) {
                btQryExec!!.decrypted = true
                btQryExec!!.soapMethod = true
            }
            btQryExec!!.btUseWebServis = true
            btQryExec!!.sql.text = qrySorgu
            btQryExec!!.Open()

            while (!btQryExec!!.serviceCheck) {
                Thread.sleep(50)
            }
            // The finished query and this runnable go to PostResultRunnable on the UI thread; this
            // class shows no message for the update.
            outer.tab!!.runOnUiThread(PostResultRunnable(this, btQryExec!!))

        }
        else {

            // kolonlar and values are parallel lists: each branch below appends one column name
            // and one value, so their positions line up in the final INSERT.
            qrySorgu = "INSERT INTO ${outer.tab!!.ekranTablo} ("

            var kolonlar = ""
            var values = ""
            var blobField = false
            for (i in 0 until outer.tab!!.findViewById<BtPanel>(R.id.pnlVeriGiris).childCount) {

                val baseControl = outer.tab!!.findViewById<BtPanel>(R.id.pnlVeriGiris).getChildAt(i)

                if (baseControl is BtEdit) {
                    if (baseControl.btFieldName != "REC_NO") {

                        // The column name is added before the type branch, so each branch below
                        // must append exactly one value.
                        kolonlar += baseControl.btFieldName + ", "
                        if (baseControl.btTypeOfField == FieldType.taFloat.fieldType) {
                            var isikaKontrol = false

                            if (outer.tab!!.kolonTipDataSet?.veriler!![(baseControl).btFieldName] !=  null){

                                when(DetayKelimeKontrol((baseControl).btFieldName,outer.tab!!.kolonTipDataSet!!)) {
                                    -1 -> {
                                        values += "'" + sqlMetin(KarakterDegistir(baseControl.BtDataText(),'.',',')) + "', "
                                        isikaKontrol = true
                                    }

                                    0 -> {
                                        values += sqlSayi(baseControl.BtDataText()) + ", "
                                        isikaKontrol = true
                                    }
                                }
                            }

                            if (!isikaKontrol) {
                                values += sqlSayi(baseControl.BtDataText()) + ", "
                            }
                        }
                        else if (baseControl.btTypeOfField == FieldType.taDate.fieldType &&
                                baseControl.BtDataText().isEmpty()){
                            values += "NULL, "
                        }
                        else {
                            values += "'" + sqlMetin(baseControl.BtDataText()) + "', "
                        }

                    }
                } else if (baseControl is BtComboBox) {
                    kolonlar += baseControl.btFieldName + ", "
                    values += "'" + sqlMetin(baseControl.BtDataText()) + "', "

                } else if (baseControl is BtImage) {
                    if (baseControl.bitmap != null) {
                        val stream = ByteArrayOutputStream()
                        baseControl.bitmap!!.compress(Bitmap.CompressFormat.JPEG, 25, stream)
                        val data = stream!!.toByteArray()
                        var sonucHex = ""
                        for (b in data) {
                            val hex = String.format("%02X", b)
                            sonucHex += hex
                        }
                        kolonlar += baseControl.btFieldName + ", "
                        values += "'" + sonucHex + "', "
                        blobField = true
                    } else {
                        kolonlar += baseControl.btFieldName + ", "
                        values += "NULL, "
                    }

                }

            }

            // blGoOn becomes false whenever the location cannot be taken, and the INSERT is then
            // skipped for this run.
            var blGoOn = true
            // Location is collected only for inserts, and only when the screen's locationKontrol
            // is set.
            if (outer.tab!!.locationKontrol) {
                try {

                    // Below API 23 (M) there is no runtime permission check, so only whether the
                    // GPS provider is enabled is tested.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {

                        val locationManager = (getAppContext() as Activity)
                                .getSystemService(Context.LOCATION_SERVICE) as LocationManager

                        if (!locationManager!!.
                                        isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                            // With GPS off, the user is asked through Sor. Yes opens the location
                            // settings and No only stops the progress indicator. Neither choice
                            // retries the save.
                            blGoOn = false
                            val mes = object : BtMesEventListener {

                                override fun BtMesEvetClick() {
                                    val onGPS = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    outer.tab!!.startActivityForResult(onGPS, 0)
                                    outer.tab!!.ProgressStop()
                                }

                                override fun BtMesHayirClick() {
                                    outer.tab!!.ProgressStop()
                                }

                                override fun BtMesIptalClick() {
                                }

                                override fun BtMesTamamClick() {
                                }
                            }
                            Sor(outer.tab!!.getString(R.string.Onay), outer.tab!!.getString(R.string.GPS_Kapali_Kayit_Yapilamaz_Mesaj), null, mes)
                        } else {
                            // REC_LOCATION is stored as quoted "latitude;longitude" text, for
                            // example '41.0;29.0'.
                            outer.tab!!.locationManager = outer.tab!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                            val location = getLastKnownLocation()
                            kolonlar += "REC_LOCATION, "
                            values += "'" + location!!.latitude + ";" +
                                    location!!.longitude + "', "
                        }
                    } else {

                        // On API 23 and later, a missing ACCESS_FINE_LOCATION permission is
                        // requested with request code 1, and this run inserts nothing.
                        if (ContextCompat.checkSelfPermission(getAppContext() as Activity, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {

                            blGoOn = false
                            ActivityCompat.requestPermissions(getAppContext() as Activity,
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
                            outer.tab!!.ProgressStop()
                        }
                        else {
                            outer.tab!!.locationManager = outer.tab!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                            val location = getLastKnownLocation()
                            kolonlar += "REC_LOCATION, "
                            values += "'" + location!!.latitude + ";" +
                                    location!!.longitude + "', "
                        }
                    }
                } catch (e: Exception) {
                    // Any exception in the location step cancels the insert and stops the progress
                    // indicator on the UI thread. This includes a null last-known location
                    // reaching the !! operator.
                    e.printStackTrace()
                    blGoOn = false
                    outer.tab!!.runOnUiThread { outer.tab!!.ProgressStop() }
                }

            }

            if (blGoOn) {

                // Both lists lose their trailing ", " before being joined into "INSERT INTO T (A,
                // B) VALUES(1, 'x')".
                kolonlar = GetString(kolonlar, 0, kolonlar.length - 2)
                values = GetString(values, 0, values.length - 2)
                qrySorgu += kolonlar
                qrySorgu += ") VALUES("
                qrySorgu += values
                qrySorgu += ")"
                val qryExec = BtQuery()
                // Same image switch as the UPDATE path.
                if (blobField) {
                    qryExec!!.decrypted = true
                    qryExec!!.soapMethod = true
                }
                qryExec!!.btUseWebServis = true
                qryExec!!.sql.text = qrySorgu
                qryExec!!.Open()

                while (!qryExec!!.serviceCheck) {
                    Thread.sleep(50)
                }

                // errorCode "0" is treated as success; any other code shows the query's
                // errorMessage.
                if (qryExec!!.errorCode == "0") {

                    // On success, the UI thread stops the progress indicator and reports the
                    // insert. It then clears the panel for the next entry.
                    outer.tab!!.runOnUiThread {
                        outer!!.tab!!.ProgressStop()
                        blGoOn = true

                        BtMes(outer.tab!!.getString(R.string.Bilgi),
                                outer.tab!!.getString(R.string.Kayit_Basariyla_Eklendi))

                        //temizleme işlemi
                        outer.tab!!.findViewById<BtPanel>(R.id.pnlVeriGiris).BtClearValues()
                        blGoOn = false

                        // The grid is cleared and reopened so it shows the newly inserted row.
                        outer.tab!!.findViewById<BtGrid>(R.id.GrdVeriGiris).Clear()
                        outer.tab!!.findViewById<BtGrid>(R.id.GrdVeriGiris).Open()
                    }

                } else {

                    outer.tab!!.runOnUiThread{
                        outer.tab!!.ProgressStop()

                        BtMes(outer.tab!!.getString(R.string.Hata),qryExec!!.errorMessage)
                    }

                }
            }
        }

        // The save button's running flag is cleared after every path that returns normally,
        // including the location refusals, so the button can start a new save.
        outer.tab!!.findViewById<BitekBt>(R.id.BtnKayit).btCodeRunning = false
    }

    /**
     * Doubles each single quote so the value can sit inside '...', for example O'Neil becomes
     * O''Neil.
     */
    private fun sqlMetin(deger: String): String = deger.replace("'", "''")

    /**
     * A blank value gives NULL; one that parses as a Double is passed through bare; anything else
     * is quoted as text. For example, "12.5" gives 12.5 and "12,5" gives '12,5'.
     */
    private fun sqlSayi(deger: String): String =
            if (deger.isBlank()) "NULL" else if (deger.toDoubleOrNull() != null) deger else "'" + sqlMetin(deger) + "'"
}
