/*
 * Turns a semicolon-separated licence string into flags on a TLisansKayit, setting one module flag
 * for each recognised code and ignoring any other token.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.bitekmobil.BtDelimitter

/*
*
* Modüllerin Kodlandığı Nokta
*
* */


val P1SatisveSatinAlmaYonetimi = "0";
val P1FinansYonetimi = "1";
val DepoYonetimi = "2";
val P1CRM = "3";
val P1Anket = "4";
val P1Fason = "5";

/**
 * Flags are only ever set to true, never cleared, so a code missing from lisansStr leaves that
 * flag as it was, and a repeated code sets the same flag again; for example "0;3;9" sets
 * rec_SatisveSatinAlmaYonetimi and rec_CRM and skips "9".
 */
fun LisansDoldur(xLisansKayit: TLisansKayit, lisansStr: String) {

    val arrLisans = BtDelimitter(lisansStr, ';')

    for (xStr in arrLisans) {


        if (xStr == P1SatisveSatinAlmaYonetimi) {
            xLisansKayit.rec_SatisveSatinAlmaYonetimi = true
            continue
        }
        if (xStr == P1FinansYonetimi) {
            xLisansKayit.rec_FinansYonetimi = true
            continue
        }
        if (xStr == DepoYonetimi) {
            xLisansKayit.rec_DepoYonetimi = true
            continue
        }
        if (xStr == P1CRM) {
            xLisansKayit.rec_CRM = true
            continue
        }
        if (xStr == P1Anket) {
            xLisansKayit.rec_PlasiyerAnket = true
            continue
        }
        if (xStr == P1Fason) {
            xLisansKayit.rec_Fason = true
        }

    }
}
