/*
 * On a yes answer, opens the system location settings. appContext must be an Activity at that
 * moment for the cast to succeed.
 */
package com.obvatia.atikerp.crm

import android.app.Activity
import android.content.Intent
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.appContext

class LocationSettingsMesListener():BtMesEventListener
{
    override fun BtMesEvetClick()
    {
        (appContext as Activity).startActivityForResult(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),0)
    }
}
