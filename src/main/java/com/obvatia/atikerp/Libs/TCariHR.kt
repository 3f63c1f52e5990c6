package com.obvatia.atikerp.Libs

/*
******************************
* Cari Hareket Tablosu Yapısı
******************************
*/
data class TCariHR(var RecCleared            :Boolean				        = true,
                   var Cari_Kod                :String						= "",
                   var Belge_No                :String                      = "",
                   var Belge_Tipi              :String                      = "",
                   var Takip_Tarihi            :String                      = "",
                   var Odeme_Vade              :String                      = "",
                   var Evrak_No                :String                      = "",
                   var Odeme_Aciklama          :String                      = "",
                   var Kayit_Aciklama          :String                      = "",
                   var CariYevmiye_Aciklama    :String                      = "",
                   var PLASIYERKODU            :String                      = "",
                   var PROJEKODU               :String                      = "",
                   var BAG_SOZ_NO              :String                      = "",
                   var Modul_Kod               :String                      = "",
                   var CMBKKOD                 :String                      = "",
                   var BorcAlacak              :Char                        = '-',
                   var Tutar                   :Double                      = 0.0,
                   var GCMIK                   :Double                      = 0.0,
                   var Doviz_Tipi              :Int                         = 0,
                   var Doviz_Tutar             :Double                      = 0.0,
                   var MODUL_RECNO             :Int                         = 0,
                   var MODUL_TBL               :String                      = "",
                   var Odeme_Tipi              :Int                         = 0,
                   var Detay_Tipi              :Int                         = 0,
                   var RaporKontrolKodu        :Int                         = 0,
                   var DetayParcali            :Boolean                     = false,
                   var CARIHR_RECNO            :Int                         = 0,
                   var CARIHR_BT_FLOAT_2       :Double                      = 0.0,
                   var CARIHR_BT_STRING_2      :String                      = "",
                   var KAYIT_BELGE_TURU        :Int                         = 0,
                   var KAYIT_ODEME_SEKLI       :Int                         = 0,
                   var KAYIT_BELGE_TURU_DIGER  :String                      = "",
                   var MUHFISNUM               :String                      = "", // Muhasebe Fiş No
                   var KayitSubeKodu           :Int                         = 0)
