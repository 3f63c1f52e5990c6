/*
 * Loads the field definitions for one form code from TBLOZELKAYIT through a web-service query into
 * the shared OzelEkranList singleton, then turns them into controls on a panel. Call
 * ozelEkranComQry first, then ozelEkranPanelOlustur, which walks OzelEkranList.list in SAHA_SIRANO
 * order. For each non-key text-box field it adds an edit, a label and, when a lookup SQL exists, a
 * lookup button. Key fields get no control and are only recorded. Neither function resets the id
 * or tag counters, so they keep growing across calls.
 */
package com.obvatia.atikerp.ozelEkran

import android.app.Activity
import android.widget.LinearLayout
import android.view.ViewGroup
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.bitekmobil.Alignment
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.FieldType
import com.obvatia.bitekmobil.RunType
import com.obvatia.bitekmobil.appContext

fun ozelEkranPanelOlustur( pnl : BtPanel){

    if( OzelEkranList.list.size > 0){
        for( eleman in  OzelEkranList.list){
            // Only non-key fields whose entry type is MetinKutusu produce controls; other entry
            // types are skipped without effect.
            if ( eleman.anahtarMi == false ) {
                 when (eleman.girisTipi) {
                     SahaGirisTipi.MetinKutusu.fieldType -> {
                         // id is bumped before building and tag after, so starting from id=1,
                         // tag=1 the first text field's edit gets id 2 and its controls share tag
                         // 1.
                         OzelEkranList.id += 1
                         ozelEkranEdit(eleman, pnl)
                         OzelEkranList.tag = OzelEkranList.tag + 1
                     }
                     else -> {

                     }
                 }

            }else{
                // Anahtar Saha
                OzelEkranList.ozelEkran.anahtarSaha = eleman.adi
                // With several key fields, anahtarSaha ends up holding the last one's name while
                // gizliList holds every key field name.
                OzelEkranList.gizliList.add( eleman.adi)
            }

        }
    }
}

fun ozelEkranEdit( eleman: OzelEkranComponentBilgi , panel: BtPanel ){

    // The `as Activity` cast throws ClassCastException if appContext is not an Activity.
    val  ed = BtEdit(appContext as Activity )
    val  lb = BtLabel(appContext as Activity )
    val  btn = BitekBt(appContext as Activity )


    var paramButon = LinearLayout.LayoutParams(DpToPx(25F), DpToPx(25F) )

    // Yatay başlık için parametreler
    var paramYatayLabel = LinearLayout.LayoutParams(DpToPx(100F), ViewGroup.LayoutParams.WRAP_CONTENT )

    // Normal edit için parametreler
    ed.layoutParams = LinearLayout.LayoutParams(DpToPx(200F),DpToPx(25.0F) )
    ed.id = OzelEkranList.id
    ed.tag = OzelEkranList.tag
    ed.btFieldName = eleman.adi
    ed.btName = eleman.adi
    // A veriTipi matching none of these five cases gets no setBtTypeOfField call.
    when(eleman.veriTipi){
        SahaVeriTipi.Alfabetik.fieldType -> {
            ed.setBtTypeOfField(FieldType.taString)
        }
        SahaVeriTipi.Sayisal.fieldType -> {
            ed.setBtTypeOfField(FieldType.taFloat)
            ed.setAligntment(Alignment.taRightJustify)
        }
        SahaVeriTipi.Tarih.fieldType -> {
            ed.setBtTypeOfField(FieldType.taDate)
        }
        SahaVeriTipi.OtomatikNumara.fieldType -> {
            ed.setBtTypeOfField(FieldType.taFloat)
        }
        SahaVeriTipi.Metin.fieldType -> {
            ed.setBtTypeOfField(FieldType.taMultiLine)
        }
    }


    panel.addView(ed)
    // Because of how saltOkunur is computed, the edit is enabled exactly when SAHA_SALT_OKUNUR is
    // not 1.
    ed.isEnabled =eleman.saltOkunur
    ed.btCancellIsNull =eleman.bosGecilir


    lb.tag = OzelEkranList.tag
    panel.addView(lb)
    lb.layoutParams = paramYatayLabel
    // The label is tied to the edit for focus, and its name is the field name plus "_L".
    lb.setFocusControl(ed)
    lb.text = eleman.baslik
    lb.btName = eleman.adi + "_L"

    // The lookup button is added only when a lookup SQL is present, and it returns rehberDonenSaha
    // into this edit.
    if( eleman.rehberSql.isNotBlank() ) {
        btn.layoutParams = paramButon
        btn.setBtRunType(RunType.rfGuide)
        btn.btUseWebServis = true
        btn.setLookUpEdit(ed)
        btn.tag = OzelEkranList.tag
        btn.btMasterFields = eleman.rehberDonenSaha
        btn.btSQL = eleman.rehberSql
        btn.btName = "Btn" + eleman.adi
        panel.addView(btn)
    }
}

