/*
 * Activity that inflates activity_cari_rehber, then uses the shared fragment helper to show a
 * StokRehberFragment in its frame.
 */
package com.obvatia.atikerp.hizliFatura.cari

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.obvatia.atikerp.R
import com.obvatia.atikerp.hizliFatura.mainFrameLayoutSetFragmnet
import com.obvatia.atikerp.hizliFatura.cari.stok.StokRehberFragment

class CariRehber : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cari_rehber)
        // Must follow setContentView, so that frameCariRehber exists when the replace transaction
        // commits.
        mainFrameLayoutSetFragmnet(this,StokRehberFragment())
    }


}
