/*
 * The save button first requires a note. It then scans every TBLCRM_NOT row for the highest NOT_NO
 * and inserts a row with the next number passed through BasinaEkle. The row also gets the CRM
 * number stored under ZiyaretNoCrmNo, the current date and time, and the user's salesperson code.
 * The form closes after posting.
 */
package com.obvatia.atikerp.crm

import android.os.Bundle
import android.widget.Button
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.appInfo
import java.text.SimpleDateFormat
import java.util.Date

// Visit note: adds a TBLCRM_NOT row for the CRM record of the agenda or note row picked in CRM.
class CRMZiyaretNotu : BtAltForm() {

    private var crmNo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crm_ziyaret_notu)
        // Read once when the form is created, and used for both the title and CRM_NO.
        crmNo = KayitliVeriString("ZiyaretNoCrmNo")
        title = "Ziyaret Notu - $crmNo"
        findViewById<Button>(R.id.btnZiyaretNotuKaydet).setOnClickListener {
            val notEdit = findViewById<BtEdit>(R.id.CRM_NOT)
            // An empty note only shows a message; nothing is written.
            if (notEdit.IsNull()) { BtMes("Ziyaret Notunu Giriniz..."); return@setOnClickListener }
            val qry = SQLQuery("SELECT * FROM TBLCRM_NOT")
            var max = 0
            // Every row is read to find the maximum. With no rows, max stays 0, so the new number
            // is 1 before padding.
            for (i in 0 until qry.RecordCount()) {
                if (qry.FieldByName("NOT_NO").AsInteger() > max) max = qry.FieldByName("NOT_NO").AsInteger()
                qry.Next()
            }
            qry.Insert()
            qry.FieldByName("NOT_NO").setAsString(BasinaEkle((max + 1).toString(), 10, '0'))
            qry.FieldByName("CRM_NO").setAsString(crmNo)
            qry.FieldByName("CRM_NOT").setAsString(notEdit.text.toString())
            // The date and the time come from two separate Date() calls.
            qry.FieldByName("NOT_TARIH").setAsString(SimpleDateFormat("yyyy-MM-dd").format(Date()))
            qry.FieldByName("NOT_SAAT").setAsString(SimpleDateFormat("HH:mm:ss").format(Date()))
            qry.FieldByName("NOT_SORUMLU_SICILNO").setAsString(appInfo.userSettings.rec_PLASIYER_KODU)
            qry.Post()
            // finish runs only after Post, so the form closes once the row is posted.
            finish()
        }
    }
}
