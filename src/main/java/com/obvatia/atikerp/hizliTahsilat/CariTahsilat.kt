/*
 * A screen that, once created, looks up the bank accounts and cash registers open to the current
 * user's group. When exactly one of each exists, it stores that entry's code and name and shows
 * the name. posDoldur and kasaDoldur each run their own BtQuery and fill their own pair of fields.
 * tahsilatYetkiQuery reads the user's write rights for two menu entries and sets posVarMi and
 * kasaVarMi from the rows it finds.
 */
package com.obvatia.atikerp.hizliTahsilat

import android.os.Bundle
import android.widget.TextView

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.R
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appInfo

class CariTahsilat : BtAltForm() {
    private var kasaVarMi = false
    private var posVarMi = false

    private var cariRehberSql: String = "SELECT CARI_KODU, CARI_ADI FROM TBLCARISB ORDER BY CARI_ADI"
    /**
     * The group code is wrapped in parentheses inside a LIKE pattern, so a list such as "(01)(05)"
     * matches for group 01. These strings are built when the object is constructed, so
     * appInfo.userSettings must already hold the group code by then.
     */
    private var posRehberSql: String = "SELECT BANKA_HESAP_KODU, BANKA_HESAP_ISIM  FROM TBLBANKASB WHERE ACIK_GRUPLAR LIKE '%("+ appInfo.userSettings.rec_GRUP_KODU +")%'"
    private var kasaRehberSql: String = "SELECT KASA_KODU,KASA_TANIMI FROM TBLKASASB WHERE ACIK_GRUPLAR LIKE '%("+ appInfo.userSettings.rec_GRUP_KODU +")%'"

    private var posAdi = ""
    private var posKodu = ""

    private var kasaAdi = ""
    private var kasaKodu = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cari_tahislat)

        // Both calls run on the UI thread after setContentView, because each one ends in a
        // findViewById call on this layout.
        posDoldur()
        kasaDoldur()


    }

    fun tahsilatYetkiQuery() {
        var yetkiQuery = BtQuery()
        yetkiQuery.SQL.text = "SELECT MENU_NO FROM TBLKULLYETKI WHERE MENU_NO IN ('6181311119191912513818','61813211411185491111820') AND YAZ = 'E'"

        yetkiQuery.Open()

        if (yetkiQuery.Found()){
            if (yetkiQuery.Found()) {
                yetkiQuery.First()

                // Walks RecordCount rows from First using Next. A MENU_NO matching neither
                // constant changes nothing, and the flags only ever go from false to true.
                for (i in 0..yetkiQuery.RecordCount() - 1) {
                    var menu_no = yetkiQuery.FieldByName("MENU_NO").AsString()
                    if (menu_no =="61813211411185491111820")
                        posVarMi = true
                    else if (menu_no =="6181311119191912513818")
                        kasaVarMi = true

                    yetkiQuery.Next()
                }
            }


        }
    }

    fun posDoldur() {
        var posQuery =  BtQuery()
        posQuery.SQL.text = posRehberSql
        posQuery.Open()

        // With zero accounts, or with more than one, nothing is selected and posAdi and posKodu
        // stay empty.
        if (posQuery.RecordCount() == 1) {
            posAdi = posQuery.FieldByName("BANKA_HESAP_ISIM").AsString()
            posKodu = posQuery.FieldByName("BANKA_HESAP_KODU").AsString()

            findViewById<TextView>(R.id.tvPosAdi).setText(posAdi)

        }
    }

    fun kasaDoldur() {
        var kasaQuery =  BtQuery()
        kasaQuery.SQL.text = kasaRehberSql
        kasaQuery.Open()

        if (kasaQuery.RecordCount() == 1) {
            kasaAdi = kasaQuery.FieldByName("KASA_TANIMI").AsString()
            kasaKodu = kasaQuery.FieldByName("KASA_KODU").AsString()

            findViewById<TextView>(R.id.tvKasaAdi).setText(kasaAdi)

        }
    }


}
