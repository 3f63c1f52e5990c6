/*
 * Shows a sales representative's CRM data in one list view that a bottom navigation bar switches
 * between candidate customers, customers, agenda items and notes. activeList (0 to 3) picks the
 * tab and steers every other action: which refresh method runs, which filter fields the filter
 * dialog edits, what the map query selects and whether a row tap opens a detail screen. Each
 * refresh method builds SQL from that tab's filter fields and plasiyerKodu, refills its ArrayList
 * and installs a new adapter on lvCRM. onCreate must set plasiyerKodu and the filter defaults
 * before the first refresh, and onResume reloads the active tab.
 */
package com.obvatia.atikerp.crm

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.CalculationByDistance
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLDefTar
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.TarihSaatDuzenle
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.lastKnownLocation
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.activity_crm.*

class CRM : BtAltForm() {

    // Index of the visible tab: 0 is candidates, 1 customers, 2 agenda and 3 notes. Only the
    // navigation listener changes it. FiltreClicked, MapClicked, the row click handler,
    // ChangeBarColor and onResume all branch on it.
    var activeList = 0
    // Representative code taken from the user settings. Every "mine only" filter compares
    // TEMSILCI_KODU or a responsible sicil number with it, and the row click passes it on to the
    // detail screen. onCreate leaves the screen when it is empty.
    var plasiyerKodu = ""
    // Rows behind the candidate list. A tap on tab 0 indexes into it by list position, so it has
    // to stay in step with the adapter that AdayListeYenile set last.
    private var adayVeriler = ArrayList<TCRMMusteriAday>()
    // Rows behind the customer list, with the same pairing to the adapter that MusteriListeYenile
    // set last.
    private var musteriVeriler = ArrayList<TCRMMusteriAday>()
    // Agenda and note rows, refilled by AjandaListeYenile and NotListeYenile. The adapters'
    // visit-note listeners receive items from these lists.
    var ajandaVeriler = ArrayList<TCRMAjanda>()
    var notVeriler = ArrayList<TCRMNot>()
    // Each refresh creates a new adapter from the list it has just filled instead of updating the
    // old one.
    private var adayAdapter: CRMMusteriAdayAdapter? = null
    private var musteriAdapter: CRMMusteriAdayAdapter? = null
    private var ajandaAdapter: CRMAjandaAdapter? = null
    private var notAdapter: CRMNotAdapter? = null
    // Candidate filters. Country, province and district hold typed names, and "" means no filter.
    // For the ownership flag, "E" keeps only records whose TEMSILCI_KODU is plasiyerKodu, and "H"
    // drops that condition. The customer filters below follow the same rules.
    var adayUlkeF = ""
    var adayIlF = ""
    var adayIlceF = ""
    var adayPlAitKayitF = "E"
    var musteriUlkeF = ""
    var musteriIlF = ""
    var musteriIlceF = ""
    var musteriPlAitKayitF = "E"
    // Agenda date range in the form yerelTarih writes, with "" for an open end. ajandaPlAitF "E"
    // limits both the record's representative and the process's responsible person to
    // plasiyerKodu. The note fields follow the same rules.
    var ajandaBasTarF = ""
    var ajandaBitTarF = ""
    var ajandaPlAitF = "E"
    var notBasTarF = ""
    var notBitTarF = ""
    var notPlAitF = "E"
    // The map dialog's inflater and view are created once and reused on later map openings.
    // viewMap keeps whichever layout was inflated first.
    private var mapInflater: LayoutInflater? = null
    private var viewMap: View? = null
    // Four parallel lists filled by MapClicked, where index i of each describes the same marker:
    // latitude, longitude, full name and CRM number. Values are always appended to all four
    // together, so their sizes stay equal.
    private var markerLatList = ArrayList<Double>()
    private var markerLongList = ArrayList<Double>()
    private var markerTitleList = ArrayList<String>()
    private var markerSnippetList = ArrayList<String>()

