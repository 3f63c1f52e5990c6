/*
 * On click, it stops location updates to the given listener and then dismisses the dialog. Both
 * the manager and the dialog must be non-null at that point.
 */
package com.obvatia.BitekTools

import android.app.AlertDialog
import android.location.LocationManager
import android.view.View

class BitekBtKonumIptalClick(
    private val locationManager: LocationManager?,
    private val locationListener: BitekBtKonumListener,
    private val dialog: AlertDialog?
) :View.OnClickListener {

    override fun onClick(view: View) {
        locationManager!!.removeUpdates(locationListener)
        dialog!!.dismiss()
    }
}
