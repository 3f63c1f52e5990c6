/*
 * Acts on the phone menu choice from BtLabelClickListener. Choice 0 opens the dialer with the
 * label's number, and choice 1 opens a messaging app addressed to it. Each starts only when some
 * activity resolves the intent; otherwise the tap does nothing.
 */
package com.obvatia.BitekTools

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

class BtLabelTelefonMenuClick(val outer: BtLabelClickListener) : DialogInterface.OnClickListener {
        // 0: dial the number, 1: send an SMS to it
        override fun onClick(dialog: DialogInterface, which: Int) {
            when(which){
                0->{
                    // ACTION_DIAL only fills in the dialer; the user still places the call.
                    val i = Intent(Intent.ACTION_DIAL)
                    // A number without a leading '0' or '+' gets a '0', so "5551234" dials "tel:05551234".
                    if (outer.label.text.toString()[0] != '0' && outer.label.text.toString()[0] != '+') (i.setData(Uri.parse("tel:0" + outer.label.getText())))
                    else (i.setData(Uri.parse("tel:" + outer.label.getText())))
                    val mgr = outer.label.context.packageManager
                    if (i.resolveActivity(mgr) != null) {
                        outer.label.context.startActivity(i)
                    }
                }
                1->{
                    // Uri.fromParts puts the number in the scheme-specific part, so "5551234"
                    // becomes sms:5551234.
                    val smsIntent = Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", outer.label.getText().toString(), null))
                    if (smsIntent.resolveActivity(outer.label.context.packageManager) != null) {
                        outer.label.context.startActivity(smsIntent)
                    }

                }
            }
        }
}
