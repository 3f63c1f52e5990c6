/*
 * Drives a BtEdit that takes its date from a dialog rather than from the keyboard. On gaining
 * focus it records the entry value and runs the OnEnter script, then calls BtEnter. After that it
 * hides the keyboard, writes the stored "Tarih" value and opens a non-cancelable date dialog. The
 * dialog's close button gets the dismiss listener and its OK button gets the OK listener. On
 * losing focus, and only when btEditListener is set, it runs in order the OnBeforeExit script,
 * BtBeforeExit, the OnExit script and BtExit.
 */
package com.obvatia.BitekTools

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton

import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.interpreter

/**
 * edit supplies all state and scripts, while editView is used only for its window token when
 * hiding the keyboard.
 */
class BtEditTarihSecimFocusChangeListener(val edit: BtEdit, val editView: BtEdit) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            // The value on entry is captured before any script or listener can change the field.
            edit.btOnEnterValue = edit.BtDataText()

            //VBScript
            if (edit.vbs && edit.vbsScript.size > 0) {
                // Only the first entry named OnEnter is considered. The loop breaks on it even
                // when its script is empty.
                for (i in 0 until edit.vbsEvent.size) {
                    if (edit.vbsEvent[i] == "OnEnter") {
                        if (edit.vbsScript[i].length > 0) {
                            interpreter.eval(edit.vbsScript[i])
                        }
                        break
                    }
                }
            }

            if (edit.btEditListener != null) {
                edit.btEditListener!!.BtEnter()
            }

            // The context is cast to Activity, so this needs the field to live directly in an
            // Activity context.
            val imm = (edit.context as Activity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editView.windowToken, 0)

            // The "Tarih" key is written before the dialog opens. The OK listener reads this same
            // key back.
            VeriKaydetString("", "Tarih", edit.context)

            val builder = AlertDialog.Builder(edit.context)
            // With cancelable off, back and outside touches do not close the dialog. Only the
            // close and OK buttons dismiss it.
            builder.setCancelable(false)
            val inflater = (edit.context as Activity).layoutInflater

            @SuppressLint("InflateParams") val dialogView = inflater.inflate(R.layout.tarih_secim, null)
            builder.setView(dialogView)
            val pmt1 = builder.create()

            val imgviewClose = dialogView.findViewById<ImageButton>(R.id.ivClose)
            imgviewClose.setOnClickListener(BtEditTarihSecimDismissClickListener(pmt1))

            val imgview = dialogView.findViewById<ImageButton>(R.id.ivOK)
            imgview.setOnClickListener(BtEditTarihSecimOkClickListener(this, pmt1))
            val window = pmt1.window!!
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            pmt1.show()
        } else {
            // Without a listener, neither exit script runs either.
            if (edit.btEditListener != null) {
                if (edit.vbs && edit.vbsScript.size > 0) {
                    for (i in 0 until edit.vbsEvent.size) {
                        if (edit.vbsEvent[i] == "OnBeforeExit") {
                            if (edit.vbsScript[i].length > 0) {
                                interpreter.eval(edit.vbsScript[i])
                            }
                            break
                        }
                    }
                }

                edit.btEditListener!!.BtBeforeExit()

                if (edit.vbs && edit.vbsScript.size > 0) {
                    for (i in 0 until edit.vbsEvent.size) {
                        if (edit.vbsEvent[i] == "OnExit") {
                            if (edit.vbsScript[i].length > 0) {
                                interpreter.eval(edit.vbsScript[i])
                            }
                            break
                        }
                    }
                }

                edit.btEditListener!!.BtExit()
            }
        }
    }

}
