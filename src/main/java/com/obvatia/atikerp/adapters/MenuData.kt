/*
 * Holds one menu entry's label, drawable name, SayfaTip and report code.
 */
package com.obvatia.atikerp.adapters

import com.obvatia.bitekmobil.SayfaTip

data class MenuData(var text: String, var imageStr: String, var sayfaTip: SayfaTip, var ozelEkranRaporKod: String = "")
