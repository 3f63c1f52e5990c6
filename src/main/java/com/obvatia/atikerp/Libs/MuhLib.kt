/*
 * Loads accounting integration settings into a TMuhEntParam and writes accounting lines to
 * TBLMUHHR for documents from other modules, with lookups for account, customer and branch data.
 * MuhEntParamOku fills the settings object and also sets the TBLMUHSTOKDETAY table name. MuhHrIsle
 * and MuhHrFatIsle read the global MuhEntPrm and genelPrm flags to decide which optional columns
 * to fill. MuhHrIsle finds an existing line by document and module keys, then updates or deletes
 * it, while MuhHrFatIsle always inserts a new one. Both return the posted row's identity, or 0
 * when nothing was written. AktarimMuhFis later passes one document's unsent lines to
 * kayitlariAktar on a background thread.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.ParamGenelAyar
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.StrToChar
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.GetString

/**
 * Global settings object; both writers check it for null and skip the GELIRGIDER_DETAY_KODU column
 * while it is unset.
 */
var MuhEntPrm: TMuhEntParam? = null
/**
 * Table name chosen by MuhEntParamOku from the KDV-detail flag; it stays empty until that function
 * gets past the flag.
 */
var TBLMUHSTOKDETAY = ""

/**
 * Doubles each single quote so a value stays inside the surrounding SQL literal, for example
 * O'Brien becomes O''Brien.
 */
private fun escapeSqlText(value: String): String = value.replace("'", "''")

/**
 * Copies every MUHENTEGRE setting into the given object. Yes/no settings become true only when
 * StrToChar yields 'E'. Account codes are copied as text, with one float and one integer setting.
 */
