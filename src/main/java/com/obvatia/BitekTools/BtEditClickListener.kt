/*
 * Turns a tap on a BtEdit into a time-picking dialog. onClick first stores the field's text in
 * btOnEnterValue, runs the first "OnEnter" script through interpreter and calls the listener's
 * BtEnter, so all of them act before any new time is chosen. It then hides the soft keyboard,
 * fills the saat_secim TimePicker from the field's text, and shows a dialog whose confirm button
 * writes the chosen hour and minute back into the field.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.os.Build
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TimePicker
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.interpreter
import kotlin.text.toIntOrNull

/**
 * BtEdit TimePicker Dialog oluşturmaktadır..
 */
class BtEditClickListener (org: BtEdit,_self: BtEdit) : View.OnClickListener {
    /**
     * The BtEdit whose text, scripts and listener are used; self only supplies the window token
     * for hiding the keyboard.
     */
    val btEditListener = org
    val self = _self

    override fun onClick(view: View?) {
        //Save Enter Value Time Control
        btEditListener.btOnEnterValue = btEditListener.BtDataText()

        //VBS
        if (btEditListener.vbs && btEditListener.vbsScript.size > 0) {
            // vbsEvent and vbsScript are read at the same index, so vbsScript needs at least as
            // many entries as vbsEvent. Only the first "OnEnter" entry counts: if its script is
            // empty, the loop still stops.
            for (strInt in 0 until btEditListener.vbsEvent.size) {
                if (btEditListener.vbsEvent[strInt] == "OnEnter") {
                    if (btEditListener.vbsScript[strInt].length > 0) {
                        interpreter.eval(btEditListener.vbsScript[strInt])
                    }
                    break
                }

            }
        }
        //VBS

        //On Listener
        if (btEditListener.btEditListener != null) {
            btEditListener.btEditListener!!.BtEnter()
        }
        //On Listener

        //Input for Hidden
        var imm:InputMethodManager = (btEditListener.context as Activity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The cast throws ClassCastException unless the BtEdit's context is an Activity; the
        // inflater below has the same requirement.
        imm.hideSoftInputFromWindow(self.getWindowToken(), 0)

        //Layout Time Picker
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(btEditListener.context)
        // Back presses and outside taps do not close the dialog; only its two buttons do.
        dialogBuilder.setCancelable(false)
        val dialogView: View = (btEditListener.context as Activity).getLayoutInflater().inflate(R.layout.saat_secim, null)

        //Set Time TimePicker
        if (!btEditListener.GetAsString().isEmpty()) {
            // The picker is filled only when the first ':' piece is a whole number. "9:05" sets
            // hour 9 and minute 5, "14" sets hour 14 and leaves the picker's own minute, and
            // "ab:30" sets nothing.
            if (BtDelimitter(btEditListener.GetAsString(), ':')[0].toIntOrNull() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dialogView.findViewById<TimePicker>(R.id.timePicker).hour = BtDelimitter(btEditListener.GetAsString(), ':')[0].toInt()
                    if (BtDelimitter(btEditListener.GetAsString(), ':').getOrNull(1)?.toIntOrNull() != null) {
                        dialogView.findViewById<TimePicker>(R.id.timePicker).minute = BtDelimitter(btEditListener.GetAsString(), ':')[1].toInt()

                    }
                } else {
                    dialogView.findViewById<TimePicker>(R.id.timePicker).currentHour = BtDelimitter(btEditListener.GetAsString(), ':')[0].toInt()
                    if (BtDelimitter(btEditListener.GetAsString(), ':').getOrNull(1)?.toIntOrNull() != null) {
                        dialogView.findViewById<TimePicker>(R.id.timePicker).currentMinute = BtDelimitter(btEditListener.GetAsString(), ':')[1].toInt()
                    }
                }

            }
        }

        dialogView.findViewById<TimePicker>(R.id.timePicker).setIs24HourView(true)

        // Cancel closes the dialog and leaves the field's text unchanged.
        dialogBuilder.setNegativeButton(btEditListener.context.getString(R.string.Iptal)) { _, _ -> }
        dialogBuilder.setPositiveButton(btEditListener.context.getString(R.string.Onayla)) { _, _ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Hour and minute each go through BasinaEkle with 2 and '0' before being joined
                // with ':'.
                btEditListener.setText(BasinaEkle(dialogView.findViewById<TimePicker>(R.id.timePicker).hour.toString(), 2, '0') + ":" + BasinaEkle(dialogView.findViewById<TimePicker>(R.id.timePicker).minute.toString(), 2, '0'))
            } else {
                btEditListener.setText(BasinaEkle(dialogView.findViewById<TimePicker>(R.id.timePicker).currentHour.toString(), 2, '0') + ":" + BasinaEkle(dialogView.findViewById<TimePicker>(R.id.timePicker).currentMinute.toString(), 2, '0'))
            }
        }
        dialogBuilder.setView(dialogView)
        dialogBuilder.show()

    }
}
