/*
 * Value holder for three strings plus a SayfaTip that may be null.
 */
package com.obvatia.atikerp.adapters

import com.obvatia.bitekmobil.SayfaTip

data class MenuButonData(var text: String, var imageStr: String, var caption: String, var sayfaTip: SayfaTip?)
