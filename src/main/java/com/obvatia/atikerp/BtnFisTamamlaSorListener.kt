/*
 * Answers the question asked before completing a bank document on BankaIslemHR. On Yes, it applies
 * each line amount in kalemVeriler to the customer risk view, but only when detailed risk tracking
 * is enabled for the branch. It also applies each amount to the customer balance view. It then
 * marks the document's rows in TBLBANKHR, TBLCARIHR, TBLKASAHR and, when accounting is integrated,
 * TBLMUHHR with AKTAR_KONTROL 1. Finally, on the UI thread, it either reports the document as
 * ready or starts an online transfer, and then reopens the screen. On No, it only reopens the
 * screen.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Intent
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.Libs.BelgeleriAktar
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class BtnFisTamamlaSorListener(private val activity: BankaIslemHR) :
    BtMesEventListener {

//Evet'e basılınca belge tamamlandı olarak işaretlenir ve aktarım için hazırlanır
    override fun BtMesEvetClick() {
        val qryNetsisCariRiskKontrol = BtQuery()
        // Detailed risk tracking counts as on only if a parameter row whose name contains
        // DETAYLI_CARI_RISK_TAKIBI has VALUE_STR 'E' for the current branch.
        qryNetsisCariRiskKontrol.sql.text= "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM LIKE '%DETAYLI_CARI_RISK_TAKIBI%' " +
                "AND VALUE_STR = 'E' AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        qryNetsisCariRiskKontrol.Open()
        if (qryNetsisCariRiskKontrol.Found()){
            //cari risk limitleri kalem tutarlarıyla güncellenir
            for (i : Int in 0 until (activity.kalemVeriler.size)){
                val queryCariRisk = BtQuery()
                //Gc "G" ise "+", değilse "-" olacak
                val islemIsareti = if (activity.kalemVeriler[i].gc == "G") " + " else " - "
                // Single quotes in the customer code are doubled so it stays one SQL literal, for
                // example A'B becomes A''B. A null code is written as the text null.
                val cariSql = "UPDATE ZZ_PRG_VIEWMOBCARIRISKLERI" +
                    " SET KALAN_LIMIT = KALAN_LIMIT $islemIsareti ${activity.kalemVeriler[i].gcTutar}" +
                            " WHERE CARI_KODU = '${activity.kalemVeriler[i].cmbkKodu?.replace("'", "''")}'"

            queryCariRisk.sql.text = cariSql
                // The UPDATE statement is executed through Open(), the same call used for the
                // SELECT queries.
                queryCariRisk.Open()
            }

        }

        //cariye normaldeki kalem verileri tekrar eklenir
        for (i : Int in 0 until (activity.kalemVeriler.size)){
            val qryCari = BtQuery()

            BtQuery()

            // The balance sign is the reverse of the risk sign. A G line of 100 raises KALAN_LIMIT
            // by 100 but lowers BAKIYE by 100.
            val islemIsareti = if (activity.kalemVeriler[i].gc == "G") " - " else " + "
            val cariSql = "UPDATE ZZ_MOBCARIBAKIYE" +
                " SET BAKIYE = BAKIYE $islemIsareti  ${activity.kalemVeriler[i].gcTutar}" +
                        " WHERE CARI_KODU = '${activity.kalemVeriler[i].cmbkKodu?.replace("'", "''")}'"

            qryCari.sql.text = cariSql
            // Balance updates run for every line, whether or not risk tracking is on.
            qryCari.Open()
        }

// belgeyi TBLBANKHR tablosunda tamamlandı olarak işleniyor.Yani belgenin AKTAR_KONTROL=1
        val TableHR : BtQuery = BtQuery()
        // Every TBLBANKHR row with this BELGE_NO is selected, without a branch filter.
        val sqlHR_UpDate = "SELECT * FROM TBLBANKHR" +
                " WHERE BELGE_NO = ${activity.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}"

        TableHR.sql.text = sqlHR_UpDate
        TableHR.Open()

        // Each index from 0 to RecordCount()-1 is passed to Write before Edit and Post, so every
        // selected row gets AKTAR_KONTROL 1.
        for (i in 0 until TableHR.RecordCount()) {
            TableHR.Write(i); TableHR.Edit()
            TableHR.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
            TableHR.Post()
        }
        TableHR.Close()

        // MIKTAR 0 ise 1 olacak
        val TableHRMiktar = BtQuery()
        TableHRMiktar.sql.text = "SELECT * FROM TBL" +
                "BANKHR WHERE BELGE_NO = ${activity.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}"
        TableHRMiktar.Open()

        for (i in 0 until TableHRMiktar.RecordCount()) {
            TableHRMiktar.Write(i); TableHRMiktar.Edit()
            // Only rows whose MIKTAR is exactly 0.0 are changed and posted.
            if (TableHRMiktar.FieldByName("MIKTAR").AsFloat() == 0.0) {
                TableHRMiktar.FieldByName("MIKTAR").setAsFloat(1.0)
                TableHRMiktar.Post()
            }
        }
        TableHRMiktar.Close()

        //belgeyi TBLCARIHR tablosunda tamamlandı olarak işleniyor.Yani belgenin AKTAR_KONTROL=1
        val TableHRCari = BtQuery()
        // Only rows from the bank module, with MODUL_KOD 'bn', are marked. The accounting and cash
        // queries below use the same filter.
        val sqlHRCari_UpDate = "SELECT * FROM TBLCARIHR" +
                " WHERE BELGE_NO = ${activity.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}" +
                " AND MODUL_KOD = 'bn'"

        TableHRCari.sql.text = sqlHRCari_UpDate
        TableHRCari.Open()

        for (i in 0 until TableHRCari.RecordCount()) {
            TableHRCari.Write(i); TableHRCari.Edit()
            TableHRCari.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
            TableHRCari.Post()
        }
        TableHRCari.Close()

        // Accounting rows are marked only when accounting integration is on. That table names its
        // document column BELGENO.
        if (activity.muhPrm.rec_MUHASEBE_ENTEGRE_MI) {
            //belgeyi TBLMUHHR tablosunda tamamlandı olarak işleniyor.Yani belgenin AKTAR_KONTROL=1
            val TableHRMuh = BtQuery()
            val sqlHRMuh_UpDate = "SELECT * FROM TBLMUHHR" +
                    " WHERE BELGENO = ${activity.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}" +
                    " AND MODUL_KOD = 'bn'"

            TableHRMuh.sql.text = sqlHRMuh_UpDate
            TableHRMuh.Open()

            for (i in 0 until TableHRMuh.RecordCount()) {
                TableHRMuh.Write(i); TableHRMuh.Edit()
                TableHRMuh.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
                TableHRMuh.Post()
            }
            TableHRMuh.Close()
        }

        //belgeyi TBLKASAHR tablosunda tamamlandı olarak işleniyor.Yani belgenin AKTAR_KONTROL=1
        val TableHRKasa = BtQuery()
        val sqlHRKasa_UpDate = "SELECT * FROM TBLKASAHR" +
                " WHERE BELGE_NO = ${activity.findViewById<BtEdit>(R.id.BELGE_NO).SQLText()}" +
                " AND MODUL_KOD = 'bn'"

        TableHRKasa.sql.text = sqlHRKasa_UpDate
        TableHRKasa.Open()

        for (i in 0 until TableHRKasa.RecordCount()) {
            TableHRKasa.Write(i); TableHRKasa.Edit()
            TableHRKasa.FieldByName("AKTAR_KONTROL").setAsFloat(1.0)
            TableHRKasa.Post()
        }
        TableHRKasa.Close()

        (appContext as Activity).runOnUiThread{
            // There are three outcomes. With online transfer off, the document is only reported as
            // ready. When online but without a connection, the user is told to retry later.
            // Otherwise the transfer starts.
            if(!appInfo.userSettings.onlineAktarimVarmi){
                activity.ToastMessage("Belge aktarım için hazır.")
            }else{
                if(!BaglantiKontrol2()){
                    activity.ToastMessage("Offline Durumda Belgeler Aktarılamaz.\n " +
                            "Lütfen Daha Sonra Güncelleme Butonuna Basınız...")
                }else{
                    activity.ProgressStart("Banka İşlemleri Aktarılıyor..")

                    BelgeleriAktar()


                    // anlık aktarım tamamlanana kadar bekler
                    Thread {
                        // The wait runs on its own thread so the UI thread is not blocked. It
                        // polls the AnlıkAktarım flag every 500 ms and stops once it reads true.
                        // The screen restart below does not wait for it.
                        runBlocking {
                            while (true) {
                                if (KayitliVeriBool("AnlıkAktarım")) {
                                    break
                                }
                                delay(500)
                            }
                        }
                    }.start()

                }
            }
            // In every branch the current screen is finished and a fresh BankaIslemHR is started,
            // so the next document begins empty.
            val intent = Intent(appContext, BankaIslemHR::class.java)
            activity.finish()
            activity.startActivity(intent)
        }

    }

    /**
     * No leaves all tables unchanged and only restarts the screen, in the same way Yes does at the
     * end.
     */
    override fun BtMesHayirClick() {

        activity.runOnUiThread {

            val intent = Intent(appContext, BankaIslemHR::class.java)
            activity.finish()
            activity.startActivity(intent)

        }

    }
}
