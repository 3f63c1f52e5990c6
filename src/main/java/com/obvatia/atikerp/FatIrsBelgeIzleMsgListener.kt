/*
 * Passes the BELGE_NO field's text to izle.belgeSil, shows the returned value in a message, and
 * finishes izle once that message's OK is pressed.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener

class FatIrsBelgeIzleMsgListener(private val izle : FatIrsBelgeIzle) : BtMesEventListener{
    override fun BtMesEvetClick() {
        BtMes(izle.belgeSil(izle.findViewById<BtEdit>(R.id.BELGE_NO).BtDataText()),null,null,object : BtMesEventListener{
            override fun BtMesTamamClick() {
                izle.finish()
            }
        })
    }
}
