/*
 * Form lifecycle callbacks for printing, activation, loading, closing, activity results and map
 * readiness, all empty by default.
 */
package com.obvatia.bitekmobil

import android.content.Intent
import com.google.android.gms.maps.GoogleMap

interface BtAltFormEventListener {

    fun BtBeforePrint() {}

    fun BtAfterPrint() {}

    fun BtActivate() {}

    fun BtLoad() {}

    fun BtLoadAfter() {}

    fun BtClose() {}

    fun ActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun MapReady(map: GoogleMap?) {}

}