    // A tab reloads only when it differs from the current one, so tapping the selected tab again
    // does nothing. activeList has to change before ChangeBarColor because that method reads it to
    // pick the color. Returning true marks the item as selected. An unknown id returns false, and
    // the bar keeps its old selection.
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.adaylar -> {
                if (activeList != 0) {
                    activeList = 0
                    FabMenu()
                    ChangeBarColor()
                    AdayListeYenile()
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.musteriler -> {
                if (activeList != 1) {
                    activeList = 1
                    FabMenu()
                    ChangeBarColor()
                    MusteriListeYenile()
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.ajanda -> {
                if (activeList != 2) {
                    activeList = 2
                    FabMenu()
                    ChangeBarColor()
                    AjandaListeYenile()
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.notlar -> {
                if (activeList != 3) {
                    activeList = 3
                    FabMenu()
                    ChangeBarColor()
                    NotListeYenile()
                }
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }
    // When false, the filter dialogs hide the "mine only" check box and onCreate does not restore
    // saved ownership flags, so the program default stays in force. Set from the
    // CRM_BANA_AIT_KAYITLAR_SORULSUN_MU parameter, where only "E" gives true. If that row is
    // absent, it stays true.
    private var banaAitKayitlarSorulsun: Boolean = true;
    // Default ownership flag. onCreate copies it into all four filter flags, and the dialogs'
    // clear buttons restore it. It is "E" unless the CRM_BANA_AIT_KAYITLAR_ONDEGER parameter sets
    // another value.
    var banaAitKayitlarOndeger = "E"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crm)
        // Installs ExceptYakala as the default handler for uncaught exceptions on every thread
        // without a handler of its own, which includes the FabMenu animation threads.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(null, "CRM"))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        title = "CRM"
        lblBilgi.text = GirisBilgi()
        VeriKaydetInt(2, "CRMFiltreKaydet")
        plasiyerKodu = appInfo.userSettings.rec_PLASIYER_KODU
        // The ownership filters and the detail screens need this code. Without it the user gets a
        // message and the activity finishes once the message is confirmed. The return skips the
        // listener setup and the first load.
        if (plasiyerKodu.length == 0) {
            BtMes("Tanımlı Plasiyer Kodu Bulunamadı...", null, null, object : BtMesEventListener {
                override fun BtMesTamamClick() {
                    this@CRM.finish()
                }

            })
            return
        }
        val navigationBar = findViewById<BottomNavigationView>(R.id.crm_nav)
        navigationBar.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Reads the two program parameters, for branch 0 and program 18, that set the ownership
        // default and whether the user may change it. Each returned row is matched by its PARAM
        // name, so row order does not matter, and a missing row leaves the field at its initial
        // value.
        var sorgu=SQLQuery("SELECT PARAM, VALUE_STR FROM ATBLPROGPRMS WHERE SUBE_KODU = 0 AND PROGRAM_KODU = 18 AND MODUL IN ('OZEL_PARAM','OZEL_OBJE') AND PARAM IN ('CRM_BANA_AIT_KAYITLAR_ONDEGER', 'CRM_BANA_AIT_KAYITLAR_SORULSUN_MU')")
        if(sorgu.Found()){for (row in 0 until sorgu.RecordCount()){
            when(sorgu.FieldByName("PARAM").AsString()){
                "CRM_BANA_AIT_KAYITLAR_ONDEGER"->banaAitKayitlarOndeger=sorgu.FieldByName("VALUE_STR").AsString()
                "CRM_BANA_AIT_KAYITLAR_SORULSUN_MU"->banaAitKayitlarSorulsun = sorgu.FieldByName("VALUE_STR").AsString()=="E"
            }
            sorgu.Next()
        }}
        // The default goes into all four tabs before any saved value is restored. A saved flag
        // replaces it only when the user is allowed to change ownership.
        adayPlAitKayitF=banaAitKayitlarOndeger
        musteriPlAitKayitF=banaAitKayitlarOndeger
        ajandaPlAitF=banaAitKayitlarOndeger
        notPlAitF=banaAitKayitlarOndeger
        // Restores the previous session's filters when the stored CRMFiltreKaydet value reads 0.
        // Ownership flags come back only if the user may change them. An empty saved flag becomes
        // "E", so a missing value means "mine only" rather than no filter.
        if(KayitliVeriInt("CRMFiltreKaydet")==0){
            adayUlkeF=KayitliVeriString("CRM_AdayUlkeF")
            adayIlF=KayitliVeriString("CRM_AdayIlF")
            adayIlceF=KayitliVeriString("CRM_AdayIlceF")
            if (banaAitKayitlarSorulsun)adayPlAitKayitF=if(KayitliVeriString("CRM_AdayPlAitKayitF")=="")"E" else KayitliVeriString("CRM_AdayPlAitKayitF")
            musteriUlkeF=KayitliVeriString("CRM_MusteriUlkeF")
            musteriIlF=KayitliVeriString("CRM_MusteriIlF")
            musteriIlceF=KayitliVeriString("CRM_MusteriIlceF")
            if (banaAitKayitlarSorulsun)musteriPlAitKayitF=if(KayitliVeriString("CRM_MusteriPlAitKayitF")=="")"E" else KayitliVeriString("CRM_MusteriPlAitKayitF")
            ajandaBasTarF=KayitliVeriString("CRM_AjandaBasTarF")
            ajandaBitTarF=KayitliVeriString("CRM_AjandaBitTarF")
            if (banaAitKayitlarSorulsun)ajandaPlAitF=if(KayitliVeriString("CRM_AjandaPlAitF")=="")"E" else KayitliVeriString("CRM_AjandaPlAitF")
            notBasTarF=KayitliVeriString("CRM_NotBasTarF")
            notBitTarF=KayitliVeriString("CRM_NotBitTarF")
            if (banaAitKayitlarSorulsun)notPlAitF=if(KayitliVeriString("CRM_NotPlAitF")=="")"E" else KayitliVeriString("CRM_NotPlAitF")
        }
        // The first load is the candidate tab, matching activeList's initial 0. onResume runs
        // right after onCreate and queries the same tab again.
        AdayListeYenile()
        // The main button toggles the menu: it opens the menu when the new-record button is not
        // visible and closes it otherwise. Each menu button and its text label share one handler.
        fabCRM.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                FabMenu(fabCRMYeniKayit.visibility != View.VISIBLE)
            }
        })
        fabCRMF.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                FiltreClicked()
            }
        })
        tvCRMF.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                FiltreClicked()
            }
        })
        fabCRMM.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                MapClicked()
            }
        })
        tvCRMM.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                MapClicked()
            }
        })
        fabCRMYeniKayit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                YeniKayitClicked()
            }
        })
        tvCRMYeniKayit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                YeniKayitClicked()
            }
        })
        // Only candidate and customer rows open the detail screen; agenda and note rows respond
        // through their adapters' own listener. The row's CRM number, its candidate flag and the
        // representative code are stored under fixed keys before startActivity, so they are in
        // place when CRMMusteriBilgi starts. position indexes the list last loaded for the tab.
        lvCRM.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when (activeList) {
                    0 -> {
                        VeriKaydetString(adayVeriler.get(position).crmNo, "CrmNo")
                        VeriKaydetBool(adayVeriler.get(position).aday, "AdayMusteri")
                        VeriKaydetString(plasiyerKodu, "PlasiyerKodu")
                        val intent = Intent(appContext, CRMMusteriBilgi::class.java)
                        startActivity(intent)
                    }
                    1 -> {
                        VeriKaydetString(musteriVeriler.get(position).crmNo, "CrmNo")
                        VeriKaydetBool(musteriVeriler.get(position).aday, "AdayMusteri")
                        VeriKaydetString(plasiyerKodu, "PlasiyerKodu")
                        val intent = Intent(appContext, CRMMusteriBilgi::class.java)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    // Closes the menu, then opens the filter dialog for the active tab. Tabs 0 and 1 share one
    // layout, and tabs 2 and 3 share another. The dialog is prefilled from the tab's fields, and
    // those fields change only when Onayla is pressed, which then reloads the tab's list. Cancel
    // or a tap outside the dialog leaves the filters as they were.
    fun FiltreClicked() {
        FabMenu()
        when (activeList) {
            0, 1 -> {
                val builder = AlertDialog.Builder(appContext as Activity)
                builder.setCancelable(true)
                val mView = layoutInflater.inflate(R.layout.crm_musteri_aday_filtre, null)
                // When the user may not change ownership, the check box and its label are hidden.
                // The box is still preset from the current flag below and read back on confirm, so
                // the flag keeps its value.
                if(!banaAitKayitlarSorulsun){mView.findViewById<BtCheck>(R.id.cbBanaAit).visibility=View.GONE
                    mView.findViewById<BtLabel>(R.id.lblBanaAit).visibility=View.GONE}
                mView.findViewById<BtEdit>(R.id.ADRES_ULKE).SetText(if (activeList == 0) adayUlkeF else musteriUlkeF)
                mView.findViewById<BtEdit>(R.id.ADRES_IL).SetText(if (activeList == 0) adayIlF else musteriIlF)
                mView.findViewById<BtEdit>(R.id.ADRES_ILCE).SetText(if (activeList == 0) adayIlceF else musteriIlceF)
                mView.findViewById<BtCheck>(R.id.cbBanaAit).setSelect(if (activeList == 0) adayPlAitKayitF == "E" else musteriPlAitKayitF == "E")
                val lblFiltreBaslık=mView.findViewById<BtLabel>(R.id.lblFiltreBaslik)
                lblFiltreBaslık.text=if (activeList==0) "CRM Aday Müşteri Filtre" else "CRM Müşteri Filtre"
                // The district lookup lists only the districts of the chosen province. With no
                // province, its SQL is emptied. Otherwise the province code is kept in ADRES_IL's
                // btExData, looked up by name in BITEK_ILLER when not yet set, and used to build
                // the district query. For example, an IL_KODU of 34 gives an inner WHERE IL_KODU =
                // '34'.
                if(mView.findViewById<BtEdit>(R.id.ADRES_IL).IsNull()){
                    mView.findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).setBtSQL("")
                }else if (mView.findViewById<BtEdit>(R.id.ADRES_IL).btExData.equals("")) {
                    mView.findViewById<BtEdit>(R.id.ADRES_IL).btExData=(SQLQuery("SELECT * FROM BITEK_ILLER WHERE IL_ISIM = " + mView.findViewById<BtEdit>(R.id.ADRES_IL).SQLText()).FieldByName("IL_KODU").AsString())
                    mView.findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).setBtSQL("SELECT ILCE_ISIM, ILCE_KODU FROM BITEK_ILCELER WHERE IL_KODU = (SELECT IL_KODU FROM BITEK_ILLER WHERE IL_KODU = '" + mView.findViewById<BtEdit>(R.id.ADRES_IL).btExData + "')")
                } else {
                    mView.findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).setBtSQL("SELECT ILCE_ISIM, ILCE_KODU FROM BITEK_ILCELER WHERE IL_KODU = (SELECT IL_KODU FROM BITEK_ILLER WHERE IL_KODU = '" + mView.findViewById<BtEdit>(R.id.ADRES_IL).btExData + "')")
                }
                // Repeats the province-to-code step just before the district lookup opens. A
                // province entered after the dialog opened therefore still narrows the districts.
                mView.findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).setBitekBtEventListener(object:BitekBtEventListener{
                    override fun BtBeforeClick() {
                        if(mView.findViewById<BtEdit>(R.id.ADRES_IL).IsNull())mView.findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).setBtSQL("")else {
                        if(mView.findViewById<BtEdit>(R.id.ADRES_IL).btExData.equals(""))mView.findViewById<BtEdit>(R.id.ADRES_IL).btExData=(SQLQuery("SELECT * FROM BITEK_ILLER WHERE IL_ISIM = " + mView.findViewById<BtEdit>(R.id.ADRES_IL).SQLText()).FieldByName("IL_KODU").AsString())
                        mView.findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).setBtSQL("SELECT ILCE_ISIM, ILCE_KODU FROM BITEK_ILCELER WHERE IL_KODU = (SELECT IL_KODU FROM BITEK_ILLER WHERE IL_KODU = '" + mView.findViewById<BtEdit>(R.id.ADRES_IL).btExData + "')")
                        }
                    }

                })
                // Runs before the province lookup opens. An empty province empties the district
                // SQL. A province without a stored code gets its code looked up, but the district
                // SQL is left unchanged in that pass. A province that already has a code rebuilds
                // the district SQL.
                mView.findViewById<BitekBt>(R.id.BtnADRES_ILRehber).setBitekBtEventListener(object:BitekBtEventListener{
                    override fun BtBeforeClick() {run {
                        if(mView.findViewById<BtEdit>(R.id.ADRES_IL).IsNull())mView.findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).setBtSQL("")else
                            if(mView.findViewById<BtEdit>(R.id.ADRES_IL).btExData.equals(""))mView.findViewById<BtEdit>(R.id.ADRES_IL).btExData=(SQLQuery("SELECT * FROM BITEK_ILLER WHERE IL_ISIM = " + mView.findViewById<BtEdit>(R.id.ADRES_IL).SQLText()).FieldByName("IL_KODU").AsString()) else {
                                mView.findViewById<BitekBt>(R.id.BtnADRES_ILCERehber).setBtSQL("SELECT ILCE_ISIM, ILCE_KODU FROM BITEK_ILCELER WHERE IL_KODU = (SELECT IL_KODU FROM BITEK_ILLER WHERE IL_KODU = '" + mView.findViewById<BtEdit>(R.id.ADRES_IL).btExData + "')")
                            }
                    }
                    }

                })
                // Clears the address fields and resets the check box to the program default, not
                // to the tab's current flag. Nothing is stored until Onayla is pressed.
                mView.findViewById<Button>(R.id.btnMAFiltreTemizle).setOnClickListener(View.OnClickListener {
                    mView.findViewById<BtEdit>(R.id.ADRES_ULKE).Clear()
                    mView.findViewById<BtEdit>(R.id.ADRES_IL).Clear()
                    mView.findViewById<BtEdit>(R.id.ADRES_ILCE).Clear()
                    mView.findViewById<BtCheck>(R.id.cbBanaAit).setSelect(banaAitKayitlarOndeger.equals("E"))
                })
                builder.setNegativeButton("İptal") { dialog, _ -> dialog.dismiss() }
                // Reads activeList at the moment the button is pressed. Empty fields become "",
                // which means no filter, and the check box maps to "E" or "H". The tab's list is
                // then reloaded with the new values.
                builder.setPositiveButton(
                        getString(R.string.Onayla)
                ) { dialog, which ->
                    if (activeList == 0) {
                        adayUlkeF = if (mView.findViewById<BtEdit>(R.id.ADRES_ULKE).text.length > 0) mView.findViewById<BtEdit>(R.id.ADRES_ULKE).text.toString() else ""
                        adayIlF = if (mView.findViewById<BtEdit>(R.id.ADRES_IL).text.length > 0) mView.findViewById<BtEdit>(R.id.ADRES_IL).text.toString() else ""
                        adayIlceF = if (mView.findViewById<BtEdit>(R.id.ADRES_ILCE).text.length > 0) mView.findViewById<BtEdit>(R.id.ADRES_ILCE).text.toString() else ""
                        adayPlAitKayitF =if (mView.findViewById<BtCheck>(R.id.cbBanaAit).isChecked) "E" else "H"
                        AdayListeYenile()
                    } else if (activeList == 1) {
                        musteriUlkeF = if (mView.findViewById<BtEdit>(R.id.ADRES_ULKE).text.length > 0) mView.findViewById<BtEdit>(R.id.ADRES_ULKE).text.toString() else ""
                        musteriIlF = if (mView.findViewById<BtEdit>(R.id.ADRES_IL).text.length > 0) mView.findViewById<BtEdit>(R.id.ADRES_IL).text.toString() else ""
                        musteriIlceF = if (mView.findViewById<BtEdit>(R.id.ADRES_ILCE).text.length > 0) mView.findViewById<BtEdit>(R.id.ADRES_ILCE).text.toString() else ""
                        musteriPlAitKayitF =if (mView.findViewById<BtCheck>(R.id.cbBanaAit).isChecked) "E" else "H"
                        MusteriListeYenile()
                    }
                }

                builder.setView(mView)
                builder.show()
            }
            // Agenda and notes share the date-range dialog, which follows the same flow as the
            // address dialog with start and end dates in place of the address fields.
            2, 3 -> {
                val builder = AlertDialog.Builder(appContext as Activity)
                builder.setCancelable(true)
                val mView = layoutInflater.inflate(R.layout.crm_ajanda_not_filtre, null)
                if(!banaAitKayitlarSorulsun){mView.findViewById<BtCheck>(R.id.cbBanaAitAjandaNot).visibility=View.GONE
                    mView.findViewById<BtLabel>(R.id.lblBanaAitAjandaNot).visibility=View.GONE}
                mView.findViewById<BtEdit>(R.id.BAS_TAR).SetText(if (activeList == 2) ajandaBasTarF else notBasTarF)
                mView.findViewById<BtEdit>(R.id.BIT_TAR).SetText(if (activeList == 2) ajandaBitTarF else notBitTarF)
                mView.findViewById<BtCheck>(R.id.cbBanaAitAjandaNot).setSelect(if (activeList == 2) ajandaPlAitF.equals("E") else notPlAitF.equals("E"))
                // Empties both dates and resets ownership to the program default. The tab keeps
                // its old values unless Onayla is pressed.
                mView.findViewById<Button>(R.id.btnNotFiltreTemizle).setOnClickListener(View.OnClickListener {
                    mView.findViewById<BtEdit>(R.id.BAS_TAR).Clear()
                    mView.findViewById<BtEdit>(R.id.BIT_TAR).Clear()
                    mView.findViewById<BtCheck>(R.id.cbBanaAitAjandaNot).setSelect(banaAitKayitlarOndeger.equals("E"))
                })
                builder.setNegativeButton("İptal") { dialog, _ -> dialog.dismiss() }
                builder.setPositiveButton(
                        getString(R.string.Onayla)
                ) { dialog, which ->
                    if (activeList == 2) {
                        ajandaBasTarF = yerelTarih(mView.findViewById<BtEdit>(R.id.BAS_TAR))
                        ajandaBitTarF = yerelTarih(mView.findViewById<BtEdit>(R.id.BIT_TAR))
                        ajandaPlAitF = if (mView.findViewById<BtCheck>(R.id.cbBanaAitAjandaNot).isChecked) "E" else "H"
                        AjandaListeYenile()
                    } else if (activeList == 3) {
                        notBasTarF = yerelTarih(mView.findViewById<BtEdit>(R.id.BAS_TAR))
                        notBitTarF = yerelTarih(mView.findViewById<BtEdit>(R.id.BIT_TAR))
                        notPlAitF = if (mView.findViewById<BtCheck>(R.id.cbBanaAitAjandaNot).isChecked) "E" else "H"
                        NotListeYenile()
                    }
                }

                builder.setView(mView)
                builder.show()
            }
        }

    }

    // escapes single quotes so the value can sit inside an SQL string literal
    private fun sqlMetin(deger: String) = deger.replace("'", "''")

    // The picked date (shown dd/MM/yyyy) in the form the local tables store dates, yyyy-MM-dd HH:mm:ss, which the agenda and
    // note lists compare as text and the dialog's SetText shows again; an empty field gives "".
    private fun yerelTarih(e: BtEdit) = if (e.text.length > 0) BtDelimitter(e.text.toString(), '/').let { it[2] + "-" + it[1] + "-" + it[0] + " 00:00:00" } else ""

    // Collects map markers for the active tab and then opens the map. REC_LOCATION holds
    // "latitude;longitude", so for example "41.01;28.97" is split at ';' into 41.01 and 28.97.
    // Rows with an empty location add no marker.
    fun MapClicked() {
        FabMenu()
        markerLatList.clear()
        markerLongList.clear()
        markerTitleList.clear()
        markerSnippetList.clear()
        val query = BtQuery()
        query.sql.text = "SELECT\n"
        query.sql.Add("REC_LOCATION\n")
        query.sql.Add(",CRM_NO")
        query.sql.Add(",IFNULL(KISI_ADI, '') AS KISI_ADI\n")
        query.sql.Add(",IFNULL(KISI_SOYADI, '') AS KISI_SOYADI\n")
        query.sql.Add("FROM TBLCRM_KAYIT A\n")
        query.sql.Add("WHERE IFNULL(CRM_NO, '') <> ''\n")
        // The owner, province and district filters apply as in the list queries, but the country
        // filter is not part of this query. On the agenda or notes tab neither branch adds
        // conditions, so every CRM record that has a location is collected.
        if (activeList == 0) {
            if (adayPlAitKayitF == "E") query.sql.Add(" AND TEMSILCI_KODU = '" + plasiyerKodu + "'\n")
            if (adayIlF.length > 0) query.sql.Add(" AND ADRES_IL = '" + sqlMetin(adayIlF) + "'\n")
            if (adayIlceF.length > 0) query.sql.Add(" AND ADRES_ILCE = '" + sqlMetin(adayIlceF) + "'\n")
            query.sql.Add(" AND IFNULL(CARI_KODU, '') = ''\n")
        } else if (activeList == 1) {
            if (musteriPlAitKayitF == "E") query.sql.Add(" AND TEMSILCI_KODU = '" + plasiyerKodu + "'\n")
            if (musteriIlF.length > 0) query.sql.Add(" AND ADRES_IL = '" + sqlMetin(musteriIlF) + "'\n")
            if (musteriIlceF.length > 0) query.sql.Add(" AND ADRES_ILCE = '" + sqlMetin(musteriIlceF) + "'\n")
            query.sql.Add(" AND IFNULL(CARI_KODU, '') <> ''\n")
        }
        query.sql.Add("ORDER BY KISI_ADI ")
        query.Open()
        if (query.Found()) {
            query.First()
            for (i in 0 until query.RecordCount()) {
                if (query.FieldByName("REC_LOCATION").AsString().length > 0) {
                    // The location text is split twice, once for each coordinate: index 0 is
                    // latitude and index 1 is longitude. The title is the first and last name
                    // joined by a space.
                    markerLatList.add(BtDelimitter(query.FieldByName("REC_LOCATION").AsString(), ';')[0].toDouble())
                    markerLongList.add(BtDelimitter(query.FieldByName("REC_LOCATION").AsString(), ';')[1].toDouble())
                    markerTitleList.add(query.FieldByName("KISI_ADI").AsString() + " " + query.FieldByName("KISI_SOYADI").AsString())
                    markerSnippetList.add(query.FieldByName("CRM_NO").AsString())
                }
                query.Next()
            }
        }
        query.Close()
        // CRMMap reads the marker lists only when the map becomes ready, so they have to be filled
        // before this call.
        CRMMap()
    }

    // Closes the menu and opens CRMMusteri for a new record. The active list reloads in onResume
    // when the user comes back.
    fun YeniKayitClicked() {
        FabMenu()
        val intent = Intent(appContext, CRMMusteri::class.java)
        startActivity(intent)
    }

    // Tints the bar's icons and labels with the active tab's color. Any value outside 0 to 3 falls
    // back to colorPrimary, and both properties use the same choice.
    fun ChangeBarColor() {
        crm_nav.itemIconTintList = ColorStateList.valueOf( when(activeList){0-> ContextCompat.getColor(appContext!!, R.color.adday_color) 1-> ContextCompat.getColor(appContext!!, R.color.musteri_color) 2-> ContextCompat.getColor(appContext!!, R.color.ajanda_color) 3-> ContextCompat.getColor(appContext!!, R.color.not_color)else->ContextCompat.getColor(appContext!!, R.color.colorPrimary)})
        crm_nav.itemTextColor = ColorStateList.valueOf( when(activeList){0-> ContextCompat.getColor(appContext!!, R.color.adday_color) 1-> ContextCompat.getColor(appContext!!, R.color.musteri_color) 2-> ContextCompat.getColor(appContext!!, R.color.ajanda_color) 3-> ContextCompat.getColor(appContext!!, R.color.not_color)else->ContextCompat.getColor(appContext!!, R.color.colorPrimary)})
    }

    // Fades the three menu buttons and their labels on a background thread that posts one UI
    // update about every 10 ms. acKapa true opens the menu: opacity 0 to 3 gives alpha 0, 0.25,
    // 0.5 and 0.75, so the views end at 0.75. The default false closes it: opacity 0 to 4 gives 1,
    // 0.75, 0.5, 0.25 and 0, and the last step sets every view GONE. Every action calls FabMenu()
    // first, so the menu closes.
    fun FabMenu(acKapa: Boolean = false) {
        var opacity = 0
        if (acKapa) {
            Thread(Runnable {
                while (opacity < 4) {
                    (appContext as BtAltForm).runOnUiThread {
                        // View properties have to change on the UI thread, so each step is posted
                        // through the activity that appContext refers to.
                        fabCRMYeniKayit.alpha = (0.25 * opacity).toFloat()
                        tvCRMYeniKayit.alpha = (0.25 * opacity).toFloat()
                        // Visibility follows alpha: any value above 0 makes the view visible and
                        // exactly 0 makes it gone. On the first opening step, at alpha 0, the
                        // views are therefore hidden before they fade in.
                        if (tvCRMYeniKayit.alpha > 0)
                            tvCRMYeniKayit.visibility = View.VISIBLE
                        else
                            tvCRMYeniKayit.visibility = View.GONE

                        fabCRMM.alpha = (0.25 * opacity).toFloat()
                        tvCRMM.alpha = (0.25 * opacity).toFloat()
                        if (tvCRMM.alpha > 0)
                            tvCRMM.visibility = View.VISIBLE
                        else
                            tvCRMM.visibility = View.GONE

                        fabCRMF.alpha = (0.25 * opacity).toFloat()
                        tvCRMF.alpha = (0.25 * opacity).toFloat()
                        if (tvCRMF.alpha > 0)
                            tvCRMF.visibility = View.VISIBLE
                        else
                            tvCRMF.visibility = View.GONE

                        if (tvCRMYeniKayit.alpha > 0) {
                            fabCRMYeniKayit.visibility = View.VISIBLE
                            tvCRMYeniKayit.visibility = View.VISIBLE
                        } else {
                            fabCRMYeniKayit.visibility = View.GONE
                            tvCRMYeniKayit.visibility = View.GONE
                        }

                        if (tvCRMM.alpha > 0) {
                            fabCRMM.visibility = View.VISIBLE
                            tvCRMM.visibility = View.VISIBLE
                        } else {
                            fabCRMM.visibility = View.GONE
                            tvCRMM.visibility = View.GONE
                        }

                        if (tvCRMF.alpha > 0) {
                            fabCRMF.visibility = View.VISIBLE
                            tvCRMF.visibility = View.VISIBLE
                        } else {
                            fabCRMF.visibility = View.GONE
                            tvCRMF.visibility = View.GONE
                        }

                    }
                    // The sleep paces the steps. opacity is incremented on the worker thread after
                    // each post.
                    Thread.sleep(10)
                    opacity++
                }
            }).start()
        } else {
            Thread(Runnable {
                // Runs five steps so that the last one reaches alpha 0 and removes the buttons and
                // labels from the layout.
                while (opacity < 5) {
                    (appContext as BtAltForm).runOnUiThread {
                        fabCRMYeniKayit.alpha = (1 - (0.25 * opacity)).toFloat()
                        tvCRMYeniKayit.alpha = (1 - (0.25 * opacity)).toFloat()
                        if (tvCRMYeniKayit.alpha > 0) {
                            fabCRMYeniKayit.visibility = View.VISIBLE
                            tvCRMYeniKayit.visibility = View.VISIBLE
                        } else {
                            fabCRMYeniKayit.visibility = View.GONE
                            tvCRMYeniKayit.visibility = View.GONE
                        }

                        fabCRMM.alpha = (1 - (0.25 * opacity)).toFloat()
                        tvCRMM.alpha = (1 - (0.25 * opacity)).toFloat()
                        if (tvCRMM.alpha > 0) {
                            fabCRMM.visibility = View.VISIBLE
                            tvCRMM.visibility = View.VISIBLE
                        } else {
                            fabCRMM.visibility = View.GONE
                            tvCRMM.visibility = View.GONE
                        }

                        fabCRMF.alpha = (1 - (0.25 * opacity)).toFloat()
                        tvCRMF.alpha = (1 - (0.25 * opacity)).toFloat()
                        if (tvCRMF.alpha > 0) {
                            fabCRMF.visibility = View.VISIBLE
                            tvCRMF.visibility = View.VISIBLE
                        } else {
                            fabCRMF.visibility = View.GONE
                            tvCRMF.visibility = View.GONE
                        }
                    }
                    Thread.sleep(10)
                    opacity++
                }
            }).start()
        }
    }

    // Reloads the candidate tab: records that have a CRM number and no CARI_KODU, sorted by first
    // name. For each record, SON_ZIYARET is the most recent process of type 1 (by highest REC_NO)
    // by the record's own representative. ZIYARET is the most recent such process by anyone else,
    // and ZIYARET_PLASIYER is that person's name from TBLPLASIYERSB. Each date is built from the
    // first 10 characters of the stored date, then 'T', then the time.
    fun AdayListeYenile() {
        adayVeriler.clear()
        val query = BtQuery()
        query.sql.text = "SELECT\n"
        query.sql.Add("CRM_NO\n")
        query.sql.Add(",IFNULL(KISI_ADI, '') AS KISI_ADI\n")
        query.sql.Add(",IFNULL(KISI_SOYADI, '') AS KISI_SOYADI\n")
        query.sql.Add(",IFNULL((SELECT SUBSTR(SUREC_BAS_TARIH, 1, 10) || 'T' || SUREC_BAS_SAAT FROM TBLCRM_SUREC WHERE SUREC_TIPI = 1 AND SUREC_SORUMLU_SICILNO = A.TEMSILCI_KODU AND CRM_NO = A.CRM_NO ORDER BY REC_NO DESC LIMIT 1), '') AS SON_ZIYARET\n")
        query.sql.Add(",IFNULL((SELECT SUBSTR(SUREC_BAS_TARIH, 1, 10) || 'T' || SUREC_BAS_SAAT FROM TBLCRM_SUREC WHERE SUREC_TIPI = 1 AND SUREC_SORUMLU_SICILNO <> A.TEMSILCI_KODU AND CRM_NO = A.CRM_NO ORDER BY REC_NO DESC LIMIT 1), '') AS ZIYARET\n")
        query.sql.Add(",IFNULL((SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE (SELECT SUREC_SORUMLU_SICILNO FROM TBLCRM_SUREC B WHERE SUREC_TIPI = 1 AND SUREC_SORUMLU_SICILNO <> A.TEMSILCI_KODU AND CRM_NO = A.CRM_NO ORDER BY REC_NO DESC LIMIT 1) = PLASIYER_KODU), '') AS ZIYARET_PLASIYER\n")
        query.sql.Add("FROM TBLCRM_KAYIT A\n")
        query.sql.Add("WHERE IFNULL(CRM_NO, '') <> ''\n")
        // Each optional filter appends one condition. Text values go through sqlMetin, so a name
        // containing a quote stays inside its literal.
        if (adayPlAitKayitF == "E") query.sql.Add(" AND TEMSILCI_KODU = '" + plasiyerKodu + "'\n")
        if (adayIlF.length > 0) query.sql.Add(" AND ADRES_IL = '" + sqlMetin(adayIlF) + "'\n")
        if (adayIlceF.length > 0) query.sql.Add(" AND ADRES_ILCE = '" + sqlMetin(adayIlceF) + "'\n")
        if (adayUlkeF.length > 0) query.sql.Add(" AND ADRES_ULKE = '" + sqlMetin(adayUlkeF) + "'")
        query.sql.Add(" AND IFNULL(CARI_KODU, '') = ''\n")
        query.sql.Add("ORDER BY KISI_ADI ")
        query.Open()
        if (query.Found()) {
            query.First()
            for (i in 0 until query.RecordCount()) {
                val aday = TCRMMusteriAday()
                aday.crmNo = query.FieldByName("CRM_NO").AsString()
                aday.musteriAd = query.FieldByName("KISI_ADI").AsString()
                aday.musteriSoyad = query.FieldByName("KISI_SOYADI").AsString()
                // TarihSaatDuzenle is applied to the combined text, and a result that SQLDefTar
                // accepts is shown as blank. It runs twice per field, once for the test and once
                // for the value.
                aday.sonZiyaret = if (SQLDefTar(TarihSaatDuzenle(query.FieldByName("SON_ZIYARET").AsString()))) "" else TarihSaatDuzenle(query.FieldByName("SON_ZIYARET").AsString())
                aday.ziyaret = if (SQLDefTar(TarihSaatDuzenle(query.FieldByName("ZIYARET").AsString()))) "" else TarihSaatDuzenle(query.FieldByName("ZIYARET").AsString())
                aday.ziyaretPlAd = query.FieldByName("ZIYARET_PLASIYER").AsString()
                // Marks the row as a candidate. The row tap passes this flag on under AdayMusteri.
                aday.aday = true
                adayVeriler.add(aday)
                query.Next()
            }
        }
        query.Close()
        // Shows the "no records" label only when the result is empty. INVISIBLE keeps the label's
        // space in the layout.
        lblKayitBulunamadi.visibility = if (adayVeriler.size > 0) View.INVISIBLE else View.VISIBLE
        adayAdapter = CRMMusteriAdayAdapter(appContext as Activity, adayVeriler)
        lvCRM.adapter = adayAdapter
    }

    // Uses the same query and row mapping as AdayListeYenile, except that CARI_KODU must be set,
    // which is what separates customers from candidates. Rows get aday = false.
    fun MusteriListeYenile() {
        musteriVeriler.clear()
        val query = BtQuery()
        query.sql.text = "SELECT\n"
        query.sql.Add("CRM_NO\n")
        query.sql.Add(",IFNULL(KISI_ADI, '') AS KISI_ADI\n")
        query.sql.Add(",IFNULL(KISI_SOYADI, '') AS KISI_SOYADI\n")
        query.sql.Add(",IFNULL((SELECT SUBSTR(SUREC_BAS_TARIH, 1, 10) || 'T' || SUREC_BAS_SAAT FROM TBLCRM_SUREC WHERE SUREC_TIPI = 1 AND SUREC_SORUMLU_SICILNO = A.TEMSILCI_KODU AND CRM_NO = A.CRM_NO ORDER BY REC_NO DESC LIMIT 1), '') AS SON_ZIYARET\n")
        query.sql.Add(",IFNULL((SELECT SUBSTR(SUREC_BAS_TARIH, 1, 10) || 'T' || SUREC_BAS_SAAT FROM TBLCRM_SUREC WHERE SUREC_TIPI = 1 AND SUREC_SORUMLU_SICILNO <> A.TEMSILCI_KODU AND CRM_NO = A.CRM_NO ORDER BY REC_NO DESC LIMIT 1), '') AS ZIYARET\n")
        query.sql.Add(",IFNULL((SELECT PLASIYER_ADI FROM TBLPLASIYERSB WHERE (SELECT SUREC_SORUMLU_SICILNO FROM TBLCRM_SUREC B WHERE SUREC_TIPI = 1 AND SUREC_SORUMLU_SICILNO <> A.TEMSILCI_KODU AND CRM_NO = A.CRM_NO ORDER BY REC_NO DESC LIMIT 1) = PLASIYER_KODU), '') AS ZIYARET_PLASIYER\n")
        query.sql.Add("FROM TBLCRM_KAYIT A\n")
        query.sql.Add("WHERE IFNULL(CRM_NO, '') <> ''\n")
        if (musteriPlAitKayitF == "E") query.sql.Add(" AND TEMSILCI_KODU = '" + plasiyerKodu + "'\n")
        if (musteriIlF.length > 0) query.sql.Add(" AND ADRES_IL = '" + sqlMetin(musteriIlF) + "'\n")
        if (musteriIlceF.length > 0) query.sql.Add(" AND ADRES_ILCE = '" + sqlMetin(musteriIlceF) + "'\n")
        if (musteriUlkeF.length > 0) query.sql.Add(" AND ADRES_ULKE = '" + sqlMetin(musteriUlkeF) + "'")
        query.sql.Add(" AND IFNULL(CARI_KODU, '') <> ''\n")
        query.sql.Add("ORDER BY KISI_ADI ")
        query.Open()
        if (query.Found()) {
            query.First()
            for (i in 0 until query.RecordCount()) {
                val aday = TCRMMusteriAday()
                aday.crmNo = query.FieldByName("CRM_NO").AsString()
                aday.musteriAd = query.FieldByName("KISI_ADI").AsString()
                aday.musteriSoyad = query.FieldByName("KISI_SOYADI").AsString()
                aday.sonZiyaret = if (SQLDefTar(TarihSaatDuzenle(query.FieldByName("SON_ZIYARET").AsString()))) "" else TarihSaatDuzenle(query.FieldByName("SON_ZIYARET").AsString())
                aday.ziyaret = if (SQLDefTar(TarihSaatDuzenle(query.FieldByName("ZIYARET").AsString()))) "" else TarihSaatDuzenle(query.FieldByName("ZIYARET").AsString())
                aday.ziyaretPlAd = query.FieldByName("ZIYARET_PLASIYER").AsString()
                aday.aday = false
                musteriVeriler.add(aday)
                query.Next()
            }
        }
        query.Close()
        lblKayitBulunamadi.visibility = if (musteriVeriler.size > 0) View.INVISIBLE else View.VISIBLE
        musteriAdapter = CRMMusteriAdayAdapter(appContext as Activity, musteriVeriler)
        lvCRM.adapter = musteriAdapter
    }

    // Reloads the agenda: processes of type 99 joined to their CRM record, skipping those whose
    // REC_WFOKNUM is 1, with null counted as 0. There is no ORDER BY, so rows come in whatever
    // order the database returns them. surecTipi is shown as the type code, " = ", and the type's
    // name from TBLCRM_SRCSB.
    fun AjandaListeYenile() {
        ajandaVeriler.clear()
        val query = BtQuery()
        query.sql.text = "SELECT\n"
        query.sql.Add("SUREC.REC_NO\n")
        query.sql.Add(",SUREC.SUREC_SORUMLU_SICILNO\n")
        query.sql.Add(",SUREC.CRM_NO\n")
        query.sql.Add(",IFNULL(KAYIT.KISI_ADI, '') AS KISI_ADI\n")
        query.sql.Add(",IFNULL(KAYIT.KISI_SOYADI, '') AS KISI_SOYADI\n")
        query.sql.Add(",IFNULL(SUREC.SUREC_ACIKLAMA, '') AS SUREC_ACIKLAMA\n")
        query.sql.Add(",IFNULL(SUBSTR(SUREC.SUREC_BAS_TARIH, 1, 10) || 'T' || SUREC.SUREC_BAS_SAAT, '') AS TARIH_SAAT\n")
        query.sql.Add(",IFNULL(SUREC.SUREC_TIPI, '') AS SUREC_TIPI\n")
        query.sql.Add(",IFNULL((SELECT SUREC_ADI FROM TBLCRM_SRCSB WHERE SUREC_TIPI = SUREC.SUREC_TIPI), '') AS SUREC_ADI\n")
        // ADAY is 0 when the record has no CARI_KODU, and the mapping below turns 0 into aday =
        // true. A record without an account code therefore counts as a candidate, matching the
        // candidate list's condition.
        query.sql.Add(",CASE IFNULL(KAYIT.CARI_KODU, '') WHEN '' THEN 0 ELSE 1 END AS ADAY\n")
        query.sql.Add("FROM TBLCRM_SUREC SUREC, TBLCRM_KAYIT KAYIT\n")
        query.sql.Add("WHERE SUREC.CRM_NO = KAYIT.CRM_NO\n")
        query.sql.Add(" AND SUREC.SUREC_TIPI = 99\n")
        query.sql.Add(" AND IFNULL(SUREC.REC_WFOKNUM, 0) <> 1\n")
        // "E" adds two conditions, so a row must belong to the user both as the record's
        // representative and as the process owner. With "H" neither condition applies, and
        // kayitBanaAit tells the rows apart.
        if (ajandaPlAitF == "E") query.sql.Add("AND KAYIT.TEMSILCI_KODU = '" + plasiyerKodu + "'\n")
        if (ajandaPlAitF == "E") query.sql.Add("AND SUREC.SUREC_SORUMLU_SICILNO = '" + plasiyerKodu + "'\n")
        // With both dates set, BETWEEN includes both ends. With only a start date, the match is
        // strictly after it on SUREC_BAS_TARIH. With only an end date, SUREC_BIT_TARIH must be
        // strictly before it. All are text comparisons; the filter dates are kept in the stored form (yerelTarih).
        if (!ajandaBasTarF.isEmpty() || !ajandaBitTarF.isEmpty()) {
            if (ajandaBasTarF.isNotEmpty() && ajandaBitTarF.isNotEmpty()) query.sql.Add(" AND SUREC_BAS_TARIH BETWEEN '" + sqlMetin(ajandaBasTarF) + "' AND '" + sqlMetin(ajandaBitTarF) + "'")
            else if (ajandaBasTarF.isNotEmpty()) query.sql.Add(" AND SUREC_BAS_TARIH > '" + sqlMetin(ajandaBasTarF) + "'")
            else if (ajandaBitTarF.isNotEmpty()) query.sql.Add(" AND SUREC_BIT_TARIH < '" + sqlMetin(ajandaBitTarF) + "'")
        }
        query.Open()
        if (query.Found()) {
            query.First()
            for (i in 0 until query.RecordCount()) {
                val ajanda = TCRMAjanda()
                ajanda.crmNo = query.FieldByName("CRM_NO").AsString()
                ajanda.musteriAd = query.FieldByName("KISI_ADI").AsString()
                ajanda.musteriSoyad = query.FieldByName("KISI_SOYADI").AsString()
                ajanda.aciklama = query.FieldByName("SUREC_ACIKLAMA").AsString()
                ajanda.tarihSaat = if (SQLDefTar(TarihSaatDuzenle(query.FieldByName("TARIH_SAAT").AsString()))) "" else TarihSaatDuzenle(query.FieldByName("TARIH_SAAT").AsString())
                ajanda.surecTipi = query.FieldByName("SUREC_TIPI").AsString() + " = " + query.FieldByName("SUREC_ADI").AsString()
                ajanda.aday = query.FieldByName("ADAY").AsString().equals("0");
                // Compares only the process's responsible person with plasiyerKodu, regardless of
                // the ownership filter.
                ajanda.kayitBanaAit=query.FieldByName("SUREC_SORUMLU_SICILNO").AsString().equals(plasiyerKodu)
                ajanda.recNo = query.FieldByName("REC_NO").AsInteger()
                ajandaVeriler.add(ajanda)
                query.Next()
            }
        }
        query.Close()
        lblKayitBulunamadi.visibility = if (ajandaVeriler.size > 0) View.INVISIBLE else View.VISIBLE
        // The new adapter gets a listener for the visit-note action. After the message is
        // confirmed, the item's CRM number and REC_NO are stored under ZiyaretNoCrmNo and
        // ZiyaretNoRecNo before CRMZiyaretNotu starts.
        this.ajandaAdapter = CRMAjandaAdapter(appContext as Activity, ajandaVeriler)
        this.ajandaAdapter?.setOnAjandaAdapterListener(object : onAjandaAdapterListener {
            override fun ZiyaretNotuClick(view: View, item: TCRMAjanda) {
                BtMes("Ziyaret Notu Ekleme ekranına yönlendiriliyor...", null, null, object : BtMesEventListener {
                    override fun BtMesTamamClick() {
                        VeriKaydetString(item.crmNo, "ZiyaretNoCrmNo")
                        VeriKaydetString(item.recNo.toString(), "ZiyaretNoRecNo")
                        val intent = Intent(appContext, CRMZiyaretNotu::class.java)
                        startActivity(intent)
                    }
                })
            }
        })
        lvCRM.adapter = this.ajandaAdapter
    }

    // Reloads notes the same way as the agenda, from TBLCRM_NOT joined to the CRM record, skipping
    // notes whose REC_WFOKNUM is 1. No ORDER BY is applied.
    fun NotListeYenile() {
        notVeriler.clear()
        val query = BtQuery()
        query.sql.text = "SELECT\n"
        query.sql.Add("CRMNOT.REC_NO\n")
        query.sql.Add(",CRMNOT.NOT_SORUMLU_SICILNO\n")
        query.sql.Add(",CRMNOT.CRM_NO\n")
        query.sql.Add(",IFNULL(KAYIT.KISI_ADI, '') AS KISI_ADI\n")
        query.sql.Add(",IFNULL(KAYIT.KISI_SOYADI, '') AS KISI_SOYADI\n")
        query.sql.Add(",IFNULL(CRMNOT.CRM_NOT, '') AS CRM_NOT\n")
        query.sql.Add(",IFNULL(SUBSTR(CRMNOT.NOT_TARIH, 1, 10) || 'T' || CRMNOT.NOT_SAAT, '') AS TARIH_SAAT\n")
        query.sql.Add(",CASE IFNULL(KAYIT.CARI_KODU, '') WHEN '' THEN 0 ELSE 1 END AS ADAY\n")
        query.sql.Add("FROM TBLCRM_NOT CRMNOT, TBLCRM_KAYIT KAYIT\n")
        query.sql.Add("WHERE CRMNOT.CRM_NO = KAYIT.CRM_NO\n")
        query.sql.Add(" AND IFNULL(CRMNOT.REC_WFOKNUM, 0) <> 1\n")
        if (notPlAitF == "E") query.sql.Add("AND KAYIT.TEMSILCI_KODU = '" + plasiyerKodu + "'\n")
        if (notPlAitF == "E") query.sql.Add("AND CRMNOT.NOT_SORUMLU_SICILNO = '" + plasiyerKodu + "'\n")
        // Follows the same rules as the agenda date filter, except that every case compares
        // NOT_TARIH, including the case with only an end date.
        if (!notBasTarF.isEmpty() || !notBitTarF.isEmpty()) {
            if (notBasTarF.isNotEmpty() && notBitTarF.isNotEmpty()) query.sql.Add(" AND NOT_TARIH BETWEEN '" + sqlMetin(notBasTarF) + "' AND '" + sqlMetin(notBitTarF) + "'")
            else if (notBasTarF.isNotEmpty()) query.sql.Add(" AND NOT_TARIH > '" + sqlMetin(notBasTarF) + "'")
            else if (notBitTarF.isNotEmpty()) query.sql.Add(" AND NOT_TARIH < '" + sqlMetin(notBitTarF) + "'")
        }
        query.Open()
        if (query.Found()) {
            query.First()
            for (i in 0 until query.RecordCount()) {
                val not = TCRMNot()
                not.crmNo = query.FieldByName("CRM_NO").AsString()
                not.musteriAd = query.FieldByName("KISI_ADI").AsString()
                not.musteriSoyad = query.FieldByName("KISI_SOYADI").AsString()
                not.crmNot = query.FieldByName("CRM_NOT").AsString()
                not.tarihSaat = if (SQLDefTar(TarihSaatDuzenle(query.FieldByName("TARIH_SAAT").AsString()))) "" else TarihSaatDuzenle(query.FieldByName("TARIH_SAAT").AsString())
                not.aday = query.FieldByName("ADAY").AsString().equals("0");
                not.kayitBanaAit=query.FieldByName("NOT_SORUMLU_SICILNO").AsString().equals(plasiyerKodu)
                not.recNo = query.FieldByName("REC_NO").AsInteger()
                notVeriler.add(not)
                query.Next()
            }
        }
        query.Close()
        lblKayitBulunamadi.visibility = if (notVeriler.size > 0) View.INVISIBLE else View.VISIBLE
        notAdapter = CRMNotAdapter(appContext as Activity, notVeriler)
        // Uses the same visit-note flow as the agenda and the same keys. CRMZiyaretNotu therefore
        // receives a note's REC_NO from this tab and a process's REC_NO from the agenda.
        notAdapter?.setOnNotAdapterListener(object : onNotAdapterListener {
            override fun ZiyaretNotuClick(view: View, item: TCRMNot) {
                BtMes("Ziyaret Notu Ekleme ekranına yönlendiriliyor...", null, null, object : BtMesEventListener {
                    override fun BtMesTamamClick() {
                        VeriKaydetString(item.crmNo, "ZiyaretNoCrmNo")
                        VeriKaydetString(item.recNo.toString(), "ZiyaretNoRecNo")
                        val intent = Intent(appContext, CRMZiyaretNotu::class.java)
                        startActivity(intent)
                    }
                })
            }
        })
        lvCRM.adapter = notAdapter
    }

    // Opens the map dialog with the markers MapClicked collected. From API level M onward, the
    // fine location permission is checked at run time and the crm_map layout is used. Below that,
    // the GPS provider must be on and the harita layout is used. Both paths draw the map the same
    // way once it is ready.
    fun CRMMap() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the permission, this call only requests it with request code 0 and shows no
            // map.
            if ((appContext as Activity).checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val builder = AlertDialog.Builder(appContext)
                // The view is inflated only on the first call and then kept in viewMap. Both
                // branches share mapInflater, so later calls reuse whichever layout came first.
                if (mapInflater == null) {
                    mapInflater = (appContext as BtAltForm).layoutInflater
                    viewMap = mapInflater!!.inflate(R.layout.crm_map, null)
                }
                val dialog = builder.create()
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // A view can have only one parent, so the cached view is detached from the
                // previous dialog before it is attached to this one.
                if (viewMap!!.parent != null)
                    (viewMap!!.parent as ViewGroup).removeView(viewMap)
                dialog.setView(viewMap)
                // The fragment with id map is looked up in this activity's fragment manager.
                // getMapAsync reports to appContext as an OnMapReadyCallback, and the drawing
                // happens in the MapReady listener registered next.
                val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                mapFragment.getMapAsync(appContext as OnMapReadyCallback)
                setBtAltFormEventListener(object : BtAltFormEventListener {
                    override fun MapReady(googleMap: GoogleMap?) {
                        if (googleMap != null) {
                            // Turns on the my-location layer and centers the camera on
                            // lastKnownLocation at zoom 10. It then adds a marker for each
                            // collected point whose CalculationByDistance from that location is
                            // below 100. Any exception inside, whether from reading the location
                            // or from adding a marker, is printed and stops the remaining markers.
                            googleMap.setMyLocationEnabled(true)
                            try {
                                val location = lastKnownLocation
                                val locations = LatLng(location.latitude, location.longitude)
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locations, 10f));
                                if (markerLatList.size > 0) {
                                    for (i in 0 until markerLatList.size) {
                                        val latLng = LatLng(markerLatList[i], markerLongList[i])
                                        if (CalculationByDistance(locations, latLng) < 100) {
                                            googleMap.addMarker(MarkerOptions().position(latLng).title(markerTitleList[i]).snippet(markerSnippetList[i]))
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
                dialog.show()
            } else {
                (appContext as Activity).requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
            }
        } else {
            // Below API level M, permissions are granted at install time, so only the GPS provider
            // is checked.
            val manager: LocationManager = (appContext as Activity).getSystemService(Context.LOCATION_SERVICE) as LocationManager
            try {
                // With GPS off, Sor asks whether to open the location settings. Only
                // BtMesEvetClick opens them, and this call shows no map.
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    val mListener = object : BtMesEventListener {
                        override fun BtMesEvetClick() {
                            (appContext as Activity).startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                    }
                    Sor(null, (appContext as Activity).getString(R.string.GPS_Kapali_Hata_Ayarlar_Yonlendirme), null, mListener)
                } else {
                    // Same dialog setup as the other branch, except that the fragment manager is
                    // taken from appContext rather than from this activity.
                    val builder = AlertDialog.Builder(appContext)
                    if (mapInflater == null) {
                        mapInflater = (appContext as BtAltForm).layoutInflater
                        viewMap = mapInflater!!.inflate(R.layout.harita, null)
                    }
                    val dialog = builder.create()
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    if (viewMap!!.parent != null)
                        (viewMap!!.parent as ViewGroup).removeView(viewMap)
                    dialog.setView(viewMap)
                    val mapFragment = (appContext as BtAltForm).supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                    mapFragment.getMapAsync(appContext as OnMapReadyCallback)
                    setBtAltFormEventListener(object : BtAltFormEventListener {
                        override fun MapReady(googleMap: GoogleMap?) {
                            if (googleMap != null) {
                                googleMap.setMyLocationEnabled(true)
                                try {
                                    val location = lastKnownLocation
                                    val locations = LatLng(location.latitude, location.longitude)
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locations, 10f));
                                    if (markerLatList.size > 0) {
                                        for (i in 0 until markerLatList.size) {
                                            val latLng = LatLng(markerLatList[i], markerLongList[i])
                                            if (CalculationByDistance(locations, latLng) < 100) {
                                                googleMap.addMarker(MarkerOptions().position(latLng).title(markerTitleList[i]).snippet(markerSnippetList[i]))
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    })
                    dialog.show()
                }
            } catch (ex: Exception) {
                // Any exception from the provider check or the dialog setup is shown as text in a
                // message. ProgressStop then runs in every case on this path.
                BtMes(ex.toString(), null, null, object : BtMesEventListener {})
            } finally {
                ProgressStop()
            }
        }
    }

    // Reloads the active tab every time the screen returns to the foreground, so the list reflects
    // the database after the user comes back from the screens opened here.
    override fun onResume() {
        super.onResume()
        when (activeList) {
            0 -> AdayListeYenile()
            1 -> MusteriListeYenile()
            2 -> AjandaListeYenile()
            3 -> NotListeYenile()
        }
    }
}
