/*
 * Turns the chosen label into one action on the image field: open the gallery, open the camera, or
 * clear the image. For each launch, a source-specific listener is registered on the form, and that
 * listener handles the activity result.
 */
package com.obvatia.BitekTools

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.obvatia.bitekmobil.R

/**
 * Image button menu: gallery, camera or delete, matched by label; results come back through the
 * form's listener (BitekBtResimMenuGaleriListener, BitekBtResimMenuKameraListener).
 */
class BitekBtResimMenuClick(val bt: BitekBt, private val items: Array<CharSequence?>) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        val secilen = items[i]
        // The context is cast before any branch is checked, so even the delete item throws if the
        // context is not a BtAltForm.
        val form = bt.context as BtAltForm
        if (secilen == bt.context.getString(R.string.Galeriden_Sec)) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            // On API 23 and above, the gallery opens only when storage permission is already held.
            // Otherwise, permission is requested with code 0, nothing opens, and the user must
            // choose the item again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (form.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Request code 2 is the value BitekBtResimMenuGaleriListener checks for.
                    form.startActivityForResult(intent, 2)
                    form.setBtAltFormEventListener(BitekBtResimMenuGaleriListener(this))
                } else
                    form.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
            } else {
                form.startActivityForResult(intent, 2)
                form.setBtAltFormEventListener(BitekBtResimMenuGaleriListener(this))
            }
        } else if (secilen == bt.context.getString(R.string.Kamerayi_Ac)) {
            // The target file is created, and the camera listener registered, even when no camera
            // app resolves the intent.
            val imageFile = bt.createImageFile()
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (takePictureIntent.resolveActivity(form.packageManager) != null) {
                // The camera writes the photo into this content URI. The kamera listener later
                // reads it through setScaledBitmap().
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(form, form.packageName + ".fileprovider", imageFile))
                form.startActivityForResult(takePictureIntent, bt.CAMERA_REQUEST_CODE)
            }
            form.setBtAltFormEventListener(BitekBtResimMenuKameraListener(this))
        } else if (secilen == bt.context.getString(R.string.Resmi_sil)) {
            (bt.lookUpEdit as BtImage).setImage(null)
        }
    }
}
