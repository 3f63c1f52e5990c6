/*
 * Decimal kinds, each carrying its integer code in fieldType.
 */
package com.obvatia.bitekmobil

enum class DecimalType(val fieldType: Int) {
    dftNone(0),
    dftMiktar(1),
    dftCustom(2)
}
