/*
 * Lets the user pick a cari, shows the location stored for it in TBLCARISB.KULL_S10 as
 * "latitude;longitude", saves the device's current position there, and draws the stored point on a
 * Google map. Picking runs FormCariDoldur, which opens CariRehberList and polls
 * GlobalKonumCariBilgileri until a name appears, then fills the fields and calls KonumDoldur.
 * KonumDoldur reads KULL_S10 through the web service into KONUM and passes it to haritaYukle,
 * which parses it into the marker lists, checks permission and GPS, and calls MapSetup. MapSetup
 * starts network location updates that feed xLocation and redraws the markers in the MapReady
 * callback. Saving goes through yeniKonumKayit, which writes the position and then reloads through
 * KonumDoldur.
 */
package com.obvatia.atikerp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.lastKnownLocation
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * The local locationManager values in onCreate, yeniKonumKayit and haritaYukle shadow the field of
 * the same name; only MapSetup assigns the field.
 */
@Suppress("NAME_SHADOWING")
class CariKonumKayit : BtAltForm() {
    /**
     * Shared between this form and the selection list: FormCariDoldur treats an empty
     * globalKonumCariAdi as "nothing chosen yet" and resets both values to empty after use, so the
     * next pick waits again.
     */
    object GlobalKonumCariBilgileri {
        var globalKonumCariAdi: String = ""
        var globalKonumCariKodu: String = ""
    }

    /**
     * The newest fix from MapSetup's location listener, null until one arrives and again once onStop
     * removes the listener. yeniKonumKayit saves it, else the last known location read at that moment.
     */
    private var xLocation: Location? = null
    /**
     * Set by MapSetup and kept so that a later MapSetup call and onStop can remove the same
     * listener.
     */
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null

