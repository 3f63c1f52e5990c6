/*
 * The twelve months numbered 1 to 12, each with a distinct one-letter code.
 */
package com.obvatia.bitekmobil

enum class Aylar(val fieldType:  Int, val chr: Char) {
    Ocak(1,'O'),
    Subat(2, 'S'),
    Mart(3, 'M'),
    Nisan(4, 'N'),
    Mayis(5, 'Y'),
    Haziran(6, 'H'),
    Temmuz(7, 'T'),
    Agustos(8, 'A'),
    Eylul(9, 'L'),
    Ekim(10, 'E'),
    Kasim(11, 'K'),
    Aralik(12, 'R')
}