fun MuhEntParamOku(xMuhEntParam: TMuhEntParam) {
    var qry = BtQuery()
    // qryParam starts as qry, so the finally block has a query to close even if ParamGenelAyar
    // throws before returning.
    var qryParam = qry

    // Any exception stops the reading silently. Fields after the failing one keep whatever values
    // the object already had.
    try {
        qryParam = ParamGenelAyar(qry, "MUHENTEGRE")
        xMuhEntParam.rec_MUHASEBE_ENTEGRE_MI = StrToChar(qry.ValueByParam("MUHASEBE_ENTEGRE_MI").AsString(), 'H') == 'E'
        xMuhEntParam.rec_MUHASEBE_ENT_BASTAR = qry.ValueByParam("MUHASEBE_ENT_BASTAR").AsString()
        xMuhEntParam.rec_BUTCE_UYGULAMASI_VARMI = StrToChar(qry.ValueByParam("BUTCE_UYGULAMASI_VARMI").AsString(),
            'H') == 'E'
        xMuhEntParam.rec_ISLETME_AYRILSIN_MI = StrToChar(qry.ValueByParam("ISLETME_AYRILSIN_MI").AsString(),
            'H') == 'E'
        xMuhEntParam.rec_ANLIK_YEVMIYE_FISI = StrToChar(qry.ValueByParam("ANLIK_YEVMIYE_FISI").AsString(),
            'H') == 'E'
        xMuhEntParam.rec_BORC_CEKLERI_ENTEGRE = StrToChar(qry.ValueByParam("BORC_CEKLERI_ENTEGRE").AsString(),
            'H') == 'E'
        xMuhEntParam.rec_BORC_CEKLERI_HESABI = qry.ValueByParam("BORC_CEKLERI_HESABI").AsString()
        xMuhEntParam.rec_BORC_SENETLERI_ENTEGRE = StrToChar(qry.ValueByParam("BORC_SENETLERI_ENTEGRE").AsString(),
            'H') == 'E'
        xMuhEntParam.rec_BORC_SENETLERI_HESABI = qry.ValueByParam("BORC_SENETLERI_HESABI").AsString()
        xMuhEntParam.rec_MUSTERI_CEKLERI_ENTEGRE = StrToChar(qry.ValueByParam("MUSTERI_CEKLERI_ENTEGRE").AsString(),
            'H') == 'E'
        xMuhEntParam.rec_MUSTERI_CEKLERI_HESABI = qry.ValueByParam("MUSTERI_CEKLERI_HESABI").AsString()
        xMuhEntParam.rec_MUSTERI_SENETLERI_ENTEGRE = StrToChar(qry.ValueByParam("MUSTERI_SENETLERI_ENTEGRE").AsString(),
            'H') == 'E'
        xMuhEntParam.rec_MUSTERI_SENETLERI_HESABI = qry.ValueByParam("MUSTERI_SENETLERI_HESABI").AsString()
        xMuhEntParam.rec_MAL_ALIS_HESABI_DETAYLI = StrToChar(qry.ValueByParam("MAL_ALIS_HESABI_DETAYLI").AsString(),
            'H') == 'E'
        xMuhEntParam.rec_MAL_ALIS_HESABI = qry.ValueByParam("MAL_ALIS_HESABI").AsString()
        xMuhEntParam.rec_MAL_ALISTAN_IADE_HESABI = qry.ValueByParam("MAL_ALISTAN_IADE_HESABI").AsString()
        xMuhEntParam.rec_YDISIMAL_ALIS_HESABI = qry.ValueByParam("YDISIMAL_ALIS_HESABI").AsString()
        xMuhEntParam.rec_YDISIMAL_ALISTAN_IADE_HESABI = qry.ValueByParam("YDISIMAL_ALISTAN_IADE_HESABI").AsString()
        xMuhEntParam.rec_MAL_SATIS_HESABI_DETAYLI = StrToChar(qry.ValueByParam("MAL_SATIS_HESABI_DETAYLI").AsString(),
            'H') == 'E'
        xMuhEntParam.rec_MAL_SATIS_HESABI = qry.ValueByParam("MAL_SATIS_HESABI").AsString()
        xMuhEntParam.rec_MAL_SATISTAN_IADE_HESABI = qry.ValueByParam("MAL_SATISTAN_IADE_HESABI").AsString()
        xMuhEntParam.rec_MAL_HESAPLARI_KDV_DETAYLI = StrToChar(qry.ValueByParam("MAL_HESAPLARI_KDV_DETAYLI").AsString(),
            'H') == 'E'
        // Side effect on the global table name: true selects TBLMUHSTOKMKDVDETAY, false selects
        // TBLMUHSTOKDETAY.
        TBLMUHSTOKDETAY = if (xMuhEntParam.rec_MAL_HESAPLARI_KDV_DETAYLI) "TBLMUHSTOKMKDVDETAY" else "TBLMUHSTOKDETAY"
        xMuhEntParam.rec_YDISIMAL_SATIS_HESABI = qry.ValueByParam("YDISIMAL_SATIS_HESABI").AsString()
        xMuhEntParam.rec_YDISIMAL_SATISTAN_IADE_HESABI = qry.ValueByParam("YDISIMAL_SATISTAN_IADE_HESABI").AsString()
        xMuhEntParam.rec_ISKONTOLAR_ENTEGRE_MI = StrToChar(qry.ValueByParam("ISKONTOLAR_ENTEGRE_MI").AsString(),
            'H') == 'E'
        xMuhEntParam.rec_ISKONTOLAR_DETAYLI_MI = StrToChar(qry.ValueByParam("ISKONTOLAR_DETAYLI_MI").AsString(),
            'H') == 'E'
        xMuhEntParam.rec_ALIS_SATIR_ISK_HESAP = qry.ValueByParam("ALIS_SATIR_ISK_HESAP").AsString()
        xMuhEntParam.rec_SATIS_SATIR_ISK_HESAP = qry.ValueByParam("SATIS_SATIR_ISK_HESAP").AsString()
        xMuhEntParam.rec_ALIS_MF_ISK_HESAP = qry.ValueByParam("ALIS_MF_ISK_HESAP").AsString()
        xMuhEntParam.rec_SATIS_MF_ISK_HESAP = qry.ValueByParam("SATIS_MF_ISK_HESAP").AsString()
        xMuhEntParam.rec_ALIS_GEN_ISK_HESAP = qry.ValueByParam("ALIS_GEN_ISK_HESAP").AsString()
        xMuhEntParam.rec_SATIS_GEN_ISK_HESAP = qry.ValueByParam("SATIS_GEN_ISK_HESAP").AsString()
        xMuhEntParam.rec_KAYITTA_FIS_FARK_KONTROL = StrToChar(qry.ValueByParam("KAYITTA_FIS_FARK_KONTROL").AsString(),
            'H') == 'E'
        xMuhEntParam.rec_AKTARILMIS_FIS_FARK_KONTROL = StrToChar(qry.ValueByParam("AKTARILMIS_FIS_FARK_KONTROL")
            .AsString(), 'H') == 'E'
        xMuhEntParam.rec_BFORMU_BAZ_TUTAR = qry.ValueByParam("BFORMU_BAZ_TUTAR").AsFloat()
        xMuhEntParam.rec_HESAP_KODU_FORMAT = qry.ValueByParam("HESAP_KODU_FORMAT").AsString()
        xMuhEntParam.rec_CEKSEN_KURFARKI_DETAYLI = StrToChar(qry.ValueByParam("CEKSEN_KURFARKI_DETAYLI").AsString(),
            'H') == 'E'
        // Unlike the flags above, this setting is stored as a one-character string, and 'S' is
        // passed to StrToChar instead of 'H'.
        xMuhEntParam.rec_MUH_YEV_NUM_NAZIM_HES_DAHIL = StrToChar(qry.ValueByParam("MUH_YEV_NUM_NAZIM_HES_DAHIL")
            .AsString(), 'S').toString()
        xMuhEntParam.rec_SC_KAMBIYO_KAR_HESAPKODU = qry.ValueByParam("SC_KAMBIYO_KAR_HESAPKODU").AsString()
        xMuhEntParam.rec_SC_KAMBIYO_ZARAR_HESAPKODU = qry.ValueByParam("SC_KAMBIYO_ZARAR_HESAPKODU").AsString()
        xMuhEntParam.rec_SC_AVUKAT_KARSI_NAZIM_HESAP = qry.ValueByParam("SC_AVUKAT_KARSI_NAZIM_HESAP").AsString()
        xMuhEntParam.rec_GELIRGIDER_DETAY_UYGULAMASI = StrToChar(qry.ValueByParam("GELIRGIDER_DETAY_UYGULAMASI")
            .AsString(), 'H') == 'E'
        xMuhEntParam.rec_GELIRGIDER_DETAY_SECIM_SEVIYESI = qry.ValueByParam("GELIRGIDER_DETAY_SECIM_SEVIYESI")
            .AsInteger()
        xMuhEntParam.rec_STOK_URETIM_DETAY_SOR = StrToChar(qry.ValueByParam("STOK_URETIM_DETAY_SOR")
            .AsString(), 'H') == 'E'
        xMuhEntParam.rec_DIREKT_MUHASEBE_ONAYKONTROL_UYGULAMASI = StrToChar(qry.ValueByParam("DIREKT_MUHASEBE_ONAYKONTROL_UYGULAMASI")
            .AsString(), 'H') == 'E'
        xMuhEntParam.rec_GUNLUK_MUHFIS_SIRA_TAKIP = StrToChar(qry.ValueByParam("GUNLUK_MUHFIS_SIRA_TAKIP")
            .AsString(), 'H') == 'E'
        xMuhEntParam.rec_FATURA_CARI_YUVARLAMA_HESAPKODU = qry.ValueByParam("FATURA_CARI_YUVARLAMA_HESAPKODU").AsString()
        xMuhEntParam.rec_SC_KASA_TAHSIL_MASRAF_HESABI = qry.ValueByParam("SC_KASA_TAHSIL_MASRAF_HESABI").AsString()


    } catch (ex: Exception) {
    } finally {
        qryParam.Close()
    }
}

