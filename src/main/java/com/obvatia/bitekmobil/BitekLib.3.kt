package com.obvatia.bitekmobil

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StrictMode
import android.support.v4.content.FileProvider
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("StaticFieldLeak")
var appContext: Context? = null

private val TAG = "BitekLib"

/**
 * Three pieces split on '.' have their first two swapped, so "05.12.2020" becomes "12.05.2020";
 * any other input is assumed to use '-'.
 */
fun TarihDuzenle(xTarih: String, sabitTarih: String = ""): String {
    var donustec = sabitTarih
    val del = if (BtDelimitter(xTarih, '.').size == 3) '.' else '-'

    val strTarih = BtDelimitter(xTarih, del)
    // Input that does not give exactly three pieces returns sabitTarih unchanged.
    if (strTarih.size == 3) {
        donustec = if (del == '.')
            strTarih[1] + "." + strTarih[0] + "." + strTarih[2]
        else {
            // With '-', the third piece may carry a time after a space; only the text before the
            // first space is kept, and the pieces are joined in reverse order.
            if (BtDelimitter(strTarih[2], ':').isNotEmpty())
                BtDelimitter(strTarih[2], ' ')[0].StrEkle(strTarih[1], ".").StrEkle(strTarih[0], ".")
            else
                (strTarih[2].StrEkle(strTarih[1], ".").StrEkle(strTarih[0], "."))
        }
    }
    return donustec
}

fun TarihSaatDuzenle(xTarih: String, sabitTarih: String = ""): String {
    if (xTarih.isEmpty()) return sabitTarih

    // Non-empty input needs a second piece after 'T'; the time is cut at '+' so any offset is
    // dropped.
    val tarihSaat = BtDelimitter(xTarih, 'T')
    return TarihDuzenle(tarihSaat[0]).StrEkle(BtDelimitter(tarihSaat[1], '+')[0], " ")
}

/**
 * Only this exact text, with seconds, counts as the default date.
 */
fun SQLDefTar(str: String) =
    str == "01.01.1900 00:00:00"

/**
 * All Veri functions share one preferences file named after the package. apply() writes
 * asynchronously, so the success log only means the edit was queued. Without a context argument,
 * appContext must already be set or the default throws.
 */
fun VeriKaydetString(xStr: String, key: String, context: Context = appContext!!){
    try {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putString(key, xStr).apply()
        Log.d(TAG,"String Veri Kaydedildi. $xStr -> $key")
    } catch (e: Exception) {
        Log.d(TAG,"String Veri Kayıt Hata. $xStr -> $key")
    }
}

fun VeriKaydetInt(xInt: Int, key: String, context: Context = appContext!!){
    try {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putInt(key, xInt).apply()
        Log.d(TAG,"Int Veri Kaydedildi. $xInt -> $key")
    } catch (e: Exception) {
        Log.d(TAG,"Int Veri Kayıt Hata. $xInt -> $key")
    }
}

fun VeriKaydetBool(xBool: Boolean, key: String, context: Context = appContext!!){
    try {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putBoolean(key, xBool).apply()
        Log.d(TAG,"Bool Veri Kaydedildi. $xBool -> $key")
    } catch (e: Exception) {
        Log.d(TAG,"Bool Veri Kayıt Hata. $xBool -> $key")
    }
}

fun VeriKaydetFloat(xFlt: Float, key: String, context: Context = appContext!!){
    try {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putFloat(key, xFlt).apply()
        Log.d(TAG,"Float Veri Kaydedildi. $xFlt -> $key")
    } catch (e: Exception) {
        Log.d(TAG,"Float Veri Kayıt Hata. $xFlt-> $key")
    }
}

/**
 * Pairs with KayitliVeriContext, which loads the stored text as a class name.
 */
fun VeriKaydetContext(xStr: String, key: String, context: Context = appContext!!){
    try {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putString(key, xStr).apply()
        Log.d(TAG,"Context Veri Kaydedildi. $xStr -> $key")
    } catch (e: Exception) {
        Log.d(TAG,"Context Veri Kayıt Hata. $xStr-> $key")
    }
}

/**
 * A missing key reads as "", 0, false or 0f.
 */
fun KayitliVeriString(key: String, context: Context = appContext!!) =
    context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getString(key, "")!!

fun KayitliVeriInt(key: String, context: Context = appContext!!) =
    context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getInt(key, 0)

fun KayitliVeriBool(key: String, context: Context = appContext!!) =
    context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getBoolean(key, false)

fun KayitliVeriFloat(key: String, context: Context = appContext!!) =
    context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getFloat(key, 0f)

fun KayitliVeriContext(key: String, context: Context = appContext!!): Class<*>? {
    // Any lookup failure, including an unknown class name, returns null.
    return try { Class.forName(KayitliVeriString(key, context)) } catch (e: Exception) { null }
}

fun GirisBilgi(): String =
    "${appInfo.appSirket}/${appInfo.appSube_Kodu}/${appInfo.appUserName}/V${appInfo.versiyon}"

