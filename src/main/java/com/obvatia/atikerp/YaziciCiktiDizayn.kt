/*
 * Builds the plain text of a thermal printer receipt for the current invoice screen from layout
 * rows in TBLMOBFISDIZAYNI, read in GENEL_SIRA order for the current FATURA_BELGE_TIPI. Screen
 * values are copied from the activity's BtEdit fields once, at construction, and every later step
 * uses those copies. Rows that carry QRY_TEXT have their placeholders filled by GetFisValue and
 * are run by FisQry. Rows without it are printed either as centred headings or as a label followed
 * by a value that FisDegerAl resolves, sometimes with its own queries. A URETICI_KODU row prints
 * nothing; it stores a SQL template that only {URUNLER} rows later in the order can use.
 */
package com.obvatia.atikerp

import android.app.Activity

import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp.Libs.ASFatPrm
import com.obvatia.atikerp.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp.Libs.GetCariRecID
import com.obvatia.atikerp.Libs.SayiyiYaziyaCevir
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.StringOrtala

import java.math.BigDecimal
import java.text.SimpleDateFormat

/**
 * The activity must contain every BtEdit id read below, because the values are taken from it at
 * construction. When evrakVeBelgeNo is filled, its index 0 replaces the screen's belge number and
 * its index 1 replaces the evrak number, both in SQL templates and in printed values.
 */
