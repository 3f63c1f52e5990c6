/*
 * Builds printable text in the background and then shows it in a dialog on the owning
 * DepoTransferKalanBakiye screen. run posts a progress start, stores the BAKIYE value from a
 * web-service query on the screen, and then walks the ordered design rows for BELGE_TIPI 101. Each
 * row becomes one or more lines. The dialog's print button passes the text to the screen's yazdir,
 * and its close button dismisses the dialog kept in dialo2. The two helper classes reach the
 * screen through bakiye.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.Window
import android.widget.Button
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.Libs.GetCariRecID
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.StringOrtala
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar

internal class YazdirARunnable(val bakiye: DepoTransferKalanBakiye): Runnable{

    /**
     * Sleeps while waiting on web-service queries, so it blocks the calling thread and belongs on
     * a worker thread. All view work is posted through runOnUiThread.
     */
    override fun run() {
        bakiye.runOnUiThread(ProgressStartRunnable(this));
        var YazdirStr =""
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        val cal = Calendar.getInstance()
        val CurDate = cal.time.time
        val CurDateStr = sdf.format(CurDate)
        var FirmaUnvan :String
        var FirmaTelefon :String
        var FirmaWeb :String
        var FirmaAdresi : String
        var SQLQry = BtQuery()
        var CariBakiyesi : String = ""
        // Each of the four reads reuses one query object, and each Open replaces the previous
        // result before the next field is read.
        SQLQry.SQL.text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TICARI_UNVAN' AND SUBE_KODU = " + appInfo.appSube_Kodu
        SQLQry.Open()
        FirmaUnvan = SQLQry.FieldByName("VALUE_STR").AsString()
        SQLQry.SQL.text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_WEB_SITESI' AND SUBE_KODU = " + appInfo.appSube_Kodu + " "
        SQLQry.Open()
        FirmaWeb = SQLQry.FieldByName("VALUE_STR").AsString()
        SQLQry.SQL.text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TELEFON' AND SUBE_KODU = " + appInfo.appSube_Kodu
        SQLQry.Open()
        FirmaTelefon = SQLQry.FieldByName("VALUE_STR").AsString()
        SQLQry.SQL.text = "SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_ADRES' AND SUBE_KODU = " + appInfo.appSube_Kodu
        SQLQry.Open()
        FirmaAdresi = SQLQry.FieldByName("VALUE_TEXT").AsString()

        SQLQry = BtQuery()
        SQLQry.btUseWebServis = true
        SQLQry.SQL.text =
            "SELECT * FROM dbo.PrgFn_MOBCARIFISYAZDIR(" + GetCariRecID(bakiye.cariKodu) + ")"
        SQLQry.Open()
        // wait until the web service has answered
        while (!SQLQry.serviceCheck) {
            Thread.sleep(50)
        }
        // BAKIYE is rounded half-up to two places, so 1234.565 becomes 1234.57. A non-numeric
        // string makes the BigDecimal constructor throw NumberFormatException. With no row,
        // carininBakiyesi keeps its old value.
        if (SQLQry.Found()) {
            CariBakiyesi = BigDecimal(SQLQry.FieldByName("BAKIYE").AsString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
            bakiye.carininBakiyesi = BtFloatToStrOnd(CariBakiyesi)
        }
        SQLQry = BtQuery()
        SQLQry.btUseWebServis = true
        // IMAGE rows are excluded and GENEL_SIRA sets the print order. Each row takes one of the
        // three paths in the loop below.
        SQLQry.SQL.text =
            "SELECT * FROM TBLMOBFISDIZAYNI WHERE ISNULL(VALUE_STR,'') <> 'IMAGE' AND  BELGE_TIPI = '101'  ORDER BY GENEL_SIRA"
        SQLQry.Open()
        while (!SQLQry.serviceCheck) {
            Thread.sleep(50)
        }
        if (SQLQry.Found()) {

            if (SQLQry.Found()) {
                SQLQry.First()
                for (x in 0..SQLQry.RecordCount() - 1) {

                    // Rows with QRY_TEXT get their value from bakiye.FisQry. That value is
                    // prefixed by two spaces and the VALUE_STR label.
                    if (SQLQry.FieldByName("QRY_TEXT").AsString().length > 0) {
                        var sTemp =
                            "  "+SQLQry.FieldByName("VALUE_STR").AsString() + bakiye.FisQry(
                                SQLQry.FieldByName("QRY_TEXT").AsString(),
                                SQLQry.FieldByName("VALUE_TEXT").AsString()
                            )
                        // lines longer than 42 characters are wrapped in 42-character pieces
                        if (sTemp.length < 42) {
                            YazdirStr += sTemp.substring(0, sTemp.length) + "\n"
                        } else {
                            YazdirStr += sTemp.substring(0,  42) + "\n"
                            if (sTemp.length > 42) {
                                // For a 100-character line, the first piece is 0–42. z then runs
                                // 0..1, since 99/42-1 is 1, giving 42–84 and 84–100, each prefixed
                                // by two spaces. A line of exactly 42 characters gives one piece.
                                for (z in 0..(sTemp.length - 1) / 42 - 1) {
                                    YazdirStr += "  " + sTemp.substring(( z + 1) *  42, minOf((z + 2) * 42, sTemp.length)) + "\n"
                                }
                            }
                        }
                    } else if (SQLQry.FieldByName("VALUE_STR").AsString().contains("BASLIK")) {
                        // An empty VALUE_TEXT gives a bare separator line. Otherwise a blank line
                        // goes before the heading.
                        val sBaslik =
                            StringOrtala(SQLQry.FieldByName("VALUE_TEXT").AsString(),  bakiye.fisKarakterSayisi, '-')
                        if (SQLQry.FieldByName("VALUE_TEXT").AsString().isEmpty()) {
                            YazdirStr += sBaslik + "\n"
                        } else {
                            YazdirStr += "\n" + sBaslik + "\n"
                        }

                    } else {
                        // Any other row appends its label and the value FisDegerAl returns for
                        // VALUE_TEXT.
                        var sTmp = "  "+SQLQry.FieldByName("VALUE_STR").AsString() +  bakiye.FisDegerAl(
                            SQLQry.FieldByName("VALUE_TEXT").AsString()
                        ) + "\n"
                        YazdirStr += sTmp
                    }
                    // The loop counts by RecordCount and never checks for end of data, so Next
                    // must run once on every path.
                    SQLQry.Next()
                }

            }

        }


        bakiye.runOnUiThread ( object : Runnable{
            override fun run() {
                var builder: AlertDialog.Builder = AlertDialog.Builder(bakiye)
                val inflater = (appContext as Activity).layoutInflater
                val view = inflater.inflate(R.layout.yazici_dizayn, null)

                // Kept in bakiye.dialo2 so that KapatDinleyici can dismiss it later.
                bakiye.dialo2 = builder.create() as AlertDialog
                bakiye.dialo2.requestWindowFeature(Window.FEATURE_NO_TITLE)
                (bakiye.dialo2 as AlertDialog).setView(view)
                (view.findViewById(R.id.edtYazici) as BtEdit).setText(YazdirStr)
                bakiye.dialo2.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                bakiye.dialo2.setCancelable(false)

                var FisDuzen: BtEdit = view.findViewById(R.id.edtYazici) as BtEdit
                // Clearing the key listener blocks editing, so the shown text matches the
                // YazdirStr the print button sends.
                FisDuzen.keyListener = null
                (view.findViewById(R.id.BtnPaylas) as Button).visibility = View.GONE
                (view.findViewById(R.id.BtnPDF) as Button).visibility = View.GONE
                (view.findViewById(R.id.BtnYazdir) as Button).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        bakiye.yazdir(YazdirStr)
                    }
                })

                (view.findViewById(R.id.BtnKapat) as Button).setOnClickListener(KapatDinleyici(this@YazdirARunnable))

                bakiye.dialo2.show()
                val text = view.findViewById(R.id.edtYazici) as BtEdit
                text.setTextSize( 10.0f)
                // Pairs with the ProgressStart posted at the top of run.
                bakiye.ProgressStop()
            }

        } )
    }
}

/**
 * Posted at the start of run so the progress indicator appears on the UI thread.
 */
internal class ProgressStartRunnable(private val owner: YazdirARunnable) : Runnable {
    override fun run() = owner.bakiye.ProgressStart()
}

/**
 * The close button's handler, which only dismisses the dialog stored in dialo2.
 */
internal class KapatDinleyici(private val owner: YazdirARunnable) : View.OnClickListener {
    override fun onClick(v: View?) = owner.bakiye.dialo2.dismiss()
}