fun PDFOlustur(pdfString: String, pdfAdi: String, pdfBaslik: String, satirSonu: Char = '<'){
    try {
        // Pdf nin oluşturnacağı dizini belirtiyoruz.
        val strPath = Environment.getExternalStorageDirectory().toString() + "/SampleERPPDF"

        val myPdfDocument = PdfDocument()
        // 595 by 789 points; the 52 lines at 15 point spacing put the last baseline at 780, inside
        // the page height.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 789, 0).create() // Sayfa boyutu vs.

        val myPaint = Paint()
        myPaint.setARGB(255,0,0,0)
        myPaint.textSize = 12f   // Yazı boyutu vs.
        myPaint.typeface = Typeface.MONOSPACE

        val satirlar = ArrayList<String>()  // Metini satır satır parçalamak için dizi
        // The title and a blank line take the first two slots of page one, so 100 text lines give
        // 102 lines: pages of 52 and 50.
        satirlar.add(pdfBaslik)
        satirlar.add("")
        val btSatir = BtDelimitter(pdfString, satirSonu)
        for (i in btSatir.indices) satirlar.add(btSatir[i]) // Satır satır diziye ekleniyor

        var satirNumarasi = 0
        while (satirNumarasi < satirlar.size) { // Satır satır tüm dizi kadar döngüyü devam ettiriyoruz
            // Sayfayı oluştur. 52 adet satır yerleştirdik.
            val myPage = myPdfDocument.startPage(pageInfo)
            var satirDegeri = 0
            while (satirDegeri < 52 && satirNumarasi < satirlar.size) {
                satirDegeri ++
                myPage.canvas.drawText(satirlar[satirNumarasi], 15f, (15 * satirDegeri).toFloat(), myPaint)
                satirNumarasi ++
            }
            myPdfDocument.finishPage(myPage)
        }

        // Dizinin mevcutluğu kontrol edilip eğer yoksa oluşturulur.
        val fDizin = File(strPath)
        if (!fDizin.exists()) fDizin.mkdirs()

        // Dosya yazma işlemi
        val strDosyaPath = File(fDizin.absolutePath, "$pdfAdi.pdf")
        myPdfDocument.writeTo(FileOutputStream(strDosyaPath))
        Log.d("PDF","$pdfAdi Oluşturuldu... $strDosyaPath")

        // Pdf Oluşturma işlemi sonlandırılıyor. Artık tüm düzenlemeler tamamlanıyor.
        myPdfDocument.close()
    }catch (e: Exception){

    }
}

fun PDFPaylas(pdfAdi: String){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // appContext must be an Activity; the cast sits outside the try, so any other context
        // throws here.
        val actCon = appContext as Activity
        actCon.runOnUiThread {
            val intentSend = Intent(Intent.ACTION_SEND)
            intentSend.type = "application/pdf"

            val strPath = Environment.getExternalStorageDirectory().toString() + "/SampleERPPDF"
            val fDizin = File(strPath)

            if (!fDizin.exists())
                fDizin.mkdirs()

            val strDosyaPath = File(fDizin.absolutePath, "${pdfAdi}.pdf")
            // The authority must match a FileProvider declared in the manifest, and the folder
            // must be covered by its paths, or this throws before the chooser opens.
            val uri = FileProvider.getUriForFile(
                appContext!!,
                appContext!!.applicationContext.packageName + ".my.package.name.provider",
                strDosyaPath
            )
            intentSend.putExtra(Intent.EXTRA_STREAM, uri)
            try {
                (appContext as Activity).startActivity(
                    Intent.createChooser(
                        intentSend,
                        "Paylaş"
                    )
                )
            } catch (x: Exception){
                Toast.makeText(appContext, x.message, Toast.LENGTH_LONG).show()
            }
        }
    } else {
        val actCon = appContext as Activity
        actCon.runOnUiThread {
            val intentSend = Intent(Intent.ACTION_SEND)
            intentSend.type = "application/pdf"

            val strPath = Environment.getExternalStorageDirectory().toString() + "/SampleERPPDF"
            val fDizin = File(strPath)

            if (!fDizin.exists())
                fDizin.mkdirs()

            val strDosyaPath = File(fDizin.absolutePath, "${pdfAdi}.pdf")
            val uri = FileProvider.getUriForFile(
                appContext!!,
                appContext!!.applicationContext.packageName + ".my.package.name.provider",
                strDosyaPath
            )

            intentSend.putExtra(Intent.EXTRA_STREAM, uri)
            try {
                (appContext as Activity).startActivity(
                    Intent.createChooser(
                        intentSend,
                        "Paylaş"
                    )
                )
            } catch (x: Exception){
                Toast.makeText(appContext, x.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}

fun EkranGoruntusuAl(ssAdi: String, context: Context = appContext!!) {
    try {
        val strPath = Environment.getExternalStorageDirectory().toString() + "/SampleERPSS"
        val fDizin = File(strPath)

        if (!fDizin.exists())
            fDizin.mkdirs()

        val rootView = (context as Activity).window.decorView.rootView
        // The bitmap is copied before the cache is disabled, because disabling it releases the
        // cached drawing.
        rootView.isDrawingCacheEnabled = true
        var bitmap = Bitmap.createBitmap(rootView.drawingCache)
        rootView.isDrawingCacheEnabled = false

        val strJpgPath = File(fDizin.absolutePath, "${ssAdi}.jpg")
        val fos = FileOutputStream(strJpgPath)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.flush()
        fos.close()
    } catch (e: Exception){
    }
}

fun EkranGoruntusuPaylas(ssAdi: String = "", context: Context = appContext!!) {
    try {
        var ssAdiPath = ssAdi
        if (ssAdiPath.isEmpty())
            // Dashes and an underscore keep the timestamp usable as a file name.
            ssAdiPath = SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(Date())

        // The capture is written first; the share below points at that same file.
        EkranGoruntusuAl(ssAdiPath, context)

        val strPath = Environment.getExternalStorageDirectory().toString() + "/SampleERPSS"
        val fDizin = File(strPath)

        if (!fDizin.exists())
            fDizin.mkdirs()

        val imagePath = File(fDizin.absolutePath, "${ssAdiPath}.jpg")
        val uri = Uri.fromFile(imagePath)

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "image/jpg"

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        context.startActivity(Intent.createChooser(intent, "Paylaş"))

    } catch (x: Exception) {
        // Any failure is only printed; nothing is shown to the user.
        println(x.message)
    }
}
