package com.obvatia.bitekmobil

import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import com.obvatia.BitekTools.BtListButton
import java.util.Calendar

//region tanımlamalar

var appContext: Context? = null

fun EPostaKontrol(xStr: String): Boolean {
    var otoTamamlaSplit: List<String>
    val str = xStr
    otoTamamlaSplit = BtDelimitter(str, '@')
    // Exactly one '@' is required.
    if (otoTamamlaSplit.size != 2) {
        return false
    } else {
        otoTamamlaSplit = BtDelimitter(otoTamamlaSplit[1], '.')
        // The domain must have two or three dot-separated parts.
        if (otoTamamlaSplit.size == 3 || otoTamamlaSplit.size == 2) {
            if (otoTamamlaSplit.size == 2) {
                if (otoTamamlaSplit[1] != "com")
                    return false
                else
                    return true
            } else {
                if (otoTamamlaSplit[1] != "com" && otoTamamlaSplit[2] != "tr")
                    return false
                else
                    return true
            }
        } else {
            return false
        }
    }
}

fun GetDayString(): String {
    val cal = Calendar.getInstance()
    when(cal.get(Calendar.DAY_OF_WEEK))
    {
        1-> return "PAZAR"
        2-> return "PAZARTESI"
        3-> return "SALI"
        4-> return "ÇARŞAMBA"
        5-> return "PERŞEMBE"
        6-> return "CUMA"
        7-> return"CUMARTESİ"
        else -> return ""
    }
}
fun MonthString(month : Int) : String
{
    when(month)
    {
        // month is 0-based like Calendar.MONTH; any other value returns "". appContext must be set
        // first.
        0-> return appContext!!.getString(R.string.Ocak)
        1-> return appContext!!.getString(R.string.Subat)
        2-> return appContext!!.getString(R.string.Mart)
        3-> return appContext!!.getString(R.string.Nisan)
        4-> return appContext!!.getString(R.string.Mayis)
        5-> return appContext!!.getString(R.string.Haziran)
        6-> return appContext!!.getString(R.string.Temmuz)
        7-> return appContext!!.getString(R.string.Agustos)
        8-> return appContext!!.getString(R.string.Eylul)
        9-> return appContext!!.getString(R.string.Ekim)
        10-> return appContext!!.getString(R.string.Kasim)
        11-> return appContext!!.getString(R.string.Aralik)
    }
    return ""
}
fun GetMonthFirstDiff(month : Int) : String
{
    when(month)
    {
        0-> return Aylar.Ocak.chr.toString()
        1-> return Aylar.Subat.chr.toString()
        2-> return Aylar.Mart.chr.toString()
        3-> return Aylar.Nisan.chr.toString()
        4-> return Aylar.Mayis.chr.toString()
        5-> return Aylar.Haziran.chr.toString()
        6-> return Aylar.Temmuz.chr.toString()
        7-> return Aylar.Agustos.chr.toString()
        8-> return Aylar.Eylul.chr.toString()
        9-> return Aylar.Ekim.chr.toString()
        10-> return Aylar.Kasim.chr.toString()
        11-> return Aylar.Aralik.chr.toString()
    }
    return ""
}
fun DayString(cal: Calendar): String {
    when(cal.get(Calendar.DAY_OF_WEEK))
    {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        1-> return appContext!!.getString(R.string.Pazar)
        2-> return appContext!!.getString(R.string.Pazartesi)
        3-> return appContext!!.getString(R.string.Sali)
        4-> return appContext!!.getString(R.string.Carsamba)
        5-> return appContext!!.getString(R.string.Persembe)
        6-> return appContext!!.getString(R.string.Cuma)
        7-> return appContext!!.getString(R.string.Cumartesi)
        else -> return ""
    }
}

fun PxToDp(px: Float, context : Context = appContext!!): Int {
    // This uses xdpi against the 160 dpi baseline, not density. Example: 100 px at xdpi 320 gives
    // 50.
    return Math.round(px / (context.resources.displayMetrics.xdpi/160))
}

fun DpToPx(dp: Float, context : Context = appContext!!): Int {
    // toInt truncates the fraction rather than rounding.
    return  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}

fun SpToPx(sp: Float, context: Context = appContext!!): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)
}

// 0: numeric column, 1: date column, -1: unknown or other type
fun DetayKelimeKontrol(string: String, kolonTipDataSet: BtXML.Table): Int {
    if (kolonTipDataSet.veriler[string] == null) {
        return -1
    } else
    {
        // Numeric types are checked before Date, so a name matching both returns 0.
        if (StringArama(kolonTipDataSet.veriler[string]!!, "int") ||
                StringArama(kolonTipDataSet.veriler[string]!!, "Double") ||
                StringArama(kolonTipDataSet.veriler[string]!!, "Decimal") ||
                StringArama(kolonTipDataSet.veriler[string]!!, "Float"))
            return 0
        else if (StringArama(kolonTipDataSet.veriler[string]!!, "Date"))
            return 1

        return -1
    }
}

fun KolonTipKontrol(string: String): String {
    // contains is case-sensitive. Dates also map to TEXT.
    if (string.contains("int") ||
            string.contains("Double")||
    string.contains("Decimal")||
    string.contains("Float"))
    return "REAL"
    else if (string.contains("Date"))
    return "TEXT"

    return "TEXT"
}

