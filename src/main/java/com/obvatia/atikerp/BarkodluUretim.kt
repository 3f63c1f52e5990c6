package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.Libs.GetStokRecID
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext

import kotlinx.coroutines.runBlocking

class BarkodluUretim : BtAltForm() {

    inner class AfterGuideListener : BitekBtEventListener {
        override fun BtAfterGuide() {

            (appContext as BtAltForm).ProgressStart("Stok Listesi Yükleniyor.")
            // Runs off the UI thread. The nested runBlocking keeps the order fixed: exit-document
            // details only for type 61, then the description, then the stock list, then the header
            // info.
            Thread(Runnable {
                runBlocking {

                    runBlocking {
                        if(uretimBelgeTipi==61){
                            cikisBelgeBilgileriAl()
                        }
                        belgeAciklamaGetir()
                    }
                    stokListesiniGetir()
                }
                afterBelgeUstBilgiAl()
                // Set only after every load step has finished, so the flag means the document is
                // fully loaded.
                belgeActim=true
                (appContext as BtAltForm).ProgressStop()
            }).start()
        }
    }

    private  suspend fun kalemKaydet() {

        runOnUiThread {

            // A REC_NO above zero means the line already exists and is updated; otherwise a new
            // line is added using the stock record id and the quantity.
            if(Integer.parseInt(findViewById<BtEdit>(R.id.REC_NO).BtDataText())>0){
                kalemGuncelle(findViewById<BtEdit>(R.id.REC_NO).BtDataText())
            }else{

                kalemİslemleri( GetStokRecID(findViewById<BtEdit>(R.id.STOK_KODU).BtDataText()),findViewById<BtEdit>(R.id.GCMIK).GetAsFloat())
            }



        }

    }

    inner class AfterClickListener : BitekBtEventListener {
        override fun BtAfterClick() {

            (appContext as BtAltForm).ProgressStart("Yeni Belge Numarası Alınıyor...")
            Thread(Runnable {
                runBlocking {


                    runOnUiThread {
                        yeniBelgeOncesiEkranıAyarla()

                        findViewById<BtEdit>(R.id.BELGE_NO).SetText( yeniBelgeNumarasiniAl())
                        findViewById<BtEdit>(R.id.ACIKLAMA).requestFocus()

                    }

                }

                // Cleared for a freshly numbered document, unlike the load path, which sets it.
                belgeActim=false
                ProgressStop()
            }).start()
        }
    }


    inner class DeleteClickListener(val position:Int,val dialog: AlertDialog) : View.OnClickListener {

        override fun onClick(v: View?) {

            val onay = object : BtMesEventListener {
                override fun BtMesEvetClick() {

                    val titanSQL = BtQuery()
                    titanSQL.btUseWebServis=true

                    // position indexes stockList as it was when this listener was created.
                    titanSQL.sql.text="DELETE TBLSTOKHR WHERE REC_NO = ${stockList[position].recNo}"
                    titanSQL.Open()
                    // Wait until the web service has finished the query
                    while (titanSQL.serviceCheck==false) {
                        Thread.sleep(50)
                    }
                    val onay = object : BtMesEventListener {
                        override fun BtMesTamamClick() {

                            // The list is reloaded before the dialog closes, so the deleted line
                            // no longer appears.
                            stokListesiniGetir()
                            dialog.dismiss()

                        }
                    }
                    BtMes("Kalem silindi.",null,this@BarkodluUretim,onay)
                }

            }

            Sor("Onay","Kalem Silinecek Emin misiniz?",this@BarkodluUretim,onay);

        }
    }
}
