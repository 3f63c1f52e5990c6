/*
 * Opens a date picker over the YeniFatura activity, preset to the given year, month and day, and
 * passes the chosen date to DateSetListener.
 */
package com.obvatia.atikerp

import android.app.DatePickerDialog
import android.view.View

class DateClickListener(
    val yeniFatura: YeniFatura,
    private val year: Int,
    private val month: Int,
    private val day: Int
): View.OnClickListener {

    override fun onClick(v: View?) {
        DatePickerDialog(
            yeniFatura,
            DateSetListener(this),
            year,
            month,
            day
        ).show()
    }
}
