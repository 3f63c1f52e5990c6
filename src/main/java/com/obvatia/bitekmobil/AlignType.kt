/*
 * Layout alignment choices, each paired with a fixed integer code.
 */
package com.obvatia.bitekmobil

enum class AlignType(val fieldType: Int){
    alNone(0),
    alBottom(1),
    alClient(2),
    alCustom(3),
    alLeft(4),
    alRight(5),
    alTop(6)
}
