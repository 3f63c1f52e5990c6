/*
 * Prints a collection document by turning the text in the printer dialog's edtYazici field into a
 * PDF and opening that PDF through a chooser. On Android 6.0 and later it first needs the storage
 * write permission; if that is missing, it only requests the permission and the user must tap
 * again. The document number plus a timestamp names the PDF, and the same name is used to find it
 * under SampleERPPDF on external storage. A FileProvider URI for the file then goes to a PDF
 * viewer. Both version branches run the same steps.
 */
package com.obvatia.atikerp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.content.Intent
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Toast

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.PDFOlustur
import com.obvatia.bitekmobil.appContext

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * view3 must be the layout that holds edtYazici, because it is searched for the text to print.
 */
internal class YazdirClickListener(private val raporu: PlasiyerTahsilatRaporu, private val belgeNumarasi: String, private val view3: View) : View.OnClickListener {

    override fun onClick(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission checks exist only from API 23; on older versions the else branch
            // at the end goes straight to printing.
            if (raporu.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                // The time part uses hyphens, which keeps colons out of the file name.
                val timeStamp = SimpleDateFormat("dd-MM-yyyy HH-mm-ss")
                        .format(Date()) + ""

                // For document A12 the name is A12_ followed by the timestamp, and the PDF is
                // later looked up under this same name.
                val yeniAdi = belgeNumarasi + "_" + timeStamp

                // onClick already runs on the UI thread, so runOnUiThread executes this block at
                // once instead of posting it; the nested call below behaves the same way.
                raporu.runOnUiThread(object : Runnable {
                    override fun run() {
                        val edit = view3.findViewById<BtEdit>(R.id.edtYazici)

                        // Write the printer text to a PDF, then open it through a chooser
                        PDFOlustur(edit.text.toString().replace("\n", "|"), yeniAdi, belgeNumarasi + " " + timeStamp, '|')

                        raporu.runOnUiThread(object : Runnable {
                            override fun run() {
                                val myPath = File(Environment.getExternalStorageDirectory()
                                        .toString() + "/SampleERPPDF")

                                // mkdirs creates the folder when it is missing, so the path exists
                                // even before any PDF has been written there.
                                if (!myPath.exists()) {
                                    myPath.mkdirs()
                                }

                                // If yeniAdi.pdf is not in this folder, a not-found toast is shown
                                // and no viewer is opened.
                                val myFile = File(myPath.absolutePath, "$yeniAdi.pdf")
                                if (!myFile.exists()) {
                                    Toast.makeText(appContext, "$yeniAdi.pdf bulunamadı", Toast.LENGTH_LONG).show()
                                    return
                                }


                                try {
                                    val target = Intent(Intent.ACTION_VIEW)
                                    // The authority must match a provider declared for this
                                    // package; otherwise getUriForFile throws, and the catch shows
                                    // the exception message as a toast.
                                    val uri = FileProvider.getUriForFile(appContext!!,
                                            appContext!!.applicationContext.packageName + ".my.package.name.provider",
                                            myFile)
                                    target.setDataAndType(uri,
                                            "application/pdf")
                                    // NO_HISTORY keeps the viewer out of the back stack, and the
                                    // read grant lets the viewer open the content URI without
                                    // storage permission of its own.
                                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                    // The chooser titled PDF lets the user pick a viewer each
                                    // time.
                                    val intent = Intent.createChooser(target, "PDF")
                                    raporu.startActivity(intent)
                                } catch (e: Exception) {
                                    Toast.makeText(appContext, e.message, Toast.LENGTH_LONG).show()
                                }

                            }
                        })


                    }
                })
            } else {
                // Request code 0 goes to the activity's permission result callback; nothing is
                // printed in this call even if the user grants the permission.
                raporu.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        0)
            }
        } else {

            // This repeats the steps of the granted branch, because older versions grant the
            // storage permission at install time.
            val timeStamp = SimpleDateFormat("dd-MM-yyyy HH-mm-ss")
                    .format(Date()) + ""

            val yeniAdi = belgeNumarasi + "_" + timeStamp

            raporu.runOnUiThread(object : Runnable {
                override fun run() {
                    val edit = view3.findViewById<BtEdit>(R.id.edtYazici)

                    PDFOlustur(edit.text.toString().replace("\n", "|"), yeniAdi, belgeNumarasi + " " + timeStamp, '|')

                    raporu.runOnUiThread(object : Runnable {
                        override fun run() {
                            val myPath = File(Environment.getExternalStorageDirectory()
                                    .toString() + "/SampleERPPDF")

                            if (!myPath.exists()) {
                                myPath.mkdirs()
                            }

                            val myFile = File(myPath.absolutePath, "$yeniAdi.pdf")
                            if (!myFile.exists()) {
                                Toast.makeText(appContext, "$yeniAdi.pdf bulunamadı", Toast.LENGTH_LONG).show()
                                return
                            }

                            try {
                                val target = Intent(Intent.ACTION_VIEW)
                                val uri = FileProvider.getUriForFile(appContext!!,
                                        appContext!!.applicationContext.packageName + ".my.package.name.provider",
                                        myFile)
                                target.setDataAndType(uri,
                                        "application/pdf")
                                target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                val intent = Intent.createChooser(target, "PDF")
                                raporu.startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(appContext, e.message, Toast.LENGTH_LONG).show()
                            }

                        }
                    })


                }
            })


        }
    }
}
