/*
 * On a list tap, shows a progress message and posts the row handling for the tapped position to
 * the UI thread through MarketSatisItemRunnable.
 */
package com.obvatia.atikerp

import android.view.View
import android.widget.AdapterView

class MarketSatisItemClickListener( val satis :MarketSatis) :AdapterView.OnItemClickListener{
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        satis.ProgressStart("Stok Bakiyeleri Hesaplanıyor...")
        satis.runOnUiThread(MarketSatisItemRunnable(this,position))
    }

}
