/*
 * Shows a searchable, paged list of stock cards, 100 per page, read from the
 * PRG_VIEW_MOBSTOKREHBER view through BtQuery over the web service. The search key handler and the
 * next and back buttons change the paging fields and then call StokListeAc. StokListeAc counts the
 * matching rows to get the page count, then fetches one page ordered by STOK_ADI. Both queries run
 * on a background thread that polls until each one answers. The rows are then turned into
 * StokKarti items and bound to the RecyclerView on the UI thread.
 */
package com.obvatia.atikerp

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.adapters.StokKarti
import com.obvatia.atikerp.adapters.StokKartiAdapter
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext

import java.math.BigDecimal

class StokRehberList : BtAltForm() {
    /**
     * Rebuilt on every load in StokListeAc and attached to the RecyclerView.
     */
    private var stokKartAdapter: StokKartiAdapter? = null
    /**
     * Holds only the current page; it is cleared before each page's rows are added.
     */
    private var stokListesi = java.util.ArrayList<StokKarti>()
    /**
     * Total number of matching rows from the COUNT query; it is shown as the denominator of the
     * record-count label.
     */
    private var topStokSayisi : Int = 0

    /*BUNLAR SAYFALAMA ICIN*/
    private var sayfaLimit = 100
    /**
     * Row offset for the OFFSET clause; the handlers keep it equal to (bulunanSayfa - 1) *
     * sayfaLimit.
     */
    private var limitBas = 0
    /**
     * Set by the count query on the background thread; the next button uses it to stop at the last
     * page.
     */
    private var maxSayfaSayisi = 1
    /**
     * Current page, starting at 1.
     */
    private var bulunanSayfa = 1

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stok_rehber_list)
        setTitle("Stoklar")

        findViewById<EditText>(R.id.etCariArama).setOnKeyListener( object : View.OnKeyListener{
            override fun onKey( view : View,  i : Int, keyEvent : KeyEvent ) : Boolean {
                // One Enter press sends both a down and an up event, so acting only on ACTION_UP
                // runs the search once per press.
                if (i == KeyEvent.KEYCODE_ENTER) {
                    if (keyEvent.action == KeyEvent.ACTION_UP) {

                        ProgressStart("Stoklar Arasında Aranıyor...")
                        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // Hides the soft keyboard so the results are not covered.
                        inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                        // A new search changes the result set, so paging goes back to the first
                        // page.
                        limitBas = 0
                        bulunanSayfa = 1

                        StokListeAc( findViewById<EditText>(R.id.etCariArama).text.toString())
                        findViewById<TextView>(R.id.tvSayfa).text = "1/" + maxSayfaSayisi

                        // Consumes the Enter key; any other key returns false and is handled
                        // normally by the text field.
                        return true
                    }
                }

                return false

            }
        })
        // Loads the first page when the screen opens; with an empty search text, LIKE '%%' matches
        // every non-null name and code.
        StokListeAc(findViewById<EditText>(R.id.etCariArama).text.toString())
        findViewById<TextView>(R.id.tvSayfa).text = "1/" + maxSayfaSayisi

        findViewById<Button>(R.id.btnIleri).setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Moves forward only while pages remain; for example, with 3 pages, page 3 stays
                // put.
                if(bulunanSayfa < maxSayfaSayisi) {
                    limitBas += sayfaLimit
                    bulunanSayfa += 1
                    findViewById<TextView>(R.id.tvSayfa).text = bulunanSayfa.toString() + "/" + maxSayfaSayisi
                    StokListeAc(findViewById<EditText>(R.id.etCariArama).text.toString())
                }
            }
        })

        findViewById<Button>(R.id.btnGeri).setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The lower bound at page 1 keeps limitBas from going below 0.
                if(bulunanSayfa > 1) {
                    limitBas -= sayfaLimit
                    bulunanSayfa -= 1
                    findViewById<TextView>(R.id.tvSayfa).text = bulunanSayfa.toString() + "/" + maxSayfaSayisi
                    StokListeAc(findViewById<EditText>(R.id.etCariArama).text.toString())
                }
            }
        })
    }

    fun StokListeAc( stringArama : String ) {
        // From onCreate or a click handler this already runs on the UI thread, so the progress
        // indicator starts at once.
        runOnUiThread(object: Runnable{
            override fun run() {
                ProgressStart("Yükleniyor...")
            }
        })

        // Tek tırnaklar SQL metni içinde kaçırılır
        val aranan = stringArama.replace("'", "''")

        var qCari = BtQuery()

        qCari.btUseWebServis = true
        qCari.sql.text = "SELECT  COUNT(*) AS SAYAC FROM PRG_VIEW_MOBSTOKREHBER " +
                " WHERE STOK_ADI LIKE '%"+aranan+"%' OR STOK_KODU LIKE '%"+aranan+"%' "
        qCari.Open()

        // Each query is polled every 50 ms until getServiceCheck reports that it finished. The
        // page query is only built after the count query's polling ends, so the page count is set
        // before the page rows are read.
        Thread {
        while (!qCari.getServiceCheck()) {
            Thread.sleep(50)
        }

        if (qCari.Found()) {
            topStokSayisi = qCari.FieldByName("SAYAC").AsInteger()

            // Ceiling division: 250 rows give 250 % 100 = 50, so 2 + 1 = 3 pages; 200 rows give
            // exactly 2; 0 rows give 0.
            maxSayfaSayisi = if ( topStokSayisi%sayfaLimit == 0 ) topStokSayisi / sayfaLimit else (topStokSayisi / sayfaLimit)+1

            if(stringArama.equals("")){

            }

        }
        // A fresh BtQuery is used for the page query, with the same filter as the count query.
        qCari = BtQuery()
        qCari.btUseWebServis = true
        qCari.sql.text = "SELECT * FROM PRG_VIEW_MOBSTOKREHBER  WHERE STOK_ADI LIKE '%"+aranan+"%' OR STOK_KODU LIKE '%"+aranan+"%' "+
                "ORDER BY STOK_ADI  OFFSET $limitBas ROWS FETCH NEXT $sayfaLimit ROWS ONLY"
        qCari.Open()

        while (!qCari.getServiceCheck()) {
            Thread.sleep(50)
        }

        // View and list changes must happen on the UI thread, so the whole result binding is
        // posted there.
        runOnUiThread {
        stokListesi.clear()
        if (qCari.Found()) {
            qCari.First()

            // Walks RecordCount rows by moving the cursor with First and then Next on each pass.
            for (i in 0..qCari.RecordCount() - 1) {

                var stokKartina = StokKarti()
                stokKartina.stokKodu = qCari.FieldByName("STOK_KODU").AsString()
                stokKartina.stokAdi = qCari.FieldByName("STOK_ADI").AsString()


                // The BigDecimal constructor throws NumberFormatException if the field text is not
                // numeric.
                var stokBakiye = BigDecimal( qCari.FieldByName("BAKIYE").AsString())
                var stokGiren = BigDecimal( qCari.FieldByName("TOP_GIREN_MIKTAR").AsString())
                var stokCikan = BigDecimal( qCari.FieldByName("TOP_CIKAN_MIKTAR").AsString())

                // Rounds to two decimals half-up; for example, 12.345 becomes 12.35 and 12.344
                // becomes 12.34.
                stokBakiye = stokBakiye.setScale(2, BigDecimal.ROUND_HALF_UP)
                stokGiren = stokGiren.setScale(2, BigDecimal.ROUND_HALF_UP)
                stokCikan = stokCikan.setScale(2, BigDecimal.ROUND_HALF_UP)

                var sFiyat1 = BigDecimal( qCari.FieldByName("SFIYAT1").AsString())
                var sFiyat2 = BigDecimal( qCari.FieldByName("SFIYAT2").AsString())
                var sFiyat3 = BigDecimal( qCari.FieldByName("SFIYAT3").AsString())
                var sFiyat4 = BigDecimal( qCari.FieldByName("SFIYAT4").AsString())
                var sFiyat5 = BigDecimal( qCari.FieldByName("SFIYAT5").AsString())

                sFiyat1 = sFiyat1.setScale(2, BigDecimal.ROUND_HALF_UP)
                sFiyat2 = sFiyat2.setScale(2, BigDecimal.ROUND_HALF_UP)
                sFiyat3 = sFiyat3.setScale(2, BigDecimal.ROUND_HALF_UP)
                sFiyat4 = sFiyat4.setScale(2, BigDecimal.ROUND_HALF_UP)
                sFiyat5 = sFiyat5.setScale(2, BigDecimal.ROUND_HALF_UP)

                var aFiyat1 = BigDecimal( qCari.FieldByName("AFIYAT1").AsString())
                var aFiyat2 = BigDecimal( qCari.FieldByName("AFIYAT2").AsString())
                var aFiyat3 = BigDecimal( qCari.FieldByName("AFIYAT3").AsString())
                var aFiyat4 = BigDecimal( qCari.FieldByName("AFIYAT4").AsString())
                var aFiyat5 = BigDecimal( qCari.FieldByName("AFIYAT5").AsString())

                aFiyat1 = aFiyat1.setScale(2, BigDecimal.ROUND_HALF_UP)
                aFiyat2 = aFiyat2.setScale(2, BigDecimal.ROUND_HALF_UP)
                aFiyat3 = aFiyat3.setScale(2, BigDecimal.ROUND_HALF_UP)
                aFiyat4 = aFiyat4.setScale(2, BigDecimal.ROUND_HALF_UP)
                aFiyat5 = aFiyat5.setScale(2, BigDecimal.ROUND_HALF_UP)


                // Sale prices SFIYAT1–5 and the AFIYAT1–5 prices below are formatted by
                // BtFloatToStrOnd and then get a " TL" suffix.
                stokKartina.stokFiyat1 = BtFloatToStrOnd(sFiyat1.toPlainString()) + " TL"
                stokKartina.stokFiyat2 = BtFloatToStrOnd(sFiyat2.toPlainString()) + " TL"
                stokKartina.stokFiyat3 = BtFloatToStrOnd(sFiyat3.toPlainString()) + " TL"
                stokKartina.stokFiyat4 = BtFloatToStrOnd(sFiyat4.toPlainString()) + " TL"
                stokKartina.stokFiyat5 = BtFloatToStrOnd(sFiyat5.toPlainString()) + " TL"

                stokKartina.stokAFiyat1 = BtFloatToStrOnd( aFiyat1.toPlainString()) + " TL"
                stokKartina.stokAFiyat2 = BtFloatToStrOnd (aFiyat2.toPlainString()) + " TL"
                stokKartina.stokAFiyat3 = BtFloatToStrOnd (aFiyat3.toPlainString()) + " TL"
                stokKartina.stokAFiyat4 = BtFloatToStrOnd (aFiyat4.toPlainString()) + " TL"
                stokKartina.stokAFiyat5 = BtFloatToStrOnd( aFiyat5.toPlainString()) + " TL"

                // Balance, total in and total out are shown with the row's OLCU_BIRIMI_KODU unit
                // code appended.
                stokKartina.stokBakiye = BtFloatToStrOnd(stokBakiye.toPlainString()) + " " + qCari.FieldByName("OLCU_BIRIMI_KODU").AsString()
                stokKartina.stokGiren = BtFloatToStrOnd(stokGiren.toPlainString()) + " " + qCari.FieldByName("OLCU_BIRIMI_KODU").AsString()
                stokKartina.stokCikan = BtFloatToStrOnd(stokCikan.toPlainString()) + " " + qCari.FieldByName("OLCU_BIRIMI_KODU").AsString()

                stokKartina.stokBitmap = qCari.FieldByName("BITMAP").AsString()

                stokListesi.add(stokKartina)

                qCari.Next()
            }
        }
        qCari.Close()

        // A new adapter is created for each page instead of updating the old one.
        stokKartAdapter = StokKartiAdapter(stokListesi)

        // Shows the rows on this page against all matches, for example "Kayit Sayisi : 100/250".
        findViewById<TextView>(R.id.tvKayitSayisi).text = "Kayit Sayisi : "+ stokListesi.size + "/" +topStokSayisi

        // The "no record" label is shown only when the page came back empty.
        if(stokListesi.size != 0){
            findViewById<TextView>(R.id.tvKayitBulunamadi).visibility = View.INVISIBLE
        }else{
            findViewById<TextView>(R.id.tvKayitBulunamadi).visibility = View.VISIBLE
        }

        findViewById<RecyclerView>(R.id.lvCariListe).adapter = stokKartAdapter
        findViewById<RecyclerView>(R.id.lvCariListe).layoutManager = LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.lvCariListe).layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        // Rewrites the page label after the count query has set maxSayfaSayisi.
        findViewById<TextView>(R.id.tvSayfa).text = bulunanSayfa.toString() + "/" + maxSayfaSayisi
        }

        // Posted after the binding runnable, so the progress indicator stops only after the list
        // has been bound.
        runOnUiThread(object: Runnable{
            override fun run() {
                ProgressStop()
            }
        })
        }.start()
    }
}
