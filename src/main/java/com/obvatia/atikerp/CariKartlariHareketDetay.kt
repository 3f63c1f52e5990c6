/*
 * Shows the item lines of one document for the account chosen earlier. The header labels are
 * filled from CariHareketLib, and the GrdKalem grid runs a stored procedure built from the user
 * ID, document number and document type, all read from the same shared fields.
 */
package com.obvatia.atikerp

import android.os.Bundle
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.CariKartDetayVeHareketleri.CariHareketLib
import com.obvatia.bitekmobil.appInfo
import kotlinx.android.synthetic.main.activity_cari_kartlari_hareket_detay.*

class CariKartlariHareketDetay : BtAltForm() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cari_kartlari_hareket_detay)

        setBaslikText()
        // The text values go through sqlMetin and sit inside single quotes; the user ID is
        // inserted unquoted as a number.
        GrdKalem.btSQL.setText("EXEC ZZ_MOB_BELGEKALEMDETAY_PROC ${appInfo.appUserID},'${sqlMetin(CariHareketLib.belgeNo)}','${sqlMetin(CariHareketLib.belgeTipi)}' ")

        // The grid loads and shows its rows on its own thread; nothing here waits for them.
        GrdKalem.Open()
    }

    // Doubles single quotes so a value cannot end its literal: O'B becomes O''B. A string template
    // turns null into the text "null".
    private fun sqlMetin(deger: Any?): String = "$deger".replace("'", "''")

    fun setBaslikText(){
        // String templates show a null field as "null". The other labels get a ": " prefix, and
        // the total gets a ₺ suffix.
        tvBelgeTipAciklama.text = "${CariHareketLib.belgeTipAciklama}"
        tvCariAdi.text          = ": ${CariHareketLib.cariAdi}"
        tvBelgeNo.text          = ": ${CariHareketLib.belgeNo}"
        tvEvrakNo.text          = ": ${CariHareketLib.evrakNo}"
        tvTarih.text            = ": ${CariHareketLib.tarih}"
        tvGenelToplam.text      = ": ${CariHareketLib.genelToplam}₺"

    }
}
