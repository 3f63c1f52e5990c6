/*
 * Builds a data-entry screen at runtime for a database table chosen by stored settings, lists that
 * table's rows in a grid and lets the user insert, update or delete one row through a generated
 * panel. onCreate fills the shared OzelEkranList.ozelEkran state (title, form number, grid
 * position, no selection), and ozelEkranOlustur then checks the table on a worker thread, builds
 * the panel and calls gridDoldur. Double-clicking a grid row stores its key, and
 * gridSecimPanelDoldur loads that row into the panel's BtEdit fields; save and delete both act on
 * that key. islemSonuc ends every action by clearing the panel, reloading the grid and resetting
 * the key to "-1". Each BtQuery is opened on a worker thread and polled every 50 ms until
 * serviceCheck is true, and UI changes are posted with runOnUiThread.
 */
package com.obvatia.atikerp.ozelEkran

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtGridEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtPanelEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtPanelToFields
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.btLibServiceCheck
import com.obvatia.bitekmobil.getChildsBtPanel
import kotlinx.android.synthetic.main.activity_ozel_ekran.*

class OzelEkran : BtAltForm() {





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ozel_ekran)

        // Sets the process-wide handler for uncaught exceptions on any thread to ExceptYakala,
        // passing the stored screen name.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = KayitliVeriString("OzelEkran")))

        //Ekran Dikey Yatay Ayar-----------------------------------------------------------------------------------------------------------
        //Ekran Dikey Olması İçin Req 1 Yaptık. Yatay Olursa 0 Değerini Vermeliyiz.
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        //---------------------------------------------------------------------------------------------------------------------------------

        //Form Başlık Ataması Yapıyoruz.
        OzelEkranList.ozelEkran.formBaslik = KayitliVeriString("OzelEkran")
        OzelEkranList.ozelEkran.formNo = KayitliVeriString("OzelEkranKodu")
        // "-1" means no row is selected. kayitSil does nothing while it holds, and the lookup in
        // kayitEkleGuncelle normally matches no row with that key, so the save becomes an insert.
        OzelEkranList.ozelEkran.gridSeciliAnahtar = "-1"

        // The setting key is the form code plus "GridYeri", so code "12" reads "12GridYeri". The
        // value is parsed as a Float and then truncated, so "2.0" gives 2, and a non-numeric value
        // throws NumberFormatException.
        OzelEkranList.ozelEkran.gridYeri = KayitliVeriString("${KayitliVeriString("OzelEkranKodu")}GridYeri").toFloat().toInt()

        //Başlığı Aktif Ekrana Dağıtıyoruz.
        title = OzelEkranList.ozelEkran.formBaslik


        //---------------------------Oluştur
        ozelEkranOlustur()


        //Kaydet Güncelleme------------------------------------------------
        btnKaydetGuncelle.setOnClickListener {
            kayitEkleGuncelle()
        }


        //Sil--------------------------------------------------------------
        btnSil.setOnClickListener {
            kayitSil()
        }


        //İptal--------------------------------------------------------------
        btnIptal.setOnClickListener {
            // Cancel goes through the same islemSonuc path as save and delete, so it clears the
            // panel, reloads the grid and drops the selection without touching the database.
            islemSonuc("Değerler Sıfırlandı...")
        }


        //----------------------------------------GİRİŞ PANEL EVENT
        pblVeriler.setBtPanelEventListener(object : BtPanelEventListener {
            override fun BtOpenChange() {
                //Flip Yapıldıktan Sonra Çağırılır.
                GrdVeriGiris.visibility = if (pblVeriler.btOpened) View.VISIBLE else View.GONE
            }
        })


        //----------------------------------------VERİ GİRİŞ EVENT
        //Flip Yapıldığında
        pnlVeriGiris.setBtPanelEventListener(object : BtPanelEventListener {
            override fun BtOpenChange() {
                // The button row is visible only while the entry panel is open.
                llButon.visibility = if (pnlVeriGiris.btOpened) View.VISIBLE else View.GONE
            }
        })


        GrdVeriGiris.setBtGridEventListener(object : BtGridEventListener {
            override fun BtAfterDblClick() {

                // gridDoldur sets clickCellBaslik to the key column, and the text stored here is
                // used as the key value in the WHERE clauses for loading, saving and deleting.
                OzelEkranList.ozelEkran.gridSeciliAnahtar = GrdVeriGiris.clickedCellText

                //Seçim Yaptığımızda Bağlı Olan Yerlere Paneli Aktarıldı Nesneye
                gridSecimPanelDoldur()


            }
        })


    }


    //Özel Ekran Oluşturma İşlemini Yapıyoruz.
    fun ozelEkranOlustur() {

        // The table check blocks while polling, so it runs off the UI thread.
        Thread {


            // If the table is missing, a message is shown and the activity closes on OK.
            // return@Thread leaves only the lambda, so the panel and grid are never built.
            if (!ozelEkranTabloKontrol()) {
                runOnUiThread {
                    BtMes(getString(R.string.Mesaj), getString(R.string.Tablo_Bulunamadi_Hata_Mesaj) + OzelEkranList.ozelEkran.ekranTablo, mListener = object : BtMesEventListener {
                        override fun BtMesTamamClick() {
                            finish()
                        }
                    })
                }

                return@Thread
            }

            //Gerekli Verileri Barındıracak Bir Sorgu Oluşturuyoruz.
            ozelEkranComQry(OzelEkranList.ozelEkran.formNo)


            // Panel building and Dizayn touch views, so they are posted back to the UI thread.
            runOnUiThread {

                //Sorgudan Dizayn Tipine Bakıp Hemen Atıyoruz.
                pnlVeriGiris.btDizaynType = KayitliVeriInt("EkranDizaynType")


                //Bu işleme Manuple Olarak Panel Dizaynı Elamanlarını Oluşturacak Metod
                ozelEkranPanelOlustur(pnlVeriGiris)


                //Veriler Flip Yapınca Görünür Gizli Yapmamız İçin------------------------------------------------------
                pnlVeriGiris.visibility = View.VISIBLE
                pnlVeriGiris.dizaynKontrol = false
                pnlVeriGiris.Dizayn()
                //------------------------------------------------------------------------------------------------------


                //Frm_UF_ Ataması işlemi Yapıyoruz.
                //Açmadan Önce Form AdıAtaması Yapıyoruz.
                btFormAdi = "Frm_UF_" + OzelEkranList.ozelEkran.formNo

                //Grid Doldurma İşlemini Yapıyoruz.
                gridDoldur()




            }
        }.start()

    }



    //Grid Doldurma
    fun gridDoldur() {


        var saha = ""

        // When gridDoldur is called from the UI thread, as from islemSonuc, runOnUiThread runs
        // this block at once rather than queuing it.
        runOnUiThread {

            //Başlıkların set edilmesi
            GrdVeriGiris.clickCellBaslik = OzelEkranList.ozelEkran.anahtarSaha
            GrdVeriGiris.baslikSorguList = OzelEkranList.sahaBaslikSorgu
            GrdVeriGiris.baslikTextList = OzelEkranList.sahaBaslikText
            // Adds the key column to the list passed to baslikInvisibleList.
            OzelEkranList.gizliList.add(OzelEkranList.ozelEkran.anahtarSaha)
            GrdVeriGiris.baslikInvisibleList = OzelEkranList.gizliList


            saha = getSorguKolon()

            //Grid'in SQL'ini atama
            GrdVeriGiris.btSQL.text = "SELECT $saha FROM ${OzelEkranList.ozelEkran.ekranTablo} ORDER BY ${OzelEkranList.ozelEkran.anahtarSaha} DESC"


            //Aç
            GrdVeriGiris.Open()

            // Waiting for the grid's service on a separate thread keeps the UI thread free while
            // the rows load.
            Thread {

            //Ser. Check
            while (!GrdVeriGiris.serviceCheck) {
                Thread.sleep(50)
            }

            runOnUiThread {


            //Grid Yükseklik Ayarlamaları Yapıyoruz




            val paramLayout = GrdVeriGiris.layoutParams

            // Height is the row count times 35 dp, or 25 dp in the small setting. For example, 10
            // rows in the large setting give 350 dp, converted to pixels, and zero rows give zero
            // height.
            if (KayitliVeriBool("GridBuyukMu")) {
                paramLayout.height = DpToPx(GrdVeriGiris.RecordCount() * 35f)
            } else {
                paramLayout.height = DpToPx(GrdVeriGiris.RecordCount() * 25f)
            }
            // Assigning layoutParams again makes the view re-layout with the new height.
            GrdVeriGiris.layoutParams = paramLayout

            GrdVeriGiris.visibility = View.VISIBLE

            }
            }.start()

        }


    }

    //Gridden Seçim Yapıldığında Seçim Yapılan Kayda Göre Panelimizin Alanlarının Doldurulması
    fun gridSecimPanelDoldur() {

        Thread {
        //Sorgu Çekiyoruz Gerekli Veriyi
        val sorgu = BtQuery()
        sorgu.btUseWebServis = true

        // The selected key is quoted through sqlMetin, so O'Neil becomes 'O''Neil'.
        sorgu.SQL.text = "SELECT ${getSorguKolon()} FROM ${OzelEkranList.ozelEkran.ekranTablo} WHERE ${OzelEkranList.ozelEkran.anahtarSaha} = '${sqlMetin(OzelEkranList.ozelEkran.gridSeciliAnahtar)}'"
        sorgu.Open()
        while (!sorgu.serviceCheck) {
            Thread.sleep(50)
        }


        runOnUiThread {
        if (sorgu.Found()) {
            // Only BtEdit children are filled, each from the column whose name equals its btName;
            // other children keep their values.
            findViewById<BtPanel>(R.id.pnlVeriGiris).getChildsBtPanel().forEach {
                if (it is BtEdit) {


                    it.SetText(sorgu.FieldByName(it.btName).AsString())
                }
            }
        }

        //Toast Mesaj Gösteriyoruz Seçim olduğunda
        ToastMessage("Seçim Yapıldı...")
        }
        }.start()

    }


    //Özel Ekran Tablo Kontrolü Yapıyoruz.
    fun ozelEkranTabloKontrol(): Boolean {

        // Blocks the calling thread while polling, so it must not be called on the UI thread;
        // ozelEkranOlustur calls it from a worker.
        val sorgu = BtQuery()
        sorgu.btUseWebServis = true
        // The table name comes from the EKRAN_TABLO parameter that PRGFN_PROGPARAMOKU returns for
        // 'UF_' plus the form number. The name is accepted only if that table exists in the
        // catalog named by the stored Sirket value.
        sorgu.SQL.text = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = (SELECT VALUE_STR FROM DBO.PRGFN_PROGPARAMOKU(1, 'UF_${OzelEkranList.ozelEkran.formNo}', 0) WHERE PARAM = 'EKRAN_TABLO') AND TABLE_CATALOG = '${KayitliVeriString("Sirket")}'"
        sorgu.Open()
        while (!sorgu.serviceCheck) {
            Thread.sleep(50)
        }

        if (sorgu.Found()) {
            // Sets ekranTablo as a side effect, and every later query reads it.
            OzelEkranList.ozelEkran.ekranTablo = sorgu.FieldByName("TABLE_NAME").AsString()
            return true
        } else {
            return false
        }

    }


    //Alanların Atılabilmesi İçin Gerekli Kolon İsimlerinden Sorgu Dönüyoruz.
    fun getSorguKolon(): String{

        var saha = ""

        // Joins the columns with commas and no trailing comma, so [A, B, C] gives "A,B,C". An
        // empty list returns an empty string.
        for (i in 0 until OzelEkranList.sahaBaslikSorgu.size) {

            saha = if ((OzelEkranList.sahaBaslikSorgu.size - 1) != i) {
                saha + OzelEkranList.sahaBaslikSorgu[i] + ","
            } else{
                saha + OzelEkranList.sahaBaslikSorgu[i]
            }

        }

        return saha

    }


    //KAYIT EKLEME GUNCELLEME İŞLEMİNİ YAPIYORUZ.
    //EĞER GRİDDE BİR KAYIT SEÇİLMŞ İSE GÜNCELLENECEK , EĞER BOŞ İSE KAYIT EKLENECEK.
    fun kayitEkleGuncelle() {

        // Nothing happens unless BtCheckUnBoundFields returns true.
        if (pnlVeriGiris.BtCheckUnBoundFields()) {

            ProgressStart("Lütfen Bekleyiniz...")

            Thread {

                val wqTablo = "SELECT * FROM ${OzelEkranList.ozelEkran.ekranTablo}"
                // The same WHERE text is used both in the SQL and in zzWhereStr.
                var wqWhere = " WHERE ${OzelEkranList.ozelEkran.anahtarSaha} = '${sqlMetin(OzelEkranList.ozelEkran.gridSeciliAnahtar)}'"

                //*edit
                val sorgu = BtQuery()
                sorgu.btUseWebServis = true
                sorgu.SQL.text = "$wqTablo $wqWhere"
                sorgu.zzTableName = ("${OzelEkranList.ozelEkran.ekranTablo}")
                sorgu.zzWhereStr = (wqWhere)
                sorgu.Open()
                while (!sorgu.serviceCheck) {
                    Thread.sleep(50)
                }

                // An existing row with the selected key is edited; otherwise a new row is
                // inserted.
                if (sorgu.Found()) {
                    sorgu.Edit();
                } else {
                    sorgu.Insert();
                }




                pnlVeriGiris.BtPanelToFields(sorgu)
                // Waits for the library's service flag after copying the panel into the fields, so
                // Post runs only after that step finishes.
                while (!btLibServiceCheck) {
                    Thread.sleep(50)
                }
                sorgu.Post()
                while (!sorgu.serviceCheck) {
                    Thread.sleep(50)
                }



                // An errorCode of "0" counts as success. Mode 0 reports a change, and any other
                // mode reports an insert.
                if (sorgu.errorCode == "0") {
                    if (sorgu.mode == 0) {
                        islemSonuc("Kayıt Başarıyla Değiştirildi.")
                    } else {
                        islemSonuc("Kayıt Başarıyla Eklendi.")
                    }

                } else {
                    islemSonuc("Hata${sorgu.errorMessage}")
                }

                ProgressStop()

            }.start()

        }


    }


    //KAYIT SİLME İŞLEMSİNİ YAPIYORUZ
    fun kayitSil() {

        // Without a selected row, delete does nothing.
        if (OzelEkranList.ozelEkran.gridSeciliAnahtar != "-1") {

            ProgressStart("Lütfen Bekleyiniz...")

            Thread {


                //Silinik SQL Sorgusu
                val silSQL = "DELETE FROM ${OzelEkranList.ozelEkran.ekranTablo} WHERE ${OzelEkranList.ozelEkran.anahtarSaha} = '${sqlMetin(OzelEkranList.ozelEkran.gridSeciliAnahtar)}'"

                //sorgumuzu hazırlıyoruz
                val sorgu = BtQuery()
                sorgu.btUseWebServis = true
                sorgu.SQL.text = silSQL

                //Silme sorgusunu çalıştırıyoruz
                sorgu.Open()
                while (!sorgu.serviceCheck) {
                    Thread.sleep(50)
                }


                if (sorgu.errorCode == "0") {
                    islemSonuc("Kayıt Başarıyla Silindi.")
                } else {
                    islemSonuc("Hata${sorgu.errorMessage}")
                }
                ProgressStop()

            }.start()

        }
    }


    //Kaydetme Silme vs Sonucu
    fun islemSonuc(mesaj: String) {
        // Runs on the UI thread in this order: message, cleared panel, reloaded grid, then the
        // selection reset to "-1".
        runOnUiThread {

            BtMes(mesaj)
            pnlVeriGiris.BtClearValues()

            gridDoldur()

            OzelEkranList.ozelEkran.gridSeciliAnahtar = "-1"
        }
    }


    //Tırnak içindeki SQL değerinde tek tırnakları kaçırıyoruz.
    private fun sqlMetin(deger: String): String = deger.replace("'", "''")



}
