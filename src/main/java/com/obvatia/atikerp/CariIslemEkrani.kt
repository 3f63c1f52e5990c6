/*
 * Shows the activity_cari_islem_ekrani layout with no further logic.
 */
package com.obvatia.atikerp

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class CariIslemEkrani : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cari_islem_ekrani)
    }
}