fun ozelEkranComQry( ozelEkranNo: String) {

    OzelEkranList.list.clear()
    OzelEkranList.sahaBaslikSorgu.clear()
    OzelEkranList.sahaBaslikText.clear()
    var qr = BtQuery()
    qr.btUseWebServis = true
    // Single quotes in the form code are doubled before concatenation, and ordering by SAHA_SIRANO
    // fixes the display order.
    qr.SQL.text = "SELECT SAHA_ADI, SAHA_BASLIK, SAHA_ANAHTARMI, SAHA_GIRIS_TIPI, SAHA_VERI_TIPI, SAHA_VERI_BOYU, SAHA_VERI_ONDALIK_TIPI, SAHA_VERI_ONDALIK, SAHA_REHBER_SQL,\n" +
            "REHBER_DONEN_SAHA, SAHA_LISTE_FIELDS, SAHA_LISTE_TABLO, SAHA_LISTE_ITEMS, SAHA_SALT_OKUNUR, SAHA_BOS_GECILIR, SAHA_AKTIFLIK, SAHA_ONDEGER, SAHA_GORUNUR\n" +
            "FROM TBLOZELKAYIT WHERE FORM_KODU = '"+ ozelEkranNo.replace("'", "''") +"' ORDER BY SAHA_SIRANO"
    qr.Open()
    // This polls every 50 ms on the calling thread until the service answers, and it has no
    // timeout.
    while(!qr.serviceCheck){
        Thread.sleep(50)
    }
    if( qr.Found() ) {
        if( qr.Found() ) {
            qr.First()
            // First plus RecordCount iterations of Next visit each row once.
            for( aa in 1..qr.RecordCount()){
                var bilgi = OzelEkranComponentBilgi()
                bilgi.adi = qr.FieldByName("SAHA_ADI").AsString()
                bilgi.baslik = qr.FieldByName("SAHA_BASLIK").AsString()
                OzelEkranList.sahaBaslikSorgu.add(bilgi.adi)
                OzelEkranList.sahaBaslikText.add(bilgi.baslik)
                // Numeric columns are read as floats and truncated, so 2.0 becomes 2.
                bilgi.girisTipi = qr.FieldByName("SAHA_GIRIS_TIPI").AsFloat().toInt()
                bilgi.veriTipi = qr.FieldByName("SAHA_VERI_TIPI").AsFloat().toInt()
                bilgi.veriOndalik = qr.FieldByName("SAHA_VERI_ONDALIK").AsString()
                bilgi.rehberSql = qr.FieldByName("SAHA_REHBER_SQL").AsString()
                bilgi.rehberDonenSaha = qr.FieldByName("REHBER_DONEN_SAHA").AsString()
                bilgi.saltOkunur = qr.FieldByName("SAHA_SALT_OKUNUR").AsFloat().toInt() != 1
                bilgi.bosGecilir = qr.FieldByName("SAHA_BOS_GECILIR").AsFloat().toInt() == 0
                bilgi.gorunur = qr.FieldByName("SAHA_GORUNUR").AsFloat().toInt() != 1
                bilgi.anahtarMi = qr.FieldByName("SAHA_ANAHTARMI").AsFloat().toInt() == 1

                OzelEkranList.list.add( bilgi)
                qr.Next()
            }
        }
    }
}
