package com.obvatia.bitekmobil

import android.support.constraint.ConstraintLayout
import android.view.View
import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtBarChart
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtDatePicker
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtImage
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtLineChart
import com.obvatia.BitekTools.BtListBox
import com.obvatia.BitekTools.BtListButton
import com.obvatia.BitekTools.BtMapChart
import com.obvatia.BitekTools.BtMessageBox
import com.obvatia.BitekTools.BtPanel
import com.obvatia.BitekTools.BtPieChart
import com.obvatia.BitekTools.BtRadioGroup
import com.obvatia.BitekTools.BtStackedBarChart
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Each view lands in at most one list, because only the first matching branch runs; views of any
 * other type are skipped.
 */
fun getBtComponents(cl: ConstraintLayout): BtComponents {
    val list: ArrayList<View> = getBtChildsForm(cl);

    val btcom: BtComponents = BtComponents();

    for (view in list) {
        when (view) {
            is BitekBt -> btcom.listBitekBt.add(view)

            is BtAltForm -> btcom.listBtAltForm.add(view)
            is BtBarChart -> btcom.listBtBarChart.add(view)
            is BtCheck -> btcom.listBtCheck.add(view)
            is BtComboBox -> btcom.listBtComboBox.add(view)
            is BtDatePicker -> btcom.listBtDatePicker.add(view)
            is BtEdit -> btcom.listBtEdit.add(view)
            is BtGrid -> btcom.listBtGrid.add(view)
            is BtLabel -> btcom.listBtLabel.add(view)
            is BtLineChart -> btcom.listBtLineChart.add(view)
            is BtListBox -> btcom.listBtListBox.add(view)
            is BtListButton -> btcom.listBtListButton.add(view)
            is BtMapChart -> btcom.listBtMapChart.add(view)
            is BtMessageBox -> btcom.listBtMessageBox.add(view)
            is BtPanel -> btcom.listBtPanel.add(view)
            is BtPieChart -> btcom.listBtPieChart.add(view)
            is BtRadioGroup -> btcom.listBtRadioGroup.add(view)
            is BtStackedBarChart -> btcom.listBtStackedBarChart.add(view)
            is BtImage -> btcom.listBtImage.add(view)

        }
    }
    return btcom;
}

