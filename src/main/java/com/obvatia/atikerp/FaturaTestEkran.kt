/*
 * Activity that only inflates activity_fatura_test_ekran as its content, with no further behavior.
 */
package com.obvatia.atikerp

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class FaturaTestEkran : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fatura_test_ekran)
    }
}
