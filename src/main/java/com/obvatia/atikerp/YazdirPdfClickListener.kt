/*
 * Builds a PDF from the text in the edtYazici field of view3 and offers it through the share
 * chooser. The file is named from belgeNumarasi and a timestamp and written by PDFOlustur. It is
 * then checked under the SampleERPPDF folder on external storage and handed out as a FileProvider
 * URI. On API 23 and above these steps run only if WRITE_EXTERNAL_STORAGE is already granted;
 * otherwise the permission is requested and the click does nothing more, so the user must tap
 * again. Below API 23 the same steps run without a check.
 */
package com.obvatia.atikerp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Toast
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.PDFOlustur
import com.obvatia.bitekmobil.appContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class YazdirPdfClickListener(private val raporu: PlasiyerTahsilatRaporu, private val belgeNumarasi: String, private val view3: View) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (raporu.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // The time part uses hyphens, not colons, so it can appear in a file name; the
                // full name is belgeNumarasi, an underscore, then dd-MM-yyyy HH-mm-ss.
                val timeStamp = "" + SimpleDateFormat("dd-MM-yyyy HH-mm-ss").format(Date())
                val PDF_FILE_NAME = belgeNumarasi + "_" + timeStamp
                raporu.runOnUiThread {
                    val edtYazici: BtEdit = view3.findViewById(R.id.edtYazici)
                    // Newlines are turned into '|' and '|' is passed as the delimiter, so the
                    // lines of the field reach PDFOlustur as one '|'-separated string; the title
                    // is the document number and the timestamp joined by a space.
                    PDFOlustur(edtYazici.text.toString().replace("\n", "|"), PDF_FILE_NAME, belgeNumarasi + " " + timeStamp, '|')
                    raporu.runOnUiThread {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "application/pdf"
                        val folder = File(Environment.getExternalStorageDirectory().toString() + "/SampleERPPDF")
                        if (!folder.exists()) {
                            //klasör yoksa oluşturuyoruz
                            folder.mkdirs()
                        }
                        // If no file with the expected name exists, a toast names it and sharing
                        // stops without throwing.
                        if (!File(folder.absolutePath, PDF_FILE_NAME + ".pdf").exists()) {
                            Toast.makeText(appContext, "$PDF_FILE_NAME.pdf bulunamadı", Toast.LENGTH_LONG).show()
                            return@runOnUiThread
                        }
                        // The shared file is looked up as SampleERPPDF/PDF_FILE_NAME.pdf, so it must
                        // carry the same name given to PDFOlustur. The authority has to match the
                        // app's declared provider, or getUriForFile throws.
                        val apkURI = FileProvider.getUriForFile(
                                appContext!!,
                                appContext!!.applicationContext
                                        .packageName + ".my.package.name.provider", File(folder.absolutePath, PDF_FILE_NAME + ".pdf"))

                        // The PDF is attached as a content URI in EXTRA_STREAM with type
                        // application/pdf, so the receiving app reads it through the provider
                        // rather than through a file path.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, apkURI)
                        try {
                            // A failure to start the chooser is shown as a toast with the
                            // exception message instead of ending the click with an exception.
                            raporu.startActivity(Intent.createChooser(shareIntent, raporu.getString(R.string.Paylas2)))
                        } catch (ex: java.lang.Exception) {
                            Toast.makeText(appContext, ex.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }

            } else {
                // Request code 0 is passed; this listener does not resume by itself after the user
                // answers.
                raporu.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)// izin ver diyoruz
            }
        } else {
            //izin verme işlemi yapılmadan gönder diyoruz

            val timeStamp = "" + SimpleDateFormat("dd-MM-yyyy HH-mm-ss").format(Date())
            // These are the same steps as in the granted branch above; this path has no runtime
            // permission check.
            val PDF_FILE_NAME = belgeNumarasi + "_" + timeStamp
            raporu.runOnUiThread {
                val edtYazici: BtEdit = view3.findViewById(R.id.edtYazici)
                PDFOlustur(edtYazici.text.toString().replace("\n", "|"), PDF_FILE_NAME, belgeNumarasi + " " + timeStamp, '|')
                raporu.runOnUiThread {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "application/pdf"
                    val folder = File(Environment.getExternalStorageDirectory().toString() + "/SampleERPPDF")
                    if (!folder.exists()) {
                        //klasör yoksa oluşturuyoruz
                        folder.mkdirs()
                    }
                    if (!File(folder.absolutePath, PDF_FILE_NAME + ".pdf").exists()) {
                        Toast.makeText(appContext, "$PDF_FILE_NAME.pdf bulunamadı", Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    val apkURI = FileProvider.getUriForFile(
                            appContext!!,
                            appContext!!.applicationContext
                                    .packageName + ".my.package.name.provider", File(folder.absolutePath, PDF_FILE_NAME + ".pdf"))

                    shareIntent.putExtra(Intent.EXTRA_STREAM, apkURI)
                    try {
                        raporu.startActivity(Intent.createChooser(shareIntent, raporu.getString(R.string.Paylas2)))
                    } catch (ex: java.lang.Exception) {
                        Toast.makeText(appContext, ex.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
