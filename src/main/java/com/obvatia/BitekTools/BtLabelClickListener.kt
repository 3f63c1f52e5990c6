/*
 * Handles taps on a BtLabel in three steps: it runs the label's OnClick script through
 * interpreter, notifies mListener, then acts on btDisplayType. Phone labels with text get a
 * bottom-anchored call, SMS and cancel menu, and BtLabelTelefonMenuClick handles the choice
 * through this listener's label. Email labels with text open a send chooser addressed to that
 * text. Other display types stop after the first two steps.
 */
package com.obvatia.BitekTools

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.Window

import com.obvatia.bitekmobil.DisplayType
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.interpreter

class BtLabelClickListener(val label:BtLabel) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Run the label's OnClick script, if one is set
            if (label.vbs && label.vbsScript.size > 0) {
                // vbsEvent and vbsScript are parallel lists: the script for event i is
                // vbsScript[i], so vbsScript must be at least as long as vbsEvent.
                for (intIndex in 0..label.vbsEvent.size - 1) {
                    if (label.vbsEvent[intIndex] == "OnClick") {
                        if (label.vbsScript[intIndex].length > 0)
                            interpreter.eval(label.vbsScript[intIndex])
                        // Stops at the first OnClick entry, even when its script is empty.
                        break
                    }
                }
            }
            // mListener is notified after the script and before any display-type action, whatever
            // the text holds.
            if (label.mListener != null) label.mListener!!.BtClick()
            if(label.btDisplayType == DisplayType.Phone.fieldType)
            {
                // Empty text shows no menu, which guarantees BtLabelTelefonMenuClick can read the first
                // character.
                if(label.getText().length > 0) {
                    // The order must match the indices in BtLabelTelefonMenuClick: 0 is call and 1 is
                    // SMS. Index 2 falls through and only closes the menu.
                    val options =  arrayOf("" + appContext!!.getString(R.string.Ara) + "(" + label.getText() + ")",
                            "" + appContext!!.getString(R.string.Mesaj_Gonder) + "(" + label.getText() + ")",
                            appContext!!.getString(R.string.Vazgec))
                    val builder = AlertDialog.Builder(label.context)
                    builder.setItems(options, BtLabelTelefonMenuClick(this))
                    val alertDialog = builder.create()
                    // Must come before show; it drops the title area so only the option list
                    // appears.
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    val wmlp = alertDialog.window.attributes
                    wmlp.gravity = Gravity.BOTTOM or Gravity.CENTER
                    alertDialog.show()
                }
            }
            else if(label.btDisplayType == DisplayType.Email.fieldType)
            {
                if(label.getText().length > 0) {
                    val emailIntent = Intent(Intent.ACTION_SEND)
                    emailIntent.setType("plain/text")
                    // EXTRA_EMAIL takes an array; the whole label text becomes the single
                    // recipient, with empty subject and body below.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf((label.getText().toString())))
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "")
                    label.context.startActivity(Intent.createChooser(emailIntent, appContext!!.getString(R.string.Mail_Gonder)))
                }
            }
            else if(label.btDisplayType == DisplayType.GPS.fieldType){
            }
        }

}
