/*
 * Shows the user's custom forms as a grid of groups and opens the chosen form. onCreate starts a
 * worker thread that first reads the stored SQL text from ATBLMOBILPRMS. For non-admin users it
 * adds a user filter to that text, then runs it as a second query. EkranListeOlustur builds the
 * group tiles from the result rows and binds them on the UI thread. The same query cursor is
 * scanned again on each tap, so the group tiles, the dialog of form titles and the final launch of
 * OzelEkran all depend on it staying populated.
 */
package com.obvatia.atikerp.ozelEkran

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.R
import com.obvatia.atikerp.adapters.GridData
import com.obvatia.atikerp.adapters.GridViewAdapter
import com.obvatia.atikerp.adapters.onGridViewClickListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext

class OzelEkranGrid : BtAltForm() {

    internal var adapter: GridViewAdapter? = null
    /**
     * SQL text from the parameter row. For non-admins it also carries the KULLANICI_NO filter. It
     * must return the FORM_BASLIK, FORM_NO and GRUBU columns.
     */
    internal var ozelEkranSorgu = ""
    /**
     * Grows by one "title;*;formNo|" entry per row and is never reset, so repeated calls on this
     * instance keep appending.
     */
    private var ozelEkranlarListeStr = ""
    /**
     * Holds one tile per distinct group, and a tile's position is the btnTag passed to the group
     * click handler.
     */
    internal var raporVeriler = ArrayList<GridData>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ozel_ekran_grid)
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(null, "OzelEkranlar2", 1, null))
        setCikisKontrol(false)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setTitle(getString(R.string.Ozel_Ekranlar))
        val progressBarTitle = getString(R.string.Lutfen_Bekleyiniz)
        // Stopped either in EkranListeOlustur or in the branch where no parameter row is found.
        ProgressStart(progressBarTitle)

        val btnSwitch = findViewById<ImageView>(R.id.ivliste)
        btnSwitch.setOnClickListener {
            // Saves 1 so the list view is used next time, then hands over to OzelEkranListe and
            // closes this grid.
            VeriKaydetInt(1, "OzelEkranlarGorunum")
            intent = Intent(appContext, OzelEkranListe::class.java)
            startActivity(intent)
            finish()
        }

        // Network polling runs off the main thread, and every view change below goes through
        // runOnUiThread.
        val veriAktarThread = Thread(object : Runnable {
            override fun run() {
                val qry = BtQuery()
                qry.btUseWebServis = true
                qry.centerServiceDB = true
                // The admin flag picks which parameter row is read: FORM_ADMIN_SORGU or
                // FORM_SORGU. ProgramKodu is inserted without quotes.
                if (KayitliVeriBool("KullaniciAdmin"))
                    qry.sql.text =
                        "SELECT VALUE_TEXT FROM ATBLMOBILPRMS WHERE PROGRAM_KODU = " + KayitliVeriString("ProgramKodu") + " AND SUBE_KODU = '0' AND MODUL = 'MOBIL' AND PARAM = 'FORM_ADMIN_SORGU'"
                else
                    qry.sql.text =
                        "SELECT VALUE_TEXT FROM ATBLMOBILPRMS WHERE PROGRAM_KODU = " + KayitliVeriString("ProgramKodu") + " AND SUBE_KODU = '0' AND MODUL = 'MOBIL' AND PARAM = 'FORM_SORGU'"
                qry.Open()
                // wait for the web service response
                while (!qry.getServiceCheck())
                    Thread.sleep(50)
                if (qry.Found()) {
                    if (KayitliVeriBool("KullaniciAdmin"))
                        ozelEkranSorgu = qry.getFieldByName("VALUE_TEXT");
                    else
                        ozelEkranSorgu = qry.getFieldByName("VALUE_TEXT").replace("WHERE 1=1", "WHERE KULLANICI_NO = '" + KayitliVeriString("KullaniciNo") + "' AND 1=1")
                    val qry2 = BtQuery()
                    qry2.btUseWebServis = true
                    // Unlike qry, centerServiceDB is not set here.
                    qry2.sql.text = ozelEkranSorgu
                    qry2.Open()
                    while (!qry2.getServiceCheck())
                        Thread.sleep(50)
                    if (qry2.Found()) {
                        // Called on the worker thread, and EkranListeOlustur switches to the UI
                        // thread itself for view work.
                        EkranListeOlustur(qry2)
                    } else {
                        runOnUiThread(object : Runnable {
                            public override fun run() {
                                Toast.makeText(appContext, getString(R.string.Kayit_Bulunamadi), Toast.LENGTH_LONG).show()
                                finish()
                            }
                        })
                    }
                } else {
                    runOnUiThread {
                        ProgressStop()
                        Toast.makeText(appContext, getString(R.string.Kayit_Bulunamadi), Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            }
        })
        veriAktarThread.start()
    }

    internal fun EkranListeOlustur(qry: BtQuery) {
        val gruplar = ArrayList<String>()
        qry.First()
        for (j in 0 until qry.RecordCount()) {
            // For example, rows (A, 10) and (B, 20) give "A;*;10|B;*;20|".
            ozelEkranlarListeStr += qry.getFieldByName("FORM_BASLIK") + ";*;" + qry.getFieldByName("FORM_NO") + "|"
            qry.Next()
        }
        // saved without the trailing separator
        VeriKaydetString(GetString(ozelEkranlarListeStr, 0, ozelEkranlarListeStr.length - 1), KayitliVeriString("KullaniciNo") + "_" + KayitliVeriString("Sirket") + "_OzelEkranlarListe")
        qry.First()
        for (j in 0 until qry.RecordCount()) {
            // Collects distinct GRUBU values in the order they first appear.
            if (!gruplar.contains(qry.getFieldByName("GRUBU")))
                gruplar.add(qry.getFieldByName("GRUBU"))
            qry.Next()
        }

        for (s in gruplar)
            raporVeriler.add(GridData(s, "*"))
        adapter = GridViewAdapter(appContext as Activity, raporVeriler)

        runOnUiThread {
        adapter!!.setOnGridViewClickListener(object : onGridViewClickListener {
            public override fun GridViewClick(btnTag: Int) {
                // Looks up the group name by the tapped tile's position.
                val grup = raporVeriler.get(btnTag).text
                val grupAltVerileri = ArrayList<GridData>()
                val formNolar = ArrayList<String>()
                // Rewinds the shared cursor, so qry must still hold the rows when a tile is
                // tapped.
                qry.First()
                for (i in 0 until qry.RecordCount()) {
                    if (qry.getFieldByName("GRUBU") == grup) {
                        val text = qry.getFieldByName("FORM_BASLIK")
                        // grupAltVerileri and formNolar are filled in step, so index i in one
                        // matches index i in the other.
                        grupAltVerileri.add(GridData(text, "*"))
                        formNolar.add(qry.getFieldByName("FORM_NO"))
                    }
                    qry.Next()
                }
                // This local adapter shadows the field and serves only the dialog's grid.
                val adapter = GridViewAdapter(appContext as Activity, grupAltVerileri)
                val builder = AlertDialog.Builder(appContext as Activity)
                // The dialog can't be cancelled, so btnIptal is the way to close it.
                builder.setCancelable(false)
                val view = layoutInflater.inflate(R.layout.menu_popup, null)
                builder.setView(view)
                val dialog = builder.create()
                adapter.setOnGridViewClickListener(object : onGridViewClickListener {
                    public override fun GridViewClick(btnTag: Int) {
                        var grup = grupAltVerileri.get(btnTag).text
                        qry.First()
                        for (i in 0 until qry.RecordCount()) {
                            // btnTag is a position in grupAltVerileri, and the matching FORM_NO
                            // comes from formNolar at that index. The loop stops at the first
                            // matching row.
                            if (qry.getFieldByName("FORM_NO") == formNolar.get(btnTag)) {
                                VeriKaydetString(grup, "OzelEkran")
                                VeriKaydetString(qry.getFieldByName("FORM_NO"), "OzelEkranKodu")
                                // This must come after the OzelEkranKodu save, because the key is
                                // built from it. For example, FORM_NO "7" gives the key
                                // "7GridYeri".
                                VeriKaydetString("1", KayitliVeriString("OzelEkranKodu") + "GridYeri")
                                val intent = Intent(appContext, OzelEkran::class.java)
                                // Neither the dialog nor this activity is closed here.
                                startActivity(intent)
                                break
                            }
                            qry.Next()
                        }
                    }
                })
                val grdListe = view.findViewById<GridView>(R.id.grdListe)
                grdListe.adapter = adapter
                dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.show()
                val btnClose = view.findViewById<Button>(R.id.btnIptal)
                btnClose.setOnClickListener(object : View.OnClickListener {
                    public override fun onClick(v: View) {
                        dialog.dismiss()
                    }
                })
            }
        })
        // Both layouts use the id grdListe. Here it is looked up in the activity, while the
        // dialog's is looked up in its inflated view.
        val grdListe = findViewById<GridView>(R.id.grdListe)
        grdListe.adapter = adapter
        // Ends the progress indicator started in onCreate, once the group grid is bound.
        ProgressStop()
        }
    }
}
