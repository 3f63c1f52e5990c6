/*
 * Run kinds numbered 0 to 16 in fieldType; each code equals the constant's declaration position.
 */
package com.obvatia.bitekmobil

enum class RunType(val fieldType: Int) {
    rfNone(0),
    rfDelAndPos(1),
    rfGuide(2),
    rfDelete(3),
    rfNew(4),
    rfPost(5),
    rfExec(6),
    rfReport(7),
    rfPopUp(8),
    rfPrint(9),
    rfShare(10),
    rfGPS(11),
    rfImage(12),
    rfBarcode(13),
    rfPDF(14),
    rfUpDown(15),
    rfFilter(16)
}
