/*
 * When the time dialog is confirmed, writes hour and minute into the field. Each is passed through
 * BasinaEkle with width 2 and '0', and the two are joined by a colon.
 */
package com.obvatia.BitekTools

import android.os.Build
import android.content.DialogInterface
import android.view.View
import android.widget.TimePicker

import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.R

import kotlin.jvm.internal.Ref

class BtEditSaatSecimTimeSetClickListener(private val outer: BtEditSaatSecim, private val view: View, private val sHour: Ref.ObjectRef<String>, private val sMinute: Ref.ObjectRef<String>) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, id: Int) {
        // The hour and minute getters on TimePicker exist from API 23. Older devices use the
        // strings cached by the time-changed listener instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            outer.edit.setText(BasinaEkle(view.findViewById<TimePicker>(R.id.timePicker).hour.toString(), 2, '0') + ":" + BasinaEkle(view.findViewById<TimePicker>(R.id.timePicker).minute.toString(), 2, '0'))
        } else {
            outer.edit.setText(BasinaEkle(sHour.element, 2, '0') + ":" + BasinaEkle(sMinute.element, 2, '0'))
        }
    }
}
