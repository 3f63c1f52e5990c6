/*
 * Builds a delivery receipt for one document and prints it on a Bluetooth CPCL printer. onCreate
 * starts a background thread that first fetches the document's stock lines into yaziciStoklar,
 * then calls BelgeUst to fill the header fields, and only then posts YazdirDizayn to the UI thread
 * to assemble the text and show it in a preview dialog. The dialog's print button calls yazdir,
 * which lets the user pick a paired device and hands its address to yaz. yaz runs on its own
 * thread and sends a 550x200 image with a QR code of ettnNo, followed by the text lines. The
 * fields are the state these steps share, so this order must hold.
 */
package com.obvatia.atikerp

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.TarihDuzenle
import com.obvatia.bitekmobil.YaziciDizayn
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.getChildsForm
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.zebra.sdk.comm.BluetoothConnection
import com.zebra.sdk.comm.Connection
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.graphics.ZebraImageI
import com.zebra.sdk.graphics.internal.ZebraImageAndroid
import com.zebra.sdk.printer.PrinterLanguage
import com.zebra.sdk.printer.ZebraPrinterFactory
import java.nio.charset.Charset

class GelenBelgeYazdir : BtAltForm() {

    /**
     * These fields start empty and are filled on the background thread started in onCreate.
     * YazdirDizayn and yaz read them afterwards, so any field still unset at that point prints as
     * empty text.
     */
    var belgeNo = ""
    var belgeTarihi = ""
    var cariAdi = ""
    var ettnNo = ""
    var yaziciStoklar = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gelen_belge_yazdir)

        belgeNo="20TF900110010003"

        // Each row this query returns adds three printed lines to yaziciStoklar: the name, the
        // quantity with its unit, and a broken rule.
        var sqsStokGetir = BtQuery()
        sqsStokGetir.btUseWebServis = true
        sqsStokGetir.getSQL().setText(
            "SELECT STOK_ADI,GCMIK,OLCU_BR \n" +
                    "FROM TBLSTOKHR,TBLSTOKSB \n" +
                    "WHERE BELGE_NO = '" + belgeNo + "' " +
                    "AND TBLSTOKSB.REC_NO = STOK_KODU_RECID"
        )
        sqsStokGetir.Open()

        // wait until the web service has answered
        Thread {
        // getServiceCheck is polled every 50 ms with no upper limit, and the loop blocks only this
        // worker thread.
        while (!sqsStokGetir.getServiceCheck()) {
            Thread.sleep(50)
        }
        if (sqsStokGetir.Found()) {
            if (sqsStokGetir.Found()) {
                sqsStokGetir.First()
                // When RecordCount() is 0, the range 0..-1 is empty and no line is added.
                for (i in 0..sqsStokGetir.RecordCount() - 1) {
                    // setScale(3, 4) uses rounding mode 4 (HALF_UP), so "12.3456" becomes 12.346.
                    // After the dot is swapped for a comma, it prints as "  12,346".
                    var cMiktar =
                        "  " + sqsStokGetir.FieldByName("GCMIK").AsString().toBigDecimal().setScale(3, 4)
                    var cBirim = sqsStokGetir.FieldByName("OLCU_BR").AsString()
                    // The name goes through SonunaEkle with width 42 after a two-space indent, so
                    // it sits on its own line above the quantity.
                    yaziciStoklar =
                        yaziciStoklar + "  " + SonunaEkle(sqsStokGetir.FieldByName("STOK_ADI").AsString(), 42, ' ')
                    yaziciStoklar = yaziciStoklar + "\n"
                    yaziciStoklar = yaziciStoklar + cMiktar.toString()
                        .replace(".", ",") + "  " + cBirim
                    yaziciStoklar =
                        yaziciStoklar + "\n  \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af \u00af\n"
                    sqsStokGetir.Next()
                }
            }
            // One solid rule closes the product list after all rows. It is added only when the
            // query found rows.
            yaziciStoklar =
                yaziciStoklar + " \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af"
        }

        // BelgeUst blocks on its own query, so it stays on this worker thread. YazdirDizayn
        // creates dialogs, so it is posted to the UI thread and runs after yaziciStoklar and the
        // header fields are set.
        BelgeUst(belgeNo)
        runOnUiThread {
        YazdirDizayn(belgeNo)
        }
        }.start()
    }

    /**
     * Loads the document's header row, blocking the calling thread until the web service answers,
     * and copies the number, date, customer name and ETTN into the fields. If no row is found, the
     * fields keep their earlier values, so ettnNo stays empty and yaz prints the drawable in place
     * of a QR code.
     */
    fun BelgeUst(belgeNumarası: String) {
        val sqsBelgeUst = BtQuery()
        sqsBelgeUst.btUseWebServis = true

        // Single quotes in the number are doubled so the value stays inside the SQL string
        // literal.
        sqsBelgeUst.getSQL().setText(
            "SELECT BELGE_NO,CARI_ADI,TARIH,EFATURA_GUID FROM TBLFATSB,TBLCARISB " +
                    "WHERE BELGE_NO = '" + belgeNumarası.replace("'", "''") + "' " +
                    "AND TBLCARISB.REC_NO = CARI_KODU_RECID"
        )
        sqsBelgeUst.Open()

        // wait until the web service has answered
        while (!sqsBelgeUst.getServiceCheck()) {
            Thread.sleep(50)
        }

        if (sqsBelgeUst.Found()) {
            belgeNo = sqsBelgeUst.FieldByName("BELGE_NO").AsString()
            // Only the part of TARIH before the first 'T' is kept, so any time part is dropped
            // before the value is passed to TarihDuzenle.
            belgeTarihi = BtDelimitter(sqsBelgeUst.FieldByName("TARIH").AsString(), 'T').get(0)
            belgeTarihi = TarihDuzenle(belgeTarihi)
            cariAdi = sqsBelgeUst.FieldByName("CARI_ADI").AsString()
            // The name is cut to its first 18 characters. After the 22-character label "  Müşteri
            // Adı       : ", the line is therefore at most 40 characters.
            cariAdi = cariAdi.take(18)
            ettnNo = sqsBelgeUst.FieldByName("EFATURA_GUID").AsString()

            // Only an EFATURA_GUID of at least 36 characters is split. Characters 0..17 go on the
            // first line, and 19..35 go padded to 34 on the second. For a hyphenated 36-character
            // GUID, index 18 is a hyphen and is dropped.
            if (ettnNo.length >= 36) ettnNo = ettnNo.substring(0).substring(0, 18) + "\n" +
                    BasinaEkle(ettnNo.substring(19, 36), 34, ' ')
        }
    }

    /**
     * Reads the company title, web site, phone and address for branch appInfo.appSube_Kodu. It
     * assembles the receipt text from these, the header fields and yaziciStoklar, and shows the
     * result in a preview dialog. It must run on the UI thread after BelgeUst, because it reads
     * the fields BelgeUst sets and it creates views.
     */
    fun YazdirDizayn(belgeNumarasi: String) {
        val sqlBelgeUst = BtQuery()

        var firmaUnvan = ""
        var webSitesi = ""
        var telefon = ""
        var adres = ""

        // One BtQuery is reused for four parameter lookups. Each value is read with FieldByName
        // right after Open, without the getServiceCheck wait used elsewhere, and with
        // btUseWebServis left as constructed.
        sqlBelgeUst.getSQL().setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TICARI_UNVAN' AND SUBE_KODU = " + appInfo.appSube_Kodu)
        sqlBelgeUst.Open()
        firmaUnvan = sqlBelgeUst.FieldByName("VALUE_STR").AsString()

        sqlBelgeUst.getSQL().setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_WEB_SITESI' AND SUBE_KODU = " + appInfo.appSube_Kodu + " ")
        sqlBelgeUst.Open()
        webSitesi = sqlBelgeUst.FieldByName("VALUE_STR").AsString()

        sqlBelgeUst.getSQL().setText("SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_TELEFON' AND SUBE_KODU = " + appInfo.appSube_Kodu)
        sqlBelgeUst.Open()
        telefon = sqlBelgeUst.FieldByName("VALUE_STR").AsString()

        sqlBelgeUst.getSQL().setText("SELECT VALUE_TEXT FROM ATBLPROGPRMS WHERE PARAM = 'FIRMA_ADRES' AND SUBE_KODU = " + appInfo.appSube_Kodu)
        sqlBelgeUst.Open()
        adres = sqlBelgeUst.FieldByName("VALUE_TEXT").AsString()

        var ustMetin = "" +
                " _____________________________________________\n" +
                "          E-İRSALİYE TESLİM FİŞİ                  " +
                "\n \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\n"

        ustMetin += "  " + SonunaEkle(firmaUnvan, 42, ' ') + "\n"

        // the address is printed in lines of 42 characters
        if (adres.length < 42) {
            // An address shorter than 42 characters is added whole, without the two-space indent
            // the other lines get. An empty address gives an empty line.
            ustMetin += adres.substring(0, adres.length) + "\n"
        } else {
            ustMetin += "  " + adres.substring(0, 42) + "\n"

            if (adres.length > 42) {
                for (i in 0..(adres.length - 1) / 42 - 1) {
                    ustMetin += "  " + adres.substring((i + 1) * 42, minOf((i + 2) * 42, adres.length)) + "\n"
                }
            }
        }

        // The web site goes through SonunaEkle with width 21 and the phone through BasinaEkle with
        // width 16, on either side of the "TEL: " label.
        ustMetin +=
            "  " + SonunaEkle(webSitesi, 21, ' ') + "TEL: " + BasinaEkle(telefon, 16, ' ') + "\n"

        ustMetin = ustMetin + " _____________________________________________\n"
        ustMetin = ustMetin + "              BELGE BİLGİLERİ                  "
        ustMetin = ustMetin + "\n \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af"
        ustMetin = ustMetin + "\n  Belge Numarası    : " + belgeNo
        ustMetin = ustMetin + "\n  Belge Tarihi      : " + belgeTarihi
        ustMetin = ustMetin + "\n  Müşteri Adı       : " + cariAdi
        ustMetin = ustMetin + "\n  ETTN              : " + ettnNo + "\n"

        ustMetin = ustMetin + " _____________________________________________\n"
        ustMetin = ustMetin + "                  ÜRÜN BİLGİLERİ               "
        ustMetin = ustMetin + "\n \u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af\u00af"
        // yaziciStoklar is appended as it stands. If the stock query found no rows, this section
        // has only its headings.
        ustMetin += "\n" + yaziciStoklar

        var yaziciDialogBox = AlertDialog.Builder(appContext)
        var viewBox =
            (appContext as Activity).getLayoutInflater()
                .inflate(R.layout.yazici_dizayn, null)
        var myDialog = yaziciDialogBox.create()
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        myDialog.setView(viewBox)

        // YaziciDizayn turns ustMetin, together with getChildsForm(cl) and pnlList, into the
        // string that is both previewed and printed.
        var yaziciStr =
            YaziciDizayn(ustMetin, getChildsForm(cl),
                pnlList)
        println(ustMetin)
        (viewBox.findViewById(R.id.edtYazici) as BtEdit).setText(yaziciStr)
        (viewBox.findViewById(R.id.BtnYazdir) as Button).setOnClickListener(View.OnClickListener {
            yazdir(yaziciStr)

        })
        myDialog.show();
        (viewBox.findViewById(R.id.edtYazici) as BtEdit).setTextSize(10f)
        (viewBox.findViewById(R.id.edtYazici) as BtEdit).setKeyListener(null)
    }

    /**
     * Checks Bluetooth, then lists the paired devices by name in a dialog; choosing one passes its
     * address to yaz. When the adapter is off, it only asks the system to enable it with request
     * code 0 and prints nothing, so the user has to press print again.
     */
    fun yazdir(yaziciStr: String) {
        try {
            //Bluetooth hakkında bilgi içeren adaptörü alıyor
            var adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

            if (adapter == null){
                BtMes(appContext!!.getString(R.string.Bilgi), appContext!!.getString(R.string.Bluetooth_Adapter_Bulunamadi))
            } else if (!adapter.isEnabled){
                var enableIntent: Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                (appContext as BtAltForm).startActivityForResult(enableIntent, 0)
            } else {
                var pairedDevices: Set<BluetoothDevice> = adapter.getBondedDevices()

                if (pairedDevices.size > 0) {

                    // The list starts empty. Its order follows the iteration of pairedDevices, and
                    // the click handler maps a position back to a device by name.
                    var deviceList: MutableList<String?> = MutableList(0) { _ -> null }

                    for (device in pairedDevices){
                        deviceList.add(device.name)
                    }

                    var yaziciListeBox = AlertDialog.Builder(appContext)
                    var viewListBox =
                        layoutInflater.inflate(R.layout.yazici_liste, null)
                    var myListDialog = yaziciListeBox.create()
                    myListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    myListDialog.setView(viewListBox)

                    var listAdapter = ArrayAdapter((appContext as Activity), android.R.layout.simple_expandable_list_item_1,deviceList)
                    (viewListBox.findViewById(R.id.lvYaziciListe)as ListView).adapter = listAdapter

                    var mmDevice: BluetoothDevice? = null

                    (viewListBox.findViewById(R.id.lvYaziciListe)as ListView).onItemClickListener = object: AdapterView.OnItemClickListener{
                        override fun onItemClick(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {

                            (appContext as BtAltForm).ProgressStart(appContext!!.getString(R.string.Lutfen_Bekleyiniz))

                            // The first paired device whose name equals the clicked entry is
                            // taken. With two devices of the same name, the one met first in the
                            // set is used.
                            for (device in pairedDevices) {
                                if (deviceList.get(position) == device.name) {
                                    mmDevice = device
                                    break
                                }
                            }

                            try {
                                println("Fatih 1")
                                var mac = mmDevice!!.address
                                // yaz only starts its own thread and returns, so the progress stop
                                // and dismiss below run at once, not after printing. Failures
                                // during printing do not reach this catch.
                                yaz(mac, yaziciStr)

                                println("Fatih 2")
                                (appContext as BtAltForm).ProgressStop()
                                println("Fatih 3")

                                myListDialog.dismiss()
                            } catch (e: Exception) {
                                BtMes(appContext!!.getString(R.string.Hata), appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
                            } finally {
                                (appContext as BtAltForm).ProgressStop()
                            }

                        }


                    }

                    myListDialog.show()
                } else {
                    BtMes(appContext!!.getString(R.string.Bilgi), appContext!!.getString(R.string.Eslestirilmis_Bluetooth_Cihazi_Bulunamadi))
                }
            }
        } catch (e: Exception) {
            println(">>" + e.message)
            // Any exception from the checks above ends here. Its message is shown, or the generic
            // Bluetooth error text when it has none.
            BtMes(appContext!!.getString(R.string.Hata), e.message ?: appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
        }
    }

    /**
     * Runs the whole print job on a new thread. It builds the image strip, opens a Bluetooth
     * connection to bAdress, prints the image through the CPCL printer object, then writes the
     * receipt text line by line. The progress indicator is started here and stopped after success
     * or after a connection error.
     */
    fun yaz(bAdress: String, icerik: String) {
        var testThread = object : Thread() {
            override fun run() {
                ProgressStart("Belge Yazdırılıyor...")
                val barcodeEncoder = BarcodeEncoder()
                // With an empty ettnNo, the drawable aaa is used in place of the QR code.
                // Otherwise the QR encodes ettnNo exactly as BelgeUst left it, including the
                // inserted newline and padding spaces.
                var qrcodeBitMap = if (ettnNo.isEmpty()) Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.aaa), 200, 200, false) else barcodeEncoder.encodeBitmap(
                    ettnNo,
                    BarcodeFormat.QR_CODE,
                    200,
                    200
                )

                val textBitMap = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.aaa
                )

                // This scaled 200x200 drawable fills both side slots of the strip.
                val textBitmap = Bitmap.createScaledBitmap(textBitMap,200, 200, false)//boyut ayarla
                        as Bitmap

                // Create a new bitmap with the same dimensions and configuration including alpha channel
                val grayscaleBitmap = Bitmap.createBitmap(
                    qrcodeBitMap.getWidth(),
                    qrcodeBitMap.getHeight(),
                    Bitmap.Config.ARGB_8888
                )

                // Create a canvas object to draw on bitmap
                val canvas = Canvas(grayscaleBitmap)

                println("Mert 3")

                // Create a color matrix
                val colorMatrix = ColorMatrix()

                // Set the saturation to zero
                colorMatrix.setSaturation(0f)
                println("Mert 4")

                // Create a paint and set the color filter to the color matrix
                val paint = Paint()
                // setSaturation(0f) makes the filter a grayscale conversion. The same paint is
                // used for all three draws below, so the side images are grayed too.
                paint.setColorFilter(ColorMatrixColorFilter(colorMatrix))

                // Draw the original bitmap onto the grayscale bitmap using the paint filter
                canvas.drawBitmap(qrcodeBitMap, 0f, 0f, paint);

                println("Fatih 6")

                // image, QR code, image side by side
                val bmOverlay = Bitmap.createBitmap(550, 200, grayscaleBitmap!!.getConfig())
                val canvasnew = Canvas(bmOverlay)
                canvasnew.drawBitmap(textBitmap, 0f, 0f, paint);
                // The slots start at x = 0, 200 and 400. The right image would end at 600, so only
                // its first 150 columns fall inside the 550-pixel width.
                canvasnew.drawBitmap(grayscaleBitmap, 200f, 0f, paint)
                canvasnew.drawBitmap(textBitmap, 400f, 0f, paint);

                println("geldim1")

                println(bAdress)
                println("Fatih 5")

                // bAdress is the MAC address of the device chosen in yazdir.
                var connection = BluetoothConnection(bAdress)
                try {
                    println("geldim2")
                    Thread.sleep(500)
                    println("geldim3")
                    connection.open()

                    println("geldim4")
                    var printer =
                        ZebraPrinterFactory.getInstance(PrinterLanguage.CPCL, connection as Connection)
                    println("geldim5")

                    println("geldim6")
                    var zebraimage = ZebraImageAndroid(bmOverlay)
                    Thread.sleep(2000)
                    println("geldim7")
                    // Width and height of -1 keep the image at its own 550x200 size, placed 10
                    // dots from the left.
                    printer.printImage(zebraimage as ZebraImageI, 10, 0, -1, -1, false)
                    println("geldim8")

                    var yazici =
                        icerik
                            .replace("ş", "s").replace("Ş", "s")
                            .replace("ü", "u").replace("ö", "o")
                            .replace("ğ", "g").replace("ç", "c")
                            .replace("Ü", "u").replace("Ö", "o")
                            .replace("Ğ", "g").replace("Ç", "c")
                            .replace("i", "ı").replace("İ", "ı")
                            .toUpperCase()
                    val textToPrintArr = BtDelimitter(yazici, '\n')

                    for (i in textToPrintArr) {
                        // Each line is encoded as windows-1254 and followed by CR and LF, so the
                        // printer receives one text line per receipt line. The ¯ rule characters
                        // are single bytes in that code page.
                        var byteArry = i.toByteArray(Charset.forName("windows-1254"))
                        connection.write(byteArry)
                        var byteArry2 = "\r".toByteArray(Charset.forName("windows-1254"))
                        connection.write(byteArry2)
                        var byteArry3 = "\n".toByteArray(Charset.forName("windows-1254"))
                        connection.write(byteArry3)
                    }
                    println("geldim9")
                    // The connection is closed in finally only after this 5-second pause.
                    Thread.sleep(5000)
                    println("geldim10")
                    println("geldim11")
                    ProgressStop()
                } catch (e: ConnectionException) {
                    // On a connection error the log is written, progress is stopped and the user
                    // is shown a message.
                    Log.d("ERROR - ", e.message)
                    ProgressStop()
                    // BtMes is posted to the UI thread because this handler runs on the print
                    // thread.
                    runOnUiThread { BtMes(getString(R.string.Hata), getString(R.string.Bluetooth_Baglanti_Hata)) }
                } finally {
                    try {
                        // close is attempted on every path, including when open failed. Its own
                        // ConnectionException is only logged.
                        connection.close()
                    } catch (e: ConnectionException) {
                        Log.d("ERROR - ", e.message)
                    }
                }
            }
        }
        testThread.start()
    }

}