/**
 * Returns the given branch code when TBLSUBELER has a row for it, otherwise the app's own branch.
 * For example, 7 with no row yields appInfo.appSube_Kodu.
 */
fun SubeKodKontrol(gelSubeKodu: Int): Int {
    var qry = SQLQuery("SELECT SUBE_KODU FROM TBLSUBELER WHERE SUBE_KODU = $gelSubeKodu")
    return if (!qry.Found()) appInfo.appSube_Kodu else gelSubeKodu
}

/**
 * @param crKod: Müşteri Kodu
 */
fun GetMuyYevmAciklamaCariIsim(crKod: String): String {
    // Stays empty when no customer row matches, so callers get "" rather than an error.
    var _sonuc = ""
    var qry = SQLQuery("SELECT CARI_KISA_ISIM, CARI_ADI FROM TBLCARISB WHERE CARI_KODU = '" + escapeSqlText(crKod) + "'")
    if (qry.Found()) {
        // The short name wins when it is non-empty; otherwise the full name is passed through
        // GetString with 0 and 20.
        _sonuc = if (qry.FieldByName("CARI_KISA_ISIM").AsString().length > 0) {
            qry.FieldByName("CARI_KISA_ISIM").AsString()
        } else GetString(qry.FieldByName("CARI_ADI").AsString(), 0, 20)
    }
    return _sonuc
}

/**
 * @param gelBelgeNo: Muhasebe Bağlantıya Gönderilen Belge No
 * @param gelEvrakNo: Muhasebe Bağlantıya Gönderilen Belge No'ya Atanan Evrak No (Varsa dolu gelmeli)
 * @param gelBelgeTipi: Fatura Belge Tipi
 * @param gelCMBK_Kodu "Müşteri Kodu", "Borç Alacak Kodu", "Kasa Kodu" sunlardan gelebilir
 * @return        Evrak numarası, yevmiye tanımı ve cari/stok ismi seklinde dondurur.
 */
