/*
 * On a list tap, shows a progress message and runs the group-selection step for the tapped
 * position; because clicks arrive on the UI thread, runOnUiThread runs it at once.
 */
package com.obvatia.atikerp

import android.view.View
import android.widget.AdapterView

class ItemClickListener(
    val yeniFatura: YeniFatura
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        yeniFatura.ProgressStart("Stok Bakiyeleri Hesaplanıyor...")
        yeniFatura.runOnUiThread(GrupSecimRunnable(this, position))
    }
}
