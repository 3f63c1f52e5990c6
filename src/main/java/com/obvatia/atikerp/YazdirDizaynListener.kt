/*
 * On confirmation, closes the printer dialog and then replaces the current MobDepoTransfer with a
 * newly started one.
 */
package com.obvatia.atikerp

import android.content.Intent
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.appContext

class YazdirDizaynListener(val owner: YazdirDizaynClickListener) : BtMesEventListener {
    override fun BtMesEvetClick() {
        owner.yaziciDialog.dismiss()
        val intent = Intent(appContext, MobDepoTransfer::class.java)
        owner.transfer.finish()
        owner.transfer.startActivity(intent)
    }
}
