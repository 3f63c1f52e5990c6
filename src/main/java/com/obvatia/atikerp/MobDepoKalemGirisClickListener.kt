/*
 * Each click starts a new thread running KalemGirisRunnable and passes it this listener; repeated
 * clicks are not limited.
 */
package com.obvatia.atikerp

import android.app.AlertDialog
import android.view.View

internal class MobDepoKalemGirisClickListener(val contentView:View,val transfer:MobDepoTransfer,val kalemMi:Boolean,val index:Int,val dialog:AlertDialog) :View.OnClickListener{

    override fun onClick(p0: View?) {
        Thread(KalemGirisRunnable(this)).start()
    }
}