class YaziciCiktiDizayn(activity: Activity, cariBakiye: String, mobUID: String, online: Boolean = false, evrakVeBelgeNo: ArrayList<String> = ArrayList<String>()  ) {
    private val online = online
    private val mobUID = mobUID
    private val belgeNo  = activity.findViewById<BtEdit>(R.id.edBelgeNo).BtDataText()
    private val evrakNo  = activity.findViewById<BtEdit>(R.id.edEvrakNo).BtDataText()
    private val evrakNosERİ  = activity.findViewById<BtEdit>(R.id.edEvrakNoSERİ).BtDataText()
    private val cariAdresBaslik = activity.findViewById<BtEdit>(R.id.edCariAdresBaslik).BtDataText()
    private val cariKodu = activity.findViewById<BtEdit>(R.id.edCariAdresKodu).BtDataText()
    private val plasiyerKodu = activity.findViewById<BtEdit>(R.id.edPlasiyerKodu).BtDataText()
    private val plasiyerAdi = activity.findViewById<BtEdit>(R.id.edPlasiyerAdi).BtDataText()
    private val belgeAciklama = activity.findViewById<BtEdit>(R.id.edAciklama).BtDataText()
    private val kdvTutari = activity.findViewById<BtEdit>(R.id.edKdvToplam).BtDataText()
    private val genelToplam = activity.findViewById<BtEdit>(R.id.edGenelToplam).BtDataText()
    private val brutToplam = activity.findViewById<BtEdit>(R.id.edBrutToplam).BtDataText()
    private val adresKodu = activity.findViewById<BtEdit>(R.id.edAdresKodu).BtDataText()
    private val cariBakiye = cariBakiye
    private var yazdirStr = ""
    /**
     * Sets the width used to wrap query rows and to centre headings; satirDuzenle uses its own
     * fixed 42, so changing this value does not change product-line wrapping.
     */
    private var fisKarakterSayisi = 42  //termal yazıcıda yazdırılacak olan karakter sayısıdır.
    /**
     * Set to true by CiktiDizaynOlustur when it meets a URETICI_KODU layout row and never set back
     * to false, so a later call on the same instance still adds manufacturer codes.
     */
    private var ureticiKoduVarMi = false
    private var ureticiKoduSQLText = ""
    //evrakVeBelgeNo: 1-2 farklı beldeno bilgileri eklenmesi için
    private val evrakVeBelgeNo = evrakVeBelgeNo
    /**
     * Resets the output and returns it. The result is an empty string when BaglantiKontrol2
     * reports no connection or the layout query finds no rows, and each row adds one or more
     * newline-terminated lines.
     */
    fun CiktiDizaynOlustur():String {
        yazdirStr = ""
        var query = BtQuery()
        if (BaglantiKontrol2()) {
            query.setBtUseWebServis(true)
            query.getSQL().setText("SELECT * FROM TBLMOBFISDIZAYNI WHERE ISNULL(VALUE_STR,'') <> 'IMAGE' AND BELGE_TIPI = ${FATURA_BELGE_TIPI}  ORDER BY GENEL_SIRA")
            query.Open()
            // Web-service queries finish asynchronously, so this loop blocks the calling thread in
            // 50 ms steps until getServiceCheck reports completion, and reading fields any earlier
            // would see no data.
            while (!query.getServiceCheck()) {
                Thread.sleep(50)
            }
            if (query.Found()) {
                if (query.Found()) {
                    query.First()
                    for (i in 0 until query.RecordCount()) {
                        // A non-empty QRY_TEXT means the value comes from a SQL query; otherwise
                        // VALUE_TEXT is a fixed key or a heading text.
                        if (query!!.FieldByName("QRY_TEXT").AsString().length > 0) {
                            //bu ifadeler sql içindeki filedlardır.
                            //Burada sql ile çekmemiz gereken bilgiler... Örneğin 1234567 sku li ürünün bir listedeki karşılığı vb.
                            val yaz = "xXx" + query.FieldByName("VALUE_TEXT").AsString()
                            println(yaz)
                            if (!query.FieldByName("VALUE_TEXT").AsString().equals("URETICI_KODU")) {
                                // The line is two spaces, the label in VALUE_STR, then the column
                                // named by VALUE_TEXT from the query result, or "-" when the query
                                // returns no row.
                                val s = "  " + query.FieldByName("VALUE_STR").AsString() + FisQry(query.FieldByName("QRY_TEXT").AsString(), query.FieldByName("VALUE_TEXT").AsString())
                                // Lines shorter than the width are kept whole. A line of exactly
                                // 42 characters takes the else branch, prints its 42 characters
                                // and adds no continuation.
                                if (s.length < fisKarakterSayisi)
                                    yazdirStr = yazdirStr + s.substring(0, s.length) + "\n"
                                else {
                                    yazdirStr = yazdirStr + s.substring(0, fisKarakterSayisi) + "\n"
                                    if (s.length > fisKarakterSayisi) {
                                        // Continuation count is (length-1)/width. Worked case: a
                                        // 100-character line prints characters 0–41, then x=0
                                        // gives 42–83 and x=1 gives 84–99, each prefixed by two
                                        // spaces.
                                        for (x in 0 until (s.length - 1) / fisKarakterSayisi) {
                                            yazdirStr = yazdirStr + "  " + s.substring((x + 1) * fisKarakterSayisi, minOf((x + 2) * fisKarakterSayisi, s.length)) + "\n"
                                        }
                                    }
                                }
                            } else {
                                val yaz = "ureticiKoduVarMi " + query.FieldByName("QRY_TEXT").AsString()
                                println(yaz)
                                // The template is kept for the per-product query in FisDegerAl, so
                                // the layout must list this row before the {URUNLER} row for it to
                                // apply.
                                ureticiKoduVarMi = true
                                ureticiKoduSQLText = query.FieldByName("QRY_TEXT").AsString()
                            }
                        } else {
                            //bu ifadeler sabit ifadelerdir. Örneğin tarih saat gibi.
                            if (query.FieldByName("VALUE_STR").AsString().contains("BASLIK")) {
                                // A heading is VALUE_TEXT centred in the width with '-' filler. An
                                // empty VALUE_TEXT yields a separator with no blank line before
                                // it, while a titled heading gets a blank line first.
                                val s = StringOrtala(query.FieldByName("VALUE_TEXT").AsString(), fisKarakterSayisi, '-')
                                if (query.FieldByName("VALUE_TEXT").AsString().length == 0)
                                    yazdirStr = yazdirStr  + s+ "\n"
                                else
                                    yazdirStr = yazdirStr + "\n" + s + "\n"
                            }
                            else
                            {
                                // Fixed rows print two spaces, the label, then FisDegerAl's text,
                                // which usually starts with its own space.
                                yazdirStr = yazdirStr + "  " + query.FieldByName("VALUE_STR").AsString() + FisDegerAl(query.FieldByName("VALUE_TEXT").AsString()) + "\n"
                            }
                        }
                        query.Next()
                    }
                }
            }
        }
        return yazdirStr
    }
    /**
     * Fills the template's placeholders, runs it through the web service and returns column
     * s_fieldValue of the first row, or "-" when no row comes back.
     */
    private fun FisQry(s_fieldName:String,s_fieldValue:String):String
    {
        val query = BtQuery()

        query.setBtUseWebServis(true)
        query.getSQL().setText(GetFisValue(s_fieldName))
        query.Open()
        while (!query.getServiceCheck()){
            Thread.sleep(50)
        }
        if(query.Found()) {
            return query.FieldByName(s_fieldValue).AsString()
        }
        return  "-"
    }
    private fun GetFisValue( rp_str:String):String {

        // BigDecimal(String) throws NumberFormatException on empty or non-numeric text, so both
        // totals must hold plain decimal numbers whenever this runs, even for templates that do
        // not use them.
        var genelToplamBD = java.math.BigDecimal(genelToplam)
        var brutToplamBD = java.math.BigDecimal(brutToplam)
        // HALF_UP to two decimals: 12.345 becomes 12.35 and 12.344 becomes 12.34.
        genelToplamBD = genelToplamBD.setScale(2, BigDecimal.ROUND_HALF_UP);
        brutToplamBD = brutToplamBD.setScale(2, BigDecimal.ROUND_HALF_UP);

        var genelToplamYaz = BtFloatToStrOnd(genelToplamBD.toPlainString())
        var brutToplamYaz = BtFloatToStrOnd(brutToplamBD.toPlainString())


        // Values placed inside quoted SQL literals go through sqlMetin, so a quote in a customer
        // code cannot end the literal early.
        var rpStr = rp_str.replace("{CARI_KODU}", sqlMetin(cariKodu));

        // Index 0 of evrakVeBelgeNo wins over the screen's belge number, and index 1 wins over the
        // evrak number; a list of size 1 overrides only the belge number.
        if(evrakVeBelgeNo.size > 0) {
            rpStr = rpStr.replace("{BELGE_NO}",sqlMetin(evrakVeBelgeNo.get(0)));
            val yaz = "onlinebelgeno2 " + evrakVeBelgeNo.get(0)
            println(yaz)
        }else{
            rpStr = rpStr.replace("{BELGE_NO}",sqlMetin(belgeNo));
        }
            if(evrakVeBelgeNo.size > 1) {
                rpStr = rpStr.replace("{EVRAK_NO}",sqlMetin(evrakVeBelgeNo.get(1)));
            }else{
                rpStr = rpStr.replace("{EVRAK_NO}",sqlMetin(evrakNo));
            }



        // GetFisValue is also called by FisDegerAl with a bare key, so these replacements serve
        // both SQL templates and printed labels. Only the two totals are rounded; KDV and balance
        // are inserted as their screen text.
        rpStr =   rpStr.replace("{CARI_ADRES_BASLIK}",sqlMetin(cariAdresBaslik))
            .replace("{PLASIYER_KODU}",sqlMetin(plasiyerKodu))
            .replace("{KULLANICI_NO}",appInfo.appUserID.toString())
            .replace("{KULLANICI_ADI}",appInfo.appUserName)
            .replace("{SUBE_KODU}",appInfo.appSube_Kodu.toString())
            .replace("{GENEL_TOPLAM}",BasinaEkle(genelToplamYaz + " TL",23,' '))
            .replace("{BRUT_TOPLAM}",BasinaEkle(brutToplamYaz + " TL",23,' '))
            .replace("{BELGE_ACIKLAMA}",sqlMetin(belgeAciklama))
            .replace("{PLASIYER_ADI}",plasiyerAdi)
            .replace("{KDV_TOPLAM}", BasinaEkle(kdvTutari + " TL",23,' '))
            .replace("{CARI_BAKIYE}", BasinaEkle(cariBakiye + " TL",21,' '))

        val yaz = "rpStr2 " + rpStr
        println(yaz) //console log
        return  rpStr
    }
    /**
     * Maps a fixed layout key to its printed text, usually with a leading space. An unknown key is
     * returned unchanged, and {BELGE_ACIKLAMA} is returned with no leading space.
     */
    private fun FisDegerAl(key: String): String {
        var rp = key;
        if(key == "{TARIH}") {
            // SimpleDateFormat truncates the year only for a two-letter pattern, so the
            // three-letter "yyy" prints the full year.
            var formater = SimpleDateFormat("dd-MM-yyy");
            return " " + formater.format(java.util.Calendar.getInstance().time.time);
        }
        else if(key == "{CARI_KODU}") {
            return " " + cariKodu;
        }
        else if(key == "{BELGE_NO}") {
            if(evrakVeBelgeNo.size > 0) {
                val yaz = "onlinebelgeno3 " + evrakVeBelgeNo.get(0)
                println(yaz)
                return " " + evrakVeBelgeNo.get(0);
            }else {
                // Takes characters 3–5 of the belge number, so belgeNo needs at least six
                // characters or substring throws. That piece goes to the stored procedure, and the
                // screen value is kept when the procedure returns no row.
                val belgeNis = belgeNo.substring(3,6)
                var q = BtQuery()
                q.setBtUseWebServis(true)
                q.getSQL().setText("DECLARE @BELGE_NO AYODBKOD='' " +
                        "EXEC PrgProcBtMasBelgeNo " +
                        "'${sqlMetin(belgeNis)}'," +
                        "'','','H','MOB','${BasinaEkle(appInfo.appUserID.toString(),3,'0')}',@BELGE_NO OUTPUT " +
                        "SELECT @BELGE_NO AS BELGE_NO")
                q.Open()
                while (!q.getServiceCheck()){
                    Thread.sleep(50)
                }
                var BelgeNo = belgeNo
                if(q.Found()) {
                    BelgeNo = q.FieldByName("BELGE_NO").AsString()

                }
                return " " + BelgeNo;
            }

        }
        else if(key == "{EVRAK_NO}") {
            if(evrakVeBelgeNo.size > 1) {
                return " " + evrakVeBelgeNo.get(1);
            }else{
                var evrakNo2 = evrakNo
                var evrakNoSeri = evrakNosERİ
                val mkBelgeTip = ASFatPrm.Rec_BELGE_TIPI

                var q=BtQuery()
                q.setBtUseWebServis(true)
                // When a series is set, the number passed to PrgFn_MobEvrakNoOlustur is forced to
                // "1" instead of the screen's evrak number.
                if(evrakNoSeri.length > 0){
                    evrakNo2 = "1"
                }

                q.getSQL().setText("SELECT dbo.PrgFn_MobEvrakNoOlustur('${sqlMetin(evrakNoSeri)}','${sqlMetin(evrakNo2)}','${appInfo.appSube_Kodu}','${mkBelgeTip}') as EvrakNo")
                q.Open()
                while (!q.getServiceCheck()){
                    Thread.sleep(50)
                }
                // Falls back to the screen's evrak number when the function returns no row.
                evrakNo2 = if(q.Found()) q.FieldByName("EvrakNo").AsString() else evrakNo

                return " " + evrakNo2;
            }

        }
        else if(key == "{SAAT}") {
            var formater = SimpleDateFormat("HH:mm:ss");
            return " " + formater.format(java.util.Calendar.getInstance().time.time);
        }
        else if(key == "{ETTN}") {
            // ETTN iki satıra bölünerek yazdırılır
            return " " + mobUID.substring(0,18) + "\n" + " " + BasinaEkle(mobUID.substring(19,36),34,' ');
        }
        else if(key == "{URUNLER}") {
            var beldeNo = belgeNo
            if(evrakVeBelgeNo.size > 0)
                beldeNo = evrakVeBelgeNo.get(0)

            ASFatPrm.Rec_MIKTAR_ONDALIK
            // A zero or negative quantity-decimals setting falls back to 2, so 3.456 prints as
            // 3.46.
            val AksMiktarOndalik =if(ASFatPrm.Rec_MIKTAR_ONDALIK > 0) ASFatPrm.Rec_MIKTAR_ONDALIK else 2
            // Belge types 3, 4, 50 and 51 print code, name, quantity and unit with no prices.
            // Every other type prints the name, "quantity unit X unit price" and the line total.
            if(FATURA_BELGE_TIPI != 3 && FATURA_BELGE_TIPI != 4 && FATURA_BELGE_TIPI != 50 && FATURA_BELGE_TIPI != 51) {

                var yaziciStok = ""
                var q = BtQuery()
                // When offline the query does not go through the web service and is not polled
                // before Found is read.
                q.setBtUseWebServis(online)
                q.getSQL().setText("SELECT STOK_ADI,GCMIK,OLCU_BR,STOK_BF,(STOK_BF*GCMIK) AS TOTAL FROM TBLSTOKHR,TBLSTOKSB WHERE BELGE_NO = '${sqlMetin(beldeNo)}' AND TBLSTOKSB.REC_NO = STOK_KODU_RECID ")
                q.Open()
                if(online){
                    while (!q.getServiceCheck()){
                        Thread.sleep(50)
                    }
                }

                if(q.Found()) {
                    if(q.Found()) {
                        q.First()
                        for (i in 0 until q.RecordCount()) {
                            yaziciStok += satirDuzenle(q.FieldByName("STOK_ADI").AsString())
                            // Quantity uses the quantity-decimals setting while unit price and
                            // TOTAL are rounded HALF_UP to two decimals; TOTAL is computed in SQL
                            // as STOK_BF*GCMIK.
                            yaziciStok += SonunaEkle("  " + BtFloatToStrOnd(java.math.BigDecimal(q.FieldByName("GCMIK").AsFloat()).setScale(AksMiktarOndalik, BigDecimal.ROUND_HALF_UP).toString(),AksMiktarOndalik) + " " + q.FieldByName("OLCU_BR").AsString() + " X " + java.math.BigDecimal(q.FieldByName("STOK_BF").AsString()).setScale(2, BigDecimal.ROUND_HALF_UP).toString(),21,' ')
                            yaziciStok += BasinaEkle( java.math.BigDecimal(q.FieldByName("TOTAL").AsString()).setScale(2, BigDecimal.ROUND_HALF_UP).toString() +" TL",21,' ')
                            yaziciStok +=  "\n --- --- --- --- --- --- --- --- --- --- ---\n "
                            q.Next()
                        }
                    }

                    println("yaziciStok $yaziciStok")
                    // With no matching lines this return is skipped, and the method ends by
                    // returning the key text "{URUNLER}" itself.
                    return yaziciStok

                }
            }
            else {
                var yaziciStok = ""
                var q = BtQuery()
                q.setBtUseWebServis(online)
                q.getSQL().setText("SELECT STOK_ADI,GCMIK,OLCU_BR,STOK_KODU FROM TBLSTOKHR,TBLSTOKSB WHERE BELGE_NO = '${sqlMetin(beldeNo)}' AND TBLSTOKSB.REC_NO = STOK_KODU_RECID ")
                q.Open()
                if(online){
                    while (!q.getServiceCheck()){
                        Thread.sleep(50)
                    }
                }

                if(q.Found()) {
                    if(q.Found()) {
                        q.First()
                        // index stays 0 only for the first product when no manufacturer code
                        // preceded it, so that code is laid out without a leading space. Every
                        // later code, or one after a manufacturer line, gets satirDuzenle's
                        // leading space.
                        var index = 0;
                        for (i in 0..q.RecordCount()-1) {
                            if(ureticiKoduVarMi) {
                                //uretici kodu isteniyor.
                                var query = BtQuery()
                                // The stored template receives this line's STOK_KODU and the
                                // customer code, quote-escaped, and must return a URETICI_KODU
                                // column.
                                query.getSQL().setText(ureticiKoduSQLText.replace("{STOK_KODU}",sqlMetin(q.FieldByName("STOK_KODU").AsString())).replace("{CARI_KODU}",sqlMetin(cariKodu)))
                                query.setBtUseWebServis(true)
                                query.Open()
                                while (!query.getServiceCheck()) {
                                    Thread.sleep(50)
                                }
                                if (query.Found()) {
                                    yaziciStok += query.FieldByName("URETICI_KODU").AsString() + "\n"
                                    yaziciStok += " "
                                    index += 1
                                }
                            }
                            if(index == 0)
                            yaziciStok += satirDuzenle(q.FieldByName("STOK_KODU").AsString(),false)
                            else
                                yaziciStok += satirDuzenle(q.FieldByName("STOK_KODU").AsString())
                            yaziciStok += satirDuzenle(q.FieldByName("STOK_ADI").AsString())
                            yaziciStok += " " + BtFloatToStrOnd(java.math.BigDecimal(q.FieldByName("GCMIK").AsFloat()).setScale(AksMiktarOndalik, BigDecimal.ROUND_HALF_UP).toString(),AksMiktarOndalik) + " "
                            yaziciStok += " " + q.FieldByName("OLCU_BR").AsString()
                            yaziciStok +=  "\n --- --- --- --- --- --- --- --- --- --- ---\n "
                            index += 1
                            q.Next()
                        }
                    }


                    return yaziciStok
                }
            }
        }

        else if(key == "{GENEL_TOPLAM}") {
            return " " + GetFisValue(key);
        }
        else if(key == "{BRUT_TOPLAM}") {
            return " " + GetFisValue(key);
        }
        else if(key == "{PLASIYER_ADI}") {
            return " " + GetFisValue(key);
        }
        else if(key == "{KULLANICI_ADI}") {
            return " " + GetFisValue(key);
        }
        else if(key == "{KDV_TOPLAM}") {
            return " " + GetFisValue(key);
        }
        else if(key == "{CARI_BAKIYE}") {
            return " " + GetFisValue(key);
        }
        else if(key == "{CARI_BAKIYE_YAZI}") {

            var yaziliBakiye = ""
            // Long balance text is split across two lines: characters 0–32 after "Yalnız " and
            // characters 33–65 indented by ten spaces.
            if(SayiyiYaziyaCevir(cariBakiye).length > 33) {// uzun bakiye yazısı iki satıra bölünür
                yaziliBakiye += SonunaEkle(SayiyiYaziyaCevir(cariBakiye), 66, ' ')
            return ("Yalnız " + yaziliBakiye.substring(0,33) + '\n' + "          " + yaziliBakiye.substring(33,66))

            }
            else {

                yaziliBakiye += SonunaEkle(SayiyiYaziyaCevir(cariBakiye), 33, ' ')
    return("Yalnız " + yaziliBakiye.substring(0,33))
            }
        }
        else if(key == "{CARI_ADRES_BASLIK}") {
            return AdresBaslikDon()

        }
        else if(key == "{BELGE_ACIKLAMA}") {
            rp =  belgeAciklama;
        }
        return rp;
    }
    /**
     * Doubles single quotes for use inside SQL string literals: O'Neil becomes O''Neil.
     */
    private fun sqlMetin(s: String): String = s.replace("'", "''")
    /**
     * Lays out text in 42-column rows, each ending in "\n " so the next row starts one space in. A
     * string of 42 characters or fewer is padded to one row, with a leading space plus 41 columns
     * when bosluk is true. Longer text is padded to whole 42-character chunks; a 50-character name
     * gives ((49)/42)+1 = 2 rows.
     */
    private fun satirDuzenle(s: String,bosluk:Boolean=true):String
    {
        var rows = ""
        if(s.length <= 42) {
            if(bosluk)
                rows += " " + SonunaEkle(s, 41, ' ')
            else
                rows += SonunaEkle(s, 42, ' ')

            rows += "\n "
        }else
        {
            var s2 = SonunaEkle(s, (((s.length - 1) / 42) + 1) * 42, ' ')
            for(i in 0 until  (((s.length - 1) / 42) + 1)){
                rows += " " + SonunaEkle(s2.substring(i * 42,(i + 1) * 42),42, ' ') + "\n "
            }
        }

        return rows
    }
    /**
     * Returns the title of the selected customer address, or an empty string when no address code
     * is set or no row matches. Unlike most values it gets no leading space, and the customer is
     * matched through its record id from GetCariRecID.
     */
    private fun AdresBaslikDon(): String {
        var baslik: String = ""
        if (adresKodu.length > 0) {
            val q = SQLQuery("SELECT CARI_ADRES_BASLIK FROM TBLCARIADRESHR WHERE CARI_ADRES_KODU = '${sqlMetin(adresKodu)}' AND CARI_KODU_RECID = ${GetCariRecID(cariKodu)}")
            if (q.Found()) {
                baslik = q.FieldByName("CARI_ADRES_BASLIK").AsString()
            }
        }
        return baslik
    }
}
