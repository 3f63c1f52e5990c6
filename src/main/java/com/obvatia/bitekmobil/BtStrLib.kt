/*
 * Stateless string and number helpers. Several follow Delphi habits: StringPos counts from 1, and
 * BtFloatToStrOnd writes '.' grouping and ',' decimals. Trnk adds the surrounding quotes itself,
 * while the SQL builders elsewhere add their own.
 */
package com.obvatia.bitekmobil

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

// Metin / sayı yardımcıları. Uzantı (str.F()) biçimleri BtStrLibExt.kt içinde.

// chr ile böler; bosDahil = false ise boş parçalar atılır.
fun BtDelimitter(str: String, chr: Char, bosDahil: Boolean = true): ArrayList<String> {
    val sonuc = ArrayList<String>()
    // Empty parts, including a wholly empty string, are dropped only when bosDahil is false:
    // "a,,b" gives a, "", b, or just a, b.
    for (parca in str.split(chr)) if (bosDahil || parca.isNotEmpty()) sonuc.add(parca)
    return sonuc
}

// start (0'dan) konumundan len karakter; metnin sonunda kesilir.
fun GetString(str: String, start: Int, len: Int): String {
    // An out-of-range start or a non-positive len gives ""; GetString("ABCDEF", 4, 5) gives "EF".
    if (start < 0 || start >= str.length || len <= 0) return ""
    return str.substring(start, minOf(str.length, start + len))
}

/**
 * A negative length counts as 0; a string already len long or longer comes back unchanged.
 */
fun BasinaEkle(str: String, len: Int, chr: Char) = str.padStart(len.coerceAtLeast(0), chr)

fun SonunaEkle(str: String, len: Int, chr: Char) = str.padEnd(len.coerceAtLeast(0), chr)

fun XeKadar(str: String, x: String) = str.substringBefore(x)

fun XdenSonra(str: String, x: String) = str.substringAfter(x)

/**
 * Unlike XdenSonra, which returns the whole string when x is absent, this returns "".
 */
fun XdenSonra2(str: String, x: String) = str.substringAfter(x, "")

// open ... close arasında kalan bütün parçalar.
fun AradakileriGetir(str: String, open: Char, close: Char): ArrayList<String> {
    val sonuc = ArrayList<String>()
    var bas = -1
    for (i in str.indices) {
        // Pairs are not nested: a second open before close stays as text, and an unclosed last
        // part is dropped, so "(a(b)c(d" gives only "a(b".
        if (bas < 0 && str[i] == open) bas = i + 1
        else if (bas >= 0 && str[i] == close) { sonuc.add(str.substring(bas, i)); bas = -1 }
    }
    return sonuc
}

fun KarakterDegistir(str: String, eski: Char, yeni: Char) = str.replace(eski, yeni)

fun TekKarakterCikar(str: String, chr: Char) = str.replace(chr.toString(), "")

fun KarakterSay(str: String, chr: Char) = str.count { it == chr }

fun StringArama(str: String, aranan: String) = str.contains(aranan, true)

// Delphi Pos: 1'den başlar, bulunamazsa 0.
fun StringPos(aranan: String, str: String) = str.indexOf(aranan) + 1

/**
 * A cut string is len characters plus "...", so it is len + 3 long.
 */
fun StringKisalt(str: String, len: Int) = if (str.length > len) str.substring(0, len) + "..." else str

fun StringOrtala(str: String, genislik: Int, chr: Char): String {
    if (str.length >= genislik) return str
    // When the padding is odd, the extra goes right: "AB" centred in 5 with '*' gives "*AB**".
    return str.padStart(str.length + (genislik - str.length) / 2, chr).padEnd(genislik, chr)
}

class StringSatirDuzenleSonuc(val xxString: String, val satirSayisi: Int)

// Metni satır başına pixel (karakter) sığacak satırlara böler; her satır "\n" ile biter.
fun StringSatirDuzenle(str: String, pixel: Float): StringSatirDuzenleSonuc {
    /**
     * Empty lines are kept as one empty row because chunked gives no pieces for ""; "ABCDE" at 2
     * gives "AB\nCD\nE\n" with 3 lines, and a width below 1 counts as 1.
     */
    val satirlar = str.split('\n').flatMap { if (it.isEmpty()) listOf(it) else it.chunked(pixel.toInt().coerceAtLeast(1)) }
    return StringSatirDuzenleSonuc(satirlar.joinToString("") { it + "\n" }, satirlar.size)
}

// SQL için tırnak içine alır.
fun Trnk(str: String) = "'" + str.replace("'", "''") + "'"

fun TurkceYap(str: String): String {
    val tr = "ÇĞİIÖŞÜçğıiöşü"
    val en = "CGIIOSUcgiiosu"
    return str.map { val i = tr.indexOf(it); if (i >= 0) en[i] else it }.joinToString("")
}

