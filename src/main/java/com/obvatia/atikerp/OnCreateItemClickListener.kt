/*
 * Responds to a list tap by showing a progress message and starting a new thread that runs
 * OnCreateGroupRunnable with the tapped position.
 */
package com.obvatia.atikerp

import android.view.View
import android.widget.AdapterView

class OnCreateItemClickListener(val transfer: HizliDepoTransfer) : AdapterView.OnItemClickListener {
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        transfer.ProgressStart("Stok Bakiyeleri Hesaplanıyor...")
        println("Sam Poe -1")
        Thread(OnCreateGroupRunnable(this, i)).start()

    }
}
