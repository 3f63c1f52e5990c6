package com.obvatia.atikerp

import com.obvatia.bitekmobil.BtMesEventListener

class KalemGirisTamamListener(private val confirm: KalemGirisConfirmMes) : BtMesEventListener {

    override fun BtMesTamamClick(){
        // Tamam only closes the owner's dialog, and nothing is stored here.
        confirm.owner.dialog.dismiss()
    }


}