// Yazıcı Dizayn
fun YaziciDizayn(xStr: String, childs: ArrayList<View>?, pnlList: ArrayList<BtPanel>): String {
    var str: String = "";
    // The extra "\n" makes the last line end with the delimiter like every other line.
    val xMetinler: ArrayList<String> = BtDelimitter(xStr + "\n", '\n');
    for (xMetin in xMetinler) {
        //Control yi Midye ayraclarıyla bul
        val xKontroller: ArrayList<String> = AradakileriGetir(xMetin, '<', '>');
        if (xKontroller.size > 0) {
            //Kontrol tağların içeriğini bul.
            //Kotrol ile bir grid.
            val xKontrol: String = xKontroller[0];
            // A tag such as <Grid{A.B-N}{A.C-A}> names its grid by the text before the first "{".
            val xGridAdi: String = xKontrol.XeKadar("{");
            val xGridAlanlari: ArrayList<String> = AradakileriGetir(xKontroller[0], '{', '}');
            val xAlanAdlari: ArrayList<String> = ArrayList<String>();

            for (xBAS in xGridAlanlari) {
                xAlanAdlari.add(xBAS.XdenSonra(".").XeKadar("-"));
            }

            //İlgili grid griş gridini bul.
            var gridCom: BtGrid? = null;

            if (childs != null) {
                for (btCom in childs) {
                    if (btCom is BtGrid) {
                        if (btCom.btName == xGridAdi) {
                            gridCom = btCom;
                            break;
                        }
                    }
                }

            }
            //Griddeki Her kayıt için bir Satır oluştursun.
            val xron: String = "xTip"
            if (gridCom != null) {

                // Each grid record prints as one block; the template line holding the tag is not
                // copied into the output.
                val xKayitSayisi: Int = gridCom.RecordCount();
                for (xi in 0..xKayitSayisi - 1) {
                    val xGridDataCon: HashMap<String, String>? = gridCom.getRowByIndex(xi)

                    if (xGridDataCon != null) {
                        // The stored "xTip" flag picks the layout: a two-line row, or a stock-name
                        // and stock-count block.
                        if (!(KayitliVeriBool(xron))) {
                            // This layout needs at least six fields in the tag, and each one must
                            // be present in the row or the !! throws.
                            val xKolon0: String = SonunaEkle(xGridDataCon[xAlanAdlari[0]]!!, 10, ' ')
                            val xKolon1: String = "" + SonunaEkle(xGridDataCon[xAlanAdlari[1]]!!, 42, ' ')
                            // The comma and dot are swapped through "-" as a temporary mark, so
                            // 1234.5 prints as "1234,5".
                            val xKolon2: String = "" + BasinaEkle(xGridDataCon[xAlanAdlari[2]]!!.toDouble().toString().replace(",", "-").replace(".", ",").replace("-", "."), 6, ' ')
                            val xKolon3: String = "" + BasinaEkle(xGridDataCon[xAlanAdlari[3]]!!.toDouble().toString().replace(",", "-").replace(".", ",").replace("-", "."), 8, ' ')
                            val xKolon4: String = "" + BasinaEkle(xGridDataCon[xAlanAdlari[4]]!!.toDouble().toString().replace(",", "-").replace(".", ",").replace("-", "."), 8, ' ')
                            val xKolon5: String = "" + BasinaEkle(xGridDataCon[xAlanAdlari[5]]!!, 6, ' ')

                            //Birinci Satır
                            val xStr3: String = "" + xKolon0.substring(0, 4) + xKolon1.substring(0, 20) + xKolon2 + xKolon3

                            // İkinci satır
                            val xStr4: String = "" + xKolon0.substring(5, 9) + xKolon1.substring(20, 42) + xKolon5 + xKolon4

                            // Ara Satır
                            val xStral: String = "\n - - - - - - - - - - - - - -  - - - - - - \n"
                            str = str + xStr3 + "\n" + xStr4 + xStral

                        } else {

                            str = str + "\n\n\n\n\n\n\n\n"
                            str = str + " - - - - - - - - - - - - - -  - - - - - -\n" + "" + "Stok Adı  : " + xGridDataCon[xAlanAdlari[0]] + "\n" + "Stok Sayısı:" + xGridDataCon[xAlanAdlari[1]] + "\n" + " - - - - - - - - - - - - - -  - - - - - - " + "\n"
                        }

                    }


                }

            }


        } else {
            //Kontrol yoksa gerçeği yaz.
            //xGRCNo|b0s|Normal{STRRow.RECORDID-N}.{STRRow.RECORDID-A}.FieldName{STRMas.RECORDID-N}.{STRDet.TUTAR-N}.{STRDet.MIKTAR-N}.{STRMas.EVRAKNO-A}
            val xAlanlari: ArrayList<String> = AradakileriGetir(xMetin, '{', '}');
            // The line is appended before its placeholders are filled. The replacements below
            // search all of str, so an earlier line with the same placeholder is filled as well.
            str = str + xMetin + "\n"


            for (xAlanAdi in xAlanlari) {
                // The first panel that has the field supplies its value, and the break stops the
                // search there.
                for (pnl_sub in pnlList) {
                    if (pnl_sub.HasField(xAlanAdi)) {
                        if (xAlanAdi == "BRUT_TOPLAM") {
                            var value: String = pnl_sub.GetFieldData(xAlanAdi)
                            // Same comma and dot swap as in the grid rows, then left padding to 17
                            // characters.
                            value = value.replace(",", "-").replace(".", ",").replace("-", ".")
                            str = str.replace("{" + xAlanAdi + "}", BasinaEkle(value, 17, ' '))
                        }
                        if (xAlanAdi == "KDV_TUTARI") {
                            var value: String = pnl_sub.GetFieldData(xAlanAdi)
                            value = value.replace(",", "-").replace(".", ",").replace("-", ".")
                            str = str.replace("{" + xAlanAdi + "}", BasinaEkle(value, 17, ' '))
                        }
                        if (xAlanAdi == "GENEL_TOPLAM") {
                            var value: String = pnl_sub.GetFieldData(xAlanAdi)
                            value = value.replace(",", "-").replace(".", ",").replace("-", ".")
                            str = str.replace("{" + xAlanAdi + "}", BasinaEkle(value, 17, ' '))

                        }
                        if (xAlanAdi == "GENEL_TOPLAM_YAZI") {
                            var value: String = pnl_sub.GetFieldData(xAlanAdi)
                            value = value.replace(",", "-").replace(".", ",").replace("-", ".")
                            str = str.replace("{" + xAlanAdi + "}", BasinaEkle(value, 17, ' '))
                        }
                        if (xAlanAdi == "CARI_ADI") {
                            var value: String = pnl_sub.GetFieldData(xAlanAdi)
                            // The name is padded to 69 characters and cut into three 23-character
                            // lines, indented to line up under the first.
                            value = SonunaEkle(value, 69, ' ')
                            str = str.replace("{CARI_ADI}", "" + value.substring(0, 23) + "\n                   " + value.substring(23, 46) + "\n                   " + value.substring(46, 69) + "\n")
                            //Sigmıyorsa 3 satıra yaz

                        } else {
                            // For the totals handled above, their placeholder is already replaced,
                            // so this replace finds nothing.
                            str = str.replace("{" + xAlanAdi + "}", pnl_sub.GetFieldData(xAlanAdi))
                        }
                        break
                    }
                }

            }
        }
    }

    println("<>$str<>")
    return str
}

