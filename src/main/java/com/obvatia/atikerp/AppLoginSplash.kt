/*
 * Runs a staged startup check on a background thread, then opens a login, license or offline
 * company screen depending on the results. Each stage has a progress bar that is swapped for an OK
 * or cancel icon: stage 0 for the stored order number, 1 for the device network, 2 for the server
 * and customer server, and 3 for the date check. The checks and pauses run on the worker thread,
 * while every view change and activity start is posted with runOnUiThread. The stored "INTERNET"
 * flag starts as true and is set to false on the paths that continue without a network.
 */
package com.obvatia.atikerp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.Libs.getCustomerNetworkAddres
import com.obvatia.atikerp.Libs.getCustomerServerControl
import com.obvatia.atikerp.Libs.getDeviceNetworkControl
import com.obvatia.atikerp.Libs.getDeviceUsServisAccept
import com.obvatia.atikerp.Libs.getServerAndPhoneDate
import com.obvatia.atikerp.Libs.getUsServerControl
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.setAppContext
import com.obvatia.bitekmobil.VeriKaydetContext

/**
 * Each navigation path calls finish() after startActivity, so this splash does not stay on the
 * back stack.
 */
class AppLoginSplash : BtAltForm() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_login_splash)
        setAppContext(this)
        VeriKaydetContext(com.obvatia.atikerp.ozelRapor.OzelRaporFiltre::class.java.name, "Contxt Ozel Rapor Filtre")
        VeriKaydetContext(com.obvatia.atikerp.ozelRapor.OzelRaporFiltre::class.java.name, "Contxt Ozel Rapor Grafik Filtre")
        VeriKaydetContext(com.obvatia.atikerp.ozelEkran.OzelEkran::class.java.name, "Contxt Ozel Ekran"); VeriKaydetContext(com.obvatia.atikerp.ozelEkran.OzelEkranTab::class.java.name, "Contxt Ozel Ekran Tab")

        val tvMessage = findViewById<TextView>(R.id.tvMesaj)
        // Starts the pulsing status text before any check begins.
        setTvMessage(tvMessage)

        // The 1000, 300 and 100 ms sleeps stay on this worker thread, so the pulsing text and the
        // progress bars keep animating during the pauses.
        Thread{
            // The online flag starts as true; the network failure branch and setOfflineModGiris
            // later store false.
            VeriKaydetBool(true,"INTERNET")//İnternete bağlı başlasın...
            Thread.sleep(1000)
            // Without a stored order number, none of the checks run and the else branch opens the
            // license screen.
            if(getLokalSipControl()){
                runOnUiThread {
                    val pr0 = findViewById<ProgressBar>(R.id.pr0)
                    pr0.visibility = View.GONE
                    val iv0Ok = findViewById<ImageView>(R.id.iv0Ok)
                    iv0Ok.visibility = View.VISIBLE
                }

                // On success this stage only changes the icons; on failure it also stores the
                // online flag as false and opens Giris.
                if(getDeviceNetworkControl()){
                    runOnUiThread {
                        val pr1 = findViewById<ProgressBar>(R.id.pr1)
                        pr1.visibility = View.GONE
                        val iv1Ok = findViewById<ImageView>(R.id.iv1Ok)
                        iv1Ok.visibility = View.VISIBLE
                    }
                }else{
                    runOnUiThread {
                        val pr1 = findViewById<ProgressBar>(R.id.pr1)
                        pr1.visibility = View.GONE
                        val iv1Cancel = findViewById<ImageView>(R.id.iv1Cancel)
                        iv1Cancel.visibility = View.VISIBLE

                        VeriKaydetBool(false,"INTERNET")
                        val intent = Intent(this@AppLoginSplash,Giris::class.java)
                        startActivity(intent)
                        finish()
                    }
                }
                Thread.sleep(300)
                // Stage 2 has three outcomes. With no server, the app enters offline mode. If the
                // server does not accept the device, LisansGiris opens. Otherwise the customer
                // address decides.
                if(!getUsServerControl()){
                    runOnUiThread {
                        val pr2 = findViewById<ProgressBar>(R.id.pr2)
                        pr2.visibility = View.GONE
                        val iv2Cancel = findViewById<ImageView>(R.id.iv2Cancel)
                        iv2Cancel.visibility = View.VISIBLE

                        ToastMessage("Server Bağlantısı Yok. Offline Modda Devam Edilecek...")
                        setOfflineModGiris()
                    }
                    return@Thread//Server yok, işlem bitiyor...
                }else{
                    if(!getDeviceUsServisAccept()){
                        runOnUiThread {
                            val pr2 = findViewById<ProgressBar>(R.id.pr2)
                            pr2.visibility = View.GONE
                            val iv2Cancel = findViewById<ImageView>(R.id.iv2Cancel)
                            iv2Cancel.visibility = View.VISIBLE
                            ToastMessage("Cihaz Onayı Yok.")

                            val intent = Intent(this@AppLoginSplash,LisansGiris::class.java)
                            startActivity(intent)
                            finish()
                        }
                        return@Thread//Cihaz onayı yok, işlem bitiyor...
                    }
                    Thread.sleep(100)
                    // A non-empty customer address is probed. If that probe fails, the app falls
                    // back to offline mode, just as when the first server check fails.
                    val cAdres = getCustomerNetworkAddres()
                    if(cAdres!=""){
                        if(getCustomerServerControl(cAdres)){
                            runOnUiThread {
                                val pr2 = findViewById<ProgressBar>(R.id.pr2)
                                pr2.visibility = View.GONE
                                val iv2Ok = findViewById<ImageView>(R.id.iv2Ok)
                                iv2Ok.visibility = View.VISIBLE
                            }
                        }else{
                            runOnUiThread {
                                val pr2 = findViewById<ProgressBar>(R.id.pr2)
                                pr2.visibility = View.GONE
                                val iv2Cancel = findViewById<ImageView>(R.id.iv2Cancel)
                                iv2Cancel.visibility = View.VISIBLE
                                ToastMessage("Server Bağlantısı Yok. Offline Modda Devam Edilecek...")
                                setOfflineModGiris()
                            }
                            return@Thread//Server yok, işlem bitiyor...
                        }
                    }else{
                        return@Thread//Adres yok, işlem bitiyor...
                    }
                }

                // Stage 3: a date mismatch shows a dialog whose OK button calls finishAffinity,
                // which closes this task's activities instead of moving on.
                if(getServerAndPhoneDate()){
                    runOnUiThread {
                        val pr3 = findViewById<ProgressBar>(R.id.pr3)
                        pr3.visibility = View.GONE
                        val iv3Ok = findViewById<ImageView>(R.id.iv3Ok)
                        iv3Ok.visibility = View.VISIBLE
                    }
                }else{
                    runOnUiThread {
                        val pr3 = findViewById<ProgressBar>(R.id.pr3)
                        pr3.visibility = View.GONE
                        val iv3Cancel = findViewById<ImageView>(R.id.iv3Cancel)
                        iv3Cancel.visibility = View.VISIBLE
                        BtMes("Telefon tarihini kontrol ediniz ! Sistem tarihi ile aynı değil... ", null, null, object : BtMesEventListener {
                            override fun BtMesTamamClick() {
                                finishAffinity()
                            }
                        })
                    }
                    return@Thread
                }


                // Reached only after the server, device acceptance, customer server and date
                // checks have all passed.
                setOnlineModGiris()
            }else{
                setLisansGiris()
            }
        }.start()
    }

    fun setTvMessage(tv:TextView){
        // Fades alpha from 0 to 1 over 750 ms after a 20 ms offset. REVERSE with INFINITE repeats
        // makes it fade back out, so one fade in and out takes roughly 1.5 s and then repeats.
        val animFade = AlphaAnimation(0.0f, 1.0f)
        animFade.duration = 750
        animFade.startOffset = 20
        animFade.repeatMode = Animation.REVERSE
        animFade.repeatCount = Animation.INFINITE
        tv.startAnimation(animFade)
    }

    /**
     * Offline entry stores the online flag as false and opens SirketSube. It is called from inside
     * runOnUiThread blocks, and on the UI thread runOnUiThread runs its block at once, so the
     * extra wrap adds no delay.
     */
    fun setOfflineModGiris(){
        runOnUiThread {
            VeriKaydetBool(false,"INTERNET")
            val intent = Intent(this, SirketSube::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Opens Giris without changing the online flag, which is still true from the start of the
     * thread.
     */
    fun setOnlineModGiris(){
        runOnUiThread {
            val intent = Intent(this, Giris::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Opens LisansGiris when no order number is stored.
     */
    fun setLisansGiris(){
        runOnUiThread {
            val intent = Intent(this, LisansGiris::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Only checks that the value stored under "SiparisNumarasi" is non-empty; its content is not
     * examined.
     */
    fun getLokalSipControl():Boolean{
        val s = KayitliVeriString("SiparisNumarasi")
        return s.length > 0
    }
}
