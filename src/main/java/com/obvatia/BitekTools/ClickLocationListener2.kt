package com.obvatia.BitekTools

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import kotlin.jvm.internal.Ref

/**
 * Writes each new fix into the shared reference for the caller to read; status and provider
 * callbacks are ignored.
 */
class ClickLocationListener2(private val xLocation: Ref.ObjectRef<Location?>) : LocationListener {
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