fun StrToChar(str: String, defVal: Char = '-'): Char {
    if (str.isNullOrEmpty()) {
        return defVal
    }
    return str.get(0)
}

/**
 * The text is parsed as a Float and then truncated, so "12.7" gives 12 and "-3.9" gives -3. Empty
 * or unparsable text gives defVal.
 */
fun BtStrToInt(str: String, defVal: Int = -1): Int {
    if (str.isNullOrEmpty()) {
        return defVal
    }
    var result: Float;
    try {
        result = str.toFloat()
    } catch (e: Exception) {
        return defVal
    }


    return result.toInt()
}

fun MenuNoCreate(formAd: String): String {
    // This returns the letter's 1-based position in the list, or 0 for a character not in it. The
    // numbers are concatenated, so "AB" gives "12".
    fun IndexLetter(letter: Char): Int {
        val list: ArrayList<Char> = ArrayList<Char>()
        list.add('A') //1
        list.add('B') //2
        list.add('C') //3
        list.add('D') //4
        list.add('E') //5
        list.add('F') //6
        list.add('G') //7
        list.add('H') //8
        list.add('I') //9
        list.add('J') //10
        list.add('K')//11
        list.add('L')//12
        list.add('M')//13
        list.add('N');//14
        list.add('O');//15
        list.add('P');//16
        list.add('Q');//17
        list.add('R');//18
        list.add('S');//19
        list.add('T');//20
        list.add('U');//21
        list.add('V');//22
        list.add('X');//23
        list.add('Y');//24
        list.add('Z');//25
        return list.indexOf(letter) + 1
    }

    var str = ""
    val strUpperCase = formAd.toUpperCase()
    for (letter in strUpperCase.TurkceYap()) {
        str += IndexLetter(letter).toString()
    }
    return str
}

fun DateDiffEdits(edit1: BtEdit, edit2: BtEdit): Int {
    var result: Long = -1
    if ((edit1.btTypeOfField == FieldType.taDate.fieldType) && (edit2.btTypeOfField == FieldType.taDate.fieldType)) {
        val strTarih1 = edit1.BtDataText()
        val strTarih2 = edit2.BtDataText()
        if (strTarih1.isNotEmpty()) {
            if (strTarih2.isNotEmpty()) {

                // parse throws ParseException for text that does not match this pattern.
                val dateFormat = SimpleDateFormat("MM.dd.yyyy")
                val date1 = dateFormat.parse(strTarih1)
                val date2 = dateFormat.parse(strTarih2)

                val iCalender1 = Calendar.getInstance()
                val iCalender2 = Calendar.getInstance()
                iCalender1.time = date1
                iCalender2.time = date2

                // The result is positive when edit1 is later than edit2. If either field is empty
                // or not a date field, -1 is returned.
                val diffTime = iCalender1.timeInMillis - iCalender2.timeInMillis
                // Long division truncates toward zero, so a gap of 47 hours counts as 1 day.
                result = diffTime / 86400000 //1 GÜNDE (24*60*60*1000) 86400000 MİLİ SANİYE EDER
            }
        }
    }
    return result.toInt()
}

fun DateAddDayEdit(edit: BtEdit, day: Long): String {
    var result = ""
    if ((edit.btTypeOfField == FieldType.taDate.fieldType)) {
        val strTarih = edit.BtDataText()
        if (strTarih.isNotEmpty()) {

            val dateFormat = SimpleDateFormat("MM.dd.yyyy")
            val date = dateFormat.parse(strTarih)

            val iCalender = Calendar.getInstance()
            iCalender.time = date
            // A negative day moves the date back by whole 24-hour steps.
            iCalender.timeInMillis += day * 86400000

            val strFormat = SimpleDateFormat("dd.MM.yyyy")
            result = strFormat.format(iCalender.time)
        }
    }
    return result
}
