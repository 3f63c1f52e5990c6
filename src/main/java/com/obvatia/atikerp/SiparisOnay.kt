/*
 * Runs a load-check screen: the user picks or enters a document, its stock lines are fetched into
 * soruList and listed, and then each scanned barcode or picked stock code is matched against that
 * list and marked "YÜKLENDİ". Stock entry stays disabled until AfterGetBelgeNo has loaded a
 * document, and refreshScreen returns to that starting state. The changeBarcode flag is shared by
 * all handlers: while it is false, the stock field's exit handling skips the barcode lookup but
 * still checks the list.
 */
package com.obvatia.atikerp

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import android.widget.TextView
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.adapters.SoruEslestirmeAdapter
import com.obvatia.atikerp.adapters.StokVeriler
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.Sor

class SiparisOnay : BtAltForm() {

    /**
     * Rebuilt and reattached after every change to soruList rather than notified.
     */
    private var soruAdapter : SoruEslestirmeAdapter? = null
    /**
     * Rows of the loaded document; filled by getStockList, marked by stockListControl and emptied
     * by refreshScreen.
     */
    private var soruList = ArrayList<StokVeriler>()
    /**
     * Set to false around each programmatic SetText and by the stock guide. This makes BtExit
     * treat the field text as a stock code, not a barcode.
     */
    var changeBarcode = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_siparis_onay)
        this.title = "Yükleme Kontrol"

        // Stock-entry controls start disabled; AfterGetBelgeNo enables them once a document is
        // chosen.
        findViewById<BitekBt>(R.id.BtnSTOK_KODUR7ehber).setBtEnabled(false)
        findViewById<BitekBt>(R.id.BtnSTOK_KODUR7ehberBarcode).setBtEnabled(false)
        findViewById<BtEdit>(R.id.STOK_KODU).setBtEnable(false)

        findViewById<BtEdit>(R.id.URETIM_KOD).setBtEditEventListener(object : BtEditEventListener{
            // Input of 16 characters or fewer is left as typed here; loading then comes from the
            // document guide's BtAfterGuide.
            override fun BtAfterChange() {
                // Longer input is treated as an e-invoice GUID and resolved to its document number
                if( findViewById<BtEdit>(R.id.URETIM_KOD).BtDataText().length > 16)
                {
                    var fisNo = findViewById<BtEdit>(R.id.URETIM_KOD).BtDataText()
                    var Uretim_kodu = BtQuery()
                    Uretim_kodu.btUseWebServis = true
                    Uretim_kodu.SQL.text= "SELECT BELGE_NO FROM TBLFATSB WHERE EFATURA_GUID = '"+fisNo.replace("'", "''")+"'"
                    Uretim_kodu.Open()

                    // Blocks the calling thread, polling every 50 ms, until the web service has
                    // answered.
                    while (!Uretim_kodu.serviceCheck)
                        Thread.sleep(50)

                    // With no match the field is cleared, and AfterGetBelgeNo still runs with an
                    // empty number.
                    var belgeNo =""

                    if(Uretim_kodu.Found()){
                        belgeNo = Uretim_kodu.FieldByName("BELGE_NO").AsString()
                    }
                    findViewById<BtEdit>(R.id.URETIM_KOD).SetText(belgeNo)
                    AfterGetBelgeNo()
                }

            }
        })

        // After a document is picked from the guide, its lines are loaded and the controls are
        // switched.
        findViewById<BitekBt>(R.id.BtnSTOK_KODURehber).setBitekBtEventListener(object :
        BitekBtEventListener {
            override fun BtAfterGuide() {
                AfterGetBelgeNo()
            }
        })

        // The stock guide returns a stock code directly, so the barcode lookup is switched off
        // before BtExit is run by hand.
        findViewById<BitekBt>(R.id.BtnSTOK_KODUR7ehber).setBitekBtEventListener(object :
            BitekBtEventListener {
            override fun BtAfterGuide() {
                changeBarcode = false
                findViewById<BtEdit>(R.id.STOK_KODU).btEditEventListener?.BtExit()
            }

            // Also cleared on click, before the guide opens, so that exits during picking skip the
            // lookup.
            override fun BtAfterClick() {
                changeBarcode = false
            }
        })

        findViewById<BtEdit>(R.id.STOK_KODU)
            .setBtEditEventListener(object : BtEditEventListener {
                // Maps barcode to STOK_KODU_RECID, then to STOK_KODU, and replaces the field text
                // before the list check.
                override fun BtExit() {
                    // Resolve a scanned barcode to its stock code before checking it against the list
                    if (changeBarcode) if (findViewById<BtEdit>(R.id.STOK_KODU)
                            .BtDataText().length > 0
                    ) {
                        val barkod = findViewById<BtEdit>(R.id.STOK_KODU).BtDataText()
                        val barkodservis =
                            BtQuery()
                        barkodservis.btUseWebServis = true
                        barkodservis.SQL.text =
                            "SELECT STOK_KODU_RECID FROM TBLSTOKBARSB WHERE BARKOD = '${barkod.replace("'", "''")}'"
                        barkodservis.Open()
                        while (!barkodservis.serviceCheck) Thread.sleep(50)
                        // -1 means no barcode row; such a barcode takes the error branch below.
                        var recc = -1
                        if (barkodservis.Found()) recc =
                            barkodservis.FieldByName("STOK_KODU_RECID").AsInteger()
                        if (recc != -1) {
                            val sor =
                                BtQuery()
                            sor.btUseWebServis = true
                            sor.SQL.text =
                                "SELECT STOK_KODU FROM TBLSTOKSB WHERE REC_NO = '$recc'"
                            sor.Open()
                            while (!sor.serviceCheck) Thread.sleep(50)
                            if (sor.Found()) {
                                // Wrapped in false/true so that setting the resolved code does not
                                // repeat the lookup.
                                changeBarcode = false
                                findViewById<BtEdit>(R.id.STOK_KODU).SetText(
                                    sor.FieldByName("STOK_KODU").AsString()
                                )
                                changeBarcode = true
                            }
                        } else {
                            // The field is cleared, so the stockListControl call below returns at
                            // once on the empty text.
                            BtMes("Barkod Tanımlı Değil.")
                            changeBarcode = false
                            findViewById<BtEdit>(R.id.STOK_KODU).SetText("")
                            changeBarcode = true
                            findViewById<BtEdit>(R.id.STOK_KODU).requestFocus()
                        }
                    }

                    // Runs whether or not the lookup ran, so guide-picked codes are checked too.
                    // Either branch of stockListControl sets changeBarcode back to true.
                    stockListControl(findViewById<BtEdit>(R.id.STOK_KODU).BtDataText())
                }

                // Every text change runs the full exit handling, lookup and list check.
                override fun BtAfterChange() {
                    findViewById<BtEdit>(R.id.STOK_KODU).btEditEventListener?.BtExit()
                }
            })

        // Turns the barcode lookup back on for codes typed or scanned after this click.
        findViewById<BitekBt>(R.id.BtnSTOK_KODUR7ehberBarcode).setBitekBtEventListener(object :
            BitekBtEventListener {
            override fun BtAfterClick() {
                changeBarcode = true
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_yenile, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            R.id.menu_refresh -> refreshScreen()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Always clears the list first, then adds one StokVeriler per returned record with an empty
     * status, meaning not yet loaded. GCMIK goes through AsFloat, so 5 is stored as "5.0". When no
     * row is found, the adapter and the total label are not updated.
     */
    fun getStockList( belgeNo:String){
        soruList.clear()
        var depoQuery  = BtQuery()
        depoQuery.btUseWebServis = true
        depoQuery.SQL.text = "SELECT  STOK_KODU,STOK_ADI,GCMIK FROM TBLSTOKHR,TBLSTOKSB WHERE BELGE_NO = '${belgeNo.replace("'", "''")}' AND TBLSTOKHR.STOK_KODU_RECID = TBLSTOKSB.REC_NO"
        depoQuery.Open()
        while(!depoQuery.serviceCheck){
            Thread.sleep(50)
        }

        if(depoQuery.Found()){
            if(depoQuery.Found()) {
                depoQuery.First()
                // Walks the records by count from First, calling Next after each row.
                for (a in 0 until depoQuery.RecordCount()){
                    var stok = StokVeriler()
                    stok.stokKodu = depoQuery.FieldByName("STOK_KODU").AsString()
                    stok.stokAdi = depoQuery.FieldByName("STOK_ADI").AsString()
                    stok.stokDurum =""
                    stok.stokBelgeMiktar = depoQuery.FieldByName("GCMIK").AsFloat().toString()
                    soruList.add(stok)
                    depoQuery.Next()
                }
            }
            soruAdapter = SoruEslestirmeAdapter(this,soruList)
            findViewById<ListView>(R.id.lvStoklar).adapter = soruAdapter
            findViewById<TextView>(R.id.tvTopKalem).setText("Toplam Kalem: "+ soruList.size.toString() )
        }
    }

    /**
     * An empty code returns with no message. Otherwise the whole list is scanned; if a code occurs
     * twice, the later index is the one marked. Both outcomes clear the field with changeBarcode
     * false, then restore it to true and refocus the field for the next scan.
     */
    fun stockListControl(stockCode:String){
        if(stockCode.length <1)
            return

        var findStockIndex = -1

        for (a in 0 until soruList.size){
            if (soruList[a].stokKodu == stockCode){
                findStockIndex = a
            }

        }

        if(findStockIndex != -1){
            soruList[findStockIndex].stokDurum ="YÜKLENDİ"
            // A new adapter is attached so that the changed status is redrawn.
            soruAdapter = SoruEslestirmeAdapter(this,soruList)
            findViewById<ListView>(R.id.lvStoklar).adapter = soruAdapter
            changeBarcode = false
            findViewById<BtEdit>(R.id.STOK_KODU).SetText("")
            changeBarcode = true
            findViewById<BtEdit>(R.id.STOK_KODU).requestFocus()
        }else{
            BtMes("Eklenen Stok Belgede Bulunamadı.")
            changeBarcode = false
            findViewById<BtEdit>(R.id.STOK_KODU).SetText("")
            changeBarcode = true
            findViewById<BtEdit>(R.id.STOK_KODU).requestFocus()
        }

    }

    /**
     * Loads the document's lines, then swaps the enabled controls: document entry is locked, stock
     * entry is opened, and focus moves to STOK_KODU.
     */
    fun  AfterGetBelgeNo (){
        getStockList(findViewById<BtEdit>(R.id.URETIM_KOD).BtDataText())

        findViewById<BitekBt>(R.id.BtnSTOK_KODUR7ehber).setBtEnabled(true)
        findViewById<BitekBt>(R.id.BtnSTOK_KODUR7ehberBarcode).setBtEnabled(true)
        findViewById<BtEdit>(R.id.STOK_KODU).setBtEnable(true)


        findViewById<BtEdit>(R.id.URETIM_KOD).setBtEnable(false)
        findViewById<BitekBt>(R.id.BtnSTOK_KODURehber).setBtEnabled(false)
        findViewById<BitekBt>(R.id.URETIM_KOD_BARKOD).setBtEnabled(false)
        findViewById<BtEdit>(R.id.URETIM_KOD).ClearFocus()

        findViewById<BtEdit>(R.id.STOK_KODU).requestFocus()


    }

    /**
     * Nothing is reset unless the user confirms with the Yes button of the Sor dialog. Confirming
     * empties the list and restores the control states set up in onCreate, with document entry
     * enabled again.
     */
    fun  refreshScreen (){

        Sor("İşlem Onay",
            "Belgede işlemleri tamamladınız mı?\n Ekran sıfırlanacak!",null,object : BtMesEventListener{
                override fun BtMesEvetClick() {
                    findViewById<BtEdit>(R.id.URETIM_KOD).setText("")
                    soruList.clear()
                    soruAdapter = SoruEslestirmeAdapter(this@SiparisOnay,soruList)
                    findViewById<ListView>(R.id.lvStoklar).adapter = soruAdapter
                    findViewById<BtEdit>(R.id.URETIM_KOD).setBtEnable(true)
                    findViewById<BitekBt>(R.id.BtnSTOK_KODURehber).setBtEnabled(true)
                    findViewById<BitekBt>(R.id.URETIM_KOD_BARKOD).setBtEnabled(true)
                    findViewById<BitekBt>(R.id.BtnSTOK_KODUR7ehber).setBtEnabled(false)
                    findViewById<BitekBt>(R.id.BtnSTOK_KODUR7ehberBarcode).setBtEnabled(false)
                    findViewById<BtEdit>(R.id.STOK_KODU).setBtEnable(false)
                    findViewById<BtEdit>(R.id.URETIM_KOD).requestFocus()
                    }
            })

    }
}
