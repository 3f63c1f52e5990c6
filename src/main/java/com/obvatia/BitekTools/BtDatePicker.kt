/*
 * Shows a calendar next to a combo of seven preset dates and keeps one "dd/MM/yyyy" string under
 * the "Tarih" key in step with both. The constructors run init, which reads btName and btTag from
 * XML attributes and fills the preset labels before onFinishInflate wires the child views. Picking
 * a preset, tapping a day in the calendar, or calling setDate each write the new string and,
 * except for a tap, move the calendar to that day. The date property reads back whatever was
 * written last.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.CalendarView
import android.widget.LinearLayout
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.VeriKaydetString
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Calendar with a combo of preset dates; the chosen date is saved as "dd/MM/yyyy" under the "Tarih" key.
 */
class BtDatePicker : LinearLayout {
    private lateinit var tarih: CalendarView
    private lateinit var tarihComboBoxZz: BtComboBox
    var vbs = false
    /**
     * Labels in the order whose positions afterTextChanged switches on, so adding or reordering
     * here shifts every preset branch.
     */
    private val comboListe = ArrayList<String>()

    var btTag = -1
    var btName: String = ""
    var vbsScript = java.util.ArrayList<String>()
    var vbsEvent = java.util.ArrayList<String>()

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
      // Adds the layout's children to this view; onFinishInflate later looks up the calendar and
      // combo among them.
      inflate(context, R.layout.btdatepicker, this)

