/*
 * Shows a daily summary list for the logged-in user. onCreate sets the layout, fills the login
 * label and the title, then calls ListViewDoldur. ListViewDoldur runs a stored procedure through
 * BtQuery over the web service and waits until the reply arrives. It copies each row's BASLIK and
 * DEGER values into bakiyeList and binds that list to the ListView through PlasiyerBakiyeAdapter.
 * The tvBaglanti text is shown while the query runs and hidden afterwards.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.ListView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.adapters.BakiyeBilgiler
import com.obvatia.atikerp.adapters.PlasiyerBakiyeAdapter
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo

class PlasiyerBakiyeRaporu : BtAltForm() {

    /**
     * Only ListViewDoldur fills this list, and it appends without clearing first; onCreate calls
     * it once.
     */
    private val bakiyeList = ArrayList<BakiyeBilgiler>()
    private var bakiyeAdapter: PlasiyerBakiyeAdapter? = null

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_plasiyer_bakiye_raporu);

        //Giriş bilgilerini göster
        val lblBilgi = findViewById<BtLabel>(R.id.lblBilgi)
        lblBilgi.text = GirisBilgi()

        title = "Günlük Özet Raporu"

        ListViewDoldur()
    }

    fun ListViewDoldur() {
        // Group code and user ID go in quoted, and the branch code is appended unquoted, e.g.
        // group A1, user 5, branch 3 gives "EXEC PrgProc_MobPlasiyerGunRaporu 'A1', '5',3".
        val Sql = "EXEC PrgProc_MobPlasiyerGunRaporu '${appInfo.userSettings.rec_GRUP_KODU}', '${appInfo.appUserID}'," + appInfo.appSube_Kodu;
        val tvBaglanti = findViewById<TextView>(R.id.tvBaglanti)
        tvBaglanti.visibility = View.VISIBLE
        val query = BtQuery()
        query.setBtUseWebServis(true);
        query.sql.setText(Sql)
        query.Open()
        // Open only starts the web-service call, so this loop checks every 50 ms until the reply
        // is in; it runs on the thread that called onCreate, so the screen waits here.
        while (!query.getServiceCheck()) {
            Thread.sleep(50)
        }

        if (query.Found()) {
            query.First()
            val RnCount = query.RecordCount();
            // Rows are read from First() onward, with Next() advancing once per pass, for
            // RecordCount passes.
            for (i in 0..RnCount-1){

                val bakiye = BakiyeBilgiler()
                bakiye.baslik = query.FieldByName("BASLIK").AsString()
                bakiye.tutar = query.FieldByName("DEGER").AsString()
                bakiyeList.add(bakiye)
                val tvBaglanti = findViewById<TextView>(R.id.tvBaglanti)
                tvBaglanti.visibility = View.INVISIBLE
                query.Next()
            }

        }
        query.Close()
        tvBaglanti.visibility = View.INVISIBLE

        // The cast throws ClassCastException if appContext is not an Activity.
        val intent = appContext as Activity
        bakiyeAdapter = PlasiyerBakiyeAdapter(intent, bakiyeList)
        val lv = findViewById<ListView>(R.id.lvPlasiyerGunlukSatislar2)
        lv.adapter = bakiyeAdapter
    }
}
