/*
 * Runs a BtEdit's enter and exit events when its focus changes. Gaining focus follows the same
 * path as a tap: store btOnEnterValue, run the first "OnEnter" script, call BtEnter, hide the
 * keyboard, and show a TimePicker dialog whose confirm button writes the time back. Losing focus,
 * when a listener is attached, runs these steps in a fixed order: the "OnBeforeExit" script,
 * BtBeforeExit, the "OnExit" script and BtExit. Below API 23 the chosen time is kept in two local
 * strings that a change listener updates, and the confirm button reads those strings instead of
 * the picker.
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
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.text.toIntOrNull

//Saat Seçim Listener
class BtEditFocusChangeListener (org: BtEdit, _self: BtEdit) : View.OnFocusChangeListener {
    /**
     * org supplies the text, scripts and listener; self only gives the window token.
     */
    val btEditListener = org
    val self = _self

    override fun onFocusChange(view: View?, focus: Boolean) {
        if (focus) {
            //Save Enter Value Time Control
            btEditListener.btOnEnterValue = btEditListener.BtDataText()

            //VBS OnEnter
            //VBS
            if (btEditListener.vbs && btEditListener.vbsScript.size > 0) {
                // Only the first matching event entry is used; if its script is empty, the search
                // stops without running anything.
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
            // Casting the context to Activity throws if the BtEdit holds any other kind of
            // Context.
            imm.hideSoftInputFromWindow(self.getWindowToken(), 0)

            //Layout Time Picker
            val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(btEditListener.context)
            dialogBuilder.setCancelable(false)
            val dialogView: View = (btEditListener.context as Activity).getLayoutInflater().inflate(R.layout.saat_secim, null)

            //Set Time Value
            if (!btEditListener.GetAsString().isEmpty()) {
                // The field's text fills the picker only on API 23 and above. For example, "7:45"
                // sets hour 7 and minute 45, while "7" sets only the hour; the size > 1 check
                // covers a missing minute.
                if (BtDelimitter(btEditListener.GetAsString(), ':')[0].toIntOrNull() != null) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        dialogView.findViewById<TimePicker>(R.id.timePicker).hour = BtDelimitter(btEditListener.GetAsString(), ':')[0].toInt()
                        if (BtDelimitter(btEditListener.GetAsString(), ':').size > 1 && BtDelimitter(btEditListener.GetAsString(), ':')[1].toIntOrNull() != null) {
                            dialogView.findViewById<TimePicker>(R.id.timePicker).minute = BtDelimitter(btEditListener.GetAsString(), ':')[1].toInt()
                        }
                    }
                }
            }

            //Set Time Change Listener Sdk Level < 23
            var hourChanged: String = ""
            // Both strings start from the device clock. At 08:07 they become "08" and "07", so
            // confirming without touching the picker writes the current time.
            var minuteChanged: String = ""
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val sdf = SimpleDateFormat("HH:mm")
                val cal = Calendar.getInstance()
                val strTime: String = sdf.format(cal.getTime())
                if (BtDelimitter(strTime, ':').size > 1) {
                    hourChanged = BtDelimitter(strTime, ':')[0]
                    minuteChanged = BtDelimitter(strTime, ':')[1]
                }

                // The listener passes in ints without padding, so 9 and 3 become "9" and "3"; the
                // confirm button then sends them through BasinaEkle, as it does on API 23.
                dialogView.findViewById<TimePicker>(R.id.timePicker).setOnTimeChangedListener { _, hourOfDay, minute ->
                    hourChanged = hourOfDay.toString()
                    minuteChanged = minute.toString()
                }
            }

            //24 Time Label
            dialogView.findViewById<TimePicker>(R.id.timePicker).setIs24HourView(true)

            //Cancel Click Listener
            dialogBuilder.setNegativeButton(btEditListener.context.getString(R.string.Iptal)) { _, _ -> }

            //Ok Click Listener
            dialogBuilder.setPositiveButton(btEditListener.context.getString(R.string.Onayla)) { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // API 23 and above reads the picker directly; older devices use the strings
                    // kept by the change listener.
                    btEditListener.setText(BasinaEkle(dialogView.findViewById<TimePicker>(R.id.timePicker).hour.toString(), 2, '0') + ":" + BasinaEkle(dialogView.findViewById<TimePicker>(R.id.timePicker).minute.toString(), 2, '0'))
                } else {
                    btEditListener.setText(BasinaEkle(hourChanged, 2, '0') + ":" + BasinaEkle(minuteChanged, 2, '0'))
                }
            }

            //Show Time Picker Dialog
            dialogBuilder.setView(dialogView)
            dialogBuilder.show()

        } else {
            // With no listener attached, the exit scripts are skipped as well as the callbacks.
            if (btEditListener.btEditListener != null) {

                //VBS
                if (btEditListener.vbs && btEditListener.vbsScript.size > 0) {
                    for (strInt in 0 until btEditListener.vbsEvent.size) {
                        // This script runs before BtBeforeExit, so it sees the field before the
                        // listener reacts.
                        if (btEditListener.vbsEvent[strInt] == "OnBeforeExit") {
                            if (btEditListener.vbsScript[strInt].length > 0) {
                                interpreter.eval(btEditListener.vbsScript[strInt])
                            }
                            break
                        }

                    }
                }
                //VBS

                btEditListener.btEditListener!!.BtBeforeExit()
                //VBS
                if (btEditListener.vbs && btEditListener.vbsScript.size > 0) {
                    // OnExit runs after BtBeforeExit and before BtExit, so scripts and callbacks
                    // both keep the before-exit then exit order.
                    for (strInt in 0 until btEditListener.vbsEvent.size) {
                        if (btEditListener.vbsEvent[strInt] == "OnExit") {
                            if (btEditListener.vbsScript[strInt].length > 0) {
                                interpreter.eval(btEditListener.vbsScript[strInt])
                            }
                            break
                        }

                    }
                }
                //VBS

                btEditListener.btEditListener!!.BtExit()
            }
        }
    }

}
