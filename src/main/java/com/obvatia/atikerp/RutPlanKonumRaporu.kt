/*
 * Route-plan location report. The salesperson button opens CariRehberList, and a background thread
 * polls the shared object until a salesperson code appears. RaporAl then fetches every DURUM = 1
 * route-plan row joined to its customer, keeps that salesperson's rows that have a usable
 * location, and on the UI thread rebuilds the list and requests the map. MapReady swaps the
 * previous markers for the new ones. beklemeNo lets a newer picker launch cancel an older wait.
 */
package com.obvatia.atikerp

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtLabel
import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GirisBilgi
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** Rut planı konum raporu: seçilen plasiyerin rut planlarında onay verdiği konumları liste ve harita üzerinde gösterir. */
class RutPlanKonumRaporu : BtAltForm() {

    /**
     * Polled by FormPlasiyerDoldur: an empty kodu means nothing has been chosen yet. RaporAl reads
     * the adi for the PLASIYER_ADI header.
     */
    object GlobalRutPlamKonumBilgileri {
        var globalRutPlamKonumPlasiyerAdi = ""
        var globalRutPlamKonumPlasiyerKodu = ""
        var globalRutPlamKonumPlasiyerRecNo = ""
    }

    /**
     * Backs the ListView adapter and is changed only on the UI thread.
     */
    private val satirlar = ArrayList<String>()
    /**
     * Markers from the last report, waiting for MapReady to put them on the map.
     */
    private val markerlar = ArrayList<MarkerOptions>()
    /**
     * Markers currently on the map, kept so the next MapReady can remove them.
     */
    private val haritaMarkerlari = ArrayList<Marker>()
    /**
     * Each picker launch takes a new number. Volatile lets a waiting thread see a newer launch,
     * stop waiting and skip its report.
     */
    @Volatile private var beklemeNo = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rut_plan_konum_raporu)
        title = "Rut Planı Konum Raporu"
        findViewById<BtLabel>(R.id.lblBilgi).text = GirisBilgi()
        findViewById<Button>(R.id.BtnPlasiyerRehber).setOnClickListener { FormPlasiyerDoldur() }
        setBtAltFormEventListener(object : BtAltFormEventListener {
            override fun MapReady(p0: GoogleMap?) {
                if (p0 == null) return
                // Old pins are removed first, so repeated reports do not stack markers.
                haritaMarkerlari.forEach { it.remove() }
                haritaMarkerlari.clear()
                markerlar.forEach { haritaMarkerlari.add(p0.addMarker(it)) }
                // Centres on the first marker at zoom 12, which is the earliest TARIH given the
                // ORDER BY. With no markers, the camera does not move.
                markerlar.firstOrNull()?.let { p0.moveCamera(CameraUpdateFactory.newLatLngZoom(it.position!!, 12f)) }
            }
        })
    }

    private fun FormPlasiyerDoldur() {
        // Cleared before the picker opens, so a code left from an earlier choice does not end the
        // wait at once.
        GlobalRutPlamKonumBilgileri.globalRutPlamKonumPlasiyerKodu = ""
        val i = Intent(this, CariRehberList::class.java)
        i.putExtra("gonderilenSinif", "RutPlanKonumRaporu")
        i.putExtra("ustCari", "")
        i.putExtra("ustCariAdi", "")
        startActivity(i)
        val no = ++beklemeNo
        kotlin.concurrent.thread(start = true) {
            runBlocking {
                // Rehberden plasiyer seçilene kadar bekle
                while (GlobalRutPlamKonumBilgileri.globalRutPlamKonumPlasiyerKodu == "" && no == beklemeNo && !isDestroyed) delay(500)
            }
            // A wait that was superseded or whose form was destroyed returns without querying.
            // Otherwise the report runs on this background thread.
            if (no == beklemeNo && !isDestroyed) RaporAl(GlobalRutPlamKonumBilgileri.globalRutPlamKonumPlasiyerKodu)
        }
    }

    // Konumlu rut planları okunur, seçili plasiyerinkiler liste ve haritaya eklenir
    fun RaporAl(plasiyerKodu: String) {
        // Results go into local lists and are copied into the shared ones only on the UI thread.
        val yeniSatirlar = ArrayList<String>()
        val yeniMarkerlar = ArrayList<MarkerOptions>()
        val q = BtQuery()
        q.btUseWebServis = true
        // The query returns every salesperson's rows; filtering by plasiyerKodu happens in the
        // loop.
        q.SQL.text = "SELECT PLASIYER_KODU, PLAN_KODU, TARIH, CARI_ADI, PLASIYER_ACIKLAMA, REC_LOCATION FROM TBLPLASIYERRUTPLANLAMA, TBLCARISB " +
                "WHERE TBLCARISB.REC_NO = TBLPLASIYERRUTPLANLAMA.CARI_KODU_RECID AND DURUM = 1 ORDER BY TARIH"
        q.Open()
        // Polls every 50 ms for the web-service answer, with no timeout.
        while (!q.serviceCheck) Thread.sleep(50)
        if (q.Found()) {
            q.First()
            for (i in 0 until q.RecordCount()) {
                val konum = BtDelimitter(q.FieldByName("REC_LOCATION").AsString(), ';')
                if (q.FieldByName("PLASIYER_KODU").AsString() == plasiyerKodu && konum.size > 1) {
                    val baslik = q.FieldByName("CARI_ADI").AsString()
                    val detay = q.FieldByName("PLAN_KODU").AsString() + " " + q.FieldByName("TARIH").AsString() + " " + q.FieldByName("PLASIYER_ACIKLAMA").AsString()
                    yeniSatirlar.add(baslik + "\n" + detay)
                    yeniMarkerlar.add(MarkerOptions().position(LatLng(konum[0].toDouble(), konum[1].toDouble())).title(baslik).snippet(detay))
                }
                q.Next()
            }
        }
        runOnUiThread {
            satirlar.clear()
            satirlar.addAll(yeniSatirlar)
            markerlar.clear()
            markerlar.addAll(yeniMarkerlar)
            findViewById<TextView>(R.id.PLASIYER_ADI).text = GlobalRutPlamKonumBilgileri.globalRutPlamKonumPlasiyerAdi
            // A new adapter is set on each report, and getMapAsync with this form triggers
            // MapReady to redraw the markers.
            findViewById<ListView>(R.id.lvRutPlanKonum).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, satirlar)
            (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
        }
    }
}
