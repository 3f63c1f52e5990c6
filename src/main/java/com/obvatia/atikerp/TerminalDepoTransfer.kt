package com.obvatia.atikerp

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.obvatia.atikerp.Libs.islemLog
import com.obvatia.atikerp.adapters.TerminalDepoAdapter
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import kotlin.jvm.internal.Ref

class TerminalDepoTransfer : TerminalDepoAktarimBaseActivity() {

    /**
     * Doubles every single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
     * becomes O''Neil. A null argument becomes the text "null".
     */
    private fun sqlMetin(deger: Any?): String = deger.toString().replace("'", "''")

    private inner class EkranDuzenlemeleriRunnable : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            runOnUiThread {
                ProgressStart("Depo transfer bilgileri hazırlanıyor...")
                findViewById<TextView>(R.id.tvSonEklenen).text = ""
            }

            kullanıcıBilgileriDuzenle()
            getDepoOndalik()

            runOnUiThread {
                ProgressStop()
            }
        }
    }

    private inner class OzetListOlusturRunnable : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            // The list is cleared first so that running this again does not duplicate items.
            tempstokList.clear()

            runOnUiThread {
                ProgressStart("Aktarılacak Stoklar Düzenleniyor...")
            }

            for (bilgi in stokList) {
                // Only items with a positive quantity are transferred; items at zero or below are
                // left out.
                if (bilgi.addQuantity > 0) {
                    tempstokList.add(bilgi)
                }
            }

            val alanVerenDepo = getDepoAdi(verenDepoKodu)
            val alanDepo = getDepoAdi(alanDepoKodu)

            runOnUiThread {
                if (tempstokList.size > 0) {
                    tempstokAdapter = TerminalDepoAdapter(this@TerminalDepoTransfer, tempstokList)
                    findViewById<ListView>(R.id.lvKalemler).adapter = tempstokAdapter
                    findViewById<LinearLayout>(R.id.llKalemler).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.tvAlanVeren).text = "$alanVerenDepo -> $alanDepo"
                    findViewById<LinearLayout>(R.id.llStoklar).visibility = View.GONE
                    findViewById<Button>(R.id.btnGeri).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnDepoAktar).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnBelgeOlustur).visibility = View.GONE
                } else {
                    ToastMessage("Hiç stok eklenmedi!")
                }

                ProgressStop()
            }
        }
    }

    private inner class YazdirDizaynClickListener(private val yaziciDialog: AlertDialog) : View.OnClickListener {
        override fun onClick(view: View) {
            Sor("Çıkış", "Yazdırma Ekranından Çıkmak İstediğinize Emin Misiniz?", listener = object : BtMesEventListener {
                override fun BtMesEvetClick() {
                    yaziciDialog.dismiss()
                    // Calling finish and then starting a new instance of this activity gives the
                    // user a fresh screen with all state reset.
                    val intent = Intent(appContext, TerminalDepoTransfer::class.java)
                    finish()
                    startActivity(intent)
                }
            })
        }
    }

    private inner class DepoAktarimListener : BtMesEventListener {
        override fun BtMesEvetClick() {
            // The transfer and the polling below run off the main thread, so every view change
            // goes through runOnUiThread.
            Thread {
                runOnUiThread {
                    ProgressStart("Aktarım Gerçekleştiriliyor. Lütfen Bekleyiniz...")
                }

                // The header document is created before the line items are transferred.
                ustBelgeOlustur()
                kalemListAktar()

                islemLog = "Terminal ${title}"

                if (KayitliVeriString("Araç") == "Yükleme") {
                    yaziciKontrol()
                } else {
                    ToastMessage("Aktarım Tamamlandı...")
                    ProgressStop()

                    val iadeKontrol = BtQuery()

                    iadeKontrol.btUseWebServis = true
                    // Only the two depot and salesperson codes go through sqlMetin; the user ID
                    // and branch code are inserted unquoted.
                    iadeKontrol.SQL.text = "EXEC ZZ_PROC_DEPO_IADE_BAKIYE_KONTROL 0,${appInfo.appUserID},${appInfo.appSube_Kodu},'${sqlMetin(verenDepoKodu)}','${sqlMetin(plasiyerKodu)}',''"
                    iadeKontrol.Open()

                    // wait for the web service response
                    while (!iadeKontrol.serviceCheck) {
                        // Polls every 50 ms until the web service answers. This is acceptable only
                        // because the listener runs it on its own thread, not the UI thread.
                        Thread.sleep(50)
                    }

                    // When no row comes back, the screen neither restarts nor asks anything.
                    if (iadeKontrol.Found()) {
                        // "H" leads to a plain restart of this screen; any other result offers to
                        // move the leftover balance.
                        if (iadeKontrol.FieldByName("SONUC").AsString() == "H") {
                            val intent = Intent(appContext, TerminalDepoTransfer::class.java)
                            finish()
                            startActivity(intent)
                        } else {
                            Sor("Bakiye Kontrol", "İade sonunda plasiyer deposunda bakiye kaldı. Plasiyer cari hesabına aktarılsın mı?", listener = object : BtMesEventListener {
                                override fun BtMesEvetClick() {
                                    // These static fields are filled before startActivity, so they
                                    // are already set when the next screen opens.
                                    DepoTransferKalanBakiye.DepoTransferBilgileri.sube = appInfo.appSube_Kodu.toString()
                                    DepoTransferKalanBakiye.DepoTransferBilgileri.depo = verenDepoKodu
                                    DepoTransferKalanBakiye.DepoTransferBilgileri.plasiyer = plasiyerKodu
                                    DepoTransferKalanBakiye.DepoTransferBilgileri.sinifAdi = "Terminal"

                                    val intent = Intent(appContext, DepoTransferKalanBakiye::class.java)
                                    finish()
                                    startActivity(intent)
                                }

                                override fun BtMesHayirClick() {
                                    val intent = Intent(appContext, TerminalDepoTransfer::class.java)
                                    finish()
                                    startActivity(intent)
                                }
                            })
                        }
                    }

                }

                runOnUiThread{
                    ProgressStop()
                }
            }.start()
        }
    }

    private inner class SearchProductRunnable(private val sayac: Ref.IntRef) : Runnable {
        override fun run() {
            // The counter is read when run executes, not when this object is created.
            productAdd(sayac.element)
        }
    }

    private class SearchProductListener : BtMesEventListener {
        override fun BtMesTamamClick() {}
    }

    private class ProductAddListenerOne : BtMesEventListener {
        override fun BtMesTamamClick() {}
    }

    private class ProductAddListenerTwo : BtMesEventListener {
        override fun BtMesTamamClick() {}
    }

    private inner class ProductAddClickListener(private val index: Int, private val dialog: AlertDialog) : View.OnClickListener {
        @SuppressLint("SetTextI18n")
        override fun onClick(view: View) {
            Sor(mesaj = "Daha önce eklenen stok çıkarılsın mı?", listener = object : BtMesEventListener {
                override fun BtMesEvetClick() {
                    // Setting the quantity to zero drops this item from the summary list, which
                    // keeps only quantities above zero.
                    stokList[index].addQuantity = 0f
                    stokList[index].piece = 0
                    VeriKaydetInt(index, "SECILI_STOK")

                    stokAdapter = TerminalDepoAdapter(this@TerminalDepoTransfer, stokList)
                    findViewById<ListView>(R.id.lvStokList).adapter = stokAdapter
                    findViewById<ListView>(R.id.lvStokList).isEnabled = true
                    findViewById<ListView>(R.id.lvStokList).verticalScrollbarPosition = index

                    findViewById<EditText>(R.id.editStok).setText("")
                    findViewById<EditText>(R.id.editStok).requestFocus()

                    dialog.dismiss()
                }
            })
        }
    }
}
