/*
 * Builds a 24-hour time dialog. Two refs, seeded from the picker and kept current by the change
 * listener, feed the OK handler. Cancel only closes the dialog.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.support.v7.app.AlertDialog
import android.widget.TimePicker
import com.obvatia.bitekmobil.R
import kotlin.jvm.internal.Ref

/**
 * Time picker opened by a double click on a time BtEdit; OK writes "HH:mm" into edit.
 */
class BtEditSaatSecim(val edit: BtEdit, private val context: Context?) {

    /**
     * Returns the dialog without showing it, so the caller must call show().
     */
    fun tpd(): AlertDialog {
        // A passed context takes priority over the edit's own. Either one must be an Activity, or
        // the cast below throws.
        val ctx = context ?: edit.context
        val view = (ctx as Activity).layoutInflater.inflate(R.layout.saat_secim, null)
        val picker = view.findViewById<TimePicker>(R.id.timePicker)
        picker.setIs24HourView(true)
        // Seeding the refs means that pressing OK with no change still finds values.
        val sHour = Ref.ObjectRef<String>().apply { element = picker.currentHour.toString() }
        val sMinute = Ref.ObjectRef<String>().apply { element = picker.currentMinute.toString() }
        picker.setOnTimeChangedListener(BtEditSaatSecimTimeChangedListener(sHour, sMinute))
        return AlertDialog.Builder(ctx).setView(view)
            .setPositiveButton(ctx.getString(R.string.Onayla), BtEditSaatSecimTimeSetClickListener(this, view, sHour, sMinute))
            .setNegativeButton(ctx.getString(R.string.Iptal), BtEditSaatSecimNoOpClickListener).create()
    }
}