fun GetMuhModulYevmiyeAciklama(gelBelgeNo: String,
                               gelEvrakNo: String,
                               gelBelgeTipi: String,
                               gelCMBK_Kodu: String):
        String {
    // Holds the name of the customer, stock, cash box or bank. It stays empty when the code is
    // blank or the definition letter is not handled.
    var _sonuc = ""
    var _evrakno: String = gelBelgeNo
    // A given evrak number replaces the document number as the first word of the text.
    if (gelEvrakNo.length > 0) {
        _evrakno = gelEvrakNo
    }

    // The document type selects the journal definition; its YEVMIYE_TANIMI letter picks which name
    // lookup follows.
    var qry = SQLQuery("SELECT YEVMIYE_TANIMI, ISLEM_MODUL_KODU FROM TBLCARIISLEM WHERE ISLEM_BELGE_TIPI = '" +
            escapeSqlText(gelBelgeTipi) + "'")

    if (gelCMBK_Kodu.length > 0) {
        // 'C' gives a customer name, 'M' and 'G' both give a stock name, 'K' a cash box and 'S' a
        // bank. Any other letter leaves the name empty.
        when (StrToChar(qry.FieldByName("YEVMIYE_TANIMI").AsString())) {
            'C' -> {
                _sonuc = GetMuyYevmAciklamaCariIsim(gelCMBK_Kodu)
            }
            'M' -> {
                _sonuc = GetStokAdi(gelCMBK_Kodu)
            }
            'G' -> {
                _sonuc = GetStokAdi(gelCMBK_Kodu)
            }
            'K' -> {
                _sonuc = GetKasaIsim(gelCMBK_Kodu)
            }
            'S' -> {
                _sonuc = GetBankaIsim(gelCMBK_Kodu)
            }
        }
    }

    // Example: document A100, no evrak number, definition C, customer short name ABC gives "A100
    // Nl.C ABC". An empty name leaves a trailing space, as in "A100 Nl.X ".
    var _Aciklamal: String = _evrakno + " Nl." + qry.FieldByName("YEVMIYE_TANIMI").AsString() + " " + _sonuc
    qry.Close()
    return _Aciklamal
}

/**
 * @param xKod: Hesap Kodu
 * @param xSubeKodu: Şube Kodu
 * @param xKosul: " AND ISLETME_KODU = '" + AppInfo.App_Isletme_Kodu + "' " gibi bir kosul eklenebilir.
 */

fun GetMuhIsim(xKod: String,
               xKosul: String,
               xSubeKodu: Int = -1):
        String {
    // A blank code returns at once without a query.
    if (xKod.length == 0) {
        return ""
    }
    var sonuc = ""

    try {
        var qry = BtQuery()
        qry.sql.text = "SELECT HESAP_KODU, HESAP_ADI FROM TBLMUHSB"
        qry.sql.Add(" WHERE 1=1")
        qry.sql.Add(" AND HESAP_KODU = '" + escapeSqlText(xKod) + "'")
        // Only detail accounts of type 'M' count, so a group account returns "".
        qry.sql.Add(" AND HESAP_TURU = 'M'")
        if (xKosul.length > 0)
            // The extra condition is appended to the SQL text as given, with no escaping.
            qry.sql.Add(xKosul)

        // Adds the open-branch filter; it is empty when the app's branch is 0.
        qry.sql.Add(AcikSubelerMuhasebe(xSubeKodu))

        qry.Open()

        if (qry.Found()) {
            sonuc = qry.FieldByName("HESAP_ADI").AsString()
        }
        qry.Close()
    } catch (e: Exception) {
        // Any query failure also yields "", the same as not found, so callers cannot tell the two
        // apart.
        sonuc = ""
    }
    return sonuc
}

/**
 * Builds an extra WHERE clause limiting accounts to those open for a branch; -1 means the app's
 * branch. Example: app branch 3 gives " AND (TBLMUHSB.ACIK_SUBELER LIKE '%(3)%')". The parentheses
 * stop branch 1 from matching "(12)".
 */
fun AcikSubelerMuhasebe(kontrolSube: Int = -1): String {

    var sonuc = ""
    // With app branch 0 no filter is added, whatever kontrolSube is.
    if (appInfo.appSube_Kodu != 0)
        sonuc = " AND (TBLMUHSB.ACIK_SUBELER LIKE '%(" + (if (kontrolSube == -1) appInfo.appSube_Kodu else kontrolSube) + ")%')"
    return sonuc
}

/**
 * @param recDelete = bulunan muhasebe hareketinin silinmesi icin.
 */
