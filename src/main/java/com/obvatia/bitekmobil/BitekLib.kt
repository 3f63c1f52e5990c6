package com.obvatia.bitekmobil

import android.app.Activity
import android.content.Intent
import android.view.View
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtPanel

//Bitek Kütüphaneleri (Menü sayfalarına erişim)
class BitekLib {
    fun BtFormCagir(ekran : String, fieldStr : String, filtreStr : String, ekranTipi: Int, raporla: Boolean) = (appContext as Activity).runOnUiThread {
        if (ekranTipi == SayfaTip.Gosterge.fieldType){
            val intent = Intent(appContext, KayitliVeriContext("Contxt $ekran"))
            appContext!!.startActivity(intent)
            Thread {
                // Açılan form aktif olana kadar bekle
                while (true){
                    if (appContext!!.javaClass == KayitliVeriContext("Contxt $ekran")){
                        break
                    }
                    Thread.sleep(500)
                }
                (appContext as Activity).runOnUiThread {
                    if (appContext is BtAltForm) {
                        val falterForm = appContext as BtAltForm
                        falterForm.setFiltreStr(filtreStr)
                        falterForm.setFieldStr(fieldStr)
                        falterForm.FiltreDoldur()
                        if (raporla) {
                            if (falterForm.getPnlList().size > 0){
                                for (panels: BtPanel in falterForm.getPnlList()) {
                                    if (panels.btName == "PnlTools"){
                                        for (buttons: View in getChildsBtPanel(panels)) {
                                            if (buttons is BitekBt) {
                                                if (buttons.getBtName() == "BtnRapor") {
                                                    buttons.Click()
                                                }
                                            }
                                        }
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }.start()

        } else if (ekranTipi == SayfaTip.OzelRapor.fieldType){
            val filPieces = (BtDelimitter(ekran,';'))
            VeriKaydetString(filPieces[1],"OzelRapor")
            VeriKaydetString("UR_" + (BtDelimitter(ekran,';'))[0],"OzelRaporKod")

            Thread {
                //Gösterim Tip
                val qGosterimTip = BtQuery()
                qGosterimTip.setBtUseWebServis(true)
                qGosterimTip.getSQL().setText("SELECT PARAM, ISNULL(VALUE_STR, '') AS VALUE_STR, ISNULL(VALUE_TEXT, '') AS VALUE_TEXT FROM ATBLPROGPRMS WHERE MODUL LIKE '" + KayitliVeriString("OzelRaporKod") +
                        "' AND SUBE_KODU = 0 AND PROGRAM_KODU = " + KayitliVeriString("ProgramKodu") + " AND PARAM IN ('RAPOR_GOSTERIM', 'FILTRE_SAHALAR')")
                qGosterimTip.Open()
                while (true){
                    if (qGosterimTip.getServiceCheck()){
                        break
                    }
                    Thread.sleep(50)
                }
                if ( qGosterimTip.Found() ) {
                    var raporGosterimTip = ""
                    var filtreSahalari = ""
                    for (i in 0 until qGosterimTip.RecordCount()) {
                        when( qGosterimTip.FieldByName("PARAM").AsString() ) {
                            "RAPOR_GOSTERIM" -> {
                                raporGosterimTip = qGosterimTip.FieldByName("VALUE_STR").AsString()
                            }
                            "FILTRE_SAHALAR" -> {
                                filtreSahalari = qGosterimTip.FieldByName("VALUE_TEXT").AsString()
                            }
                        }
                        qGosterimTip.Next()
                    }
                    var intent = Intent(appContext, KayitliVeriContext("Contxt Ozel Rapor Filtre"))
                    var formContext = KayitliVeriContext("Contxt Ozel Rapor Filtre")
                    when (raporGosterimTip) {
                        "3" -> {
                            if ( !if (filtreSahalari.length != 0) false else true ) {
                                intent = Intent(appContext, KayitliVeriContext("Contxt Ozel Rapor Grafik Filtre"))
                                formContext = KayitliVeriContext("Contxt Ozel Rapor Grafik Filtre")
                            }
                        }
                        else -> {
                            if ( !if (filtreSahalari.length != 0) false else true ) {
                                intent = Intent(appContext, KayitliVeriContext("Contxt Ozel Rapor Filtre"))
                                formContext = KayitliVeriContext("Contxt Ozel Rapor Filtre")
                            }
                        }
                    }
                    (appContext as Activity).runOnUiThread {
                        //Context değiştir
                        appContext!!.startActivity(intent)
                        Thread {
                            while (true){
                                if (appContext!!.javaClass == formContext){
                                    break
                                }
                                Thread.sleep(500)
                            }
                            while (true){
                                if ((appContext as BtAltForm).getBtFormAdi() == "Frm_UR_" + (BtDelimitter(ekran,';'))[0]){
                                    break
                                }
                                Thread.sleep(500)
                            }

                            (appContext as Activity).runOnUiThread {
                                val falterForm = appContext as BtAltForm
                                falterForm.setFiltreStr(filtreStr)
                                falterForm.setFieldStr(fieldStr)
                                falterForm.FiltreDoldur()
                                if (raporla) {
                                    if (falterForm.getPnlList().size > 0){
                                        for (panels: BtPanel in falterForm.getPnlList()) {
                                            if (panels.btName == "PnlTools"){
                                                for (buttons: View in getChildsBtPanel(panels)) {
                                                    if (buttons is BitekBt) {
                                                        if (buttons.getBtName() == "BtnRapor") {
                                                            buttons.Click()
                                                        }
                                                    }
                                                }
                                                break
                                            }
                                        }
                                    }
                                }
                            }
                        }.start()
                    }
                }
            }.start()
        } else if (ekranTipi == SayfaTip.KontrolRaporu.fieldType){

        } else if (ekranTipi == SayfaTip.OzelEkran.fieldType){
            VeriKaydetString(ekran,"OzelEkranKodu")
            Thread {
                //Ekran Sahalari
                val qEkranSahalari = BtQuery()
                qEkranSahalari.setBtUseWebServis(true)
                qEkranSahalari.getSQL().setText("SELECT PARAM, VALUE_STR, VALUE_FLT FROM DBO.PRGFN_PROGPARAMOKU(" + KayitliVeriString("ProgramKodu") +
                        ", 'UF_" + ekran + "', 0) WHERE PARAM IN ('FORM_BASLIK', 'EKRAN_GRID_YERI')")
                qEkranSahalari.Open()
                while (true){
                    if (qEkranSahalari.getServiceCheck()){
                        break
                    }
                    Thread.sleep(50)
                }
                var intent = Intent(appContext, KayitliVeriContext("Contxt Ozel Ekran"))
                var formContext = KayitliVeriContext("Contxt Ozel Ekran")
                if ( qEkranSahalari.Found() ) {
                    for (i in 0 until qEkranSahalari.RecordCount()) {
                        when( qEkranSahalari.getFieldByName("PARAM") ) {
                            "FORM_BASLIK" -> {
                                if ( !qEkranSahalari.FieldIsNull("VALUE_STR") ) VeriKaydetString(qEkranSahalari.getFieldByName("VALUE_STR"),"OzelEkran")
                                else VeriKaydetString("","OzelEkran")
                            }
                            "EKRAN_GRID_YERI" -> {
                                if ( !qEkranSahalari.FieldIsNull("VALUE_FLT") ) {
                                    VeriKaydetString(qEkranSahalari.getFieldByName("VALUE_FLT"),KayitliVeriString("OzelEkranKodu") + "GridYeri")
                                    if ( (qEkranSahalari.getFieldByName("VALUE_FLT")).toFloat().toInt() == 0 ) {
                                        (appContext as Activity).runOnUiThread {
                                            intent = Intent(appContext, KayitliVeriContext("Contxt Ozel Ekran Tab"))
                                            formContext = KayitliVeriContext("Contxt Ozel Ekran Tab")
                                        }
                                    } else {
                                        (appContext as Activity).runOnUiThread {
                                            intent = Intent(appContext, KayitliVeriContext("Contxt Ozel Ekran"))
                                            formContext = KayitliVeriContext("Contxt Ozel Ekran")
                                        }
                                    }
                                }
                            }
                        }
                        qEkranSahalari.Next()
                    }
                }
                (appContext as Activity).runOnUiThread {
                    //Context değiştir
                    appContext!!.startActivity(intent)
                    Thread {
                        while (true){
                            if (appContext!!.javaClass == formContext){
                                break
                            }
                            Thread.sleep(500)
                        }
                        while (true){
                            if ((appContext as BtAltForm).getBtFormAdi() == "Frm_UF_" + ekran){
                                break
                            }
                            Thread.sleep(500)
                        }

                        (appContext as Activity).runOnUiThread {
                            val falterForm = appContext as BtAltForm
                            falterForm.setFiltreStr(filtreStr)
                            falterForm.setFieldStr(fieldStr)
                            falterForm.FiltreDoldur()
                        }
                    }.start()
                }
            }.start()
        }
    }
}
