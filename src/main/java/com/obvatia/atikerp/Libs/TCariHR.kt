package com.obvatia.atikerp.Libs

/*
******************************
* Cari Hareket Tablosu Yapısı
******************************
*/
data class TCariHR(var recCleared            :Boolean				        = true,
                   var cari_Kod                :String						= "",
                   var belge_No                :String                      = "",
                   var belge_Tipi              :String                      = "",
                   var takip_Tarihi            :String                      = "",
                   var odeme_Vade              :String                      = "",
                   var evrak_No                :String                      = "",
                   var odeme_Aciklama          :String                      = "",
                   var kayit_Aciklama          :String                      = "",
                   var cariYevmiye_Aciklama    :String                      = "",
                   var PLASIYERKODU            :String                      = "",
                   var PROJEKODU               :String                      = "",
                   var BAG_SOZ_NO              :String                      = "",
                   var modul_Kod               :String                      = "",
                   var CMBKKOD                 :String                      = "",
                   var borcAlacak              :Char                        = '-',
                   var tutar                   :Double                      = 0.0,
                   var GCMIK                   :Double                      = 0.0,
                   var doviz_Tipi              :Int                         = 0,
                   var doviz_Tutar             :Double                      = 0.0,
                   var MODUL_RECNO             :Int                         = 0,
                   var MODUL_TBL               :String                      = "",
                   var odeme_Tipi              :Int                         = 0,
                   var detay_Tipi              :Int                         = 0,
                   var raporKontrolKodu        :Int                         = 0,
                   var detayParcali            :Boolean                     = false,
                   var CARIHR_RECNO            :Int                         = 0,
                   var CARIHR_BT_FLOAT_2       :Double                      = 0.0,
                   var CARIHR_BT_STRING_2      :String                      = "",
                   var KAYIT_BELGE_TURU        :Int                         = 0,
                   var KAYIT_ODEME_SEKLI       :Int                         = 0,
                   var KAYIT_BELGE_TURU_DIGER  :String                      = "",
                   var MUHFISNUM               :String                      = "", // Muhasebe Fiş No
                   var kayitSubeKodu           :Int                         = 0)
