/*
 * Opens CariRehberList with fixed extras and finishes itself. finish() only marks the activity to
 * close, so the rest of onCreate still runs. That code loads account codes and names from
 * TBLCARISB synchronously, applying an optional user-group filter, and binds them to lvCariler.
 * The search button rebuilds the same query with a LIKE term. A click stores the chosen code and
 * opens CariHareket.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.Libs.cariPrm
import com.obvatia.atikerp.adapters.CarilerAdapter
import com.obvatia.atikerp.adapters.CarilerData
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import kotlinx.android.synthetic.main.activity_cariler.*

class Cariler : BtAltForm() {

    // Shared by the initial load and the search. Each search clears it and refills it in place.
    private var cariVeriler : ArrayList<CarilerData> = ArrayList()
    private var carilerAdapter : CarilerAdapter? = null
    // Starts empty, so pressing search with an empty box the first time does nothing.
    private var  lastSearch = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cariler)
        // Cari listesi CariRehberList ekranında açılır, bu ekran kapatılır
        val intent = Intent(this, CariRehberList::class.java)
        // The list screen gets "carilerList" as gonderilenSinif and empty ustCari and ustCariAdi
        // values.
        intent.putExtra("gonderilenSinif", "carilerList")
        intent.putExtra("ustCari", "")
        intent.putExtra("ustCariAdi", "")
        startActivity(intent)
        finish()

        setCl(clCariler)

        lblBilgi.text = GirisBilgi()

        title = "Cariler"


        var query = BtQuery()
        query.sql.setText("SELECT CARI_KODU, CARI_ADI FROM TBLCARISB WHERE 1=1\n")
        // With the flag set, a record shows if ACIK_GRUPLAR is empty or contains the user's group
        // code in parentheses. For group G1, '%(G1)%' matches "(G1)(G2)".
        if (cariPrm.rec_KULGRUP_CARI_GIZLE)
            query.sql.Add(" AND ((IFNULL(TBLCARISB.ACIK_GRUPLAR,'') = '') OR (TBLCARISB.ACIK_GRUPLAR LIKE '%(" + appInfo.userSettings.rec_GRUP_KODU + ")%'))\n")
        query.sql.Add(" ORDER BY CARI_ADI")
        // Results are read right after Open, with no polling on serviceCheck.
        query.Open()

        if (query.Found()) {
            query.First()
            for ( i in 0 until query.RecordCount()){
                val carilerData     = CarilerData()
                carilerData.cariKodu = query.FieldByName("CARI_KODU").AsString()
                carilerData.cariAdi  = query.FieldByName("CARI_ADI").AsString()
                cariVeriler.add(carilerData)
                query.Next()
            }
        }


        carilerAdapter = CarilerAdapter(appContext as Activity, cariVeriler)
        lvCariler.adapter = carilerAdapter


        lvCariler.setOnItemClickListener { parent, view, position, id ->

            if(offline){
                BtMes("Offline Durumda Cari Hareketleri Görüntülenemez.\n Lütfen İnternet Bağlantınızı Kontrol Ediniz...")
                return@setOnItemClickListener
            }
            // The selected code is saved under the key "Cariler_CARI_KODU" instead of being put in
            // the Intent.
            VeriKaydetString(cariVeriler[position].cariKodu, "Cariler_CARI_KODU")

            val intent = Intent(this, CariHareket::class.java)
            startActivity(intent)
        }

        BtnAra.setOnClickListener {

            // Repeating the previous search text does nothing, so the same query is not run twice.
            if (edtCariAra.GetAsString().equals(lastSearch))
                return@setOnClickListener

            lastSearch = edtCariAra.GetAsString()
            // Doubling quotes keeps the term inside its literal: Ali's becomes Ali''s. % and _
            // still act as LIKE wildcards.
            val aramaStr = lastSearch.replace("'", "''")

            query = BtQuery()
            query.sql.setText("SELECT CARI_KODU, CARI_ADI FROM TBLCARISB WHERE 1=1\n")
            if (cariPrm.rec_KULGRUP_CARI_GIZLE)
                query.sql.Add(" AND ((IFNULL(TBLCARISB.ACIK_GRUPLAR,'') = '') OR (TBLCARISB.ACIK_GRUPLAR LIKE '%(" + appInfo.userSettings.rec_GRUP_KODU + ")%'))\n")
            // A record matches if the term appears anywhere in the code or the name. The group
            // filter above still applies.
            query.sql.Add(" AND (CARI_KODU LIKE '%" + aramaStr + "%' OR CARI_ADI LIKE '%" + aramaStr + "%')")
            query.sql.Add(" ORDER BY CARI_ADI")
            query.Open()

            // Cleared before refilling, so a search with no hits leaves an empty list.
            cariVeriler.clear()

            if (query.Found()) {
                query.First()
                for ( i in 0 until query.RecordCount()){
                    val carilerData     = CarilerData()
                    carilerData.cariKodu = query.FieldByName("CARI_KODU").AsString()
                    carilerData.cariAdi  = query.FieldByName("CARI_ADI").AsString()
                    cariVeriler.add(carilerData)
                    query.Next()
                }
            }

            carilerAdapter = CarilerAdapter(appContext as Activity, cariVeriler)
            lvCariler.adapter = carilerAdapter

        }
    }
}
