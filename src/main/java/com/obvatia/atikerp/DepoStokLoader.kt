/*
 * Builds and shows a confirmation dialog listing the stock lines about to be transferred. On this
 * runnable's thread it reads STOK_KODU_RECID and GCMIK for the current type from TBLMOBDEPOHR. It
 * then switches to the UI thread to show the dialog, where the progress indicator started at the
 * beginning is stopped. Confirming calls transfer.DepoAktarim().
 */
package com.obvatia.atikerp

import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.widget.Button
import android.widget.TextView
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.atikerp.adapters.DepoStokBilgi
import com.obvatia.atikerp.adapters.DepoYuklemeStokozetAdapter
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.depoTransferMiktarOndalik
import java.math.BigDecimal

class DepoStokLoader(private val transfer: MobDepoTransfer) : Runnable {

    override fun run() {
        // Rebuilt on every row over the same list, so the last one holds all rows. With no rows it
        // stays null and the dialog list shows nothing.
        var adapter: DepoYuklemeStokozetAdapter? = null

        val stokList = ArrayList<DepoStokBilgi>()

        transfer.runOnUiThread { transfer.ProgressStart("Stoklar Hazırlanıyor....")}

        val sql = BtQuery()
        sql.SQL.text = "SELECT STOK_KODU_RECID,GCMIK FROM TBLMOBDEPOHR  "

        if (KayitliVeriString("Araç") == "Yükleme"){
            sql.SQL.text += "  WHERE TIP = 'YUKLEME'"
        }else{
            sql.SQL.text +=  " WHERE TIP = 'IADE'"
        }
        sql.Open()

        if (sql.Found()){
            if (sql.Found()){
                sql.First()
                for (i in 0 until sql.RecordCount()) {
                    val stok = DepoStokBilgi()
                    // A depoTransferMiktarOndalik of -1 means 2 decimals are used.
                    val ondalik     = if(depoTransferMiktarOndalik != -1) depoTransferMiktarOndalik else 2
                    stok.stok       = transfer.DepoStokAdi2(sql.FieldByName("STOK_KODU_RECID").AsString())
                    // Rounds half up before formatting; for example, GCMIK 3.456 with 2 decimals
                    // gives 3.46. The BigDecimal is built from the number's binary value, so 1.005
                    // with 2 decimals gives 1.00.
                    stok.miktar     = BtFloatToStrOnd(BigDecimal(sql.FieldByName("GCMIK").AsFloat()).setScale(ondalik, BigDecimal.ROUND_HALF_UP).toString() , ondalik)
                    stokList.add(stok)
                    adapter = DepoYuklemeStokozetAdapter(stokList)
                    sql.Next()
                }
            }
        }

        transfer.runOnUiThread {
            val mAlertDialog = transfer.layoutInflater.inflate(R.layout.depo_alert, null)
            val mBuilder = AlertDialog.Builder(transfer)
                .setView(mAlertDialog)
            val mAlertDialog2 = mBuilder.show()
            // With cancelling off, the dialog closes only through its two buttons.
            mAlertDialog2.setCancelable(false)
            mAlertDialog2.window!!.setBackgroundDrawableResource(android.R.color.transparent)

            mAlertDialog.findViewById<TextView>(R.id.tvVerenDepo).text = transfer.findViewById<BtComboBox>(R.id.VEREN_DEPO).text
            mAlertDialog.findViewById<TextView>(R.id.tvAlanDepo).text  = transfer.findViewById<BtComboBox>(R.id.ALAN_DEPO).text

            mAlertDialog.findViewById<RecyclerView>(R.id.rvStoklar).adapter =adapter
            mAlertDialog.findViewById<RecyclerView>(R.id.rvStoklar).layoutManager = LinearLayoutManager(transfer, RecyclerView.VERTICAL, false)
            // Replaces the linear manager set on the line before, so the list uses a one-column
            // vertical staggered grid.
            mAlertDialog.findViewById<RecyclerView>(R.id.rvStoklar).layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)

            mAlertDialog.findViewById<Button>(R.id.btnHayir).setOnClickListener {
                mAlertDialog2.dismiss()
            }

            mAlertDialog.findViewById<Button>(R.id.btnEvet).setOnClickListener {
                // The dialog is closed first, and then the transfer is started through DepoAktarim
                // on the activity.
                mAlertDialog2.dismiss()
                transfer.DepoAktarim()
            }

            transfer.ProgressStop()
        }
    }
}
