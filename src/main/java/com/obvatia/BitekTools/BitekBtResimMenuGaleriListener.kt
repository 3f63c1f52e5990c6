/*
 * Handles activity results with request code 2. It queries the returned URI's _data column to get
 * a file path and decodes that file into a bitmap. It then clears the background resource of the
 * BtImage held in lookUpEdit and shows the bitmap there. Other codes, a non-OK result or a null
 * Intent are ignored.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import com.obvatia.bitekmobil.BtAltFormEventListener

class BitekBtResimMenuGaleriListener(private val click: BitekBtResimMenuClick) : BtAltFormEventListener {

    override fun ActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 2 && data != null && resultCode == Activity.RESULT_OK) {

            // get the Uri: data.getData()

            val uri = data.data
            // get the path from uri
            val column = "_data"
            val projection = arrayOf(column)
            // A null cursor ends the handler without touching the image.
            val cursor = (click.bt.context as Activity).contentResolver.query(uri, projection, null, null, null) ?: return
            val filePath = try {
                cursor.moveToFirst()
                val index = cursor.getColumnIndex(projection[0])
                // A missing _data column also returns early, and the finally block still closes
                // the cursor.
                if (index < 0) return
                cursor.getString(index)
            } finally {
                cursor.close()
            }
            val yourSelectedImage = BitmapFactory.decodeFile(filePath)
            (click.bt.lookUpEdit as BtImage).setBackgroundResource(0)
            (click.bt.lookUpEdit as BtImage).setImage(yourSelectedImage)
        }
    }
}