    /**
     * Parallel lists, one index per marker; MapReady draws them with the plcrm icon, reading
     * titles from srcMarkerTitleList at the same index.
     */
    private var markerLatList: ArrayList<Double> = arrayListOf()
    private var markerLongList: ArrayList<Double> = arrayListOf()
    private var markerTitleList: ArrayList<String> = arrayListOf()
    private var markerSnippetList: ArrayList<String> = arrayListOf()
    /**
     * Parallel lists for the stored cari location; haritaYukle clears them and adds exactly one
     * entry, which MapReady draws with the plsr icon.
     */
    private var srcMarkerLatList: ArrayList<Double> = arrayListOf()
    private var srcMarkerLongList: ArrayList<Double> = arrayListOf()
    private var srcMarkerTitleList: ArrayList<String> = arrayListOf()
    private var srcMarkerSnippetList: ArrayList<String> = arrayListOf()
    /**
     * Markers currently on the map, kept so each MapReady can remove them before drawing again
     * instead of stacking duplicates.
     */
    private var markerList: ArrayList<Marker> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cari_konum_kayit)
        setTitle("Cari Konum Kayıt")

        // Either provider is enough here; if both are off the user is asked to open the location
        // settings, and any exception from the check is swallowed.
        val locationManager = (appContext as Activity).getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            } else {
                Sor(null, "GPS'niz Kapalı İken Ziyaret İşlemi Gerçekleştiremezsiniz. GPS Ayarlarına Yönlendirilsin Mi?", null, object : BtMesEventListener {
                    override fun BtMesEvetClick() {
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                    }
                })
            }
        } catch (ex: Exception) {
        }

        // Focuses the code field, then starts the pick-and-load sequence.
        findViewById<BitekBt>(R.id.BtnKODRehber).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<BtEdit>(R.id.CARI_KODU).Focus()
                FormCariDoldur()
            }
        })
        findViewById<Button>(R.id.btnKonumKaydet).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                yeniKonumKayit()
            }
        })
        // Cancel only clears the panel's field values; the map and the location listener are left
        // as they are.
        findViewById<Button>(R.id.btnIptal).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<BtPanel>(R.id.PnlCariKonum).BtClearValues()
            }
        })
    }

    /**
     * Writes the current position into KULL_S10 of the cari in CARI_KODU, then reloads it so KONUM
     * and the map show what was actually stored.
     */
    private fun yeniKonumKayit() {
        val locationManager = (appContext as Activity).getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        // The work runs inside runOnUiThread because it reads the form's fields;
                        // the wait for the query is moved to a separate thread.
                        val query = BtQuery()
                        query.btUseWebServis = true
                        val konum = xLocation ?: lastKnownLocation
                        // With no fix from any provider lastKnownLocation is only the fixed fallback
                        // (empty provider name): nothing is saved then.
                        if (konum.provider == "") { BtMes("Konum Bilgisi Alınamadı, Konum Kaydedilmedi..."); return }
                        // For latitude 41.0123 and longitude 29.0456 the stored text is
                        // '41.0123;29.0456'. Single quotes in the code are doubled so they stay
                        // inside the SQL string literal.
                        query.SQL.text = ("UPDATE TBLCARISB SET KULL_S10 = '" + konum.latitude.toString() + ";" + konum.longitude.toString() +
                                "' WHERE CARI_KODU = '" + findViewById<BtEdit>(R.id.CARI_KODU).GetAsString()?.replace("'", "''") + "'")
                        query.Open()

                        // serviceCheck is polled every 50 ms until it turns true, and only then is
                        // the location read back; reading earlier could show the old value.
                        Thread {
                        while (query.serviceCheck == false) Thread.sleep(50)
                        KonumDoldur(findViewById<BtEdit>(R.id.CARI_KODU).GetAsString())
                        }.start()
                    }
                })
            } else {
                Sor(null, "GPS'niz Kapalı İken Ziyaret İşlemi Gerçekleştiremezsiniz. GPS Ayarlarına Yönlendirilsin Mi?", null, object : BtMesEventListener {
                    override fun BtMesEvetClick() {
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                    }
                })
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Runs on its own thread because it sleeps while waiting for the web service, then switches to
     * the UI thread to write KONUM and load the map.
     */
    fun KonumDoldur(globalKonumCariKodu: String?) {
        Thread(object : Runnable {
            override fun run() {
                val query = BtQuery()
                query.btUseWebServis = true
                // Values shorter than 15 characters come back as the placeholder text. For example
                // "41.0;29.0" (9 characters) gives the placeholder and no map, while
                // "41.0123;29.0456" (15 characters) is returned as stored.
                query.SQL.text = "SELECT CASE WHEN LEN(KULL_S10) < 15 THEN 'Kayıtlı Konum Bulunamadı ...' ELSE KULL_S10 END AS KULL_S10 FROM TBLCARISB WHERE CARI_KODU = '" + globalKonumCariKodu?.replace("'", "''") + "'"
                query.Open()

                while (query.serviceCheck == false) Thread.sleep(50)
                runOnUiThread(object : Runnable {
                override fun run() {
                // With no matching row KONUM keeps its previous text, and the check below runs on
                // that text.
                if (query.Found()) findViewById<BtEdit>(R.id.KONUM).setText(query.FieldByName("KULL_S10").AsString())

                // Must match the placeholder text in the query exactly, or the placeholder would
                // be parsed as coordinates. A never-located cari (NULL KULL_S10) gives an empty text.
                if (findViewById<BtEdit>(R.id.KONUM).GetAsString() == "Kayıtlı Konum Bulunamadı ..." || findViewById<BtEdit>(R.id.KONUM).GetAsString().isEmpty()) return
                haritaYukle(findViewById<BtEdit>(R.id.KONUM).GetAsString())
                }
                })
            }
        }).start()
    }

    /**
     * Returns at once when no cari code is entered. Otherwise it rebuilds the marker data from
     * scratch and starts the map only if GPS is on and, on API 23 and above, coarse location is
     * granted.
     */
    private fun haritaYukle(konum: String?) {
        if (!findViewById<BtEdit>(R.id.CARI_KODU).NotIsNull()) return

        srcMarkerLatList.clear()
        srcMarkerLongList.clear()
        srcMarkerTitleList.clear()
        srcMarkerSnippetList.clear()

        markerLatList.clear()
        markerLongList.clear()
        markerTitleList.clear()
        markerSnippetList.clear()

        // Stored location has the form "latitude;longitude"
        srcMarkerLatList.add(BtDelimitter(konum!!, ';')[0].toDouble())
        srcMarkerLongList.add(BtDelimitter(konum, ';')[1].toDouble())
        srcMarkerTitleList.add("Cari Adı")
        srcMarkerSnippetList.add(findViewById<BtEdit>(R.id.CARI_ADI).GetAsString())

        if (srcMarkerLatList.size > 0) {
            // From API 23 location permission is granted at runtime, so it is checked here; older
            // versions grant it at install and go straight to the GPS check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    val locationManager = (appContext as Activity).getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    try {
                        // Only the GPS provider counts here, whereas onCreate and yeniKonumKayit
                        // accept the network provider as well.
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Sor(
                                getString(R.string.Onay), getString(R.string.GPS_Kapali_Hata_Ayarlar_Yonlendirme), null,
                                object : BtMesEventListener {
                                    override fun BtMesEvetClick() {
                                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                                    }
                                })
                        } else {
                            MapSetup()
                        }
                    } catch (ex: Exception) {
                    }
                } else {
                    // MapSetup runs from here only for request code 0 with RESULT_OK. Code 0 is
                    // also used when opening the location settings screen. The permission answer
                    // comes to onRequestPermissionsResult instead.
                    setBtAltFormEventListener(object : BtAltFormEventListener {
                        override fun ActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                            super.ActivityResult(requestCode, resultCode, data)
                            if (requestCode == 0) {
                                if (resultCode == RESULT_OK) {
                                    MapSetup()
                                }
                            }
                        }
                    })
                    // Request code 0 is what onRequestPermissionsResult checks for.
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 0)
                }
            } else {
                val locationManager = (appContext as Activity).getSystemService(Context.LOCATION_SERVICE) as LocationManager
                try {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Sor(
                            getString(R.string.Onay), getString(R.string.GPS_Kapali_Hata_Ayarlar_Yonlendirme), null,
                            object : BtMesEventListener {
                                override fun BtMesEvetClick() {
                                    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                                }
                            })
                    } else {
                        MapSetup()
                    }
                } catch (ex: Exception) {
                }
            }
        } else {
            MapSetup()
        }
    }

    /**
     * Opens the cari selection list with "KonumCari" as the caller and empty parent values, then
     * waits on a background thread for the chosen cari to appear in GlobalKonumCariBilgileri.
     */
    fun FormCariDoldur() {
        val formCariRehber = Intent(this, CariRehberList::class.java)
        formCariRehber.putExtra("gonderilenSinif", "KonumCari")
        formCariRehber.putExtra("ustCari", "")
        formCariRehber.putExtra("ustCariAdi", "")
        startActivity(formCariRehber)

        Thread(object : Runnable {
            override fun run() {
                // runBlocking lets delay be used on this plain thread; the check repeats every 500
                // ms for as long as the name stays empty.
                runBlocking {
                    // Wait until the selection list has filled in the chosen cari
                    while (GlobalKonumCariBilgileri.globalKonumCariAdi == "") delay(500)

                    findViewById<BtEdit>(R.id.CARI_ADI).Clear()
                    findViewById<BtEdit>(R.id.CARI_KODU).Clear()

                    findViewById<BtEdit>(R.id.CARI_ADI).SetText(GlobalKonumCariBilgileri.globalKonumCariAdi)
                    findViewById<BtEdit>(R.id.CARI_KODU).SetText(GlobalKonumCariBilgileri.globalKonumCariKodu)

                    // The code is passed by value, so the globals can be reset right after without
                    // affecting the query.
                    KonumDoldur(GlobalKonumCariBilgileri.globalKonumCariKodu)

                    GlobalKonumCariBilgileri.globalKonumCariKodu = ""
                    GlobalKonumCariBilgileri.globalKonumCariAdi = ""
                }
            }
        }).start()
    }

    /**
     * Starts network location updates and asks for the map; each fix replaces currentLocation and
     * xLocation. Markers are drawn in MapReady, using whatever the marker lists hold when the map
     * becomes ready.
     */
    fun MapSetup() {
        // Starts from the last known location so the map has a position before the first fix
        // arrives.
        var currentLocation = lastKnownLocation
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Removes the listener from any earlier call first, so repeated calls keep a single
        // listener registered.
        locationListener?.let { locationManager!!.removeUpdates(it) }

        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                currentLocation = location
                xLocation = location
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }
        }

        // A minimum time of 0 ms and a minimum distance of 0 m ask for every update the network
        // provider delivers.
        locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener!!)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The form itself is passed as the callback; the map is handled in the MapReady of the
        // listener set just below.
        mapFragment.getMapAsync(this)

        setBtAltFormEventListener(object : BtAltFormEventListener {
            override fun MapReady(googleMap: GoogleMap?) {
                if (googleMap != null) {
                    googleMap.isMyLocationEnabled = true

                    try {
                        if (markerList.isNotEmpty()) {
                            for (okMarker in markerList) {
                                okMarker.remove()
                            }
                            markerList.clear()
                        }

                        // Taken from currentLocation at the moment the map is ready, so it is the
                        // latest fix received by then or the starting last known location.
                        val ziyaretEdilenLocation = LatLng(currentLocation!!.latitude, currentLocation!!.longitude)

                        if (markerLatList.isNotEmpty()) {
                            for (i in 0 until srcMarkerLatList.size) {
                                val latLng = LatLng(markerLatList[i], markerLongList[i])
                                val markerOptions = MarkerOptions().position(latLng).title(srcMarkerTitleList[i])
                                    .snippet(markerSnippetList[i])
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.plcrm))
                                markerList.add(googleMap.addMarker(markerOptions))
                            }
                        }

                        // One marker per stored location, titled "Cari Adı" with the cari name as
                        // its snippet.
                        if (srcMarkerLatList.isNotEmpty()) {
                            for (i in 0 until srcMarkerLatList.size) {
                                val latLng = LatLng(srcMarkerLatList[i], srcMarkerLongList[i])
                                val markerOptions = MarkerOptions().position(latLng).title(srcMarkerTitleList[i])
                                    .snippet(srcMarkerSnippetList[i])
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.plsr))
                                markerList.add(googleMap.addMarker(markerOptions))
                            }
                        }
                    } catch (ex: Exception) {
                        // Any failure while drawing is only logged; markers removed above stay
                        // removed until the next MapReady.
                        ex.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Code 0 is the coarse-location request from haritaYukle; the map starts only if the first
     * result is a grant, and a denial leaves it unloaded.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 0 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            MapSetup()
    }

    override fun onStop() {
        super.onStop()
        // Location updates stop once the form is no longer visible, and their last fix is dropped.
        locationManager?.removeUpdates(locationListener)
        xLocation = null
    }
}
