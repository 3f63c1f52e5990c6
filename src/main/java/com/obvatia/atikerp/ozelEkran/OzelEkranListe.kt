/*
 * Loads a list of forms from two chained queries on a background thread and shows them grouped in
 * an expandable list. The first query reads a stored query text from ATBLMOBILPRMS. It picks the
 * FORM_ADMIN_SORGU or the FORM_SORGU row by the saved KullaniciAdmin flag, and for non-admins it
 * narrows that text to the saved KullaniciNo. The second query runs that text, and its result goes
 * to EkranListeOlustur. On the UI thread, EkranListeOlustur builds the group and child lists,
 * saves a compact title list and wires child clicks to open OzelEkran. The click handler reuses
 * the same query object, so its rows must stay readable after the list is built.
 */
package com.obvatia.atikerp.ozelEkran

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.Toast
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext

class OzelEkranListe : BtAltForm() {
    var anaBaslikListe : ArrayList<String>? = null //Ana liste değişken ArrayList
    var altBaslikListe : HashMap<String, List<String>>? = null //Liste içindeki ana başlıkların değişkeni
    var imageListAltBaslik : HashMap<String, List<String>>? = null // ok resmi için
    /**
     * One "*" per group, kept index-aligned with anaBaslikListe.
     */
    var imageListBaslik : ArrayList<String>? = null

