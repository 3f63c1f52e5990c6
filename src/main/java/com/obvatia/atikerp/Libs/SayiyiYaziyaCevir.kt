/*
 * Spells a formatted amount as Turkish words, with lira followed by kuruş. The last two characters
 * are read as kuruş, and the single separator character before them is dropped. '-' and '.' are
 * then removed from the remaining integer part. The integer digits are walked from right to left:
 * the first three fill the ones, tens and hundreds, and each later group of three takes its scale
 * word from yuzler.
 */
package com.obvatia.atikerp.Libs

/**
 * These word tables sit at top level and are refilled on every call. Index 0 stays empty, so a
 * zero digit adds no word.
 */
var birler: Array<String> = Array(10) { "" }
val onlar: Array<String> = Array(10) { "" }
val yuzler: Array<String> = Array(10) { "" }

fun SayiyiYaziyaCevir(sayi: String): String {


    birler[0] = ""
    birler[1] = " Bir"
    birler[2] = " İki"
    birler[3] = " Üç"
    birler[4] = " Dört"
    birler[5] = " Beş"
    birler[6] = " Altı"
    birler[7] = " Yedi"
    birler[8] = " Sekiz"
    birler[9] = " Dokuz"

    onlar[0] = ""
    onlar[1] = " On"
    onlar[2] = " Yirmi"
    onlar[3] = " Otuz"
    onlar[4] = " Kırk"
    onlar[5] = " Elli"
    onlar[6] = " Altmış"
    onlar[7] = " Yetmiş"
    onlar[8] = " Seksen"
    onlar[9] = " Doksan"

    yuzler[0] = ""
    yuzler[1] = " Yüz"
    yuzler[2] = " Bin"
    yuzler[3] = " Milyon"
    yuzler[4] = " Milyar"
    yuzler[5] = " Trilyon"
    yuzler[6] = " Katrilyon"

    // For "1.234,56" this gives kuruş "56" and integer digits "1234". Input shorter than three
    // characters, or any other non-digit left in the integer part, throws.
    var kurus = sayi.substring(sayi.length - 2, sayi.length)

    var sayiYeni = sayi.substring(0, sayi.length - 3)
    sayiYeni = sayiYeni.replace("-", "")
    sayiYeni = sayiYeni.replace(".", "")


    var basamakSayaci = 1
    var yaziSonuc = ""
    // binlik grup içindeki basamak sırası
    var yuzSayaci = 0
    // binlik grup sırası (Bin, Milyon, ...)
    var binSayaci = 0
    // grubun adı yazıldı mı
    var binKontrol = 0


    var diz: List<Char> = sayiYeni.toList()

    for (i in diz.indices) {
        val charRakam = Integer.parseInt(diz[diz.size - 1 - i].toString())
        if (basamakSayaci == 1) {
            yaziSonuc = birler[charRakam] + yaziSonuc
        } else if (basamakSayaci == 2) {
            yaziSonuc = onlar[charRakam] + yaziSonuc
        } else if (basamakSayaci == 3) {
            // A hundreds digit of 1 gives " Yüz" alone, never " Bir Yüz".
            if (charRakam == 1) {
                yaziSonuc = yuzler[1] + yaziSonuc
            } else if (charRakam > 1) {
                yaziSonuc = birler[charRakam] + yuzler[1] + yaziSonuc
            }
            yuzSayaci += 1
        }
        // In each higher group, yuzSayaci steps through 1, 2 and 3, and yuzler[binSayaci + 2]
        // gives the group name from Bin up to Katrilyon, so the integer part can have at most 18
        // digits. The name is attached to the group's first non-zero digit met from the right, and
        // binKontrol records that it was written.
        if (basamakSayaci > 3) {
            if (yuzSayaci == 1) {
                if (charRakam > 0) {
                    yaziSonuc = birler[charRakam] + yuzler[binSayaci + 2] + yaziSonuc
                    // " Bir Bin" is shortened to " Bin" only when that 1 is the leading digit. So
                    // 1000 gives " Bin", but 21305 gives " Yirmi Bir Bin Üç Yüz Beş".
                    if (binSayaci == 0 && diz.size - 1 == i) {
                        yaziSonuc = yaziSonuc.replace(birler[1] + yuzler[2], yuzler[2])
                    }
                    binKontrol = 1
                } else {
                    binKontrol = 0
                }
                yuzSayaci += 1
            } else if (yuzSayaci == 2) {
                if (charRakam > 0) {
                    if (binKontrol > 0) {
                        yaziSonuc = onlar[charRakam] + yaziSonuc
                    } else {
                        yaziSonuc = onlar[charRakam] + yuzler[binSayaci + 2] + yaziSonuc
                    }
                    binKontrol += 1
                }
                yuzSayaci += 1
            } else if (yuzSayaci == 3) {
                if (charRakam > 0) {
                    var yuzYazi = if (charRakam == 1) yuzler[1] else birler[charRakam] + yuzler[1]
                    if (binKontrol == 0) {
                        yuzYazi += yuzler[binSayaci + 2]
                    }
                    yaziSonuc = yuzYazi + yaziSonuc
                }
                binSayaci += 1
                yuzSayaci = 1
            }
        }
        basamakSayaci += 1
    }

    // A zero integer part is spelled " Sıfır". The result always begins with a space.
    var sonuc = "${if (yaziSonuc.isEmpty()) " Sıfır" else yaziSonuc} TL "

    // Kuruş "00" adds nothing, while "50" appends " Elli Krş".
    if (kurus != "00") {
        diz = kurus.toList()
        basamakSayaci = 1
        var kurusYazi = ""
        for (i in diz.indices) {
            val charRakam = Integer.parseInt(diz[diz.size - 1 - i].toString())
            if (basamakSayaci == 1) {
                kurusYazi = birler[charRakam] + kurusYazi
            } else if (basamakSayaci == 2) {
                kurusYazi = onlar[charRakam] + kurusYazi
            }
            basamakSayaci += 1
        }
        sonuc = "$sonuc$kurusYazi Krş"
    }



    return sonuc
}
