/*
 * Price lookup screen. The code typed into STOK_KODU is resolved to a stock code, either directly
 * from TBLSTOKSB or through the barcode table TBLSTOKBARSB. Ara then reads that item's name, sale
 * price and balance into labels. Resolution runs in the edit's BtExit handler, and the search
 * button calls the same handler, so leaving the field and tapping the button follow one path. Ara
 * relies on STOK_KODU already holding a resolved stock code, and empties the field after a hit for
 * the next scan.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtPanel
import com.obvatia.atikerp.Libs.GetStokKoduByRecID
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GirisBilgi
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.appContext

import java.math.BigDecimal

class FiyatGor : BtAltForm() {

    var lastStokKodu : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fiyat_gor)
        // The default handler applies process-wide, so from here on uncaught exceptions on any
        // thread go to ExceptYakala with this screen's label.
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(this,"Fiyat Gor"))

        setCl(findViewById<ConstraintLayout>(R.id.clFiyatGor))

        pnlList.add(findViewById<BtPanel>(R.id.PnlFiyatGorUst))

        findViewById<BtLabel>(R.id.lblBilgi).text = GirisBilgi()
        title = "Fiyat Gör"

        findViewById<BtLabel>(R.id.lblKayanYazi).KayanYaziThread()

        // Runs when the edit is left; empty input skips the lookup entirely.
        findViewById<BtEdit>(R.id.STOK_KODU).btEditEventListener = object : BtEditEventListener{
            override fun BtExit() {
                if(findViewById<BtEdit>(R.id.STOK_KODU).NotIsNull()){
                    var U = SQLQuery("SELECT STOK_KODU FROM TBLSTOKSB WHERE STOK_KODU = " + findViewById<BtEdit>(R.id.STOK_KODU).SQLText())

                    var st = ""

                    if(U.Found())
                        st = U.FieldByName("STOK_KODU").AsString()

                    // Not a stock code: try it as a barcode
                    if(st.length == 0){
                        U = SQLQuery("SELECT * FROM TBLSTOKBARSB WHERE BARKOD = " + findViewById<BtEdit>(R.id.STOK_KODU).SQLText())

                        if(U.Found())
                            // A barcode row stores the stock item's record id, not its code, so
                            // GetStokKoduByRecID maps it back; an empty result still falls into
                            // the not-found branch below.
                            st = GetStokKoduByRecID(U.FieldByName("STOK_KODU_RECID").AsInteger())
                    }

                    // Still empty means neither table matched; the field is cleared and refocused
                    // so the user can retry.
                    if(st.length == 0){
                        BtMes("Kod Bulunmadı: \n ${findViewById<BtEdit>(R.id.STOK_KODU).GetAsString()} ")
                        findViewById<BtEdit>(R.id.STOK_KODU).Clear()
                        findViewById<BtEdit>(R.id.STOK_KODU).Focus()
                    }else{
                        // The input, which may be a barcode, must be replaced with the resolved
                        // code, because Ara queries TBLSTOKSB by the field's current text.
                        findViewById<BtEdit>(R.id.STOK_KODU).SetText(st)
                        Ara()
                    }
                }
            }

        }

        findViewById<Button>(R.id.BtnAra).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The button reuses the edit's exit handler, so it gets the same
                // resolve-then-search path as leaving the field.
                if (findViewById<BtEdit>(R.id.STOK_KODU).btEditEventListener != null)
                    findViewById<BtEdit>(R.id.STOK_KODU).btEditEventListener?.BtExit()
            }
        })
    }
    fun Ara(){
        // The price is cleared first so a failed lookup does not leave the previous price showing.
        findViewById<TextView>(R.id.lblFiyat).text = ""

        val strsql : String = ">>" + findViewById<BtEdit>(R.id.STOK_KODU).SQLText() + "<<"

        println(strsql)

        // Arithmetic with a NULL total yields NULL, which IFNULL turns into '0' so BAKIYE always
        // parses as a BigDecimal below.
        var U = SQLQuery("SELECT IFNULL((TOP_GIREN_MIKTAR-TOP_CIKAN_MIKTAR),'0') AS BAKIYE, STOK_ADI, SATIS_FIYAT1 FROM TBLSTOKSB WHERE STOK_KODU = " + findViewById<BtEdit>(R.id.STOK_KODU).SQLText())

        if(U.Found()){
            findViewById<TextView>(R.id.lblStokKodu).text = findViewById<BtEdit>(R.id.STOK_KODU).GetAsString()
            findViewById<TextView>(R.id.lblStokAdi).text = U.FieldByName("STOK_ADI").AsString()

            // Rounded half-up to two decimals before formatting, e.g. 12.345 becomes 12.35 and
            // 12.344 becomes 12.34.
            val b : BigDecimal  = BigDecimal(U.FieldByName("SATIS_FIYAT1").AsString()).setScale(2,BigDecimal.ROUND_HALF_UP)
            val b2 : BigDecimal = BigDecimal(U.FieldByName("BAKIYE").AsString()).setScale(2,BigDecimal.ROUND_HALF_UP)

            findViewById<TextView>(R.id.lblFiyat).text = BtFloatToStrOnd(b.toPlainString())
            findViewById<TextView>(R.id.lblBakiye).text = BtFloatToStrOnd(b2.toPlainString())

            // Emptied after a hit so the next code starts fresh; the found code stays visible in
            // lblStokKodu.
            findViewById<BtEdit>(R.id.STOK_KODU).SetText("")

            // appContext is cast to Activity to reach the input method service, which then hides
            // the soft keyboard for the edit's window.
            val imm = (appContext as Activity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(findViewById<BtEdit>(R.id.STOK_KODU).windowToken, 0)
        }else
            BtMes("Fiyat Bulunamadi.\n Kod: " + findViewById<BtEdit>(R.id.STOK_KODU).GetAsString())
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, which on first display follows the call already made in onCreate.
        findViewById<BtLabel>(R.id.lblKayanYazi).KayanYaziThread()
    }
}