        val a = context.obtainStyledAttributes(
            attrs, R.styleable.BtDatePicker, defStyle, 0
        )
        // recycle sits in finally so the TypedArray is released even if a read throws; a swallowed
        // exception leaves btName as "" and btTag as -1.
        try {
            btName = if (a.getString(R.styleable.BtDatePicker_btName) != null) {
                a.getString(R.styleable.BtDatePicker_btName)!!
            } else {
                ""
            }

            btTag = a.getInteger(R.styleable.BtDatePicker_btTag, -1)


        } catch (ex: Exception) {
        } finally {
            a.recycle()
        }
        // Runs in init, before onFinishInflate, so comboListe is already filled when the combo
        // items are built from it.
        Setup()
    }

    private fun Setup() {
            comboListe.add(context.getString(R.string.Bugun))
            comboListe.add(context.getString(R.string.Haftanin_Ilk_Gunu))
            comboListe.add(context.getString(R.string.Haftanin_Son_Gunu))
            comboListe.add(context.getString(R.string.Ayin_Ilk_Gunu))
            comboListe.add(context.getString(R.string.Ayin_Son_Gunu))
            comboListe.add(context.getString(R.string.Yilin_Ilk_Gunu))
            comboListe.add(context.getString(R.string.Yilin_Son_Gunu))

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        tarih = findViewById(R.id.tarih)
        tarihComboBoxZz = findViewById(R.id.tarihCombo)

        // Builds "a|b|c|" with a trailing separator, then passes its length minus one as the
        // second argument to GetString.
        var comboItem = ""
        for (i in comboListe) {
            comboItem += i + '|'
        }
        tarihComboBoxZz.setItems(comboItem.GetString(0, comboItem.length - 1))

        val dateFormat = SimpleDateFormat("dd/MM/yyyy")
        var cal = Calendar.getInstance()

        var today: String = dateFormat.format(cal.time)
        // Stores today's date up front so date has a value before the user chooses anything.
        today.VeriKaydetString("Tarih", context)


        tarihComboBoxZz.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                // Switches on the selected position rather than the text; indexes 0 to 6 follow
                // the order of comboListe.
                when (tarihComboBoxZz.selectedItemPosition) {
                    0 -> {
                        cal = Calendar.getInstance()


                        today = dateFormat.format(cal.time)
                        today.VeriKaydetString("Tarih", context)

                        // Arguments are the time, animate and center, so the calendar scrolls to
                        // the preset day.
                        tarih.setDate(cal.timeInMillis, true, true)
                    }
                    1 -> {
                        cal = Calendar.getInstance()
                        // Moves to the first day of the current week under the locale's week
                        // start.
                        cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek)
                        today = dateFormat.format(cal.time)
                        today.VeriKaydetString("Tarih", context)

                        tarih.setDate(cal.timeInMillis, true, true)
                    }
                    2 -> {
                        cal = Calendar.getInstance()
                        // With Sunday as the first day (1), this adds six to give 7, Saturday of
                        // the same week.
                        cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek + 6)
                        today = dateFormat.format(cal.time)
                        today.VeriKaydetString("Tarih", context)

                        tarih.setDate(cal.timeInMillis, true, true)

                    }
                    3 -> {
                        cal = Calendar.getInstance()
                        cal.set(Calendar.DAY_OF_MONTH, 1)
                        today = dateFormat.format(cal.time)
                        today.VeriKaydetString("Tarih", context)

                        tarih.setDate(cal.timeInMillis, true, true)
                    }
                    4 -> {
                        cal = Calendar.getInstance()
                        // getActualMaximum follows the month's real length, so February of a
                        // non-leap year gives 28.
                        cal.set(
                            cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH),
                            cal.getActualMaximum(Calendar.DAY_OF_MONTH)
                        )
                        today = dateFormat.format(cal.time)
                        today.VeriKaydetString("Tarih", context)

                        tarih.setDate(cal.timeInMillis, true, true)
                    }
                    5 -> {
                        cal = Calendar.getInstance()
                        // Month index 0 with day 1 is January 1 of the current year; month 11
                        // below is December.
                        cal.set(cal.get(Calendar.YEAR), 0, 1)
                        today = dateFormat.format(cal.time)
                        today.VeriKaydetString("Tarih", context)

                        tarih.setDate(cal.timeInMillis, true, true)
                    }
                    6 -> {
                        cal = Calendar.getInstance()
                        cal.set(cal.get(Calendar.YEAR), 11, 31)
                        today = dateFormat.format(cal.time)
                        today.VeriKaydetString("Tarih", context)
                        tarih.setDate(cal.timeInMillis, true, true)
                    }
                }
            }
        })
        tarih.setOnDateChangeListener(object : CalendarView.OnDateChangeListener {
            override fun onSelectedDayChange(
                datePicker: CalendarView,
                year: Int,
                month: Int,
                dayOfMonth: Int
            ) {
                val aboneCal = Calendar.getInstance()
                aboneCal.set(year, month, dayOfMonth)
                // CalendarView gives a zero-based month, so month 0 with day 5 becomes "05/01/"
                // followed by the year.
                val gun = String.format("%02d", dayOfMonth)
                val ay = String.format("%02d", month + 1)
                val aboneTarih = "$gun/$ay/$year"
                aboneTarih.VeriKaydetString("Tarih", context)

            }
        })
    }
    // Expects "dd/MM/yyyy" with a 1-based month
    fun setDate(tarihStr : String){
        // Parts are read as day, month and year at indexes 0, 1 and 2; a non-numeric part makes
        // toInt throw.
        val tarihArray = tarihStr.BtDelimitter('/')
        var cal = Calendar.getInstance()
        // Subtracts one to turn the 1-based input month into Calendar's zero-based index, so
        // "07/03" gives index 2.
        cal.set(tarihArray[2].toInt(),tarihArray[1].toInt() - 1,tarihArray[0].toInt())
        // Formats again from cal, so the stored string is zero-padded whatever the padding of the
        // input parts.
        SimpleDateFormat("dd/MM/yyyy").format(cal.time).VeriKaydetString("Tarih", context)
        tarih.setDate(cal.timeInMillis,true,true)
    }
    val date : String
        get() {
            // Returns the last string stored by a preset, a calendar tap, setDate or the initial
            // today value.
            return "Tarih".KayitliVeriString(context)
        }
}
