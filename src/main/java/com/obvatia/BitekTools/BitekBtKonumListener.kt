/*
 * Stores each location fix it receives into the shared Ref box given at construction, so the GPS
 * map dialog in BitekBt reads the newest fix from that box; the status and provider callbacks do
 * nothing.
 */
package com.obvatia.BitekTools

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import kotlin.jvm.internal.Ref

class BitekBtKonumListener(private val xLocation: Ref.ObjectRef<Location?>) : LocationListener {
    override fun onLocationChanged(location: Location) {
        xLocation.element = location
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onProviderDisabled(provider: String) {

    }
}
