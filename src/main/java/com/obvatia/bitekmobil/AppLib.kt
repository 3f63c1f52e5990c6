/*
 * Holds the shared app info block and returns a device id that is built once, saved, then read
 * back.
 */
package com.obvatia.bitekmobil

import android.provider.Settings

var appInfo: TAppInfo_Block = TAppInfo_Block()

// Device id stored once: "<android id>-<seconds>-ERP"
fun ImeiNumber():String {
    // An empty stored value triggers generation, using the clock in whole seconds.
    if (KayitliVeriString("ImeiNo").length==0)
    {
        val  imeiNo:String = Settings.Secure.getString(getAppContext()!!.contentResolver, Settings.Secure.ANDROID_ID) + "-" + System.currentTimeMillis()/1000.toLong()+"-ERP"
        VeriKaydetString(imeiNo,"ImeiNo")
        return imeiNo
    } else{
        return KayitliVeriString("ImeiNo")
    }



}
