/*
 * Reads the MODULKAYIT parameter group through ParamGenelAyar and writes each value into the given
 * TModKayitParam in place. Flags become true only when StrToChar, defaulting to 'H', yields 'E';
 * text fields are copied unchanged. An exception is swallowed, so fields assigned before it keep
 * their new values and later ones keep their old values; the query is closed in every case.
 */
package com.obvatia.atikerp.Libs

import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ParamGenelAyar
import com.obvatia.bitekmobil.StrToChar

public fun ModulParamOku(xModKayitPrm: TModKayitParam) {
    var q = BtQuery()

    try {

        // The returned query replaces q, so finally closes that one; if this call throws, the
        // original q is closed instead.
        q = ParamGenelAyar(q, "MODULKAYIT")

        // Enabled only when both this module value is 'E' and the global currency setting is true,
        // so either one being off disables it.
        xModKayitPrm.REC_DOVIZ_UYGULAMASI = StrToChar(
            q.ValueByParam("DOVIZ_UYGULAMASI").AsString(),
            'H'
        ) == 'E' && (genelPrm.rec_DOVIZ_UYGULAMASI == true)
        xModKayitPrm.REC_KDV_UYGULAMASI =
            StrToChar(q.ValueByParam("KDV_UYGULAMASI").AsString(), 'H') == 'E'
        xModKayitPrm.REC_DAGITIM_KODU_SORULSUN =
            StrToChar(q.ValueByParam("DAGITIM_KODU_SORULSUN").AsString(), 'H') == 'E'
        xModKayitPrm.REC_MIKTAR_SORULSUN =
            StrToChar(q.ValueByParam("MIKTAR_SORULSUN").AsString(), 'H') == 'E'
        xModKayitPrm.REC_REFERANS_SORULSUN =
            StrToChar(q.ValueByParam("REFERANS_SORULSUN").AsString(), 'H') == 'E'
        xModKayitPrm.REC_VALOR_SORULSUN =
            StrToChar(q.ValueByParam("VALOR_SORULSUN").AsString(), 'H') == 'E'
        // A non-empty module value decides on its own; an empty one falls back to the global
        // plasiyer setting being 'E'.
        xModKayitPrm.REC_PLASIYER_SORULSUN_MU = if (!q.ValueByParam("PLASIYER_SORULSUN_MU").AsString().isEmpty())
            StrToChar(q.ValueByParam("PLASIYER_SORULSUN_MU").AsString(), 'H') == 'E'
        else
            genelPrm.rec_PLASIYER_UYGULAMASI == ('E')
        xModKayitPrm.REC_STOK_BORC_BELGE_TIPI =
            q.ValueByParam("STOK_BORC_BELGE_TIPI").AsString()
        xModKayitPrm.REC_STOK_ALACAK_BELGE_TIPI =
            q.ValueByParam("STOK_ALACAK_BELGE_TIPI").AsString()
        xModKayitPrm.REC_MODUL_BELGE_TURU_SOR =
            StrToChar(q.ValueByParam("MODUL_BELGE_TURU_SOR").AsString(), 'H') == 'E'
        xModKayitPrm.REC_EKSIK_BELGEDEN_CIKISA_IZINVER =
            StrToChar(q.ValueByParam("EKSIK_BELGEDEN_CIKISA_IZINVER").AsString(), 'H') == 'E'
        xModKayitPrm.REC_STOK_YARDIMCI_MODUL_HESAP_SOR =
            StrToChar(q.ValueByParam("STOK_YARDIMCI_MODUL_HESAP_SOR").AsString(), 'H') == 'E'
        xModKayitPrm.REC_STOK_BORC_HESAP_KODU =
            q.ValueByParam("STOK_BORC_HESAP_KODU").AsString()
        xModKayitPrm.REC_STOK_ALACAK_HESAP_KODU =
            q.ValueByParam("STOK_ALACAK_HESAP_KODU").AsString()
        // An empty value gives the default list of six codes.
        xModKayitPrm.REC_KAYIT_ACIKISLEMLER =
            if (q.ValueByParam("KAYIT_ACIKISLEMLER").AsString().isNotEmpty())
                q.ValueByParam("KAYIT_ACIKISLEMLER").AsString()
            else
                "(C);(M);(S);(B);(K);(G)"
    } catch (e: Exception) {

    } finally {
        q.Close()
    }
}