fun MuhHrIsle(xMuhHr: TMuhHr, recDelete: Boolean = false): Int {
    // The OK handler is empty, so dismissing any message below has no further effect.
    val listener = object : BtMesEventListener {
        override fun BtMesTamamClick() {
        }
    }

    var result = 0
    // The nested checks below each end the call with result 0: a non-positive amount, a blank
    // account code, an object whose recCleared is false, or an unknown account.
    if (xMuhHr.tutar > 0)
    {
        if (xMuhHr.hesapKodu.length > 0) {
            if (!xMuhHr.recCleared) {
                BtMes("Muhasebe Hareketi: Değişken Sıfırlama Yapılmamış", mListener = listener)
            } else {
                var qry = BtQuery()
                //Önce Muhasebe Hesap Kodunu Denetle
                qry.sql.text = "SELECT HESAP_ADI FROM TBLMUHSB WHERE HESAP_KODU = '" + escapeSqlText(xMuhHr.hesapKodu) + "'"
                qry.Open()
                if (!qry.Found()) {
                    BtMes(
                        "Muhasebe Hesap Kodu Bulunamadı yada Muavin Hesap Değil: " +
                                xMuhHr.hesapKodu +
                                " \n .Sistem Yöneticinize Bilgi Veriniz. Belge No: " +
                                xMuhHr.belgeNo, mListener = listener
                    )
                    qry.Close()

                } else {
                    qry.Close()
                    // Looked up only after the account was found, and stored in HESAP_KODU_RECID
                    // and used as a key.
                    var vHesapKoduRecNo = GetMuhRecID(xMuhHr.hesapKodu)
                    var vEksikSube = false

                    // A line for another branch gets its code checked through SubeKodKontrol,
                    // which may change it to the app's branch. The SUBE_KODU condition is then
                    // left out of the lookup.
                    if (xMuhHr.subeKodu != appInfo.appSube_Kodu) {
                        xMuhHr.subeKodu = SubeKodKontrol(xMuhHr.subeKodu)
                        vEksikSube = true
                    }

                    qry.sql.text = "SELECT * FROM " + "TBLMUHHR"
                    qry.sql.Add("WHERE BELGENO = '" + escapeSqlText(xMuhHr.belgeNo) + "'")
                    qry.sql.Add(" AND BELGETIPI = '" + escapeSqlText(xMuhHr.belgeTipi) + "'")
                    if (!vEksikSube) {
                        qry.sql.Add(" AND SUBE_KODU = " + xMuhHr.subeKodu)
                    }
                    // For invoice lines the account is part of the key, so one invoice can hold
                    // one row per account.
                    if (StrToChar(xMuhHr.faturaMi, 'H') == 'E') {
                        qry.sql.Add(" AND HESAP_KODU_RECID = " + vHesapKoduRecNo)
                    }

                    // IFNULL lets rows with NULL module keys match a line whose MODUL_RECNO is 0
                    // or whose MODUL_TBL is "".
                    qry.sql.Add(" AND IFNULL(MODUL_RECNO, 0) = " + xMuhHr.MODUL_RECNO)
                    qry.sql.Add(" AND IFNULL(MODUL_TBL, '') = '" + escapeSqlText(xMuhHr.MODUL_TBL) + "'")
                    qry.Open()

                    // In delete mode the first matching row is removed if there is one, and the
                    // function returns 0.
                    if (recDelete) {
                        if (qry.Found()) {
                            qry.Delete()
                        }
                        qry.Close()
                    } else {
                        // Insert-or-update: calling twice with the same keys rewrites the same row
                        // instead of adding a second one.
                        if (!qry.Found()) {
                            qry.Insert()
                        } else {
                            qry.Edit()
                        }
                        qry.FieldByName("BELGENO").setAsString(xMuhHr.belgeNo)
                        qry.FieldByName("BELGETIPI").setAsString(xMuhHr.belgeTipi)
                        // Columns checked with IfFieldExists are written only when the table has
                        // them; the others are written unconditionally.
                        if (qry.IfFieldExists("MODUL_KOD"))
                            qry.FieldByName("MODUL_KOD").setAsString(xMuhHr.modul_Kod)

                        // Writes the checked branch code only for another-branch lines; otherwise
                        // it writes the app's branch.
                        qry.FieldByName("SUBE_KODU")
                            .setAsInteger(if (vEksikSube) xMuhHr.subeKodu else appInfo.appSube_Kodu)
                        if (qry.IfFieldExists("HESAP_KODU_RECID"))
                            qry.FieldByName("HESAP_KODU_RECID").setAsInteger(vHesapKoduRecNo)

                        if (qry.IfFieldExists("HESAPKODU"))
                            qry.FieldByName("HESAPKODU").setAsString(xMuhHr.hesapKodu)

                        qry.FieldByName("TARIH").setAsString(xMuhHr.tarih)
                        qry.FieldByName("BELGE_TARIH").setAsString(xMuhHr.BELGE_TARIH)
                        qry.FieldByName("KAYIT_ACIKLAMA").setAsString(xMuhHr.kayit_Aciklama)

                        //önemli: Çalışmada eğer modul yevmiye açıklama varsa onu alacak islem yevmiye tanimina bakilmayacak.
                        if (xMuhHr.YEVMIYEACIKLAMA.length == 0) {
                            // The generated text is stored back into xMuhHr, so a later call with
                            // the same object reuses it without a new lookup.
                            xMuhHr.YEVMIYEACIKLAMA = GetMuhModulYevmiyeAciklama(
                                xMuhHr.belgeNo, xMuhHr.evrakNo,
                                xMuhHr.belgeTipi, xMuhHr.mhHrKod
                            )
                        }
                        qry.FieldByName("YEVMIYE_ACIKLAMA").setAsString(xMuhHr.YEVMIYEACIKLAMA)
                        // An empty record description falls back to the journal text just written.
                        if (qry.FieldByName("KAYIT_ACIKLAMA").AsString().length == 0) {
                            qry.FieldByName("KAYIT_ACIKLAMA").setAsString(xMuhHr.YEVMIYEACIKLAMA)
                        }

                        qry.FieldByName("MIKTAR").setAsFloat(xMuhHr.GCMIK)
                        qry.FieldByName("DOV_TIP").setAsInteger(if (xMuhHr.dov_Tip == 0) 0 else xMuhHr.dov_Tip)
                        qry.FieldByName("DOV_TUT").setAsFloat(xMuhHr.dov_Tut)

                        // Document kind is written only for values 1 to 8 and only if the column
                        // exists; the two related columns go with it.
                        if ((xMuhHr.KAYIT_BELGE_TURU > 0) && (xMuhHr.KAYIT_BELGE_TURU <9) && qry.IfFieldExists("KAYIT_BELGE_TURU"))
                        {
                            qry.FieldByName("KAYIT_BELGE_TURU").setAsInteger(xMuhHr.KAYIT_BELGE_TURU)
                            qry.FieldByName("KAYIT_BELGE_TURU_DIGER").setAsString(xMuhHr.KAYIT_BELGE_TURU_DIGER)
                            qry.FieldByName("KAYIT_ODEME_SEKLI").setAsInteger(xMuhHr.KAYIT_ODEME_SEKLI)
                        }

                        qry.FieldByName("MODUL_RECNO").setAsInteger(xMuhHr.MODUL_RECNO)
                        qry.FieldByName("MODUL_TBL").setAsString(xMuhHr.MODUL_TBL)
                        qry.FieldByName("MUHFISNUM").setAsString(xMuhHr.MUHFISNUM)

                        // Defaults the evrak number to the document number and writes it back into
                        // the caller's object.
                        if (xMuhHr.evrakNo.length == 0) {
                            xMuhHr.evrakNo = xMuhHr.belgeNo
                        }
                        qry.FieldByName("EVRAK_NO").setAsString(xMuhHr.evrakNo)
                        // KONTROL_KODU is filled only when the general settings ask for a control
                        // code.
                        if (genelPrm.rec_KONTROL_RAPOR_KODU_SORULSUN) {
                            qry.FieldByName("KONTROL_KODU").setAsInteger(xMuhHr.rec_KontrolKodu)
                        }
                        qry.FieldByName("BT_STRING_1").setAsString(xMuhHr.BT_STRING_1)
                        qry.FieldByName("BT_STRING_2").setAsString(xMuhHr.modul_Kod)
                        if (qry.IfFieldExists("FATURA_TIPI"))
                            qry.FieldByName("FATURA_TIPI").setAsInteger(xMuhHr.FATURA_TIPI)

                        qry.FieldByName("KOD").setAsString(xMuhHr.mhHrKod)
                        qry.FieldByName("ISIM").setAsString(xMuhHr.mhHrIsim)
                        // The salesperson flag is compared as the character 'E', while the project
                        // flag is a Boolean.
                        if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E') {
                            qry.FieldByName("PLASIYERKODU").setAsString(xMuhHr.PLASIYERKODU)
                        }
                        if (genelPrm.rec_PROJE_UYGULAMASI) {
                            qry.FieldByName("PROJEKODU").setAsString(xMuhHr.PROJEKODU)
                        }

                        if (MuhEntPrm != null) {
                            if (MuhEntPrm!!.rec_GELIRGIDER_DETAY_UYGULAMASI)
                                qry.FieldByName("GELIRGIDER_DETAY_KODU").setAsString(xMuhHr.rec_GelirGider_DetayKodu)
                        }

                        qry.FieldByName("BA").setAsString(xMuhHr.borcAlacak.toString())
                        // 'A' puts the amount in ALACAK and 'B' puts it in BORC, zeroing the
                        // other. Any other character leaves both amount columns unset, which on an
                        // edit keeps the old amounts.
                        when (xMuhHr.borcAlacak) {
                            'A' -> {
                                qry.FieldByName("ALACAK").setAsFloat(xMuhHr.tutar)
                                qry.FieldByName("BORC").setAsFloat(0.0)
                            }
                            'B' -> {
                                qry.FieldByName("ALACAK").setAsFloat(0.0)
                                qry.FieldByName("BORC").setAsFloat(xMuhHr.tutar)
                            }
                        }

                        qry.Post()

                        // Returns the value btTableIdentity holds after Post, read before Close.
                        result = qry.btTableIdentity
                        qry.Close()
                    } //Yeni Kayıt Kontrolü
                }//Hesap Kodu Kontrolü
            }//Değişken Sıfırlama Kontrolü
        }//Hesap Kodu Boş mu
    }//Tutar Pozitif mi
    return result
}
/**
 * @param xMuhHr    : TMuhHr Data Class
 */
