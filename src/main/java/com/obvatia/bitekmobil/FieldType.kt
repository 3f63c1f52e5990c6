/*
 * Field kinds, numbered 0 to 7 in fieldType, in declaration order.
 */
package com.obvatia.bitekmobil

enum class FieldType(val fieldType: Int) {
    taString(0),
    taFloat(1),
    taDate(2),
    taTime(3),
    taShortTime(4),
    taMultiLine(5),
    taPhone(6),
    taMail(7)
}
