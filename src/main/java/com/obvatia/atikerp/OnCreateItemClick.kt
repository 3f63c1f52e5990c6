/*
 * Item-click listener that shows a progress message and then hands the tapped position to
 * OnCreateGrupRunnable.
 */
package com.obvatia.atikerp

import android.view.View
import android.widget.AdapterView

class OnCreateItemClick(val transfer: MobDepoTransfer) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        transfer.ProgressStart("Stok Bakiyeleri Hesaplanıyor...")
        // onItemClick is called on the UI thread, so runOnUiThread runs the runnable at once,
        // inside this callback.
        transfer.runOnUiThread(OnCreateGrupRunnable(this, position))
    }
}