fun MuhHrFatIsle(xMuhHr: TMuhHr): Int {
    // Same empty handler as in MuhHrIsle: messages only need to be dismissed.
    val listener = object : BtMesEventListener {
        override fun BtMesTamamClick() {
        }
    }
    var result = 0
    // Non-positive amounts return 0 before any check or message.
    if (xMuhHr.tutar <= 0.0) {
        return 0
    }
    if (!xMuhHr.recCleared) {
        BtMes("Fatura Muhasebe Hareketi: Değişken Sıfırlama Yapılmamış.", mListener = listener)
    } else if (xMuhHr.hesapKodu.length == 0) {
        BtMes(
            "Hesap Kodu Boş Olamaz. Sistem Yöneticinize Bilgi Veriniz. Belge No: "
                    + xMuhHr.belgeNo + " ", mListener = listener
        )
    } else {
        // A branch of -1 means the app's branch; any other value is used as given, without
        // SubeKodKontrol.
        if (xMuhHr.subeKodu == -1) xMuhHr.subeKodu = appInfo.appSube_Kodu
        // The account is checked through GetMuhIsim, so it must be a type-'M' account open for the
        // line's branch. It is only open-branch filtered when the app's branch is not 0.
        if (GetMuhIsim(
                xMuhHr.hesapKodu,
                "",
                xMuhHr.subeKodu
            ).length == 0
        ) {
            BtMes(
                ("Muhasebe Hesap Kodu Bulunamadı: "
                        + "[ Şube " + xMuhHr.subeKodu + " ] "
                        + xMuhHr.hesapKodu + " Sistem Yöneticinize "
                        + "Bilgi Veriniz. Belge No: " + xMuhHr.belgeNo + " "), mListener = listener
            )
        } else {
            // Unlike MuhHrIsle, this never looks for an existing row. Each call inserts a new
            // line, so repeated calls add duplicates.
            val qry = BtQuery()
            try {
                var hesapKoduRecId = GetMuhRecID(xMuhHr.hesapKodu)

                // The always-false condition opens an empty result set, giving the table's columns
                // for the Insert without reading any rows.
                qry.sql.text = "SELECT * FROM TBLMUHHR WHERE 1=2"

                qry.Open()

                qry.Insert()
                qry.FieldByName("BELGENO").setAsString(xMuhHr.belgeNo)
                qry.FieldByName("BELGETIPI").setAsString(xMuhHr.belgeTipi)
                qry.FieldByName("SUBE_KODU").setAsInteger(xMuhHr.subeKodu)
                if (qry.IfFieldExists("HESAP_KODU_RECID")) qry.FieldByName("HESAP_KODU_RECID")
                    .setAsInteger(hesapKoduRecId)

                if (qry.IfFieldExists("HESAPKODU"))
                    qry.FieldByName("HESAPKODU").setAsString(xMuhHr.hesapKodu)

                qry.FieldByName("TARIH").setAsString(xMuhHr.tarih)
                qry.FieldByName("BELGE_TARIH").setAsString(xMuhHr.BELGE_TARIH)
                qry.FieldByName("KAYIT_ACIKLAMA").setAsString(xMuhHr.kayit_Aciklama)
                // The journal text is written exactly as given; no GetMuhModulYevmiyeAciklama
                // fallback is applied here.
                qry.FieldByName("YEVMIYE_ACIKLAMA").setAsString(xMuhHr.YEVMIYEACIKLAMA)
                qry.FieldByName("MIKTAR").setAsFloat(xMuhHr.GCMIK)
                qry.FieldByName("DOV_TIP").setAsInteger(if (xMuhHr.dov_Tip == 0) 0 else xMuhHr.dov_Tip)
                qry.FieldByName("DOV_TUT").setAsFloat(xMuhHr.dov_Tut)
                qry.FieldByName("MODUL_RECNO").setAsInteger(xMuhHr.MODUL_RECNO)
                qry.FieldByName("MODUL_TBL").setAsString(xMuhHr.MODUL_TBL)
                // The evrak number defaults to the document number and is written back into
                // xMuhHr, as in MuhHrIsle.
                if (xMuhHr.evrakNo.length == 0) {
                    xMuhHr.evrakNo = xMuhHr.belgeNo
                }
                qry.FieldByName("EVRAK_NO").setAsString(xMuhHr.evrakNo)
                if (genelPrm.rec_KONTROL_RAPOR_KODU_SORULSUN) {
                    qry.FieldByName("KONTROL_KODU").setAsInteger(xMuhHr.rec_KontrolKodu)
                }

                if (qry.IfFieldExists("MODUL_KOD")) qry.FieldByName("MODUL_KOD").setAsString(xMuhHr.modul_Kod)
                qry.FieldByName("BT_STRING_2").setAsString(xMuhHr.modul_Kod)

                if (qry.IfFieldExists("FATURA_TIPI"))
                    qry.FieldByName("FATURA_TIPI").setAsInteger(xMuhHr.FATURA_TIPI)

                qry.FieldByName("KOD").setAsString(xMuhHr.mhHrKod)
                qry.FieldByName("ISIM").setAsString(xMuhHr.mhHrIsim)

                if (genelPrm.rec_PLASIYER_UYGULAMASI == 'E') qry.FieldByName("PLASIYERKODU")
                    .setAsString(xMuhHr.PLASIYERKODU)
                if (genelPrm.rec_PROJE_UYGULAMASI) qry.FieldByName("PROJEKODU")
                    .setAsString(xMuhHr.PROJEKODU)
                if (MuhEntPrm != null) {
                    if (MuhEntPrm!!.rec_GELIRGIDER_DETAY_UYGULAMASI) qry.FieldByName("GELIRGIDER_DETAY_KODU")
                        .setAsString(xMuhHr.rec_GelirGider_DetayKodu)
                }

                qry.FieldByName("BA").setAsString(xMuhHr.borcAlacak.toString())

                // Only 'A' and 'B' set the amount columns; any other value leaves them unset on
                // the new row.
                when (xMuhHr.borcAlacak) {
                    'A' -> {
                        //Alacak
                        qry.FieldByName("ALACAK").setAsFloat(xMuhHr.tutar)
                        qry.FieldByName("BORC").setAsFloat(0.0)
                    }
                    'B' -> {
                        //Borç
                        qry.FieldByName("ALACAK").setAsFloat(0.0)
                        qry.FieldByName("BORC").setAsFloat(xMuhHr.tutar)
                    }
                }
                qry.Post()
                result = qry.btTableIdentity
                qry.Close()
            }
            catch (ex: Exception) {
                // On failure the query is closed and the error message is shown, and result stays
                // 0.
                qry.Close()
                BtMes(
                    "Fatura Muhasebe Hareketi Kaydedilemedi. Belge No: " + xMuhHr.belgeNo + " " + ex.message,
                    mListener = listener
                )
            }
        }
    }
    return result
}

