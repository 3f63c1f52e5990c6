/*
 * Message kinds, numbered 0 to 6 in fieldType, in declaration order.
 */
package com.obvatia.bitekmobil

enum class MesType(val fieldType: Int) {
    mtMes(0),
    mtQuestion(1),
    mtQuestion2(2),
    mtInputVal(3),
    mtInputVal_Int(4),
    mtInputVal_Float(5),
    mtInputVal_Date(6)
}
