/*
 * Shows a detail screen for a customer account, with one tab for contact, risk and balance details
 * and one tab listing its movements. onCreate reads the stored account code, fills the header
 * labels and then starts a background thread. That thread runs three web-service queries in
 * sequence, polls each one until its reply arrives, and posts the results back to the UI thread.
 * The second query finds the account's REC_NO, which the third query needs as a function argument.
 * Tapping a movement whose document type contains "ft" saves that movement's details under fixed
 * keys and opens FatIrsBelgeIzle.
 */
package com.obvatia.atikerp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TabHost
import android.widget.TextView

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.Libs.GetCariIsim
import com.obvatia.atikerp.adapters.CariKartlariHareketInfo
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.TarihDuzenle
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.XdenSonra

import java.util.ArrayList

class CariHareket : BtAltForm() {

    var cariKodu = ""
    var cariAdi = ""
    /**
     * Holds one entry per movement row, in the query's REC_NO descending order. List positions
     * match ListView positions, and the click listener relies on that to index into this list.
     */
    private var cariHRVeriler = ArrayList<CariKartlariHareketInfo> ();


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cari_hareket)
        setCl(findViewById(R.id.clCariHareket))

        findViewById<BtLabel>(R.id.lblBilgi).text = GirisBilgi()

        // The account code is read from a stored value under this key, and every query below
        // filters by it.
        cariKodu =  KayitliVeriString("Cariler_CARI_KODU")
        cariAdi = GetCariIsim(cariKodu)

        title = cariKodu + " - " + cariAdi
        // setup() must run before any tab is added, because the TabHost is obtained with
        // findViewById rather than through a TabActivity.
        findViewById<TabHost>(R.id.tabHost).setup()

        var ts1 = findViewById<TabHost>(R.id.tabHost).newTabSpec("Bilgiler")
        ts1.setContent(R.id.Bilgiler)
        ts1.setIndicator("Bilgiler")
        findViewById<TabHost>(R.id.tabHost).addTab(ts1)

        var ts2 = findViewById<TabHost>(R.id.tabHost).newTabSpec("Hareketler")
        ts2.setContent(R.id.Hareketler)
        ts2.setIndicator("Hareketler")
        findViewById<TabHost>(R.id.tabHost).addTab(ts2)

        findViewById<BtLabel>(R.id.CARI_KODU).text = cariKodu
        findViewById<BtLabel>(R.id.CARI_ADI).text = cariAdi
        // The progress indicator opened here is closed by ProgressStop at the end of the worker
        // thread.
        ProgressStart("Lütfen Bekleyiniz...")

        var thread = Thread{
            val qCariBilgileri = BtQuery()

            qCariBilgileri.getSQL().text = " SELECT * FROM Prg_View_MOBCARIREHBEROZETTLIST"
            // Single quotes in the code are doubled so the value stays inside the SQL string
            // literal, so O'NEIL becomes O''NEIL.
            qCariBilgileri.getSQL().Add(" WHERE CARI_KODU = '"+cariKodu.replace("'", "''")+"'")
            qCariBilgileri.setBtUseWebServis(true)
            qCariBilgileri.Open()

            // Web servis yanıtı gelene kadar bekle
            while(!qCariBilgileri.getServiceCheck()){
                Thread.sleep(50)
            }

            // If no summary row is found, the info tab keeps its layout defaults and the thread
            // still goes on to load the movements.
            if(qCariBilgileri.Found()){
                runOnUiThread {
                    // The address is district/province when both are non-empty, otherwise
                    // whichever one is present, otherwise empty; for example, CARI_ILCE "Kadikoy"
                    // and CARI_IL "Istanbul" give "Kadikoy/Istanbul".
                    var sAdres = ""

                    if (qCariBilgileri.FieldByName("CARI_ILCE").AsString().length>0 && qCariBilgileri.FieldByName("CARI_IL").AsString().length>0)
                        sAdres = qCariBilgileri.FieldByName("CARI_ILCE").AsString() + "/" + qCariBilgileri.FieldByName("CARI_IL").AsString()
                    else if (qCariBilgileri.FieldByName("CARI_ILCE").AsString().length>0)
                        sAdres = qCariBilgileri.FieldByName("CARI_ILCE").AsString()
                    else if (qCariBilgileri.FieldByName("CARI_IL").AsString().length>0)
                        sAdres = qCariBilgileri.FieldByName("CARI_IL").AsString()

                    findViewById<BtLabel>(R.id.TELEFON).text = qCariBilgileri.FieldByName("CARI_TELEFON").AsString()
                    findViewById<BtLabel>(R.id.EPOSTA).text = qCariBilgileri.FieldByName("CARI_EPOSTA").AsString()
                    findViewById<BtLabel>(R.id.GSM_TELEFON).text = qCariBilgileri.FieldByName("CEP_TELEFON").AsString()
                    findViewById<BtLabel>(R.id.tvCariRisk).text = "Risk Limiti : " + BtFloatToStrOnd(qCariBilgileri.FieldByName("RISK_LIMITI").AsFloat().toString())
                    findViewById<BtLabel>(R.id.ACIK_ADRESI).text = sAdres

                    // A positive receivable balance takes precedence. The debit balance is shown
                    // only when the receivable is zero or negative, and when neither is positive
                    // both balance rows are hidden.
                    if (qCariBilgileri.FieldByName("ALACAK_BAKIYE").AsFloat() > 0 ) {
                        findViewById<BtLabel>(R.id.tvCariBakiye2).text = "Alacak Bakiye"
                        findViewById<BtLabel>(R.id.tvCariBakiyeMiktar2).text = BtFloatToStrOnd(qCariBilgileri.FieldByName("ALACAK_BAKIYE").AsFloat().toString())
                    }
                    else if (qCariBilgileri.FieldByName("BORC_BAKIYE").AsFloat() > 0 ){
                        findViewById<BtLabel>(R.id.tvCariBakiye2).text = "Borç Bakiye"
                        findViewById<BtLabel>(R.id.tvCariBakiyeMiktar2).text = BtFloatToStrOnd(qCariBilgileri.FieldByName("BORC_BAKIYE").AsFloat().toString())
                    }
                    else{
                        findViewById<BtLabel>(R.id.tvCariBakiye2).text = ""
                        findViewById<BtLabel>(R.id.tvCariBakiyeMiktar2).text = ""
                        findViewById<LinearLayout>(R.id.llCariBakiye).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llCariBakiyeLine).visibility = View.GONE

                    }



                }
            }

            val qCariHareket = BtQuery()
            val qCariREC_NO = BtQuery()

            qCariREC_NO.setBtUseWebServis(true)
            qCariREC_NO.getSQL().text = "SELECT REC_NO FROM TBLCARISB WHERE CARI_KODU = '" + cariKodu.replace("'", "''") + "'"
            qCariREC_NO.Open()

            while(!qCariREC_NO.getServiceCheck()){
                Thread.sleep(50)
            }

            // This stays 0 when the account has no TBLCARISB row, and 0 is then passed to the
            // movement function unchanged.
            var nCARIREC_NO = 0

            if(qCariREC_NO.Found()){
                nCARIREC_NO = qCariREC_NO.FieldByName("REC_NO").AsInteger()
            }

            // The branch code and REC_NO are concatenated without quotes, as numeric arguments of
            // the table function.
            qCariHareket.getSQL().text = "SELECT * FROM dbo.ZZ_MOBFn_MOBCARIREHBERHAREKETLIST("+appInfo.appSube_Kodu+","+nCARIREC_NO+")"
            qCariHareket.getSQL().Add(" ORDER BY REC_NO DESC")
            qCariHareket.setBtUseWebServis(true)
            qCariHareket.Open()

            while(!qCariHareket.getServiceCheck()){
                Thread.sleep(50)
            }

            if(qCariHareket.Found()){
                val tvKayitBulunumadi = findViewById<TextView>(R.id.tvKayitBulunumadi)

                if(qCariHareket.Found()){
                    qCariHareket.First()

                    // The cursor is moved from First with one Next per counted record, so each
                    // pass reads the current row before advancing.
                    for (i in 0 until qCariHareket.RecordCount()){
                        var ch = CariKartlariHareketInfo()

                        ch.evrakNo = qCariHareket.FieldByName("EVRAK_NO").AsString()

                        var EvrakTarihi = ""

                        // TARIH is split at 'T' and only the part before it is reformatted, so a
                        // value shaped like dateTtime keeps just the date. EvrakTarihi stays empty
                        // when the split yields nothing.
                        if(BtDelimitter(qCariHareket.FieldByName("TARIH").AsString(),'T').size>0)
                            EvrakTarihi = TarihDuzenle(BtDelimitter(qCariHareket.FieldByName("TARIH").AsString(),'T')[0])

                        ch.tarih = EvrakTarihi
                        ch.belgeTipi = qCariHareket.FieldByName("BELGE_TIPI").AsString()
                        ch.belgeNo = qCariHareket.FieldByName("BELGE_NO").AsString()

                        cariHRVeriler.add(ch)
                        qCariHareket.Next()
                    }
                }

                // Each list row shows the date and document number separated by two spaces. When
                // no movement is found, this block is skipped and the no-records text stays
                // visible.
                runOnUiThread {
                    tvKayitBulunumadi.visibility = View.GONE
                    findViewById<ListView>(R.id.lvCariHareket).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, cariHRVeriler.map { it.tarih + "  " + it.evrakNo })
                }
            }

            ProgressStop()

        }
        thread.start()

        // The clicked position is used directly as an index into cariHRVeriler, so it depends on
        // the adapter having been built from that list.
        findViewById<ListView>(R.id.lvCariHareket).setOnItemClickListener { parent, view, position, id ->
            var sQuery = "Deniz Kaya + " + cariHRVeriler[position].belgeTipi
            println(sQuery)
            // Only document types containing "ft" open a document view. The type passed on is what
            // XdenSonra returns from the type text with "t".
            if (cariHRVeriler[position].belgeTipi.contains("ft")){
                val belgeTipi = XdenSonra(cariHRVeriler[position].belgeTipi, "t")
                VeriKaydetString(cariHRVeriler[position].evrakNo, "FatIrsEvrakNo")
                VeriKaydetString(cariHRVeriler[position].belgeNo, "FatIrsBelgeNo")
                VeriKaydetString(belgeTipi, "FatIrsBelgeTipi")
                VeriKaydetString(GetCariIsim(cariKodu), "Cari")
                // The evrak number, belge number, type, customer name and the "H" flag are all
                // handed over through stored values before the activity starts.
                VeriKaydetString("H", "IptalEtme")
                val intent = Intent(appContext, FatIrsBelgeIzle::class.java)
                startActivity(intent)
            }
        }
    }
}
