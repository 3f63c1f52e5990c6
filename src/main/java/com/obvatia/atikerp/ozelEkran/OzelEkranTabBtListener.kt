package com.obvatia.atikerp.ozelEkran

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BitekBtEventListener

class OzelEkranTabBtListener(internal val tab: OzelEkranTab) : BitekBtEventListener {
    internal val outer get() = tab


    /**
     * Required fields are checked on the calling thread, and the delete work goes to a new thread
     * only when every one is filled.
     */
    override fun BtBeforeDelete() {

            //Kaydet butonunun kodu çalışıyor olarak işaretleniyor
            tab.findViewById<BitekBt>(R.id.BtnKayit).btCodeRunning = true

            //Saha kontrolü
            if (!tab.findViewById<BtPanel>(R.id.pnlVeriGiris).BtCheckUnBoundFields()) {
                //Eğer saha gerekli sahaysa ve değer girilmemişse, silinmesine izin verilmez
                return
            }


             //Thread aç
             val thr = Thread(DeleteRunnable(this))
             thr.start()


    }

    override fun BtBeforeNewRec() {
        //Yeni kayda gidildiğinde textleri temizle
        tab.findViewById<BtPanel>(R.id.pnlVeriGiris).BtClearValues()
    }

    /**
     * Same order as delete: mark BtnKayit running, check required fields, then hand posting to
     * BeforePostRunnable on its own thread.
     */
    override fun BtBeforePost() {

            //Kaydet butonunun kodu çalışıyor olarak işaretleniyor
            tab.findViewById<BitekBt>(R.id.BtnKayit).btCodeRunning = true


            //Saha kontrolü
            if (!tab.findViewById<BtPanel>(R.id.pnlVeriGiris).BtCheckUnBoundFields()) {
                //Eğer saha gerekli sahaysa ve değer girilmemişse, post edilmesine izin verilmez

                //Zorunlu bir alana veri girilmemişse
                return
            }


                //Thread aç
                val thr = Thread(BtBeforePostRunnable(this))
                thr.start()
    }





}
