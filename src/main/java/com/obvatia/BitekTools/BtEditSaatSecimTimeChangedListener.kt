/*
 * On every picker change, stores the hour and minute as decimal strings in the two shared Ref
 * holders. The time-set listener reads them later.
 */
package com.obvatia.BitekTools

import android.widget.TimePicker

import kotlin.jvm.internal.Ref

class BtEditSaatSecimTimeChangedListener(private val sHour: Ref.ObjectRef<String>, private val sMinute: Ref.ObjectRef<String>) : TimePicker.OnTimeChangedListener {

    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
        sHour.element = hourOfDay.toString()
        sMinute.element = minute.toString()
    }
}
