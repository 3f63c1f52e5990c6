/*
 * When the request code equals bt.CAMERA_REQUEST_CODE and the result is OK, the BtImage in
 * lookUpEdit is set to the bitmap from bt.setScaledBitmap(). The returned Intent is not read.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Intent
import com.obvatia.bitekmobil.BtAltFormEventListener

class BitekBtResimMenuKameraListener(private val click: BitekBtResimMenuClick) : BtAltFormEventListener {

    override fun ActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == click.bt.CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            (click.bt.lookUpEdit as BtImage).setImage(click.bt.setScaledBitmap())
        }
    }
}
