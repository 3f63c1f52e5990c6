/*
 * Takes the date picked in the dialog that DateClickListener opens, shows it in the TARIH view as
 * day/month/year, and stores a year-month-day copy in belgeTarihi on the activity.
 */
package com.obvatia.atikerp

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import com.obvatia.bitekmobil.BasinaEkle

class DateSetListener(
    private val dateClick: DateClickListener
): DatePickerDialog.OnDateSetListener {

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months are zero-based
        dateClick.yeniFatura.findViewById<TextView>(R.id.TARIH).text = "${BasinaEkle(dayOfMonth.toString(), 2, '0')}/" +
                "${BasinaEkle((month + 1).toString(), 2, '0')}/" +
                "$year"
        // The stored value keeps the year first, separate from the displayed text, and reuses the
        // same one-based month.
        dateClick.yeniFatura.belgeTarihi = "${year}-${BasinaEkle((month + 1).toString(), 2, '0')}-${BasinaEkle(dayOfMonth.toString(), 2, '0')}"
        println("TARİH = ${dateClick.yeniFatura.belgeTarihi}")
    }
}