fun AyBasTarih(ay : Int, yil : Int): String {
    val calendar = Calendar.getInstance()
    calendar.set(yil, ay-1, 1)
    // ay is 1-based. With a Sunday-first locale this sets day 0, which lenient Calendar rolls back
    // to the previous month's last day; with a Monday-first locale it stays on the 1st.
    calendar.set(Calendar.DAY_OF_MONTH, calendar.firstDayOfWeek-1)
    // Month comes before day, in the default locale.
    val dateFormat = java.text.SimpleDateFormat("MM.dd.yyyy")
    return dateFormat.format(calendar.time)
}

fun AySonGun(ay: Int, yil: Int) : String {
    val calendar = Calendar.getInstance()
    // Moving to day 1 first keeps a current day like 31 from overflowing into the next month
    // before the maximum is read.
    calendar.set(yil, ay-1, 1)
    // getActualMaximum gives the month's real length, so February yields 28 or 29.
    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DATE))
    val dateFormat = java.text.SimpleDateFormat("MM.dd.yyyy")
    return dateFormat.format(calendar.time)
}

fun HaftaBasTarih(hafta: Int, yil : Int) : String {
    val tmpCal = Calendar.getInstance()
    tmpCal.set(Calendar.YEAR, yil)
    // The current day of week and time of day carry over into the chosen week.
    tmpCal.set(Calendar.WEEK_OF_YEAR, hafta)
    when(tmpCal.get(Calendar.DAY_OF_WEEK))
    {
        // Every branch targets Monday; Sunday's value of -5 relies on lenient Calendar to step
        // back six days.
        Calendar.SUNDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)-6)
        Calendar.MONDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK))
        Calendar.TUESDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)-1)
        Calendar.WEDNESDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)-2)
        Calendar.THURSDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)-3)
        Calendar.FRIDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)-4)
        Calendar.SATURDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)-5)
    }
    val dateFormat = java.text.SimpleDateFormat("MM.dd.yyyy")
    return dateFormat.format(tmpCal.time)
}

fun HaftaSonTarih(hafta: Int, yil : Int) : String {
    val tmpCal = Calendar.getInstance()
    tmpCal.set(Calendar.YEAR, yil)
    tmpCal.set(Calendar.WEEK_OF_YEAR, hafta)
    when(tmpCal.get(Calendar.DAY_OF_WEEK))
    {
        Calendar.SUNDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK))
        // Every branch except Sunday sets 8, which lenient Calendar reads as the Sunday after
        // Saturday.
        Calendar.MONDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)+6)
        Calendar.TUESDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)+5)
        Calendar.WEDNESDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)+4)
        Calendar.THURSDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)+3)
        Calendar.FRIDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)+2)
        Calendar.SATURDAY -> tmpCal.set(Calendar.DAY_OF_WEEK, tmpCal.get(Calendar.DAY_OF_WEEK)+1)
    }
    val dateFormat = java.text.SimpleDateFormat("MM.dd.yyyy")
    return dateFormat.format(tmpCal.time)
}

// Lays out the buttons in horizontal rows, each button taking 108 dp of the screen width.
// Each entry is "text|image|tag", where an image of "*" means no image.
fun MakeList(layout: LinearLayout, listButtonList: ArrayList<String>, context: Context = appContext!!, isDialog: Boolean = false): ArrayList<BtListButton> {
    var listToBeReturned = ArrayList<BtListButton>()
    var btOut: BtListButton
    var Cls: LinearLayout? = null
    var iWidthTotal = 0
    var metrics = DisplayMetrics()
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(metrics)
    // Screen width in dp; all row arithmetic below is in dp.
    var maxWidth: Int = Math.round(metrics.widthPixels / metrics.density)
    if (isDialog == false) {
        maxWidth -= 16
    } else {
        maxWidth -= 48
    }

    iWidthTotal = maxWidth
    for (i in 0..(listButtonList.size - 1)) {
        // A row is flushed only when the next button no longer fits.
        if (iWidthTotal < 108) {
            layout.addView(Cls)
            Cls = null
            iWidthTotal = maxWidth
        }
        if (Cls == null) {
            Cls = LinearLayout(context)
            Cls.orientation = LinearLayout.HORIZONTAL
            // Fewer items remain than fit in a full row, so this last row is left-aligned and
            // offset by half the unused width. Example: maxWidth 344 fits 3 buttons, leaves 20, so
            // the start margin is 10 dp.
            if (listButtonList.size - i < (maxWidth / 108)) {
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.setMarginStart(DpToPx(((maxWidth-((maxWidth / 108)*108)) / 2).toFloat(), context))
                Cls.setLayoutParams(lp)
                Cls.setGravity(Gravity.LEFT)
            } else
                Cls.setGravity(Gravity.CENTER)
        }
        btOut = BtListButton(context)
        // The row shows a shortened label, while btFullText keeps the whole one.
        if (BtDelimitter(listButtonList[i], '|')[0].length > 27)
            btOut.text = GetString(BtDelimitter(listButtonList[i], '|')[0], 0, 25) + "..."
        else
            btOut.text = BtDelimitter(listButtonList[i], '|')[0]
        btOut.btFullText = BtDelimitter(listButtonList[i], '|')[0]
        if (BtDelimitter(listButtonList[i], '|')[1] != "*")
            btOut.image = BtDelimitter(listButtonList[i], '|')[1]
        // A non-integer third field throws NumberFormatException.
        btOut.btTag = Integer.parseInt(BtDelimitter(listButtonList[i], '|')[2])
        Cls.addView(btOut)
        listToBeReturned.add(btOut)
        iWidthTotal -= 108
        // Only the last item adds the final row; an empty list adds nothing.
        if (i == listButtonList.size - 1)
            layout.addView(Cls)
    }

    return listToBeReturned
}

//endregion
