/*
 * Sends the locally stored warehouse loading or return lines to the server, then finishes the flow
 * on screen. The saved "Araç" value picks the TIP of the rows read from TBLMOBDEPOHR. For each
 * row, PrgProc_MobDepoYuklemeIade is called through the web service: mode 1 creates the document
 * number, which happens only while that number is still empty, and mode 2 sends the row itself.
 * Local rows are deleted when the server answers OK. Afterwards a loading offers printing, while a
 * return runs a balance check that can lead to DepoTransferKalanBakiye. The shared ettnNo holds
 * this run's UUID during the calls and a two-line form of it at the end.
 */
package com.obvatia.atikerp

import android.content.Intent
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.atikerp.DepoTransferKalanBakiye.DepoTransferBilgileri
import com.obvatia.atikerp.Libs.islemLog
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import java.util.UUID

class DepoAktarimTask(private val transfer: MobDepoTransfer) : Runnable {

    override fun run() {

        // A fresh UUID is made for each run, and every procedure call in this run sends it as its
        // last value, so all lines sent together carry the same one.
        val ettn = UUID.randomUUID().toString()
        ettnNo = ettn

        // Stays empty until a mode 1 call returns a SONUC row. If that call returns no row, it
        // stays empty and the next row makes the mode 1 call again.
        var belge_no = ""

        val table = BtQuery()
        table.SQL.text = "SELECT * FROM TBLMOBDEPOHR "

        // Loading and return rows share the table, and only rows of the current mode are sent. Any
        // saved value other than "Yükleme" is treated as a return.
        if (KayitliVeriString("Araç") == "Yükleme"){
            table.SQL.text += " WHERE TIP = 'YUKLEME'"
        }else{
            table.SQL.text += " WHERE TIP = 'IADE'"
        }
        table.Open()

        if (table.Found()){
            if (table.Found()){
                // Walks the rows by count, moving on with Next at the end of each pass.
                table.First()
                for (i in 0 until table.RecordCount()) {
                    val sube        = appInfo.appSube_Kodu
                    val depo        = table.FieldByName("DEPO_KODU").AsInteger()
                    val stok        = table.FieldByName("STOK_KODU_RECID").AsInteger()
                    val belge_no2   = table.FieldByName("BELGE_LIST_NO").AsInteger()
                    val miktar      = table.FieldByName("GCMIK").AsFloat()
                    val plasiyer    = table.FieldByName("PLASIYER_KODU").AsString()
                    val alan_depo   = table.FieldByName("ALAN_DEPO").AsInteger()
                    val veren_depo  = table.FieldByName("VEREN_DEPO").AsInteger()
                    val cari        = table.FieldByName("CARI_KODU_RECID").AsInteger()
                    val alan_sube   = table.FieldByName("ALAN_SUBE").AsInteger()
                    val cevrim      = table.FieldByName("CEVRIM_DEGERI").AsFloat()
                    val cevrim_br   = table.FieldByName("CEVRIM_BR").AsString()

                    // the first record creates the document and returns its number
                    if(belge_no == ""){
                        val trh = BtQuery()
                        trh.btUseWebServis = true
                        // Mode 1 passes NULL where mode 2 passes the document number; every other
                        // value matches the mode 2 call. Text values go through sqlText while
                        // numbers are concatenated as they are, so a miktar of 2.5 is sent as 2.5.
                        trh.SQL.text = "DECLARE @SONUC VARCHAR(MAX) " +
                                "EXEC PrgProc_MobDepoYuklemeIade " +
                                "NULL," +
                                "'"+sqlText(appInfo.appUserID)+"_AtikERP_"+sqlText(appInfo.appUserName)+"', " +
                                "'"+sqlText(appInfo.appUserID)+"'," +
                                "NULL ," +
                                "'"+sqlText(appInfo.appUserID)+"_AtikERP_"+sqlText(appInfo.appUserName)+"', " +
                                "'"+sqlText(appInfo.appUserID)+"', " +
                                "'R', " +
                                " '"+sqlText(appInfo.versiyon)+"'," +
                                "1," +
                                "" + sube + "," +
                                "" + depo + "," +
                                "" + stok + "," +
                                "" + belge_no2 + "," +
                                "" + miktar + ","+
                                ""+cevrim+","+
                                "'"+sqlText(cevrim_br)+"'," +
                                "'" + sqlText(plasiyer) + "'," +
                                "" + alan_depo + "," +
                                "" + veren_depo + "," +
                                "" + cari + "," +
                                "NULL," +
                                "" + alan_sube + ","+
                                "'"+sqlText(ettnNo)+"',"+
                                "@SONUC OUTPUT \n" +
                                "SELECT @SONUC AS SONUC"
                        trh.Open()

                        // wait for the web service reply
                        while (true) {
                            // Blocks this thread, checking serviceCheck every 50 ms. The loop has
                            // no other exit than serviceCheck becoming true.
                            when (trh.serviceCheck) {
                                true -> break
                                else -> Thread.sleep(50)
                            }
                        }

                        if (trh.Found()){
                            belge_no = trh.FieldByName("SONUC").AsString()
                        }
                    }

                    val sql = BtQuery()
                    // Mode 2 runs for every row, including the first, and sends the row under the
                    // document number obtained from mode 1.
                    sql.SQL.text = "DECLARE @SONUC VARCHAR(MAX) " +
                            "EXEC PrgProc_MobDepoYuklemeIade " +
                            "NULL," +
                            "'"+sqlText(appInfo.appUserID)+"_AtikERP_"+sqlText(appInfo.appUserName)+"', " +
                            "'"+sqlText(appInfo.appUserID)+"'," +
                            "NULL ," +
                            "'"+sqlText(appInfo.appUserID)+"_AtikERP_"+sqlText(appInfo.appUserName)+"', " +
                            "'"+sqlText(appInfo.appUserID)+"', " +
                            "'R', " +
                            " '"+sqlText(appInfo.versiyon)+"'," +
                            "2," +
                            "" + sube + "," +
                            "" + depo + "," +
                            "" + stok + "," +
                            "" + belge_no2 + "," +
                            "" + miktar + ","+
                            ""+cevrim+","+
                            "'"+sqlText(cevrim_br)+"'," +
                            "'" + sqlText(plasiyer) + "'," +
                            "" + alan_depo + "," +
                            "" + veren_depo + "," +
                            "" + cari + "," +
                            "'" + sqlText(belge_no) + "'," +
                            "" + alan_sube + ","+
                            "'"+sqlText(ettnNo)+"',"+
                            "@SONUC OUTPUT \n" +
                            "SELECT @SONUC AS SONUC"
                    sql.btUseWebServis = true
                    sql.Open()

                    while (true) {
                        when (sql.serviceCheck) {
                            true -> break
                            else -> Thread.sleep(50)
                        }
                    }

                    // Only an OK answer clears local rows. A row with any other answer, or with no
                    // answer row, stays in TBLMOBDEPOHR.
                    if (sql.Found() && sql.FieldByName("SONUC").AsString() == "OK") {
                        val sql2 = BtQuery()

                        // Deletes every local row with this list number and the current type, not
                        // only the row just sent.
                        sql2.SQL.text = "DELETE FROM TBLMOBDEPOHR WHERE BELGE_LIST_NO = " + belge_no2 + " "
                        if (KayitliVeriString("Araç") == "Yükleme") sql2.SQL.text += "  AND TIP = 'YUKLEME'"
                        else sql2.SQL.text += " AND TIP = 'IADE'"
                        sql2.Open()
                    }
                    table.Next()
                }
            }
        }

        // Runs after all rows, whatever their results; the branch is again chosen by the saved
        // "Araç" value.
        when (KayitliVeriString("Araç")) {
            "Yükleme" -> {
                islemLog = "Depo Yükleme İşlemi"

                Sor("Yazdırma Kontrol", "Belge Yazdırılsın Mı?", mListener = object : BtMesEventListener {
                    override fun BtMesEvetClick() {
                        // Prints under the document number from the mode 1 call; if that call
                        // never returned a row, the number passed is empty.
                        transfer.YazdirDizayn(belge_no)
                    }

                    override fun BtMesHayirClick() {
                        transfer.ToastMessage("Aktarım Tamamlandı...")
                        transfer.ProgressStop()
                        // Finishing the activity and starting a new MobDepoTransfer instance
                        // reloads the screen from scratch.
                        val refresh = Intent(appContext, MobDepoTransfer::class.java)
                        transfer.finish()
                        transfer.startActivity(refresh)
                    }
                })
            }
            else -> {
                islemLog = "Depo İade İşlemi"
                transfer.ToastMessage("Aktarım Tamamlandı...")
                transfer.ProgressStop()

                val kontrol = BtQuery()
                kontrol.btUseWebServis = true
                // Sends the user id, the VEREN_SUBE code, the VEREN_DEPO code and plasiyerKodu.
                // The user id and the branch code are inserted unquoted, while the warehouse and
                // salesperson codes are quoted through sqlText.
                kontrol.SQL.text = "EXEC ZZ_PROC_DEPO_IADE_BAKIYE_KONTROL " +
                        "0," +
                        "${appInfo.appUserID}," +
                        "${transfer.findViewById<BtComboBox>(R.id.VEREN_SUBE).BtExDataText()}," +
                        "'${sqlText(transfer.findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText())}'," +
                        "'${sqlText(plasiyerKodu)}'," +
                        "''"
                kontrol.Open()

                while (true) {
                    when (kontrol.serviceCheck) {
                        true -> break
                        else -> Thread.sleep(50)
                    }
                }

                // When no result row comes back, no new screen is opened and the flow stops here.
                if (kontrol.Found()) {
                    // H means nothing is left to handle, so the screen is reloaded; any other
                    // value asks whether the remaining balance goes to the salesperson account.
                    if (kontrol.FieldByName("SONUC").AsString() == "H") {
                        val refresh = Intent(appContext, MobDepoTransfer::class.java)
                        transfer.finish()
                        transfer.startActivity(refresh)
                    } else {
                        Sor("Bakiye Kontrol", "İade sonunda plasiyer deposunda bakiye kaldı. Plasiyer cari hesabına aktarılsın mı?", mListener = object : BtMesEventListener {
                            override fun BtMesEvetClick() {
                                // DepoTransferKalanBakiye reads branch, warehouse and salesperson
                                // from DepoTransferBilgileri, so these must be set before that
                                // screen is started.
                                DepoTransferBilgileri.sube      = transfer.findViewById<BtComboBox>(R.id.VEREN_SUBE).BtExDataText()
                                DepoTransferBilgileri.depo      = transfer.findViewById<BtComboBox>(R.id.VEREN_DEPO).BtExDataText()
                                DepoTransferBilgileri.plasiyer  = plasiyerKodu

                                val kalanBakiye = Intent(appContext, DepoTransferKalanBakiye::class.java)
                                transfer.finish()
                                transfer.startActivity(kalanBakiye)
                            }

                            override fun BtMesHayirClick() {
                                val refresh = Intent(appContext, MobDepoTransfer::class.java)
                                transfer.finish()
                                transfer.startActivity(refresh)
                            }
                        })
                    }
                }
            }
        }
        // split the UUID over two lines for the printed document
        ettnNo = ettn.substring(0, 18)+"\n     "+ettn.substring(19, 36).BasinaEkle(34, ' ')
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private fun sqlText(value: Any?): String = value.toString().replace("'", "''")
}