/**
 *
 * @param :  muhKod
 * @return:  Muhasebe Hesap Kodundaki RecID
 */
fun GetMuhRecID(muhKod: String): Int {
    // Returns REC_NO of the account row matching the code.
    val qry = SQLQuery("SELECT REC_NO FROM TBLMUHSB" + " WHERE HESAP_KODU = '" + escapeSqlText(muhKod) + "'")
    val recNo = qry.FieldByName("REC_NO").AsInteger()
    qry.Close()
    return recNo
}

/**
 * @param btn : Çagıran btButton
 */
fun DoMuhRehber(btn: BitekBt, hesapAdi: Boolean = false) {

    // Sets the button's lookup SQL to detail accounts with a name and with MODUL_BAGLANTI 0 or
    // NULL. The lookup itself runs elsewhere.
    btn.btSQL =
        "SELECT HESAP_KODU, HESAP_ADI FROM TBLMUHSB" +
        " WHERE 1=1" +
        " AND IFNULL(HESAP_ADI, '') <> ''" +
        " AND HESAP_TURU = 'M'" +
        " AND IFNULL(MODUL_BAGLANTI, 0) = 0"

    // Master fields are "HESAP_KODU", or "HESAP_KODU;HESAP_ADI" when hesapAdi is true.
    btn.btMasterFields = "HESAP_KODU" + (if (hesapAdi) ";HESAP_ADI" else "")
}

