/*
 * A launch screen that installs a process-wide crash handler and then runs its startup checks on a
 * background thread. That thread posts UI work (progress display, portrait lock, layout lookup,
 * thread policy, recording the Android release), then loads local parameters. If no order number
 * is stored, it opens LisansGiris and finishes this screen. Work posted with runOnUiThread is
 * queued, so it runs in posting order on the main thread while the background thread carries on.
 */
package com.obvatia.atikerp.loginPages

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.StrictMode

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.LisansGiris
import com.obvatia.atikerp.Libs.LocalParamsInit
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetString

class AtikErpFirstSecreen : BtAltForm() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_atik_erp_first_secreen)

        // This handler is set for every thread in the process and is tagged with this screen's
        // name.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = "Uygulama 1. Ekran" ))

        getAppControll()
    }
    private fun getAppControll() {
        var LokalKontrolTh = Thread {
            runOnUiThread(Runnable {
                ProgressStart("Uygulama Bağlantıları Kontrol Ediliyor...")
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                cl =  findViewById(R.id.clLisansGiris)

                // Ana thread üzerinde ağ/disk erişimine izin verilir.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                    var strictModePolicy = StrictMode.ThreadPolicy.Builder().permitAll().build()
                    StrictMode.setThreadPolicy(strictModePolicy)
                }

                // The value is written only when nothing is stored yet or when the stored value
                // differs from the device's current release, for example after an OS update.
                if (KayitliVeriString("MobilVersiyon").isNullOrEmpty() || KayitliVeriString("MobilVersiyon") != Build.VERSION.RELEASE) {
                    VeriKaydetString(Build.VERSION.RELEASE.toString(), "MobilVersiyon")
                }
            })
            LocalParamsInit()
            // The redirect is queued before ProgressStop, so the progress display is stopped after
            // the new activity starts, and it is stopped whether or not a redirect happens.
            if (!getLokalSipControl())
                // Kayıtlı lisans olmadığı için lisans giriş ekranına yönlendirilir.
                runOnUiThread { startActivity(Intent(this, LisansGiris::class.java)); finish() }
            runOnUiThread(java.lang.Runnable {
                ProgressStop()
            })
        }
        LokalKontrolTh.start()
    }
}
