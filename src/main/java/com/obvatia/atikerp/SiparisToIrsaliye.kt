/*
 * Turns the lines of one chosen document into a new document by letting the user set a quantity
 * per line and then sending everything to the server through BtQuery stored-procedure calls. The
 * guide screens are started from here, and onResume reads their result back from the shared
 * SiparisToIrsaliyeLib object, using the belgeNoDegisim and stokDegisim flags. productListSetup
 * fills stokList, which productAdd and fastProductAdd change by setting stokEklenenMiktar and
 * which setConvertToIrsaliye finally reads. The required order is: load a document, enter
 * quantities, confirm from the menu, give an evrak number and date, then build the document on a
 * background thread.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.adapters.SiparistoIrsaliyeStokAdapter
import com.obvatia.atikerp.adapters.StokBilgiler
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.FieldType
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import java.util.Locale

//Sipariş - İrsaliye Modülü
class SiparisToIrsaliye : BtAltForm() {

    /**
     * Holds the lines of the loaded document. It is refilled by productListSetup, changed in place
     * through stokEklenenMiktar, and read row by row by setConvertToIrsaliye.
     */
    var stokList = ArrayList<StokBilgiler>() //Array list
    var stokAdapter: SiparistoIrsaliyeStokAdapter? =
        null //Stok listesi ve adet listesini göstereceğimiz adapter
    /**
     * Read by searchProduct: when true, a matched line is increased by one through fastProductAdd
     * instead of opening the quantity dialog.
     */
    var hizliStok: Boolean = false //Hızlı ürün ekleme modunun açık olup olmadığını buradan kontrol edeceğiz

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_siparis_to_irsaliye)
        // Clearing the shared number means onResume, which reloads only when belgeNo is not empty,
        // does not reload a document left in SiparisToIrsaliyeLib from an earlier visit.
        SiparisToIrsaliyeLib.belgeNo = ""
        title = "Siparişten İrsaliye"

        //hızlı sipariş modu seçildiğinde "hizliStok" değeri true olacak
        val checkHizliStok = findViewById<CheckBox>(R.id.checkHizliStok)
        checkHizliStok.setOnCheckedChangeListener { buttonView, isChecked ->
            hizliStok = isChecked
        }
        //listeden ürün seçme
        val lvStokList = findViewById<ListView>(R.id.lvStokList)
        lvStokList.setOnItemClickListener { parent, view, position, id ->
            productAdd(position)
        }
        //barkod okutulup ya da klavyeden yazılıp enter tuşuna basılınca stok aranacak.
        val editStok = findViewById<EditText>(R.id.editStok)
        // Only ENTER on ACTION_UP starts a search and is consumed, so the ACTION_DOWN half returns
        // false and one key press searches once.
        editStok.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    val inputManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(
                        this@SiparisToIrsaliye.currentFocus!!.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    )
                    var editStok = findViewById<EditText>(R.id.editStok)
                    val editText = editStok.text.toString()
                    searchProduct(editText)
                    return@setOnKeyListener true
                }
            }
            false
        }
    }

    override fun onResume() {
        super.onResume()
        //Belgedeki stokların bir listesini oluştureacağız
        //Bunun için ilk Belgeno geri gelince kontrol edilecek
        if ((SiparisToIrsaliyeLib.belgeNo != "") && (SiparisToIrsaliyeLib.belgeNoDegisim)) {
            SiparisToIrsaliyeLib.belgeNoDegisim = false
            val tvBelgeNo = findViewById<TextView>(R.id.tvBelgeNo)
            tvBelgeNo.text = SiparisToIrsaliyeLib.belgeNo

            productListSetup()
        }
        println("<---->" + SiparisToIrsaliyeLib.seciliStokIndex)
        //stok rehberinden stok seçildiğinde burada kontrol edilecek
        if ((SiparisToIrsaliyeLib.seciliStokIndex >= 0) && SiparisToIrsaliyeLib.stokDegisim) {
            println("<---->" + SiparisToIrsaliyeLib.seciliStokIndex)
            val index = SiparisToIrsaliyeLib.seciliStokIndex
            productAdd(index)
            SiparisToIrsaliyeLib.stokDegisim = false
        }
    }

    fun getBelgeNo(view: View) {
        // Started through appContext; the chosen document comes back only through
        // SiparisToIrsaliyeLib, which onResume checks.
        val intent = Intent(appContext, SipToIrsBelgeRehber::class.java)
        appContext!!.startActivity(intent)
    }

    fun getProduct(view: View) {
        // The stock guide's choice is read back in onResume through seciliStokIndex and
        // stokDegisim.
        val intent = Intent(appContext, SipToIrsStokRehber::class.java)
        appContext!!.startActivity(intent)
    }

    //Belge no seçildikten sonra seçilen belgede kayıtlı ürünlerin listesini oluşturacak.
    fun productListSetup() {
        // Cleared first so loading a second document replaces the rows instead of appending to
        // them.
        stokList.clear()

        val b = BtQuery()
        b.btUseWebServis = true
        // Doubling single quotes keeps the value inside its string literal, so A'1 is sent as
        // 'A''1'.
        b.SQL.text =
            "EXEC ZZ_MOB_SIPTOIRS_STOK '" + SiparisToIrsaliyeLib.belgeNo.toString().replace("'", "''") + "'"
        b.Open()
        // Open does not wait for the answer, so the calling thread polls serviceCheck every 50 ms
        // until the result is in.
        while (!b.serviceCheck) {
            Thread.sleep(50)
        }
        if (b.Found()) {
            if (b.Found()) {
                b.First()
                // Walks RecordCount rows from First with Next. GCMIK is formatted by
                // BtFloatToStrOnd into stokBelgeMiktar, which later acts as the upper limit for
                // the entered quantity.
                for (i in 0 until b.RecordCount()) {
                    val eklenecek = StokBilgiler()
                    eklenecek.stokBarkod = b.FieldByName("BARKOD").AsString()
                    eklenecek.stokKodu = b.FieldByName("STOK_KODU").AsString()
                    eklenecek.stokAdi = b.FieldByName("STOK_ADI").AsString()
                    //sql den gelen miktar
                    eklenecek.stokBelgeMiktar = BtFloatToStrOnd(b.FieldByName("GCMIK").AsFloat().toString())

                    //listeye stok bilgileri de dahildir.
                    stokList.add(eklenecek)
                    b.Next()
                }
            }
        }
            // The adapter is rebuilt even when no rows came back, so an empty result also clears
            // the previous list and sets the count to 0.
            stokAdapter = SiparistoIrsaliyeStokAdapter(this, stokList)
            val lvStokList = findViewById<ListView>(R.id.lvStokList)
            lvStokList.adapter = stokAdapter
            //stokların ve eklenenlerin sayısını gösterecek
            val tvBelgeMiktar = findViewById<TextView>(R.id.tvBelgeMiktar)
            tvBelgeMiktar.text = "Stok Sayisi: " + stokList.size + " "

            // Both panels are hidden first and shown again only when at least one row was loaded.
            val llStok = findViewById<LinearLayout>(R.id.llStok)
            llStok.visibility = LinearLayout.GONE
            val llAnaSayfa = findViewById<LinearLayout>(R.id.llAnaSayfa)
            llAnaSayfa.visibility = LinearLayout.GONE
            if (stokList.size > 0) {
                val llStok = findViewById<LinearLayout>(R.id.llStok)
                llStok.visibility = LinearLayout.VISIBLE
                val llAnaSayfa = findViewById<LinearLayout>(R.id.llAnaSayfa)
                llAnaSayfa.visibility = LinearLayout.VISIBLE
            }
    }

    fun searchProduct(arananKod: String) {
        // Empty input is ignored. The six comparisons cover exact input, upper-cased input and
        // upper-cased stored values for barcode and code. So "ab12" finds a stored "AB12", and
        // "AB12" finds a stored "ab12", but "Ab12" does not find "aB12".
        if (arananKod.length > 0) {
            var stokBulunduMu = false
            for (i in stokList.indices) {
                if (
                    stokList[i].stokBarkod == arananKod ||
                    stokList[i].stokKodu == arananKod ||
                    stokList[i].stokBarkod == arananKod.uppercase(Locale.getDefault()) ||
                    stokList[i].stokKodu == arananKod.uppercase(Locale.getDefault()) ||
                    stokList[i].stokBarkod!!.uppercase(Locale.getDefault()) == arananKod ||
                    stokList[i].stokKodu!!.uppercase(Locale.getDefault()) == arananKod
                ) {
                    stokBulunduMu = true
                    if (!hizliStok) {
                        productAdd(i)
                    } else {
                        fastProductAdd(i)
                    }
                    // The first matching row wins; later duplicates are never reached.
                    break
                }
            }
            // On no match the field is cleared and focused again, ready for the next scan.
            if (!stokBulunduMu) {
                ToastMessage("Aranan Stok Bulunamadı...")
                val editStok = findViewById<EditText>(R.id.editStok)
                editStok.setText("")
                editStok.requestFocus()
            }
        }
    }

    //Eklenecek Ürünün adedini de seçeceğimiz fonksiyon
    fun productAdd(index: Int) {
        val lvStokList = findViewById<ListView>(R.id.lvStokList)
        // Disabled so another row cannot open a second dialog. It is enabled again only by a
        // successful add or by the close button, so it stays disabled while a rejected amount is
        // shown.
        lvStokList.isEnabled = false
        //index'e göre stok seçilecek
        val builder = AlertDialog.Builder(this@SiparisToIrsaliye)
        //Layout oluşturuyoruz
        builder.setCancelable(false)
        val view = layoutInflater.inflate(R.layout.siparis_to_irsaliye_stok_detay, null)
        builder.setView(view)
        val dialog = builder.create()
        //stok bilgilerini doldurma işlemi
        view.findViewById<BtEdit>(R.id.STOK_ADI).setText(stokList[index].stokAdi)
        view.findViewById<BtEdit>(R.id.STOK_KODU).setText(stokList[index].stokKodu)
        view.findViewById<BtEdit>(R.id.GCMIK_SIP).setText(stokList[index].stokBelgeMiktar)

        //eğer daha önceden eklenmiş ise miktarı getiriyoruz.
        val stokEklenenMiktar = stokList[index].stokEklenenMiktar
        // The type is set to taString only while the stored text is written, then set back to
        // taFloat before the user edits the field.
        view.findViewById<BtEdit>(R.id.GCMIK).btTypeOfField = FieldType.taString.fieldType
        view.findViewById<BtEdit>(R.id.GCMIK).setText(stokEklenenMiktar)
        view.findViewById<BtEdit>(R.id.GCMIK).btTypeOfField = FieldType.taFloat.fieldType
        view.findViewById<BtEdit>(R.id.GCMIK).requestFocus()

        //miktarı sipariş miktarından fazla girelmemeli
        //bu yüzden kontrolünü yapacağız
        var miktarKontrol = true
        view.findViewById<BtEdit>(R.id.GCMIK).setBtEditEventListener(object : BtEditEventListener {
            override fun BtAfterChange() {
                //ekleyeceğimiz miktar sipariş miktarından büyük olmamalı.
                miktarKontrol =
                    (view.findViewById<BtEdit>(R.id.GCMIK).BtDataText().replace(",", ".").toFloatOrNull() ?: 0f) <=
                            stokList[index].stokBelgeMiktar!!.replace(",", ".").toFloat()
            }
        })

        //dialog görüntüsünü oluşturduk
        //sonra 'Stok Ekle' butonuna basılıp ürün ekleme işlemini yapacağız.
        view.findViewById<Button>(R.id.BtnStokEkle).setOnClickListener {
            if (miktarKontrol) {
                // tempStok is the same object held in stokList, so setting its amount changes the
                // list row itself. Unreadable input is stored as formatted 0.
                var tempStok = stokList[index]
                tempStok.stokEklenenMiktar = BtFloatToStrOnd((view.findViewById<BtEdit>(R.id.GCMIK).BtDataText().replace(",", ".").toFloatOrNull() ?: 0f).toString())
                //adapteri yeniliyoruz.
                stokAdapter =
                    SiparistoIrsaliyeStokAdapter(this@SiparisToIrsaliye, stokList)
                val lvStokList = findViewById<ListView>(R.id.lvStokList)
                lvStokList.adapter = stokAdapter
                val lvStokList2 = findViewById<ListView>(R.id.lvStokList)
                lvStokList2.isEnabled = true
                val lvStokList3 = findViewById<ListView>(R.id.lvStokList)
                lvStokList3.setSelection(index)
                //ürün görsel işlemleri
                val editStok2 = findViewById<EditText>(R.id.editStok)
                editStok2.setText("")
                editStok2.requestFocus()
                //dialogu kapatıyoruz.
                dialog.dismiss()
            } else {
                // On a rejected amount the dialog stays open and nothing is stored.
                BtMes("Girilen Miktar Sipariş Miktarından Fazla Olamaz.", mListener = object : BtMesEventListener {
                    override fun BtMesTamamClick() {
                    }
                })
            }
        }
        //kapat butonu ile diyaloğu kapatıyoruz.
        view.findViewById<ImageButton>(R.id.btnKapat).setOnClickListener {
            val editStok2 = findViewById<EditText>(R.id.editStok)
            editStok2.setText("")
            editStok2.requestFocus()
            dialog.dismiss()
            val listeler = findViewById<ListView>(R.id.lvStokList)
            listeler.isEnabled = true
        }
        val window = dialog.window
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    //Hızlı ürün ekleme
    // adet = adet + 1 şeklinde sadece ekleyecek
    // eğer ürünün adedi sipariş miktarını geçerse ekleme yapmayacak
    fun fastProductAdd(index: Int) {
        val llStok = findViewById<ListView>(R.id.lvStokList)
        llStok.isEnabled = false
        //adet kontrolü (adetin siparişteki adetten büyük olup olmadığı kontrolü
        if (stokList[index].stokEklenenMiktar!!.replace(",", ".").toFloat() <
            stokList[index].stokBelgeMiktar!!.replace(",", ".").toFloat()
        ) {
            stokList[index].stokEklenenMiktar =
                BtFloatToStrOnd(((stokList[index].stokEklenenMiktar!!.replace(",", ".").toFloat() + 1).toString()))
            stokAdapter = SiparistoIrsaliyeStokAdapter(this@SiparisToIrsaliye, stokList)
            val lvStokList = findViewById<ListView>(R.id.lvStokList)
            lvStokList.adapter = stokAdapter
            val lvStokList2 = findViewById<ListView>(R.id.lvStokList)
            lvStokList2.setSelection(index)
        } else {
            BtMes("Girilen Miktar Sipariş Miktarından Fazla Olamaz.", mListener = object : BtMesEventListener {
                override fun BtMesTamamClick() {
                }
            })
        }
        // Both branches end here, so the list is always enabled again and the input is cleared for
        // the next scan.
        val lvStokList = findViewById<ListView>(R.id.lvStokList)
        lvStokList.isEnabled = true
        val editStok = findViewById<EditText>(R.id.editStok)
        editStok.setText("")
        editStok.requestFocus()
    }

    //Belge oluşturma
    fun setConvertToIrsaliye() {
        // Work runs off the UI thread, and UI calls go through runOnUiThread. Only rows with an
        // amount above 0 are sent, and int2sql counts them as the line sequence. For amounts 0, 3,
        // 2: the first row is skipped, the second sends mode 1 and then mode 2 with sequence 1,
        // and the third sends mode 2 with sequence 2.
        Thread {
            runOnUiThread { ProgressStart("Belge Oluşturuluyor...") }
            var int2sql = 0
            var stok = ""
            // This local belgeNo is the number returned by the server for the new document,
            // separate from SiparisToIrsaliyeLib.belgeNo, which is the source document.
            var belgeNo = ""
            for (i in stokList.indices) {
                stok = stokList[i].stokKodu.toString()
                val gcmik = stokList[i].stokEklenenMiktar!!.replace(",", ".").toFloat()
                if (gcmik > 0) {
                    int2sql++
                    //ilk satirin eklenmesi
                    if (belgeNo == "") {
                        val b = BtQuery()
                        b.btUseWebServis = true
                        // Arguments are positional. The mode 1 call passes an empty stock code,
                        // quantity 0 and sequence 0, and reads the new number from the SONUC
                        // output.
                        b.SQL.text =
                            "DECLARE @SONUC VARCHAR(MAX)  EXEC ZZ_MOB_SIPTOIRS_IRS " +
                                    "1" + "," +
                                    "'" + SiparisToIrsaliyeLib.belgeNo.toString().replace("'", "''") + "'" + "," +
                                    "''" + "," +
                                    "" + 0 + "," +
                                    appInfo.appUserID + "," +
                                    "'" + appInfo.appUserName.toString().replace("'", "''") + "_MOB_" + appInfo.appUserID + "'" + "," +
                                    "'" + appInfo.versiyon.toString().replace("'", "''") + "'" + "," +
                                    "'" + SiparisToIrsaliyeLib.evrakNo.toString().replace("'", "''") + "'" + "," +
                                    "'" + SiparisToIrsaliyeLib.tarih.toString().replace("'", "''") + "'" + "," +
                                    "0" + "," +
                                    "''" + "," +
                                    "@SONUC OUTPUT \n" +
                                    "SELECT @SONUC AS SONUC"
                        b.Open()
                        while (!b.serviceCheck) {
                            Thread.sleep(50)
                        }
                        // If no row comes back, belgeNo stays empty, so the next row with a
                        // positive amount tries mode 1 again.
                        if (b.Found()) {
                            belgeNo = b.FieldByName("SONUC").AsString()
                        }
                    }
                    val b = BtQuery()
                    b.btUseWebServis = true
                    b.SQL.text =
                        "DECLARE @SONUC VARCHAR(MAX) EXEC ZZ_MOB_SIPTOIRS_IRS " +
                                "2" + "," +
                                "'" + SiparisToIrsaliyeLib.belgeNo.toString().replace("'", "''") + "'" + "," +
                                "'" + stok.replace("'", "''") + "'" + "," +
                                gcmik.toString() + "," +
                                "" + appInfo.appUserID + "," +
                                "'" + appInfo.appUserName.toString().replace("'", "''") + "_MOB_" + appInfo.appUserID + "'" + "," +
                                "'" + appInfo.versiyon.toString().replace("'", "''") + "'" + "," +
                                "'" + SiparisToIrsaliyeLib.evrakNo.toString().replace("'", "''") + "'" + "," +
                                "'" + SiparisToIrsaliyeLib.tarih.toString().replace("'", "''") + "'" + "," +
                                int2sql.toString() + "," +
                                "'" + belgeNo.replace("'", "''") + "'" + "," +
                                "@SONUC OUTPUT \n" +
                                "SELECT @SONUC AS SONUC"
                    b.Open()
                    while (!b.serviceCheck) {
                        Thread.sleep(50)
                    }
                }
            }
            // The completion request uses mode -2 and is sent only when at least one row was
            // posted, with the marker text followed by the new number.
            if (int2sql > 0) {
                val b = BtQuery()
                b.btUseWebServis = true
                b.mode = -2
                b.SQL.text =
                    "/*belgetamamla*/" +
                            belgeNo
                b.Open()
                while (!b.serviceCheck) {
                    Thread.sleep(50)
                }
                // The activity restarts as a fresh instance, and its onCreate clears the shared
                // document number.
                runOnUiThread {
                    ProgressStop()
                    val intent = Intent(appContext, SiparisToIrsaliye::class.java)
                    finish()
                    startActivity(intent)
                }
            } else {
                ProgressStop()
                ToastMessage("Hiç Bir Kalem Eklenmemiş...")
            }
        }.start()
    }

    //Evrak numarasının alınıp belgenin işleneceği kısım
    //Evrak Numarası ve tarih alınacak
    fun getEvrakAndTarih() {
        val builder = AlertDialog.Builder(this@SiparisToIrsaliye)
        //Layout oluşturuyoruz
        builder.setCancelable(false)
        val view =
            layoutInflater.inflate(R.layout.sip_to_irs_evrak_no, null)
        builder.setView(view)
        val dialog = builder.create()

        //Tarihin güncel tarih olarak atanması
        view.findViewById<BtEdit>(R.id.TARIH).setDateWithType(0)
        //Belge Oluştur diyaloğunu açıyoruz
        view.findViewById<Button>(R.id.btnBelgeOlustur).setOnClickListener {
            // An empty evrak number is refused. Both values go into SiparisToIrsaliyeLib first
            // because setConvertToIrsaliye reads them only from there.
            if (view.findViewById<BtEdit>(R.id.EVRAK_NO).BtDataText() == "") {
                ToastMessage("Evrak Numarası Boş Olamaz...")
            } else {
                SiparisToIrsaliyeLib.evrakNo =
                    view.findViewById<BtEdit>(R.id.EVRAK_NO).BtDataText()
                SiparisToIrsaliyeLib.tarih =
                    view.findViewById<BtEdit>(R.id.TARIH).BtDataText()
                // setConvertToIrsaliye returns as soon as its thread starts, so the dialog closes
                // while the upload is still running.
                setConvertToIrsaliye()
                dialog.dismiss()
            }
        }
        view.findViewById<ImageButton>(R.id.btnClose)
            .setOnClickListener { dialog.dismiss() }
        val window = dialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    //Belgenin Tamamlanması için Menu açmek için yapılması gereken işlem
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Supplies menu_tamamla, which onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.menu_tamamla, menu)
        return super.onCreateOptionsMenu(menu)
    }

    //Menüdeki itemlerin çağırılacağı fonksiyon
    //Burada direkt Onay butonuna tıkladığımızda işlem yapacağız.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        when (item!!.itemId) {
            // The flow runs from the menu item to the Sor confirmation, then on yes to
            // getEvrakAndTarih and from there to setConvertToIrsaliye. Other items go straight to
            // the superclass.
            R.id.menu_tamamla -> {
                val onay = object : BtMesEventListener {
                    override fun BtMesEvetClick() {
                        getEvrakAndTarih()
                    }
                }
                Sor(getString(R.string.Onay), "Seçilen Stoklardan İrsaliye Oluşturulsun Mu?", mListener = onay)
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
