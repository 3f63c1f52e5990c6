package com.obvatia.atikerp

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TabHost
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.adapters.DATBelgeBilgileri
import com.obvatia.atikerp.adapters.DATBelgeKalemBilgileri
import com.obvatia.atikerp.adapters.DepoTransferOnayAdapter
import com.obvatia.atikerp.adapters.DepoTransferOnayKalemAdapter
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import java.util.ArrayList

/**
 * Screen for approving warehouse transfer documents. The user picks a receiving and a sending
 * branch and depot in the filter tab, then runs a report of open transfer headers. Tapping a
 * header opens a dialog with its lines. Confirming that dialog marks the header approved, writes
 * the line quantities back and reruns the report.
 */
class DepoTransferOnay : BtAltForm() {

    /**
     * Adapter for the header report. BtnRaporClicked creates a new one on every run from
     * datBelgeList.
     */
    private var depoTransferOnayAdapter: DepoTransferOnayAdapter? = null
    /**
     * Adapter for the line dialog. BelgeKalem rebuilds it each time a header is tapped.
     */
    var depoTransferOnayKalemAdapter: DepoTransferOnayKalemAdapter? = null
    /**
     * BtnOnayClicked sets this to true just before it reruns the report, so an empty result right
     * after an approval shows no "not found" toast. Each report run sets it back to false.
     */
    var islemdenSonra = false
    /**
     * Read once when the screen is created. When false, the branch combos are hidden and depots
     * are loaded only for the app's own branch.
     */
    var subeliSitem = appInfo.subeSettings.subeliSistem
    /**
     * When false, branch and depot lists are narrowed to what the user may see, and the combos are
     * locked when only one choice remains.
     */
    var superUser = appInfo.userSettings.USUPER_USER
    /**
     * Header rows of the last report. The item click handler reads this list at the tapped
     * position, so its order must match the ListView adapter built from it.
     */
    private var datBelgeList = ArrayList<DATBelgeBilgileri>()
    /**
     * Lines of the header that was tapped last. BtnOnayClicked runs one update per entry, so the
     * list must still hold that header's lines when approval runs.
     */
    private var datBelgeKalemList = ArrayList<DATBelgeKalemBilgileri>()
    /**
     * Set by BelgeKalem and used in the WHERE clauses of BtnOnayClicked to target the document
     * being approved.
     */
    var seciliBelgeNo = ""
    /**
     * Header record number as text. BtnOnayClicked calls toInt on it, which throws
     * NumberFormatException if the value is not an integer.
     */
    var seciliBelgeSBRecNo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_depo_transfer_onay)
        title = "Transfer Onay"
        findViewById<BtLabel>(R.id.lblBilgi).text = GirisBilgi()
        // setup() has to run before addTab on a TabHost found with findViewById.
        findViewById<TabHost>(R.id.tabHostKD).setup()
        //Filtreleriniz
        var tabSpec: TabHost.TabSpec = findViewById<TabHost>(R.id.tabHostKD).newTabSpec(getString(R.string.Filtre))
        tabSpec.setContent(R.id.panelFilter)
        tabSpec.setIndicator(getString(R.string.Filtre))
        findViewById<TabHost>(R.id.tabHostKD).addTab(tabSpec)
        //Rapor
        tabSpec = findViewById<TabHost>(R.id.tabHostKD).newTabSpec(getString(R.string.Rapor))
        tabSpec.setContent(R.id.lvDatOnayKalem)
        tabSpec.setIndicator(getString(R.string.Rapor))
        findViewById<TabHost>(R.id.tabHostKD).addTab(tabSpec)
        //Ekranı Ayarla
        findViewById<TabHost>(R.id.tabHostKD).currentTab = 1
        findViewById<TabHost>(R.id.tabHostKD).currentTabView!!.visibility = View.INVISIBLE
        findViewById<TabHost>(R.id.tabHostKD).currentTab = 0
        if (!subeliSitem) {
            findViewById<BtComboBox>(R.id.ALAN_SUBE).btVisible = false
            findViewById<BtComboBox>(R.id.VEREN_SUBE).btVisible = false
            // AlanDepo runs before VerenDepo because VerenDepo leaves out the depot currently
            // selected in ALAN_DEPO.
            AlanDepo(appInfo.appSube_Kodu.toString())
            VerenDepo(appInfo.appSube_Kodu.toString())
        } else {
            // AlanSube ends by loading receiving depots for its first entry. VerenSube does not
            // load sending depots.
            AlanSube()
            VerenSube()
        }

        //Rapor Kalem Tıklandığındaki
        findViewById<ListView>(R.id.lvDatOnayKalem).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // The adapter is built from datBelgeList, so position i indexes both of them. The
                // receiving branch code is passed so the line query can filter on it.
                if (findViewById<ListView>(R.id.lvDatOnayKalem).adapter.getItem(i) != null) {
                    BelgeKalem(datBelgeList[i].belgeNo, datBelgeList[i].belgeSBREcNo, datBelgeList[i].alanSubeRecNo)
                }
            }
        })

        //Alan Depo Değiştiğinde
        findViewById<BtComboBox>(R.id.ALAN_DEPO).setBtComboBoxEventListener(object : BtComboBoxEventListener {
            // Keeps the sending depot list free of the newly chosen receiving depot. This reload
            // happens only in single-branch mode; in branch mode, VEREN_DEPO is rebuilt only when
            // VEREN_SUBE changes.
            override fun BtAfterChange() {
                if (!subeliSitem)
                    VerenDepo(appInfo.appSube_Kodu.toString())
            }
        })

        //Alan Şube Değiştiğinde
        findViewById<BtComboBox>(R.id.ALAN_SUBE).setBtComboBoxEventListener(object : BtComboBoxEventListener {
            override fun BtAfterChange() {
                // Position 0 is the leading blank entry, meaning no branch. In that case the depot
                // list is emptied instead of being queried.
                if (findViewById<BtComboBox>(R.id.ALAN_SUBE).selectedItemPosition == 0)
                    findViewById<BtComboBox>(R.id.ALAN_DEPO).ClearItems()
                else
                    AlanDepo(findViewById<BtComboBox>(R.id.ALAN_SUBE).BtDataText())
            }
        })

        //Veren Şube Değiştiğinde
        findViewById<BtComboBox>(R.id.VEREN_SUBE).setBtComboBoxEventListener(object : BtComboBoxEventListener {
            override fun BtAfterChange() {
                // Same rule as for the receiving side: the blank entry clears VEREN_DEPO, and any
                // other entry reloads it for that branch.
                if (findViewById<BtComboBox>(R.id.VEREN_SUBE).selectedItemPosition == 0)
                    findViewById<BtComboBox>(R.id.VEREN_DEPO).ClearItems()
                else
                    VerenDepo(findViewById<BtComboBox>(R.id.VEREN_SUBE).BtDataText())
            }
        })
    }

    /**
     * Fills ALAN_SUBE as two parallel pipe-delimited strings, names for display and codes as
     * ex-items, then loads depots for the first entry. In this method strItems holds codes and
     * strExItems holds names, the reverse of AlanDepo.
     */
    fun AlanSube() {
        //Onaylanacak şubeyi seçer
        var strExItems: String
        var strItems: String
        var que = "SELECT SUBE_KODU,SUBE_ADI FROM TBLSUBELER"
        // A non-super user sees only their own branch with no blank entry, and the combo is
        // locked.
        if (!superUser) {
            que = "SELECT SUBE_KODU,SUBE_ADI FROM TBLSUBELER WHERE SUBE_KODU = '" + appInfo.appSube_Kodu + "'"
            findViewById<BtComboBox>(R.id.ALAN_SUBE).isEnabled = false
            strExItems = ""
            strItems = ""
        } else {
            // A super user gets a leading blank entry. For example, rows (1,A) and (2,B) build
            // "|1|2|" and "|A|B|" before the trailing pipe is cut.
            strItems = "|"
            strExItems = "|"
        }
        val query = BtQuery()
        query.btUseWebServis = true
        query.sql!!.text = que
        query.Open()
        // Blocks the calling thread, polling every 50 ms, until the web-service query reports it
        // is done. The same pattern follows every Open in this class.
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        if (query.Found()) {
            query.First()
            val kayitSayisi = query.RecordCount()
            for (i in 0 until kayitSayisi) {
                strItems = strItems + query.FieldByName("SUBE_KODU").AsString() + "|"
                strExItems = strExItems + query.FieldByName("SUBE_ADI").AsString() + "|"
                query.Next()
            }
        }
        query.Close()
        // dropLast removes the trailing pipe. If a non-super user gets no rows, the strings stay
        // empty and dropLast returns empty.
        strItems = strItems.dropLast(1)
        strExItems = strExItems.dropLast(1)
        findViewById<BtComboBox>(R.id.ALAN_SUBE).setItems(strExItems)
        findViewById<BtComboBox>(R.id.ALAN_SUBE).setExItems(strItems)
        // For a super user the first entry is the blank one, so AlanDepo is called with the data
        // text of that blank entry.
        findViewById<BtComboBox>(R.id.ALAN_SUBE).selectedItemPosition = 0
        AlanDepo(findViewById<BtComboBox>(R.id.ALAN_SUBE).BtDataText())
    }

    /**
     * Loads the depots of one branch into ALAN_DEPO. For a non-super user the list is narrowed by
     * the ACIK_DEPOLAR value stored for the user and the app's branch.
     */
    fun AlanDepo(alanSubeKodu: String) {
        //Onaylanacak depoyu seçer
        findViewById<BtComboBox>(R.id.ALAN_DEPO).ClearItems()
        println("alanSubeKodu : $alanSubeKodu")
        var que = "SELECT DEPO_KODU,DEPO_ADI FROM TBLSTOKDEPOSB WHERE SUBE_KODU = '$alanSubeKodu'"
        var strExItems: String
        var strItems = ""
        if (!superUser) {
            val query = BtQuery()
            query.sql!!.text = "SELECT VALUE_STR FROM TBLMOBKULYETKI WHERE PARAM = 'ACIK_DEPOLAR' AND KULLANICI_NO = ${appInfo.appUserID} AND SUBE_KODU = ${appInfo.appSube_Kodu}"
            query.btUseWebServis = true
            query.Open()
            while (!query.serviceCheck) {
                Thread.sleep(50)
            }
            if (query.Found()) {
                // The parentheses are stripped and the value is split on commas. For example,
                // "(3,5)" becomes "3,5", two parts, giving "AND DEPO_KODU IN (3,5)" and a blank
                // first entry. "(4)" becomes "4", one part, giving "AND DEPO_KODU = '4'" with the
                // combo locked and no blank entry.
                val veri = query.FieldByName("VALUE_STR").AsString().replace("(", "").replace(")", "")
                if (BtDelimitter(veri, ',').size != 1) {
                    que = "$que AND DEPO_KODU IN ($veri)"
                    strExItems = "|"
                    strItems = "|"
                } else {
                    que = "$que AND DEPO_KODU = '$veri'"
                    findViewById<BtComboBox>(R.id.ALAN_DEPO).isEnabled = false
                    strExItems = ""
                }
            } else {
                // With no permission row, no depot filter is added and no blank entry is added
                // (strItems is already "").
                strExItems = ""
            }
        } else {
            strExItems = "|"
            strItems = "|"
        }
        val query = BtQuery()
        query.btUseWebServis = true
        query.sql!!.text = que
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        if (query.Found()) {
            query.First()
            val kayitSayisi = query.RecordCount()
            for (i in 0 until kayitSayisi) {
                // Here strItems holds display names and strExItems holds codes, matching setItems
                // and setExItems below.
                strItems = strItems + query.FieldByName("DEPO_ADI").AsString() + "|"
                strExItems = strExItems + query.FieldByName("DEPO_KODU").AsString() + "|"
                query.Next()
            }
        }
        query.Close()
        strItems = strItems.dropLast(1)
        strExItems = strExItems.dropLast(1)
        findViewById<BtComboBox>(R.id.ALAN_DEPO).setItems(strItems)
        findViewById<BtComboBox>(R.id.ALAN_DEPO).setExItems(strExItems)
        // Selects the first entry: the blank one when there is a choice, or the single permitted
        // depot.
        findViewById<BtComboBox>(R.id.ALAN_DEPO).selectedItemPosition = 0
    }

    /**
     * Lists every branch for the sending side with a leading blank entry, whatever the value of
     * superUser. Unlike AlanSube, it sets no selection and loads no depots.
     */
    fun VerenSube() {
        //Gönderen Şubeyi Seçer
        KayitliVeriString("AcikSubeler")
        val que = "SELECT SUBE_KODU,SUBE_ADI FROM TBLSUBELER"

        var strItems = "|"
        var strExItems = "|"
        val query = BtQuery()
        query.btUseWebServis = true
        query.sql!!.text = que
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        if (query.Found()) {
            query.First()
            val kayitSayisi = query.RecordCount()
            for (i in 0 until kayitSayisi) {
                strItems = strItems + query.FieldByName("SUBE_KODU").AsString() + "|"
                strExItems = strExItems + query.FieldByName("SUBE_ADI").AsString() + "|"
                query.Next()
            }
        }
        query.Close()
        // Both strings start with "|", so they are never empty and cutting the last character is
        // always possible.
        strItems = strItems.substring(0, strItems.length - 1)
        strExItems = strExItems.substring(0, strExItems.length - 1)
        findViewById<BtComboBox>(R.id.VEREN_SUBE).setItems(strExItems)
        findViewById<BtComboBox>(R.id.VEREN_SUBE).setExItems(strItems)
    }

    /**
     * Loads the depots of the sending branch into VEREN_DEPO and leaves out the depot currently
     * selected in ALAN_DEPO. When ALAN_DEPO has no data text, no exclusion is added.
     */
    fun VerenDepo(verenSubeKodu: String) {
        //Gönderen Depoyu seçer
        findViewById<BtComboBox>(R.id.VEREN_DEPO).ClearItems()
        var que = "SELECT DEPO_KODU,DEPO_ADI FROM TBLSTOKDEPOSB WHERE SUBE_KODU = '$verenSubeKodu'"
        que = if (findViewById<BtComboBox>(R.id.ALAN_DEPO).BtDataText() != "") {
            que + "AND DEPO_KODU NOT IN (" + findViewById<BtComboBox>(R.id.ALAN_DEPO).BtDataText() + ")"
        } else {
            que + ""
        }
        var strItems = "|"
        var strExItems = "|"
        val query = BtQuery()
        query.btUseWebServis = true
        query.sql!!.text = que
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        if (query.Found()) {
            query.First()
            val kayitSayisi = query.RecordCount()
            for (i in 0 until kayitSayisi) {
                strItems = strItems + query.FieldByName("DEPO_ADI").AsString() + "|"
                strExItems = strExItems + query.FieldByName("DEPO_KODU").AsString() + "|"
                query.Next()
            }
        }
        query.Close()
        // The strings start with "|", so after the trailing pipe is cut they still hold at least
        // the blank entry.
        strItems = strItems.substring(0, strItems.length - 1)
        strExItems = strExItems.substring(0, strExItems.length - 1)
        findViewById<BtComboBox>(R.id.VEREN_DEPO).setItems(strItems)
        findViewById<BtComboBox>(R.id.VEREN_DEPO).setExItems(strExItems)
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal. For example, a'b
     * becomes a''b. In this class it is applied to the date filters.
     */
    private fun sqlMetin(deger: String): String = deger.replace("'", "''")

    /**
     * Builds the header query for BELGE_TIPI 90 documents in state 'H' that are joined to their
     * account. It appends one condition per filled filter, fills datBelgeList and shows or hides
     * the report tab.
     */
    fun BtnRaporClicked(view: View) {
        datBelgeList.clear()
        datBelgeKalemList.clear()
        // True when a receiving branch is chosen. The query text is then replaced by the same SQL
        // with an ALAN_SUBE condition added.
        val bilgiCarisiz = findViewById<BtComboBox>(R.id.ALAN_SUBE).BtDataText() != ""
        var que = """SELECT TARIH
,BELGE_NO
,EVRAK_NO
,CARI_KODU
,CARI_ADI
,BELGE_ACIKLAMA
,VEREN_SUBE
,VEREN_SUBE_ADI = (SELECT SUBE_ADI FROM [TBLSUBELER] WHERE SUBE_KODU = VEREN_SUBE)
,VEREN_DEPO
,VEREN_DEPO_ADI = (SELECT DEPO_ADI FROM [TBLSTOKDEPOSB] WHERE TBLFATSB.VEREN_DEPO = TBLSTOKDEPOSB.DEPO_KODU)
,TBLFATSB.REC_NO
,ALAN_SUBE
,ALAN_SUBE_ADI = (SELECT SUBE_ADI FROM [TBLSUBELER] WHERE SUBE_KODU = ALAN_SUBE)
,ALAN_DEPO
,ALAN_DEPO_ADI = (SELECT DEPO_ADI FROM [TBLSTOKDEPOSB] WHERE TBLFATSB.ALAN_DEPO = TBLSTOKDEPOSB.DEPO_KODU)
,GENEL_TOPLAM
,TOP_GCMIK
,TOP_KALEM
FROM TBLCARISB, TBLFATSB
WHERE BELGE_TIPI = 90 AND CARI_KODU_RECID = TBLCARISB.REC_NO
AND BELGE_DURUM ='H'
"""
        que = if (bilgiCarisiz) {
            """SELECT TARIH
,BELGE_NO
,EVRAK_NO
,CARI_KODU
,CARI_ADI
,BELGE_ACIKLAMA
,VEREN_SUBE
,VEREN_SUBE_ADI = (SELECT SUBE_ADI FROM [TBLSUBELER] WHERE SUBE_KODU = VEREN_SUBE)
,VEREN_DEPO
,VEREN_DEPO_ADI = (SELECT DEPO_ADI FROM [TBLSTOKDEPOSB] WHERE TBLFATSB.VEREN_DEPO = TBLSTOKDEPOSB.DEPO_KODU)
,TBLFATSB.REC_NO
,ALAN_SUBE
,ALAN_SUBE_ADI = (SELECT SUBE_ADI FROM [TBLSUBELER] WHERE SUBE_KODU = ALAN_SUBE)
,ALAN_DEPO
,ALAN_DEPO_ADI = (SELECT DEPO_ADI FROM [TBLSTOKDEPOSB] WHERE TBLFATSB.ALAN_DEPO = TBLSTOKDEPOSB.DEPO_KODU)
,GENEL_TOPLAM
,TOP_GCMIK
,TOP_KALEM
FROM TBLCARISB, TBLFATSB
WHERE BELGE_TIPI = 90 AND CARI_KODU_RECID = TBLCARISB.REC_NO
AND BELGE_DURUM ='H'
 AND ALAN_SUBE = ${findViewById<BtComboBox>(R.id.ALAN_SUBE).BtDataText()}"""
        } else {
            que
        }
        // A chosen receiving depot gives an equality condition. Otherwise, for a non-super user
        // with a branch chosen, every listed depot code from index 1 on is ORed in. For example,
        // ex-items ["", "3", "5"] give "ALAN_DEPO IN (3,5)".
        que = if (findViewById<BtComboBox>(R.id.ALAN_DEPO).BtDataText() != "") {
            "$que AND ALAN_DEPO = " + findViewById<BtComboBox>(R.id.ALAN_DEPO).BtDataText()
        } else {
            if (findViewById<BtComboBox>(R.id.ALAN_SUBE).BtDataText() != "" && !superUser) {
                val value = findViewById<BtComboBox>(R.id.ALAN_DEPO).ExItems()
                var eklenecekDepo = ""
                for (i in 1 until value.size) {
                    eklenecekDepo = eklenecekDepo + value[i] + ","
                }
                eklenecekDepo = eklenecekDepo.dropLast(1)
                "$que AND ALAN_DEPO IN ($eklenecekDepo)"
            } else {
                que
            }
        }
        que = if (findViewById<BtComboBox>(R.id.VEREN_SUBE).BtDataText() != "") {
            "$que AND VEREN_SUBE = " + findViewById<BtComboBox>(R.id.VEREN_SUBE).BtDataText()
        } else {
            que
        }
        que = if (findViewById<BtComboBox>(R.id.VEREN_DEPO).BtDataText() != "") {
            "$que AND VEREN_DEPO = " + findViewById<BtComboBox>(R.id.VEREN_DEPO).BtDataText()
        } else {
            que
        }
        //Tarihler
        que = if (findViewById<BtEdit>(R.id.BASTAR).BtDataText() != "" && findViewById<BtEdit>(R.id.BITTAR).BtDataText() == "") {
            "$que AND TARIH >= '" + sqlMetin(findViewById<BtEdit>(R.id.BASTAR).BtDataText()) + "'"
        } else {
            que
        }
        que = if (findViewById<BtEdit>(R.id.BASTAR).BtDataText() == "" && findViewById<BtEdit>(R.id.BITTAR).BtDataText() != "") {
            "$que AND TARIH <= '" + sqlMetin(findViewById<BtEdit>(R.id.BITTAR).BtDataText()) + "'"
        } else {
            que
        }
        que = if (findViewById<BtEdit>(R.id.BASTAR).BtDataText() != "" && findViewById<BtEdit>(R.id.BITTAR).BtDataText() != "") {
            "$que AND TARIH BETWEEN '" + sqlMetin(findViewById<BtEdit>(R.id.BASTAR).BtDataText()) + "' AND '" + sqlMetin(findViewById<BtEdit>(R.id.BITTAR).BtDataText()) + "'"
        } else {
            que
        }
        val query = BtQuery()
        query.btUseWebServis = true
        query.sql!!.text = que
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        if (query.Found()) {
            query.First()
            val kayitSayisi = query.RecordCount()
            // Builds one DATBelgeBilgileri per row, in query order. That order is the list
            // position the click handler relies on.
            for (i in 0 until kayitSayisi) {
                val myItem = DATBelgeBilgileri()
                myItem.tarih = query.FieldByName("TARIH").AsString()
                myItem.alanSube = query.FieldByName("ALAN_SUBE_ADI").AsString()
                myItem.alanDepo = query.FieldByName("ALAN_DEPO_ADI").AsString()
                myItem.verenSube = query.FieldByName("VEREN_SUBE_ADI").AsString()
                myItem.verenDepo = query.FieldByName("VEREN_DEPO_ADI").AsString()
                myItem.toplamKalem = query.FieldByName("TOP_KALEM").AsString()
                myItem.toplamMiktar = query.FieldByName("TOP_GCMIK").AsString()
                myItem.belgeNo = query.FieldByName("BELGE_NO").AsString()
                myItem.belgeSBREcNo = query.FieldByName("REC_NO").AsString()
                // This stores the receiving branch code, not a record number. BelgeKalem receives
                // it as alanSube.
                myItem.alanSubeRecNo = query.FieldByName("ALAN_SUBE").AsString()
                datBelgeList.add(myItem)
                query.Next()
            }
        }
        query.Close()
        depoTransferOnayAdapter = DepoTransferOnayAdapter(appContext as Activity, datBelgeList)
        findViewById<ListView>(R.id.lvDatOnayKalem).adapter = depoTransferOnayAdapter
        // When rows are found, the report tab is shown and selected. When none are found, it is
        // hidden again and the filter tab returns. The toast is skipped when this run follows an
        // approval.
        if (datBelgeList.size > 0) {
            findViewById<TabHost>(R.id.tabHostKD).currentTab = 1
            findViewById<TabHost>(R.id.tabHostKD).currentTabView!!.visibility = View.VISIBLE
            islemdenSonra = false
        } else {
            findViewById<TabHost>(R.id.tabHostKD).currentTab = 1
            findViewById<TabHost>(R.id.tabHostKD).currentTabView!!.visibility = View.INVISIBLE
            findViewById<TabHost>(R.id.tabHostKD).currentTab = 0
            if (!islemdenSonra)
                ToastMessage("Depo Transfer Kaydı Bulunamadı!", 0)
            islemdenSonra = false
        }
    }

    /**
     * Records which header is selected and loads its BELGE_TIPI 91 lines from the transfer view.
     * It matches them by document number, receiving branch and header record number, then shows
     * them in a dialog whose button starts approval.
     */
    fun BelgeKalem(belgeNo: String, belgeSBRecNo: String, alanSube: String) {
        seciliBelgeNo = belgeNo
        seciliBelgeSBRecNo = belgeSBRecNo
        // Cleared so the lines of a header tapped earlier do not carry into this dialog or into
        // the approval updates.
        datBelgeKalemList.clear()
        val que ="""SELECT 
 STOK_KODU
,STOK_ADI
,TESLIM_MIKTAR AS GCMIK
,TESLIM_ADET AS GCADET
,STOK_NF
,STOK_BF
,(ISNULL(STOK_NF,0)*ISNULL(TESLIM_MIKTAR,0)) AS TUTAR
,REC_NO 
FROM PRG_VIEW_STOKTRANSFERHAREKET 
WHERE BELGE_TIPI = 91
AND BELGE_NO = '$belgeNo'
AND ALAN_SUBE = $alanSube
AND BELGESB_RECNO = $belgeSBRecNo
"""
        val query = BtQuery()
        query.btUseWebServis = true
        query.sql!!.text = que
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        if (query.Found()) {
            query.First()
            val kayitSayisi = query.RecordCount()
            for (i in 0 until kayitSayisi) {
                val myItem = DATBelgeKalemBilgileri()
                myItem.stokKodu = query.FieldByName("STOK_KODU").AsString()
                myItem.stokAdi = query.FieldByName("STOK_ADI").AsString()
                // The view returns TESLIM_MIKTAR under the name GCMIK. This delivered quantity is
                // what BtnOnayClicked later writes into TBLSTOKHR.
                myItem.miktar = query.FieldByName("GCMIK").AsString()
                myItem.recNo = query.FieldByName("REC_NO").AsString()
                datBelgeKalemList.add(myItem)
                query.Next()
            }
        }
        query.Close()
        depoTransferOnayKalemAdapter = DepoTransferOnayKalemAdapter(appContext as Activity, datBelgeKalemList)
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.depo_transfer_onay_belge_kalemler, null)
        val dialog = dialogBuilder.create()
        // The no-title feature is requested before show, which is when the window is built.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setView(dialogView)
        (dialogView.findViewById<ListView>(R.id.lvDatOnayKalem)).adapter = depoTransferOnayKalemAdapter
        dialogView.findViewById<Button>(R.id.btnDatKalemOnay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Approval runs only after the user confirms with yes. The dialog closes once the
                // updates and the report rerun are done.
                Sor("Onay", "Gelen transfer kayıtlarını onaylıyor musunuz?", null, object : BtMesEventListener {
                    override fun BtMesEvetClick() {
                        BtnOnayClicked(dialogView)
                        dialog.dismiss()
                    }
                })
            }
        })
        dialog.show()
    }

    /**
     * Sets the selected header to state 'T' with the approver and the time. It then updates each
     * line's GCMIK in TBLSTOKHR to its delivered quantity, reports the result and reruns the
     * report.
     */
    fun BtnOnayClicked(view: View) {
        val query = BtQuery()
        query.btUseWebServis = true
        query.sql!!.text = "UPDATE TBLFATSB  " +
                "\nSET BELGE_DURUM = 'T'" +
                "\n,DAT_ONAY_KULNO = ${appInfo.appUserID}" +
                "\n,DAT_ONAY_ZAMAN = GETDATE() " +
                "\n,REC_UPDATE = GETDATE() " +
                "\n,REC_UPUSERNAME = '${appInfo.appUserID}_ATIKERP_${appInfo.appUserName}' " +
                "\n,REC_UPUSERID = ${appInfo.appUserID} " +
                "\n,REC_CHANGED = 'C' " +
                "\n,REC_VERSION = '${appInfo.versiyon}'" +
                "\nWHERE " +
                "\nBELGE_NO = '$seciliBelgeNo' " +
                "\nAND REC_NO = ${seciliBelgeSBRecNo.toInt()}"
        query.Open()
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }
        // An errorCode other than "0" counts as failure. The line updates still run, and hata only
        // decides which message is shown.
        var hata = query.errorCode != "0"
        for (i in 0 until datBelgeKalemList.size) {
            val altQuery = BtQuery()
            altQuery.btUseWebServis = true
            altQuery.sql!!.text = "UPDATE TBLSTOKHR " +
                    "\nSET GCMIK = ${datBelgeKalemList[i].miktar.toDouble()} " +
                    "\n,REC_UPDATE = GETDATE() " +
                    "\n,REC_UPUSERNAME = '${appInfo.appUserID}_ATIKERP_${appInfo.appUserName}' " +
                    "\n,REC_UPUSERID = ${appInfo.appUserID} " +
                    "\n,REC_CHANGED = 'C' " +
                    "\n,REC_VERSION = '${appInfo.versiyon}'" +
                    "\nWHERE " +
                    "\nREC_NO = ${datBelgeKalemList[i].recNo.toInt()} " +
                    "\nAND BELGE_NO = '$seciliBelgeNo'" +
                    "\nAND BELGE_TIPI = 91"
            altQuery.Open()
            while (!altQuery.serviceCheck) {
                Thread.sleep(50)
            }
            if (altQuery.errorCode != "0") hata = true
        }
        // One message covers the whole batch: an error dialog if any statement failed, otherwise a
        // success toast.
        if (hata) BtMes("Hata", "Transfer onaylanamadı.") else ToastMessage("Transfer onaylandı.")
        datBelgeKalemList.clear()
        // The report is rerun with the current filters. The approved header now has state 'T' and
        // drops out, and an empty result shows no toast.
        islemdenSonra = true
        BtnRaporClicked(view)
    }
}
