package com.obvatia.atikerp.Libs

/**
 * Every field defaults to false or an empty string, so TBankaParam() with no arguments has every
 * option off and every code blank. Equality, hashCode and copy() cover all fields, and since each
 * is a var, changing one after the object is stored in a hash-based set or map changes its hash.
 * rec_FIRMA_KK_HAREKET_VADE holds the day gap between installments as text, so a caller needing a
 * number must parse it and handle the empty default.
 */
data class TBankaParam (

    var rec_KDV_UYGULAMASI : Boolean=false , //Bu işlemlerde uygulanacak KDV yüzdesi kdv uygulanmasi varsa sordurulacak

    var rec_MIKTAR_SORULSUN : Boolean = false ,
    var rec_REFERANS_SORULSUN : Boolean = false,
    var rec_YEVMIYE_ACIKLAMA_SOR : Boolean = false,
    var rec_EKSI_BAKIYEDE_ISLEM_DURSUN : Boolean = false,
    var rec_KREDI_UYGULAMASI : Boolean = false,
    var rec_PLASIYER_SORULSUN_MU : Boolean = false,
    var rec_PERSONEL_MAAS_ENTEGRE : Boolean = false,
    var rec_VALOR_SORULSUN : Boolean = false,
    var rec_BANKA_HAREKET_SUBELERE_ACIK : Boolean = false,
    var rec_CARI_HAVEFT_CARIBANKA_SOR : Boolean = false,
    var rec_KULGRUP_BANKA_GIZLE : Boolean = false ,

    var  rec_PASIF_KILIT_OLAN_KARTGIZLE :Boolean = false,

    //Firma Kredi Kartı Uygulaması
    var rec_FIRMA_KK_UYGULAMASI : Boolean = false,                  //FIRMA Kredi Kartı Uygulanıyor mu?
    var rec_FIRMA_KK_BANKA_TAKSIT_KADAR :Boolean = false ,
    var rec_FIRMA_KK_HAREKET_VADE :String = "" ,                      //Taksitler arasındaki fark kaç gün olsun?
    var rec_FIRMA_KK_ODEME_MUH_DESTEGI : Boolean = false,                   //Kredi CK ile yapılan tahsilatlar kaydedilirken banka VADE muhasebe desteği olsun mu?
    var rec_FIRMA_KK_BANKA_ISLEM_VARMI :Boolean = false,                   //Bankadan çekilen kredi kartı taksitli işlem karşılığı var mı?

    //Cari Hesap Tarafı
    var rec_POS_UYGULAMASI: Boolean = false,                            //Kredi Kartı Tahsilatları yapılacak mı?
    var rec_BAYI_POS_UYGULAMASI : Boolean=  false,                  //Bayi Hesabına Da Kredi Kartı Tahsilatı yapılacak mı?
    var rec_POS_CARI_TAKSIT_KADAR:Boolean  = false,
    var rec_POS_BANKA_TAKSIT_KADAR:Boolean  = false,
    var rec_POSATLA:Boolean = false,                                 //Kredi kartı belgesi tamamlanınca POS fişi yazdırılsın mı?
    var rec_MUHASEBE_ISLEME_KART_DEF:String = "",                    //Kredi kartı muhasebe fişinin işleneceği kart tanımı

    var rec_OTO_KAMBIYO_OLUSTUR: Boolean = false,
    var rec_KKART_TAHSILAT_TCMB_ISTENSIN:Boolean=false,             //Kredi kartı ile yapılan tahsilatlarda TCMB parası sorulsun mu?
    var rec_KKART_KOMISYON_AKTIF : Boolean = false,               //Kredi Kartı ile yapılan tahsiatlarda firmaya sağlayacağı komisyon aktif mi?
    var rec_KOM_PLASIYER_KODU_HAREKETTEN:Boolean = false,            //Komisyon Plasiyer Hareketten mi alınsın Sabit bir kod ma olsun?
    var rec_KOM_PLASIYER_KODU:String="",                            //Kredi Kartı Komisyonları verilecek plasiyer kodu

    var rec_KKART_ISKONTO_AKTIF : Boolean = false,                //Kredi Kartından çekilen taksitlerin dönemsellik prensibine göre bütçeye yansıması aktif mi
    var rec_KKART_HAREKET_ISLE:Boolean = false,                      //Grup Hareketini anlık olarak muhaseebeleştir mi fatura
    var rec_ISK_MUH_KODU: String = "",                               //İskonto Yansıyacağı muhasebe kodu
    var rec_ISK_PLASIYER_KODU_HAREKETTEN:Boolean = false,            //İskonto plasiyer Hareketten mi alınsın Sabit bir plasiyer kodu mu olsun
    var rec_ISK_PLASIYER_KODU:String=""                              //İskonto yansıyıcacak Plasiyer Kodu

    )
