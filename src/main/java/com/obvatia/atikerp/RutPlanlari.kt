/*
 * Shows a salesperson's route plans in a grid, lets the user filter them by customer, status and
 * date range, and lets them approve a pending plan with a typed explanation and the device
 * location. onCreate does all the setup. It first stops when there is no salesperson code. It then
 * loads the grid and attaches three handlers: the customer code exit fills in the customer name,
 * the report button rebuilds the grid query from the filters, and a grid double-click runs the
 * approval. Approval reads the plan's DURUM through the web service, checks location permission
 * and GPS, and for status "0" writes an UPDATE and reloads the grid.
 */
package com.obvatia.atikerp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.Libs.DoCariRehber
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.MesType
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.lastKnownLocation

import kotlinx.android.synthetic.main.activity_rut_planlari.*

import java.util.ArrayList

class RutPlanlari : BtAltForm() {

    /**
     * Starts as the last known location when the form is created and is refreshed again just
     * before an approval is written.
     */
    var xLocation: Location = lastKnownLocation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rut_planlari)
        setCl(clRutPlanlari)
        title = "Rut Planları"
        lblBilgi.text = GirisBilgi()

        // Without a salesperson code, the OK button of the message finishes the form, and the
        // return skips all grid and handler setup.
        if (appInfo.UserSettings.Rec_PLASIYER_KODU.length == 0){
            BtMes("Tanımlı Plasiyer Kodu Bulunamadı...", mListener = object : BtMesEventListener{
                override fun BtMesTamamClick() {
                    finish()
                }
            })
            return
        }

        DoCariRehber(BtnCARI_KODURehber, true)

        // The initial list holds every plan of the logged-in salesperson, joined to the customer
        // table through CARI_KODU_RECID and sorted by date.
        GrdRutPlanlari.BtSQL.text = "SELECT PLAN_KODU, TARIH, CARI_KODU, CARI_ADI, ACIKLAMA, DURUM, TBLPLASIYERRUTPLANLAMA.REC_NO AS KAYIT_NO FROM " +
                "TBLPLASIYERRUTPLANLAMA, TBLCARISB WHERE " +
                "TBLCARISB.REC_NO = TBLPLASIYERRUTPLANLAMA.CARI_KODU_RECID AND " +
                "PLASIYER_KODU = '" + appInfo.UserSettings.Rec_PLASIYER_KODU + "' ORDER BY TARIH"
        GrdRutPlanlari.lblKayitAdet = lblKayitAdet
        GrdRutPlanlari.redKosulField = "DURUM"
        GrdRutPlanlari.redKosulDeger= "<1"
        // DURUM and KAYIT_NO are fetched but their column headers are hidden; the handlers below
        // still use both values.
        val xList = ArrayList<String>()
        xList.add("DURUM")
        xList.add("KAYIT_NO")
        GrdRutPlanlari.baslikInvisibleList = xList
        GrdRutPlanlari.Open()

        CARI_KODU.btEditEventListener = object : BtEditEventListener{
            override fun BtExit() {
                CARI_ADI.Clear()
                // CARI_ADI is cleared first, so an empty or unknown code leaves the name blank.
                if (CARI_KODU.NotIsNull())
                {
                    val xTmp = BtQuery()
                    xTmp.SQL.text = "SELECT CARI_ADI FROM TBLCARISB WHERE CARI_KODU = " + CARI_KODU.SQLText()
                    xTmp.Open()
                    if (xTmp.Found()){
                        CARI_ADI.SetText(xTmp.FieldByName("CARI_ADI").AsString())
                    }
                }
            }
        }

        BtnRapor.bitekBtEventListener = object : BitekBtEventListener{
            override fun BtAfterClick() {
                // Runs the exit handler by hand so CARI_ADI matches the code currently typed
                // before the report is built.
                CARI_KODU.btEditEventListener?.BtExit()
                // Same join as the initial query plus REC_LOCATION, but with no ORDER BY; filters
                // are appended first and the ordering last.
                GrdRutPlanlari.BtSQL.text = "SELECT PLAN_KODU, TARIH, CARI_KODU, CARI_ADI, ACIKLAMA, REC_LOCATION, DURUM, TBLPLASIYERRUTPLANLAMA.REC_NO AS KAYIT_NO FROM " +
                        "TBLPLASIYERRUTPLANLAMA, TBLCARISB WHERE " +
                        "TBLCARISB.REC_NO = TBLPLASIYERRUTPLANLAMA.CARI_KODU_RECID AND " +
                        "PLASIYER_KODU = '" + appInfo.UserSettings.Rec_PLASIYER_KODU + "'"
                System.out.println("tester -----" + appInfo.UserSettings.Rec_PLASIYER_KODU)
                if (CARI_KODU.NotIsNull()) GrdRutPlanlari.BtSQL.Add(" AND TBLCARISB.CARI_KODU = " + CARI_KODU.SQLText())
                // A status value of "2" adds no DURUM condition, and any other value filters on
                // it.
                if (DURUM.BtDataText() != "2") GrdRutPlanlari.BtSQL.Add(" AND TBLPLASIYERRUTPLANLAMA.DURUM = " + DURUM.SQLText())
                // Date example: with only BAS_TARIH set the query gains "AND TARIH >= start"; with
                // both set it gains a BETWEEN over the two dates.
                if (BAS_TARIH.NotIsNull() || BIT_TARIH.NotIsNull())
                {
                    if (BAS_TARIH.NotIsNull()&&BIT_TARIH.NotIsNull()) GrdRutPlanlari.BtSQL.Add(" AND TARIH BETWEEN " + BAS_TARIH.SQLText() + " AND " + BIT_TARIH.SQLText())
                    else if (BAS_TARIH.NotIsNull()) GrdRutPlanlari.BtSQL.Add(" AND TARIH >= " + BAS_TARIH.SQLText())
                    else if (BIT_TARIH.NotIsNull()) GrdRutPlanlari.BtSQL.Add(" AND TARIH <= " + BIT_TARIH.SQLText())
                }
                GrdRutPlanlari.BtSQL.Add("ORDER BY TARIH")
                // The grid is cleared and reopened with the new SQL, and the panel is closed
                // afterwards.
                GrdRutPlanlari.Clear()
                GrdRutPlanlari.Open()
                PnlRutPlanlari.Close()
            }
        }

        // KAYIT_NO is the alias of the plan's REC_NO, and clickedCellText is used as REC_NO in
        // both the SELECT and the UPDATE below.
        GrdRutPlanlari.clickCellBaslik= "KAYIT_NO"
        GrdRutPlanlari.setBtGridEventListener(object : BtGridEventListener{
            override fun BtAfterDblClick() {
                val xTmp = BtQuery()
                // The status is read again from the server instead of the grid, so approval acts
                // on the current DURUM.
                xTmp.SQL.text = "SELECT DURUM FROM TBLPLASIYERRUTPLANLAMA WHERE REC_NO = " + GrdRutPlanlari.clickedCellText
                xTmp.btUseWebServis = true
                xTmp.Open()
                // wait until the web service has answered
                while(!xTmp.serviceCheck) Thread.sleep(50)

                if (xTmp.Found()){
                    // Without coarse location permission the double-click does nothing further.
                    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        try {
                            val lm = (appContext as Activity).getSystemService(Context.LOCATION_SERVICE) as LocationManager
                            val gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            // With GPS off the user is only offered the location settings screen;
                            // no approval happens, so the plan must be double-clicked again
                            // afterwards.
                            if (!gps_enabled){
                                Sor(
                                    getString(R.string.Onay),
                                    getString(R.string.GPS_Kapali_Konum_Onaylama),
                                    mListener = object : BtMesEventListener {
                                        override fun BtMesEvetClick() {
                                            startActivityForResult(
                                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                                0
                                            )
                                        }
                                    }
                                )
                            }
                            else{
                                val durum = xTmp.FieldByName("DURUM").AsString()
                                System.out.println("Durum Deneme : : : :" + durum)
                                // Only plans with DURUM "0" can be approved; any other status is
                                // ignored here.
                                if (durum == "0")
                                {
                                    BtMes("Onay Açıklamanızı Giriniz...", mesajTip = MesType.mtInputVal, mListener = object : BtMesEventListener{
                                        override fun BtMesTamamClick() {
                                            val xTmp2 = BtQuery()
                                            xTmp2.btUseWebServis = true
                                            // Takes a fresh last known location so the stored
                                            // coordinates belong to the approval moment rather
                                            // than to form creation.
                                            xLocation = lastKnownLocation
                                            // The location is stored as "latitude;longitude", for
                                            // example "41.01;28.97". The explanation saved under
                                            // "BtMesVal" has each apostrophe doubled, so "O'Neil"
                                            // is written as "O''Neil" inside the quoted value.
                                            xTmp2.SQL.text = "UPDATE TBLPLASIYERRUTPLANLAMA SET DURUM = 1,REC_LOCATION= '" + xLocation.latitude.toString() + ";" + xLocation.longitude.toString() + "'," +
                                                    "REC_UPDATE = GETDATE() ,PLASIYER_ACIKLAMA = '" + KayitliVeriString("BtMesVal").replace("'", "''") + "' WHERE REC_NO = " + GrdRutPlanlari.clickedCellText
                                            xTmp2.Open()
                                            // Blocks the same way as the status read until the web
                                            // service reports the update as answered.
                                            while (!xTmp2.serviceCheck) Thread.sleep(50)
                                            // Reloading shows the plan with its new DURUM of 1.
                                            GrdRutPlanlari.Clear()
                                            GrdRutPlanlari.Open()
                                        }

                                    })
                                }
                            }
                        }catch (e : Exception){
                            // Any exception from the location service lookup or the approval steps
                            // is shown to the user as a message.
                            BtMes(e.toString(), mListener = object : BtMesEventListener{})
                        }
                    }



                }

            }

        })

    }

    fun BtnKonumAL() {
    }

}