    /**
     * Set on a child click and cleared by a helper thread after 750 ms, so taps during that time
     * are ignored.
     */
    var ozelEkranlarClick = false
    var ozelEkranSorgu = ""
    /**
     * Built from entries of the form FORM_BASLIK;*;FORM_NO|. It is not reset inside
     * EkranListeOlustur, so each call appends to what is already there.
     */
    var ozelEkranlarListeStr = ""

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ozel_ekran_liste)

        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(null, "OzelEkranlar", 1, null))

        setCikisKontrol(false)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        val bekleyiniz = getString(R.string.Lutfen_Bekleyiniz)
        ProgressStart(bekleyiniz)
        setTitle(getString(R.string.Ozel_Ekranlar))

        findViewById<ImageView>(R.id.ivapps).setOnClickListener(View.OnClickListener {
            // Saves 0 under OzelEkranlarGorunum before switching to the grid screen, and finish()
            // removes this screen from the back stack.
            VeriKaydetInt(0, "OzelEkranlarGorunum")
            intent = Intent(appContext, OzelEkranGrid::class.java)
            startActivity(intent)
            finish()
        })

        //SADECE BU EKRANDA KULLANILACAK THREAD YAPIMIZ ;3 -----------------------
        Thread(Runnable {

            var qry: BtQuery = BtQuery()
            qry.btUseWebServis = true
            qry.setCenterServiceDB(true)
            if (KayitliVeriBool("KullaniciAdmin")) {
                qry.getSQL().setText("SELECT VALUE_TEXT FROM ATBLMOBILPRMS WHERE PROGRAM_KODU = " + KayitliVeriString("ProgramKodu") +
                        " AND SUBE_KODU = '0' AND MODUL = 'MOBIL' AND PARAM = 'FORM_ADMIN_SORGU'")
            } else {
                qry.getSQL().setText("SELECT VALUE_TEXT FROM ATBLMOBILPRMS WHERE PROGRAM_KODU = " + KayitliVeriString("ProgramKodu") +
                        " AND SUBE_KODU = '0' AND MODUL = 'MOBIL' AND PARAM = 'FORM_SORGU'")
            }
            qry.Open()
            // Polls every 50 ms on this background thread until getServiceCheck() reports true,
            // and only then reads Found().
            while (!qry.getServiceCheck()) Thread.sleep(50)

            if (qry.Found()) {
                if (KayitliVeriBool("KullaniciAdmin")) {
                    ozelEkranSorgu = qry.getFieldByName("VALUE_TEXT")
                } else {
                    // Only the literal "WHERE 1=1" is rewritten. For KullaniciNo 42 it becomes
                    // "WHERE KULLANICI_NO = '42' AND 1=1". Text without that literal runs
                    // unfiltered.
                    ozelEkranSorgu = qry.getFieldByName("VALUE_TEXT").replace("WHERE 1=1","WHERE KULLANICI_NO = '" + KayitliVeriString("KullaniciNo") + "' AND 1=1")
                }

                // A fresh BtQuery runs the loaded text. Unlike the first query, it does not call
                // setCenterServiceDB.
                qry = BtQuery()
                qry.btUseWebServis = true
                qry.getSQL().setText(ozelEkranSorgu)
                qry.Open()
                while (!qry.getServiceCheck()) Thread.sleep(50)
                if (qry.Found()) {
                    EkranListeOlustur(qry)
                }else{
                    runOnUiThread(Runnable {
                        Toast.makeText(appContext,getString(R.string.Kayit_Bulunamadi),Toast.LENGTH_LONG).show()
                        finish()
                    })
                }

            } else {
                // Toast and finish() touch the UI, so they are posted to the main thread.
                runOnUiThread(Runnable {
                    ProgressStop()
                    Toast.makeText(appContext,getString(R.string.Kayit_Bulunamadi),Toast.LENGTH_LONG).show()
                    finish()
                })
            }
        }).start()
        //SADECE BU EKRANDA KULLANILACAK THREAD YAPIMIZ ;3 -----------------------
    } //onCreate

    /**
     * Makes three passes over qry on the UI thread: one for the saved string, one to collect
     * groups and one per group to collect its child titles.
     */
    fun EkranListeOlustur(qry: BtQuery) {
        runOnUiThread(Runnable {

            //Liste değişkenlere başlangıç değeri atanıyor
            anaBaslikListe = ArrayList()
            imageListBaslik = ArrayList()
            altBaslikListe = HashMap()
            imageListAltBaslik = HashMap()
            var gruplar: ArrayList<String> = ArrayList()

            qry.First()
            for (i in 0 until qry.RecordCount()) {

                // For example, a row with FORM_BASLIK "Satis" and FORM_NO "7" appends
                // "Satis;*;7|".
                ozelEkranlarListeStr += qry.getFieldByName("FORM_BASLIK") + ";*;" + qry.getFieldByName("FORM_NO") + "|"

                qry.Next()
            }

            // sondaki "|" ayracı atılarak kaydediliyor
            VeriKaydetString(GetString(ozelEkranlarListeStr, 0, ozelEkranlarListeStr.length - 1), KayitliVeriString("KullaniciNo") + "_" + KayitliVeriString("Sirket") + "_OzelEkranlarListe")

            qry.First()
            for (y in 0 until qry.RecordCount()) {
                // Keeps GRUBU values in first-seen order without duplicates. Rows A, B, A give [A,
                // B], which is also the display order of the groups.
                if (!gruplar.contains(qry.getFieldByName("GRUBU"))) {
                    gruplar.add(qry.getFieldByName("GRUBU"))
                }
                qry.Next()
            }

            var x = 0
            for (gbr in gruplar) {
                anaBaslikListe!!.add(gbr)
                imageListBaslik!!.add("*")

                var baslik: ArrayList<String> = ArrayList()
                var imageBaslik: ArrayList<String> = ArrayList()

                qry.First()
                var y = 0
                // Children keep the query's row order within their group. The click handler
                // depends on this to map a position back to a row.
                while (y < qry.RecordCount()) {
                    if (qry.getFieldByName("GRUBU") == gbr) {
                        baslik.add(qry.getFieldByName("FORM_BASLIK"))
                        imageBaslik.add("*")
                    }
                    qry.Next()
                    y++
                }

                // x advances with the loop, so anaBaslikListe.get(x) is the same value as gbr.
                altBaslikListe!!.put(anaBaslikListe!!.get(x), baslik)
                imageListAltBaslik!!.put(anaBaslikListe!!.get(x), imageBaslik)
                x++
            }

            // preparing list data
            val listAdapter = ExpandableListAdapter(appContext as Activity, anaBaslikListe, altBaslikListe, imageListBaslik, imageListAltBaslik)
            findViewById<ExpandableListView>(R.id.lvOzelEkranlar).setAdapter(listAdapter)
            findViewById<ExpandableListView>(R.id.lvOzelEkranlar).setDividerHeight(0)
            ProgressStop()

            // Listview on child click listener
            findViewById<ExpandableListView>(R.id.lvOzelEkranlar).setOnChildClickListener(ExpandableListView.OnChildClickListener { parent, v, groupPosition, childPosition, id ->
                if (!ozelEkranlarClick) {
                    // Set before anything else so that a second tap arriving during the lookup is
                    // dropped.
                    ozelEkranlarClick = true
                    val runnable = Runnable {
                        Thread.sleep(750)
                        ozelEkranlarClick = false
                    }
                    Thread(runnable).start()

                    var secilen = listAdapter.getChild(groupPosition, childPosition).toString()

                    qry.First()

                    var sira = 0
                    for (i in 0 until qry.RecordCount()) {
                        // sira counts only rows of the tapped group, because && skips sira++ when
                        // GRUBU differs. With GRUBU rows A, B, A, A, group A child 1 matches row
                        // index 2.
                        if (qry.getFieldByName("GRUBU") == anaBaslikListe!!.get(groupPosition) && sira++ == childPosition) {
                            VeriKaydetString(secilen, "OzelEkran")
                            VeriKaydetString(qry.getFieldByName("FORM_NO"), "OzelEkranKodu")
                            // The key uses the OzelEkranKodu saved on the line above, so that save
                            // must come first.
                            VeriKaydetString("1", KayitliVeriString("OzelEkranKodu") + "GridYeri")
                            var intent = Intent(appContext, OzelEkran::class.java)
                            startActivity(intent)
                            break
                        } else {
                            qry.Next()
                        }
                    }
                    // Both paths return false, so the click is reported as not consumed.
                    return@OnChildClickListener false
                }
                return@OnChildClickListener false
            })
        })
    }
}
