/*
 * Shows the current user's account cards, fetched from the web service, and filters them as the
 * user types. Selecting one stores it and opens the detail screen. cariListDoldur starts the query
 * and waits on a background thread, then fills cariList on the UI thread and hands it to
 * listViewAdapter. cariArama builds a filtered list from cariList and also passes it to
 * listViewAdapter. listViewAdapter keeps cariSelectList equal to the list the adapter shows, so a
 * clicked position indexes the same row that is on screen.
 */
package com.obvatia.atikerp

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.CariKartDetayVeHareketleri.CariHareketLib
import com.obvatia.atikerp.adapters.CariKartlariAdapter
import com.obvatia.atikerp.adapters.CarikartlariBilgi
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appInfo
import kotlinx.android.synthetic.main.activity_cari_kartlari.*

class CariKartlari : BtAltForm() {

    // region değişkenler
    private var cariList = ArrayList<CarikartlariBilgi>()
    // Reused for every search: cleared at the start of cariArama, then filled with the matches.
    private var cariAramaList = ArrayList<CarikartlariBilgi>()
    // The list currently bound to lvCariler. The click handler indexes it by position, so it must
    // always be the list given to the adapter.
    private var cariSelectList = ArrayList<CarikartlariBilgi>()
    private var cariAdapter: CariKartlariAdapter? = null
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cari_kartlari)

        // region arama olayı
        editAra.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Re-filters on every edit using the whole text. An empty box matches every
                // record, because contains("") is true.
                cariArama(editAra.text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // endregion

        cariListDoldur()
        // region cari tıklama olayı
        lvCariler.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The chosen record is passed to the next screen through CariHareketLib's fields;
                // the Intent below carries no extras.
                CariHareketLib.cariRecNo       = cariSelectList[position].recNo
                CariHareketLib.cariTelefon     = cariSelectList[position].telefon
                CariHareketLib.cariAdi         = cariSelectList[position].ad
                CariHareketLib.ePosta          = cariSelectList[position].ePosta
                CariHareketLib.cariKodu        = cariSelectList[position].kod
                CariHareketLib.adres           = cariSelectList[position].adres
                // Amounts are stored as Float and turned into display strings by BtFloatToStrOnd
                // before being handed over.
                CariHareketLib.cariAlacak      = BtFloatToStrOnd(cariSelectList[position].alacak.toString())
                CariHareketLib.cariBorc        = BtFloatToStrOnd(cariSelectList[position].borc.toString())
                CariHareketLib.cariBakiye      = BtFloatToStrOnd(cariSelectList[position].bakiye.toString())
                CariHareketLib.riskLimiti      = BtFloatToStrOnd(cariSelectList[position].risk.toString())

                val intent = Intent(this@CariKartlari, CariKartDetayVeHareketleri::class.java)
                startActivity(intent)
            }
        }
        // endregion
    }

    // Clearing first means a reload replaces the rows instead of appending to them.
    fun cariListDoldur(){
        cariList.clear()

        val qCariListesi = BtQuery()
        qCariListesi.btUseWebServis = true
        // The stored procedure receives the user ID unquoted, so it returns only that user's
        // accounts.
        qCariListesi.sql.setText("EXEC ZZ_MOB_CARIKARTLARI ${appInfo.appUserID}")
        qCariListesi.Open()

        Thread {
            // Open does not block here: this loop checks serviceCheck every 50 ms with no timeout,
            // then moves to the UI thread.
            while (!qCariListesi.serviceCheck){ Thread.sleep(50) }
            // Views may only be touched on the main thread, so filling the list is posted back
            // with runOnUiThread.
            runOnUiThread { cariListSonucDoldur(qCariListesi) }
        }.start()
    }

    // If nothing is found, listViewAdapter is not called: the view keeps its previous adapter and
    // count label, although cariList has already been cleared.
    private fun cariListSonucDoldur(qCariListesi: BtQuery){
        if (qCariListesi.Found()){
            if (qCariListesi.Found()){
                qCariListesi.First()
                for (i in 0 until qCariListesi.RecordCount()){
                    val cariListGet = CarikartlariBilgi()

                    cariListGet.recNo   = qCariListesi.FieldByName("REC_NO").AsInteger()
                    cariListGet.ad      = qCariListesi.FieldByName("CARI_ADI").AsString()
                    cariListGet.kod     = qCariListesi.FieldByName("CARI_KODU").AsString()
                    cariListGet.adres   = qCariListesi.FieldByName("ADRES").AsString()
                    cariListGet.telefon = qCariListesi.FieldByName("TELEFON").AsString()
                    // The totals come back as text and are parsed with String.toFloat, which
                    // throws NumberFormatException on non-numeric text.
                    cariListGet.alacak  = qCariListesi.FieldByName("ALACAK_TOPLAM").AsString().toFloat()
                    cariListGet.borc    = qCariListesi.FieldByName("BORC_TOPLAM").AsString().toFloat()
                    cariListGet.ePosta  = qCariListesi.FieldByName("EPOSTA").AsString()
                    cariListGet.bakiye  = qCariListesi.FieldByName("BAKIYE").AsString().toFloat()
                    cariListGet.risk    = qCariListesi.FieldByName("RISK").AsString().toFloat()
                    cariList.add(cariListGet)
                    qCariListesi.Next()
                }
            }
            listViewAdapter(cariList)
        }
    }

    // Builds a new adapter on every call rather than updating the old one. The count label always
    // matches the list passed in.
    fun listViewAdapter(list: ArrayList<CarikartlariBilgi>){
        cariSelectList = list
        cariAdapter    = CariKartlariAdapter(this@CariKartlari, list)
        lvCariler.adapter = cariAdapter
        tvKayitSayisi.text = "Cari Sayısı: ${list.size}"
    }

    // Matching is a case-sensitive substring test against either the name or the code.
    fun cariArama(araStr: String){
        cariAramaList.clear()
        // Any space, including a trailing one, sends the text down the word-by-word path.
        if (araStr.contains(" ")){
            // Boşlukla ayrılan her kelime sonucu bir önceki kelimenin sonucu içinde daraltır
            val tempArray : ArrayList<CarikartlariBilgi> = ArrayList()
            cariList.forEach { tempArray.add(it) }

            // Spaces become '/' so BtDelimitter can split on '/'. For "ab cd", the words are "ab"
            // and then "cd".
            val aramaFor = BtDelimitter(araStr.replace(" ", "/"), '/')
            for (j in 0 until aramaFor.size){
                tempArray.forEach {
                    // Each word may match a different field: with "ab cd", a record whose name has
                    // "ab" and whose code has "cd" survives.
                    if (it.ad.contains(aramaFor[j].toString()) || it.kod.contains(aramaFor[j].toString())){
                        cariAramaList.add(it)
                    }
                }
                // Survivors are moved back into tempArray, so the next word only searches them.
                tempArray.clear()
                cariAramaList.forEach { tempArray.add(it) }
                cariAramaList.clear()
            }

            // tempArray is a fresh local list, so the multi-word result is not the shared
            // cariAramaList.
            listViewAdapter(tempArray)
        }else{
            cariList.forEach{
                if (it.ad.contains(araStr) || it.kod.contains(araStr)){
                    cariAramaList.add(it)
                }
            }
            listViewAdapter(cariAramaList)
        }
    }
}
