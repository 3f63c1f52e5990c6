/*
 * Edits salesperson records in TBLPLASIYERSB. A grid lists every row's code, department, user
 * number and name. Leaving the code field looks that code up, then either copies the stored record
 * into the info panel or clears the panel. The save button runs the same lookup by code and edits
 * the found row or inserts a new one. It then copies the panel values into the query and posts
 * them. Both handlers find the record only by the text in PLASIYER_KODU, so that field decides
 * which row is shown and which is written.
 */
package com.obvatia.atikerp

import android.os.Bundle
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.bitekmobil.BitekBtEventListener
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtFieldsToPanel
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.SQLQuery

class PlasiyerKayit : BtAltForm() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plasiyer_kayit)

        //Giriş bilgilerini göster
        val lblBilgi = findViewById<BtLabel>(R.id.lblBilgi)
        lblBilgi.text = GirisBilgi()

        // The grid's SQL must be set before Open(), which loads the rows.
        findViewById<BtGrid>(R.id.GrdPlasiyer).btSQL.text = "SELECT PLASIYER_KODU,DEPARTMAN,PROGRAM_KULLANICI_NO,PLASIYER_ADI FROM TBLPLASIYERSB"
        findViewById<BtGrid>(R.id.GrdPlasiyer).Open()

        findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener = object : BtEditEventListener {
            override fun BtBeforeExit() {

                // An empty code skips the lookup and leaves the panel as it is.
                if (findViewById<BtEdit>(R.id.PLASIYER_KODU).IsNull()) return

                // SQLText() is placed right after "=" as it is returned, with no quotes added
                // here.
                val Sorgu = SQLQuery("SELECT * FROM TBLPLASIYERSB WHERE PLASIYER_KODU=${findViewById<BtEdit>(R.id.PLASIYER_KODU).SQLText()}")
                if (Sorgu.Found()) {
                    BtFieldsToPanel(findViewById<BtPanel>(R.id.PnlPlasiyerBilgi), Sorgu)
                }
                else {
                    // No match clears the panel, passing the code edit's btTag to BtClearValues.
                    findViewById<BtPanel>(R.id.PnlPlasiyerBilgi).BtClearValues(findViewById<BtEdit>(R.id.PLASIYER_KODU).btTag)
                }
            }
        }

        findViewById<BitekBt>(R.id.BtnPlasiyerKayit).bitekBtEventListener = object : BitekBtEventListener {
            override fun BtBeforePost() {

                //Kaydet buttonu için ,
                //Bağlı alanların dolu olduğunu kontrol ediyoruz.
                if (!findViewById<BtPanel>(R.id.PnlPlasiyerBilgi).BtCheckUnBoundFields()) return

                //Plasiyer kaydını TBLPLASIYERSB tablosundan sorguluyoruz.
                val Sorgu = SQLQuery("SELECT * FROM TBLPLASIYERSB WHERE PLASIYER_KODU=${findViewById<BtEdit>(R.id.PLASIYER_KODU).SQLText()}")

                // Edit() or Insert() must run before BtPanelToFields so the copied values land in
                // the found row or in the new one; Post() then writes them.
                if (Sorgu.Found()) {
                    Sorgu.Edit()
                }
                else {
                    Sorgu.Insert()
                }


                BtPanelToFields(findViewById<BtPanel>(R.id.PnlPlasiyerBilgi), Sorgu)
                Sorgu.Post()
            }
        }
    }
}
