/*
 * Any non-empty value stored under "SiparisNumarasi" counts as a locally stored order.
 */
package com.obvatia.atikerp.loginPages

import com.obvatia.bitekmobil.KayitliVeriString

fun getLokalSipControl():Boolean{
    var control = false
    var sipKey = KayitliVeriString("SiparisNumarasi")
    if (sipKey.length>0)
        control = true
    return control
}
