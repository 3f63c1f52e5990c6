/*
 * Lets the user pick a customer or stock code, loads the images stored for that code, and sends
 * the image set back through a stored procedure when it has changed. A saved setting read at
 * startup chooses the table, key field and name field that every query uses. Typing a code, the
 * guide button and the list screen all end in the code field's exit handler, which looks up the
 * name and then reloads the images. The images as loaded are copied into defImageList so the
 * transfer button can compare against them, and both worker threads poll serviceCheck before
 * acting on results.
 */
package com.obvatia.atikerp

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.Libs.DoCariRehber
import com.obvatia.atikerp.Libs.DoStokRehber
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.appInfo

import kotlinx.android.synthetic.main.activity_cari_stok_resim.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class CariStokResim : BtAltForm() {

    /**
     * Shared with the list screen opened by FormCariDoldur, which waits while globalResimCariAdi
     * is empty, so an empty string means no selection yet.
     */
    object GlobalCariResimEkleCari{
        var globalResimCariAdi = ""
        var globalResimCariKodu = ""
    }

    /**
     * True unless the saved "CariStokResimEkle" value is exactly "Stok", so any other or missing
     * value selects customer mode.
     */
    var cariMi = false

    var tableName=""
    var masterField=""
    var masterFieldAd=""

    /**
     * Copy of the images as they were loaded, used to detect edits before transferring.
     */
    var defImageList=ArrayList<Bitmap>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cari_stok_resim)

        setCl(clCariStokResim)

        lblBilgi.text = GirisBilgi()
        cariMi = (KayitliVeriString("CariStokResimEkle") != "Stok")
        title = if(cariMi) { "Cari Resim Ekle" } else { "Stok Resim Ekle" }
        lblHeader.text =title.toString()
        KOD_L.text = if(cariMi) { "Cari Kodu" } else { "Stok Kodu" }
        AD_L.text = if(cariMi) { "Cari Adı" } else { "Stok Adı" }

        tableName = if(cariMi) { "TBLCARISB"} else { "TBLSTOKSB" }
        masterField = if(cariMi) { "CARI_KODU"} else { "STOK_KODU" }
        masterFieldAd = if(cariMi) { "CARI_ADI"} else { "STOK_ADI" }

        BtnKODRehber.setBtMasterFields(masterField)

        if(cariMi){ DoCariRehber(BtnKODRehber,true,true) } else { DoStokRehber(BtnKODRehber,true,true) }

        btnCariAra.setOnClickListener { FormCariDoldur()}

        // Reruns the exit handler so the name and images for the current code are fetched again.
        btnKonumGetir.setOnClickListener {CARI_KODU.btEditEventListener?.BtExit()}

        CARI_KODU.btEditEventListener = object : BtEditEventListener {
            override fun BtExit() {
                CARI_ADI.Clear()
                if(CARI_KODU.NotIsNull()){
                    // In stock mode this reads SELECT STOK_ADI FROM TBLSTOKSB WHERE STOK_KODU =
                    // <entered code>.
                    val sqlMaster = SQLQuery("SELECT $masterFieldAd FROM $tableName WHERE $masterField = ${CARI_KODU.SQLText()}")
                    if(sqlMaster.Found()){
                        CARI_ADI.SetText(sqlMaster.FieldByName(masterFieldAd).AsString())
                    } else { BtMes("Kod Bulunamadı: ${CARI_KODU.GetAsString()}") }
                }
                // Runs even for an empty or unknown code: ResimGetir clears the board first and
                // queries only when a name was found, so the board ends empty.
                ResimGetir()
            }
        }

        BtnKODRehber.bitekBtEventListener = object : BitekBtEventListener {
            override fun BtAfterGuide() {
                CARI_KODU.btEditEventListener?.BtExit()
            }
        }

        BtnAktar.setOnClickListener {
            if(CARI_KODU.IsNull()) { BtMes("${if(cariMi) {"Cari"} else {"Stok"}} Kodu Boş Olamaz"); return@setOnClickListener}
            val imageList = bdCariStok.imageList
            // transfer only when the images differ from the loaded ones
            if(imageList.any { i-> i !in defImageList } || defImageList.any { i-> i !in imageList }){
                ProgressStart("Kayıtlar Aktarılıyor...")
                Thread(Runnable {
                    var hata = false
                    // Each image is sent on its own with a 1-based order number, so the third
                    // image goes as order 3 named <code>_3.jpg.
                    for((loop, entry) in bdCariStok.imageList.withIndex()){
                        try {
                            // Single quotes are doubled so the code can sit inside the quoted
                            // procedure arguments.
                            val kod = CARI_KODU.BtDataText().toString().replace("'", "''")
                            val sqlExe = BtQuery()
                            sqlExe.btUseWebServis = true
                            sqlExe.decrypted = true
                            sqlExe.soapMethod = true
                            sqlExe.sql.setText("EXEC ZZ_IMG '${kod}','$tableName' ,${appInfo.appSube_Kodu} ," +
                                    "${loop + 1} ,'${kod}_${loop + 1}.jpg','Mobil','0x${bdCariStok.SQLText(loop)}','AtikERP_${appInfo.appUserName}' ," +
                                    "${appInfo.appUserID} ,'${appInfo.versiyon}' ")
                            sqlExe.Open()

                            // Waits in 50 ms steps until serviceCheck is set, and only then are
                            // errorCode and the result read.
                            while(!sqlExe.serviceCheck){ Thread.sleep(50)}
                            // A nonzero error code or an exception marks failure, but the
                            // remaining images are still sent.
                            if(sqlExe.errorCode != "0") { hata = true }

                            if(sqlExe.Found()) { println("KAYIT_REC_NO ${sqlExe.FieldByName("KAYIT_REC_NO").AsString()}") }
                        } catch (e: Exception){ hata = true }
                    }

                    runOnUiThread { 
                        // On failure the form is left as it is so the user can retry; on success
                        // the board, the copy and the code fields are cleared for the next entry.
                        if(hata) { BtMes("Aktarım Sırasında Hata Oluştu"); return@runOnUiThread }
                        ToastMessage("Aktarım Tamamlandı...")

                        bdCariStok.Clear()
                        defImageList.clear()

                        PnlCariKonum.BtClearValues()

                        CARI_KODU.Focus()
                        CARI_KODU_TEXT.setText("")
                    }

                    ProgressStop()
                }).start()

            }
        }
    }

    private fun ResimGetir(){
        // Cleared before any lookup so a missing name or an empty result leaves nothing behind.
        bdCariStok.Clear()
        defImageList.clear()

        if(CARI_ADI.NotIsNull()) {
            ProgressStart("Resimler Yükleniyor...\nLütfen Bekleyiniz")
            Thread(Runnable {
                val sqlCariImg = BtQuery()
                sqlCariImg.btUseWebServis = true
                sqlCariImg.sql.setText(
                    "SELECT BELGE_DOSYA FROM ATBLBELGE WHERE BAGLI_TABLO = '$tableName' " +
                            "AND BAGLI_KEYVALUE = ${CARI_KODU.SQLText()} " +
                            "AND SUBE_KODU = ${appInfo.appSube_Kodu} ORDER BY SIRA_NO"
                )
                sqlCariImg.Open()


                while(!sqlCariImg.serviceCheck){
                    Thread.sleep(50)
                }

                runOnUiThread {
                    // Rows come in SIRA_NO order, the same order numbers used when transferring.
                    if (sqlCariImg.Found()) {
                        sqlCariImg.First()

                        for (i in 0 until sqlCariImg.RecordCount()) {
                            bdCariStok.AddImage(sqlCariImg.FieldByName("BELGE_DOSYA").AsString())
                            sqlCariImg.Next()
                        }
                    }

                    // The copy is built on the UI thread after the board is filled, so it matches
                    // exactly what was shown.
                    for (resim in bdCariStok.imageList) { defImageList.add(resim) }
                }


                ProgressStop()
            }).start()

        }
    }

    fun FormCariDoldur(){
        val form = Intent(this, CariRehberList::class.java)
        form.putExtra("gonderilenSinif", "CariResimEkle")
        form.putExtra("ustCari", "")
        form.putExtra("ustCariAdi", "")
        startActivity(form)

        // Checks the shared name every 500 ms until the list screen sets it, then fills both code
        // fields.
        Thread(Runnable {
            runBlocking {

                // wait until the guide list returns a selection
                while (GlobalCariResimEkleCari.globalResimCariAdi == "") {
                    delay(500)
                }

                runOnUiThread {
                    CARI_KODU_TEXT.setText(GlobalCariResimEkleCari.globalResimCariAdi)
                    CARI_KODU.setText(GlobalCariResimEkleCari.globalResimCariKodu)
                    CARI_KODU.btEditEventListener?.BtExit()

                    // Emptying the name arms the wait again for the next search; the code value is
                    // left in place.
                    GlobalCariResimEkleCari.globalResimCariAdi = ""
                }
            }
        }).start()

    }

}