/**
 * The Turkish locale turns i into İ rather than I.
 */
fun BtUpCase(str: String) = str.uppercase(Locale("tr", "TR"))

// Kelimelerin ilk harfi büyük, kalanı küçük.
fun BtFirstUp(str: String) = str.split(' ').joinToString(" ") { it.lowercase().replaceFirstChar { c -> c.uppercaseChar() } }

fun BtExighter(c: Char) = c in '0'..'9'

fun StrHexMi(str: String) = str.isNotEmpty() && str.length % 2 == 0 && str.all { Character.digit(it, 16) >= 0 }

/**
 * Each hex pair becomes one byte, with the high digit shifted four bits: "1F" gives 16 + 15 = 31;
 * an odd last digit is ignored, so check with StrHexMi first.
 */
fun hexStringToByteArray(str: String) = ByteArray(str.length / 2) { ((Character.digit(str[it * 2], 16) shl 4) + Character.digit(str[it * 2 + 1], 16)).toByte() }

// "1234.5" -> "1.234,50". Tam sayı ondalıksız kalır ("1234" -> "1.234"); ondalik < 0 ise ondalık hane sayısı korunur.
fun BtFloatToStrOnd(str: String, ondalik: Int = 2): String {
    if (str.isEmpty()) return str
    // '.' is taken as the decimal point, and a comma is converted only when no '.' is present:
    // "12,5" reads as 12.5, while "1.234,5" makes BigDecimal throw NumberFormatException.
    var sayi = BigDecimal(if (str.contains('.')) str else str.replace(',', '.'))
    // Whole numbers get scale 0; otherwise ondalik rounds half-up, so "2.345" with 2 gives 2.35
    // and with -1 stays 2.345.
    sayi = if (sayi.scale() <= 0) sayi.setScale(0) else if (ondalik >= 0) sayi.setScale(ondalik, RoundingMode.HALF_UP) else sayi
    val format = DecimalFormat("#,##0", DecimalFormatSymbols().apply { decimalSeparator = ','; groupingSeparator = '.' })
    // Fraction digits are pinned to the scale so trailing zeros show: 1234.50 prints as 1.234,50.
    format.minimumFractionDigits = sayi.scale()
    format.maximumFractionDigits = sayi.scale()
    return format.format(sayi)
}

// "2020-01-02T10:00:00" -> "02 Ocak 2020"
fun tarihMonthDuzen(str: String): String {
    // Any time after 'T' or a space is cut off before splitting on '-'; input that does not split
    // into three parts comes back unchanged.
    val tarih = BtDelimitter(BtDelimitter(BtDelimitter(str, 'T')[0], ' ')[0], '-')
    if (tarih.size != 3) return str
    // The month in the text counts from 1, but MonthString gets a 0-based index; a non-numeric
    // month throws from toInt.
    return tarih[2] + " " + MonthString(tarih[1].toInt() - 1) + " " + tarih[0]
}

/**
 * Filled by stringFarki; farkliKarakter stays ' ' only when both texts are equal once the dots are
 * removed.
 */
class stringFarkBilgileri {
    var virguldenOnce: Boolean = false
    var sonTextVirguldenOnceString: String = ""
    var newTextVirguldenSonrakiString: String = ""
    var farkliKarakter: Char = ' '
    var farkliKarakterSira: Int = 0
    var karakterSilindiMi: Boolean = false
}

// Noktasız yeni metin ile eski "1.234,56" metni arasındaki ilk farklı karakter.
fun stringFarki(yeni: String, eski: String): stringFarkBilgileri {
    val fark = stringFarkBilgileri()
    val eskiSade = TekKarakterCikar(eski, '.')
    // Dots are removed from the old text because the new text is compared without grouping dots.
    fark.karakterSilindiMi = yeni.length < eskiSade.length
    val uzun = if (fark.karakterSilindiMi) eskiSade else yeni
    var i = 0
    // For yeni "12345,6" and eski "1.234,5", the old text becomes "1234,5" and the first four
    // characters match, so the index is 4, the character is '5', and it lies before the comma at
    // 5.
    while (i < minOf(yeni.length, eskiSade.length) && yeni[i] == eskiSade[i]) i++
    fark.farkliKarakterSira = i
    if (i < uzun.length) fark.farkliKarakter = uzun[i]
    // With no comma in the longer text, indexOf gives -1, so virguldenOnce is false.
    fark.virguldenOnce = i < uzun.indexOf(',')
    fark.sonTextVirguldenOnceString = BtDelimitter(eskiSade, ',')[0]
    // This is the text after yeni's first comma: "12,5" gives "5", and a trailing comma gives "".
    fark.newTextVirguldenSonrakiString = if (yeni.contains(',')) BtDelimitter(yeni, ',')[1] else ""
    return fark
}
