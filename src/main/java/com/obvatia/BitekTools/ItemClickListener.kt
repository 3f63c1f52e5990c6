/*
 * Handles a tap in the image menu by matching the chosen text against the Galeriden_Sec,
 * Kamerayi_Ac and Resmi_sil strings. Gallery and camera each start an activity for result and
 * register a BtAltFormEventListener on the hosting BtAltForm. That listener's BtAltFormOnResult
 * decodes the returned picture and sets it on bt.lookUpEdit as a BtImage. Gallery picks come back
 * as URIs, which getPath turns into file paths through the document id, the content resolver's
 * _data column or the URI path. Camera results are read from bt.mCurrentPhotoPath through
 * FileProcess, shrunk, recompressed and handed to the image on the main thread.
 */
package com.obvatia.BitekTools

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.R
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * items is the array shown in the dialog; onClick compares the entry at the tapped index with
 * localised strings, so the array must contain those exact texts.
 */
internal class ItemClickListener(private val bt: BitekBt, private val items: Array<CharSequence>) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        var secilen = items[i]
        if (secilen == bt.context.getString(R.string.Galeriden_Sec)) {

            // From API 23, write access is asked for at run time; when it is not granted, the
            // permission is requested and nothing else happens, so the user has to pick again.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                val writePermission = (bt.context as Activity).checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (writePermission == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    (bt.context as Activity).startActivityForResult(intent, 2)

                    (bt.context as BtAltForm).setBtAltFormEventListener(object: BtAltFormEventListener {
                        override fun BtAltFormOnResult(requestCode: Int, resultCode: Int, data: Intent) {

                            if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                                println("data:" + data)
                                var SelectedImage = data.data;
                                // If the URI cannot be resolved to a path, the bitmap comes back
                                // null, is only logged, and the current image is kept.
                                var fileName = getPath(SelectedImage, bt.context)
                                var bitmap = BitmapFactory.decodeFile(fileName)
                                if (bitmap == null) {
                                    println("bitmap null");
                                } else {
                                    (bt.lookUpEdit as BtImage).setImage(bitmap);
                                }
                            }

                        }

                    })
                } else {
                    (bt.context as Activity).requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                }

            } else {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                (bt.context as Activity).startActivityForResult(intent, 2)

                (bt.context as BtAltForm).setBtAltFormEventListener(object: BtAltFormEventListener {
                    override fun BtAltFormOnResult(requestCode: Int, resultCode: Int, data: Intent) {

                        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                            val SelectedImage = data.data;
                            val path = SelectedImage.path;

                            var fileName : String
                            // Below API 23 a media URI path such as "/external/images/media/5" is
                            // resolved through the media store; other paths are mapped to a file
                            // by prefix.
                            if (path.startsWith("/external"))
                            {
                                // When the media store gives no path, the raw URI path is tried
                                // instead.
                                fileName = getPath(SelectedImage, bt.context) ?: path
                            }
                            else if (path.startsWith("/storage/emulated/0"))
                            {
                                // Maps the emulated storage prefix onto the current external
                                // storage root, so "/storage/emulated/0/DCIM/a.jpg" keeps
                                // "/DCIM/a.jpg" after that root.
                                fileName  = SelectedImage.path!!.replace("/storage/emulated/0", Environment.getExternalStorageDirectory().toString())
                            }
                            else
                            {
                                fileName = SelectedImage.path

                            }
                            var bitmap = BitmapFactory.decodeFile(fileName)
                            if (bitmap == null) {
                                println("bitmap null");
                            } else {
                                (bt.lookUpEdit as BtImage).setImage(bitmap);
                            }
                        }

                    }

                })
            }
        } else if (secilen == bt.context.getString(R.string.Kamerayi_Ac)) {
            // createImageFile makes the target file and sets bt.imageFilePath even if no camera
            // app resolves below.
            var imageFile = bt.createImageFile();
            var takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity((bt.context as Activity).getPackageManager()) != null) {
                // FileProvider.getUriForFile needs this authority, the package name plus
                // .fileprovider, to match a provider declared for the app, and throws otherwise;
                // the camera writes the full picture to that URI.
                var auth : String = (bt.context as Activity).packageName + ".fileprovider" ;
                println("imageFile :"+ imageFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(bt.context as Activity, auth, imageFile) );
                (bt.context as Activity).startActivityForResult(takePictureIntent, bt.CAMERA_REQUEST_CODE)
            }

            (bt.context as BtAltForm).setBtAltFormEventListener(object: BtAltFormEventListener {
                override fun BtAltFormOnResult(requestCode: Int, resultCode: Int, data: Intent){
                    if (requestCode == bt.CAMERA_REQUEST_CODE) {

                        var fileData :FileProcess = FileProcess()

                        // Each stored photo path is read back through
                        // FileProcess.veritabaniindandosyaOku, and its BtFileContent is decoded.
                        for ((i, p) in bt.mCurrentPhotoPath.withIndex())
                        {

                            fileData = fileData.veritabaniindandosyaOku(bt.mCurrentPhotoPath[i])

                            val bm: Bitmap
                            val btOpts: BitmapFactory.Options = BitmapFactory.Options()
                            btOpts.inDither = true
                            btOpts.inPurgeable = true // Tell to gc that whether it needs free memory,
                            // the Bitmap can be cleared
                            btOpts.inInputShareable = true // Which kind of reference will be used to
                            // recover the Bitmap data after being clear,
                            // when it will be used in the future
                            btOpts.inSampleSize = 4;
                            // A 32 KB scratch buffer is lent to the decoder.
                            btOpts.inTempStorage = ByteArray(32 * 1024);

                            bm = BitmapFactory.decodeByteArray(fileData.BtFileContent?.toByteArray(), 0, fileData.BtFileContent!!.count(), btOpts );

                            val out: ByteArrayOutputStream = ByteArrayOutputStream()
                            // Recompressed as JPEG at quality 40 out of 100; the bytes, not the
                            // bitmap, go to the image.
                            bm.compress(Bitmap.CompressFormat.JPEG, 40, out)

                            // Setting the image and the focus runs on the main dispatcher because
                            // both touch views; each path in the loop launches its own update.
                            GlobalScope.launch(Dispatchers.Main){

                                val myBuffer : ByteArray = out.toByteArray()
                                (bt.lookUpEdit as BtImage).setImage(myBuffer)
                                bt.lookUpEdit.requestFocus()
                                bt.lookUpEdit.DoFocus()
                                System.gc()

                            }
                        }
                    }
                }
            })
        } else if (secilen == bt.context.getString(R.string.Resmi_sil)) {
            (bt.lookUpEdit as BtImage).setImage(null);
        }
    }

    /**
     * Queries the _data column for the URI and returns the first row's value, or null when the
     * cursor is null or empty; the cursor is closed in finally, and a null uri makes the !! throw.
     */
    @SuppressLint("Range")
    fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String?>?): String? {
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)
        try {
            cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(columnIndex)
            }
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * These three authority checks tell the document providers apart for getPath.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * Resolves a picked URI to a file path. From API 19, document URIs are handled per provider.
     * Other content URIs go through _data unless they come from Google Photos, and file URIs
     * return their path. Anything else, including a document from another provider, gives null.
     */
    fun getPath(uri: Uri?, context: Context): String? {
        val needToCheckUri : Boolean = Build.VERSION.SDK_INT >= 19

        if (needToCheckUri && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri!!)) {
                val docId: String = DocumentsContract.getDocumentId(uri)
                val split: List<String> = docId.split(":")

                // Document id "primary:DCIM/a.jpg" gives split[1] "DCIM/a.jpg" and the path
                // <external storage root>/DCIM/a.jpg; the volume part before the colon is not
                // used.
                return Environment.getExternalStorageDirectory().toString() + "/" + split[1]

            } else if (isDownloadsDocument(uri)) {
                // A downloads document id that is not numeric cannot be resolved, and null is
                // returned.
                val id: String = DocumentsContract.getDocumentId(uri)
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null
                )
                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId: String = DocumentsContract.getDocumentId(uri)
                val split: List<String> = docId.split(":")
                val type: String = split.get(0)
                var contentUri: Uri? = null
                // The type before the colon picks the images, video or audio collection; document
                // id "image:42" selects the images collection and the row with _id 42.
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                val selection : String = "_id=?"
                val selectionArgs: Array<String?> = arrayOf( split.get(1) )
                return getDataColumn(context, contentUri, selection, selectionArgs)
            }
        } else if ("content".equals(uri!!.scheme, ignoreCase = true)) {
            // For Google Photos, the last path segment is returned instead of a file path.
            return if (isGooglePhotosUri(uri)) uri.lastPathSegment else getDataColumn(context, uri, null, null)
        } else if ("file".equals(uri!!.scheme, ignoreCase = true)) {
            return uri.path
        }
        return null
    }

    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

}
