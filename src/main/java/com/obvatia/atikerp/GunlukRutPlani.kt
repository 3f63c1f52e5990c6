/*
 * Route plan screen for the current user's rec_PLASIYER_KODU. A BtGrid lists
 * TBLPLASIYERRUTPLANLAMA rows for that code, joined to customer names from TBLCARISB and sorted by
 * date. With no code set, the screen shows a message and finishes instead of loading. The report
 * button rebuilds the grid SQL with an extra filter on the date in BAS_TARIH, reopens the grid and
 * closes the filter panel.
 */
package com.obvatia.atikerp

import android.os.Bundle
import android.support.constraint.ConstraintLayout

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.appInfo

class GunlukRutPlani : BtAltForm() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gunluk_rut_plani)

        setCl(findViewById<ConstraintLayout>(R.id.clGunlukRutPlani))

        findViewById<BtLabel>(R.id.lblBilgi).text = GirisBilgi()

        // The return stops setup at once, but finish runs only after the message's OK is pressed,
        // so the screen stays visible until then.
        if(appInfo.userSettings.rec_PLASIYER_KODU.length == 0){
            BtMes("Tanımlı Plasiyer Kodu Bulunamadı...", null,null, object : BtMesEventListener {
                override fun BtMesTamamClick() {
                    finish()
                }
            })
            return
        }

        // Single quotes in the code are doubled so it stays one SQL string literal, e.g. O'K is
        // embedded as 'O''K'.
        findViewById<BtGrid>(R.id.GrdGunlukRutPlani).btSQL.text = "SELECT PLAN_KODU, TARIH, CARI_KODU, CARI_ADI, ACIKLAMA, DURUM, TBLPLASIYERRUTPLANLAMA.REC_NO AS KAYIT_NO FROM TBLPLASIYERRUTPLANLAMA, TBLCARISB WHERE TBLCARISB.REC_NO = TBLPLASIYERRUTPLANLAMA.CARI_KODU_RECID AND PLASIYER_KODU = '" + appInfo.userSettings.rec_PLASIYER_KODU.replace("'", "''") + "' ORDER BY TARIH"
        findViewById<BtGrid>(R.id.GrdGunlukRutPlani).lblKayitAdet = findViewById<BtLabel>(R.id.lblKayitAdet)
        findViewById<BtGrid>(R.id.GrdGunlukRutPlani).Open()

        findViewById<BitekBt>(R.id.BtnRapor).setBitekBtEventListener(object : BitekBtEventListener{
            override fun BtAfterClick() {
                // The base text is reset without ORDER BY on each click, so the date filter can go
                // before the sort and filters from earlier clicks do not pile up.
                findViewById<BtGrid>(R.id.GrdGunlukRutPlani).btSQL.text = "SELECT PLAN_KODU, TARIH, CARI_KODU, CARI_ADI, ACIKLAMA, DURUM, TBLPLASIYERRUTPLANLAMA.REC_NO AS KAYIT_NO FROM TBLPLASIYERRUTPLANLAMA, TBLCARISB WHERE TBLCARISB.REC_NO = TBLPLASIYERRUTPLANLAMA.CARI_KODU_RECID AND PLASIYER_KODU = '" + appInfo.userSettings.rec_PLASIYER_KODU.replace("'", "''") + "'"

                findViewById<BtGrid>(R.id.GrdGunlukRutPlani).btSQL.Add(" AND TARIH = " + findViewById<BtEdit>(R.id.BAS_TARIH).SQLText())
                // The sort is appended last so it follows the date filter added above.
                findViewById<BtGrid>(R.id.GrdGunlukRutPlani).btSQL.Add("ORDER BY TARIH")

                findViewById<BtGrid>(R.id.GrdGunlukRutPlani).Clear()

                findViewById<BtGrid>(R.id.GrdGunlukRutPlani).Open()

                // The filter panel closes only after the grid has been reopened with the filtered
                // query.
                findViewById<BtPanel>(R.id.PnlGunlukRutPlani).Close()
            }
        })
    }
}
