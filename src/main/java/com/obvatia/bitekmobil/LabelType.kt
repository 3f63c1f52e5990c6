/*
 * Label kinds, numbered 0 to 2 in fieldType, in declaration order.
 */
package com.obvatia.bitekmobil

enum class LabelType(val fieldType: Int) {
    ltLabel(0),
    ltHeader(1),
    ltScrolling(2)
}