/**
 * Sends one document's accounting lines, written locally to TBLMUHHR by MuhHrIsle, to the service
 * through OnlineAktarim's kayitlariAktar: one insert a line, and each line the service took
 * is marked AKTARILDI = 1 so it is not sent twice. The lines are those of [modulKod] and [belgeNo]
 * (and [evrakNo] when given); [kartDef] and [aktarTipi] are the voucher definition and transfer
 * kind the caller passes along. Runs on its own thread and stops the caller's progress at the end.
 */
fun AktarimMuhFis(kartDef: String, modulKod: String, belgeNo: String, evrakNo: String, aktarTipi: Int) {
    // The caller returns at once, and the progress stop in finally runs on this worker thread.
    Thread {
        try {
            // Example filter: document F1, module FAT and no evrak number give "BELGENO = 'F1' AND
            // MODUL_KOD = 'FAT' AND IFNULL(AKTARILDI, 0) = 0". An evrak number appends an EVRAK_NO
            // condition. Exceptions are swallowed, so failures are not reported.
            kayitlariAktar("TBLMUHHR", "BELGENO = '" + escapeSqlText(belgeNo) + "' AND MODUL_KOD = '" + escapeSqlText(modulKod) +
                    "' AND IFNULL(AKTARILDI, 0) = 0" + (if (evrakNo.isNotEmpty()) " AND EVRAK_NO = '" + escapeSqlText(evrakNo) + "'" else ""))
        } catch (ignored: Exception) {
        } finally {
            (appContext as? BtAltForm)?.ProgressStop()
        }
    }.start()
}
