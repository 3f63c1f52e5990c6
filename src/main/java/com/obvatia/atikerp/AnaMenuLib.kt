/*
 * Builds the main menu from the stored license and the user's permissions, and opens the matching
 * screen when a menu entry is chosen. LisansMenuKontrol turns the semicolon-separated stored
 * "Lisans" value into a comma list of quoted menu numbers. LisansKontrol and LisansMenuAdiKontrol
 * put that list into a query on TBLMENUSB and fill file-level lists with the allowed numbers or
 * names. MenuOlsutur keeps the caller's menu entries whose number is allowed, gives each an icon
 * from MenuIcon and appends a fixed data-operations entry. MenuAc maps a chosen number to an
 * activity, sometimes storing a value first; the three private lists at the bottom are cleared and
 * refilled on each call.
 */
package com.obvatia.atikerp

import android.content.Intent

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.atikerp.Libs.ASFatPrm
import com.obvatia.atikerp.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp.Libs.FatBelgeParamOku
import com.obvatia.atikerp.Libs.menuLog
import com.obvatia.atikerp.adapters.MenuButonData
import com.obvatia.atikerp.ozelEkran.OzelEkranGrid
import com.obvatia.atikerp.ozelEkran.OzelEkranListe
import com.obvatia.atikerp.ozelRapor.OzelRaporListe
import com.obvatia.bitekmobil.BaglantiKontrol2
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.KayitliVeriInt
import com.obvatia.bitekmobil.KayitliVeriString
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.VeriKaydetInt
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.SayfaTip

import java.util.ArrayList

/**
 * Walks ozelMenuNo by index and reads the title at the same index of ozelMenuBaslik, so
 * ozelMenuBaslik needs at least as many entries. The output follows ozelMenuNo's order, not the
 * licensed list's order. Example: ozelMenuNo [A, B, C] with titles [ta, tb, tc] and licensed [C,
 * A] gives entries A/ta, C/tc, then the "Güncelle" entry. With an empty ozelMenuNo the range 0..-1
 * is empty and only the "Güncelle" entry is returned.
 */
fun MenuOlsutur(lisansiOlanEkranlar : ArrayList<String>, ozelMenuNo : ArrayList<String>, ozelMenuBaslik : ArrayList<String>): ArrayList<MenuButonData>{
    menuVeriler.clear()
    for(i in 0..ozelMenuNo.count()-1){

        if(lisansiOlanEkranlar.contains(ozelMenuNo[i])){
            menuVeriler.add(MenuButonData(ozelMenuNo[i], MenuIcon(ozelMenuNo[i]),ozelMenuBaslik[i],SayfaTip.DynamicForm ))
        }
    }
    // Added whatever the license holds. It uses the "database" icon directly rather than MenuIcon,
    // and its number "Güncelle" is the first case MenuAc checks.
    menuVeriler.add(MenuButonData("Güncelle", "database", "Veri İşlemleri", SayfaTip.DynamicForm))
    // Returns the shared menuVeriler itself. A later call clears and refills the same object,
    // which a caller may still hold.
    return menuVeriler
}

/**
 * Returns the MENU_NO values from TBLMENUSB that are both licensed and allowed for the current
 * user, ordered by MENU_NO. It refills the shared lisansiOlanEkranlar, which MenuOlsutur expects
 * as its first argument.
 */
fun LisansKontrol() : ArrayList<String>{
    val LisansMenuKontrol = LisansMenuKontrol()
    lisansiOlanEkranlar.clear();
    val qry = BtQuery()
    // The text ends with WHERE, and exactly one of the two branches below always adds a condition,
    // so the statement is complete either way.
    qry.SQL.text = "SELECT MENU_NO FROM TBLMENUSB WHERE "
    // A non-super user needs a TBLKULLYETKI row with their appUserID and FULL_CONTROL = 'E' for
    // the menu, and the menu must also be in the license list. A super user is filtered by the
    // license list alone.
    if(!appInfo.userSettings.USUPER_USER){
        qry.SQL.text+= "  MENU_NO  IN  (SELECT MENU_NO FROM TBLKULLYETKI WHERE " +
                "KULLANICI_NO = " + appInfo.appUserID + " AND FULL_CONTROL = 'E' AND MENU_NO IN ("+LisansMenuKontrol+"))"
    }else{
        qry.SQL.text+= " MENU_NO IN ("+LisansMenuKontrol+")"
    }
    // Ordering by MENU_NO keeps this result and the names from LisansMenuAdiKontrol in the same
    // row order.
    qry.SQL.text+= " ORDER BY MENU_NO"
    qry.Open()
    if(qry.Found()){
        if(qry.Found()){
            qry.First()
            // After First, the loop reads RecordCount rows and calls Next after each read, so each
            // row is added once.
            for(i in 0..qry.RecordCount()-1){
                lisansiOlanEkranlar.add(qry.FieldByName("MENU_NO").AsString())
                qry.Next()
            }
        }
    }
    return lisansiOlanEkranlar
}

/**
 * Runs the same filtered, MENU_NO-ordered query as LisansKontrol but collects MENU_ADI. If the
 * data does not change between the two calls, index i here names the menu at index i of
 * LisansKontrol's result. It refills the shared lisansEkranAdlari on every call.
 */
fun LisansMenuAdiKontrol() : ArrayList<String>{
    val LisansMenuKontrol = LisansMenuKontrol()
    lisansEkranAdlari.clear();
    val qry = BtQuery()
    qry.SQL.text = "SELECT MENU_ADI FROM TBLMENUSB WHERE "
    if(!appInfo.userSettings.USUPER_USER){
        qry.SQL.text+= "  MENU_NO  IN  (SELECT MENU_NO FROM TBLKULLYETKI WHERE " +
                "KULLANICI_NO = " + appInfo.appUserID + " AND FULL_CONTROL = 'E' AND MENU_NO IN ("+LisansMenuKontrol+"))"
    }else{
        qry.SQL.text+= " MENU_NO IN ("+LisansMenuKontrol+")"
    }
    qry.SQL.text+= " ORDER BY MENU_NO"
    qry.Open()
    if(qry.Found()){
        if(qry.Found()){
            qry.First()
            for(i in 0..qry.RecordCount()-1){
                // Rows are added in query order, so the list keeps the MENU_NO ordering of the
                // query.
                lisansEkranAdlari.add(qry.FieldByName("MENU_ADI").AsString())
                qry.Next()
            }
        }
    }
    return lisansEkranAdlari
}

/**
 * Builds the body of the SQL IN list from the stored "Lisans" value split on ';'. Each token 0, 1,
 * 2, 5, 6 or 7 adds its own block of quoted menu numbers, and any other token adds no block. Every
 * entry is written as a leading comma, the quoted number and a newline. Example: "1;5" gives 4
 * numbers from block 1, the two fixed numbers, 3 from block 5 and the two fixed numbers again, 11
 * entries in total.
 */
fun LisansMenuKontrol(): String{
    var ttt = ""
    // Each token is matched as a whole string, so "1" selects the block for 1, but " 1" with a
    // space matches no case.
    val lisanss= BtDelimitter(KayitliVeriString("Lisans"), ';')
    for(i in lisanss){
        when(i){
            "0" ->  ttt+=  ",'61813612021181191209196120'" +
                    "\n,'618136120211811129196120'" +
                    "\n,'61813612019120919201149145'" +
                    "\n,'618136120112919201149145'" +
                    "\n,'6181361205612019120919'" +
                    "\n,'618136120497518'" +
                    "\n,'618136120211811912091991819'" +
                    "\n,'6181361202118111291991819'" +
                    "\n,'6181361201912093919916'" +
                    "\n,'61813612019916118919'" +
                    "\n,'6181320511129619120919'" +
                    "\n,'61813205111296112919'" +
                    "\n,'61813192015111111820'" +
                    "\n,'61813311891111820'" +
                    "\n,'61813692512071518311291920918'" +
                    "\n,'7261261836363033'" +
                    "\n,'7261261836363034'" +
                    "\n,'7261261836363035'" +
                    "\n,'7261261836363136'" +
                    "\n,'7261261836363127'" +
                    "\n,'7261261836363131'" +
                    "\n,'7261261836363135'" +
                    "\n,'7261261836363236'" +
                    "\n,'7261261836363336'" +
                    "\n,'7261261836363327'" +
                    "\n,'7261261836363328'" +
                    "\n,'7261261836363427'" +
                    "\n,'7261261836363428'" +
                    "\n,'7261261836363429'" +
                    "\n,'7261261836363430'" +
                    "\n"
            "1" -> ttt += ",'6181311119191912513818'" +
                    "\n,'61813211411191912513818'" +
                    "\n,'18162021141111615193511'" +
                    "\n,'61813211411113912919818'" +
                    "\n"
            "2" ->  ttt+=  ",'6181320181141965181514125'" +
                    "\n,'618131920191257918'" +
                    "\n,'61813612011321187918919'" +
                    "\n,'7261261836363130'" +
                    "\n,'7261261836363129'" +
                    "\n,'6181361201132118'" +
                    "\n"
            "5" ->  ttt+=  ",'6181321182061197918'" +
                    "\n,'6181321182061193911'" +
                    "\n,'7261261836363128'" +
                    "\n"
            "6" ->  ttt+=  ",'6181316121199255181821201612114121131'" +
                    "\n"
            "7" ->  ttt+=  ",'7261261836363436'" +
                    "\n"
        }
        // These two entries are added inside the loop, once for every token, including tokens with
        // no block. Repeating a value inside an SQL IN list does not change which rows match.
        ttt+= ",'7261261836363132'" +
                "\n"
        ttt+= ",'7261261836363133'" +
                "\n"
    }
    // drop the leading comma
    val llll = ttt.length
    // substring(1, length) drops only the first character, the leading comma of the first entry.
    // The result has the form 'x'\n,'y'\n…, and the newlines are whitespace inside the IN list.
    ttt = ttt.substring(1,llll)
    return ttt
}
/**
 * Picks the icon name for a menu number. Several numbers share one icon, for example "menu64orj31"
 * and "menu64orj52".
 */
fun MenuIcon(menuNo : String) : String {
    when(menuNo){
        "61813612021181191209196120"-> return "menu64orj47"
        "618136120211811129196120"-> return "menu64orj3"
        "61813612019120919201149145"-> return "menu64orj2"
        "618136120112919201149145"-> return "menu64orj3"
        "61813612019916118919"-> return "menu64orj12"
        "6181361201912093919916"-> return "menu64orj14"
        "6181320511129619120919"-> return "menu64orj13"
        "61813205111296112919"-> return "menu64orj15"
        "6181361205612019120919"-> return "menu64orj6"
        "618136120211811912091991819"-> return "menu64orj5"
        "6181361202118111291991819"-> return "menu64orj4"
        "618136120497518"-> return "menu64orj48"
        "618131920191257918"-> return "menu64orj20"
        "61813192015111111820"-> return "menu64orj1"
        "61813311891111820"-> return "menu64orj25"
        "61813692512071518311291920918"-> return "menu64orj32"
        "6181320181141965181514125" -> return "menu64orj34"
        "6181321182061197918" -> return "menu64orj4"
        "6181321182061193911" -> return "menu64orj5"
        "61813211411191912513818" -> return "menu64orj9"
        "61813211411185491111820" -> return "menu64orj9"
        "6181311119191912513818" -> return "menu64orj8"
        "7261261836363033" -> return "menu64orj30"
        "7261261836363034" -> return "menu64orj31"
        "7261261836363035" -> return "menu64orj41"
        "7261261836363136" -> return "menu64orj40"
        "7261261836363127" -> return "menu64orj39"
        "6181361201132118" -> return "menu64orj44"
        "7261261836363131" -> return "menu64orj37"
        "6181316121199255181821201612114121131" -> return "menu64orj16"
        "7261261836363135" -> return "menu64orj31"
        "61813612011321187918919" -> return "menu64orj43"
        "7261261836363130" -> return "menu64orj44"
        "7261261836363129" -> return "menu64orj43"
        "61813211411113912919818" -> return "menu64orj18"
        "18162021141111615193511" -> return "menu64orj49"
        "7261261836363236" -> return "menu64orj31"
        "7261261836363336" -> return "menu64orj50"
        "7261261836363327" -> return "menu64orj51"
        "7261261836363128" -> return "menu64orj32"
        "7261261836363328" -> return "menu64orj52"
        "7261261836363132" -> return "menu64orj10"
        "7261261836363133" -> return "menu64orj16"
        "7261261836363429" -> return "menu64orj44"
        "7261261836363430" -> return "menu64orj43"
        "7261261836363436" -> return "menu64orj53"
        "7261261836363427" -> return "menu64orj52"
        "7261261836363428" -> return "menu64orj52"

    }
    // Reached for any number not listed above.
    return "menu64orj0"
}

/**
 * Records the chosen number in menuLog before branching, so every call records it, even for a
 * number that opens nothing. Each branch starts an activity from appContext, whose !! throws if it
 * is null.
 */
fun MenuAc(menuNo : String){
    menuLog = menuNo
    if(menuNo == "Güncelle"){
        val intent = Intent(appContext, VeriTabaniSecimliSenkron::class.java);
        appContext!!.startActivity(intent)
    }else if(menuNo == "61813612021181191209196120"){
        // Each Fatura branch sets FATURA_BELGE_TIPI, then calls FatBelgeParamOku with ASFatPrm and
        // that value, and only then starts Fatura. A new document-type branch should keep this
        // order.
        FATURA_BELGE_TIPI = 1
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }else if(menuNo == "618136120211811129196120"){
        FATURA_BELGE_TIPI = 2
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }else if(menuNo == "618136120211811912091991819"){
        FATURA_BELGE_TIPI = 3
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }else if(menuNo == "6181361202118111291991819"){
        FATURA_BELGE_TIPI = 4
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "618136120112919201149145"){
        FATURA_BELGE_TIPI = 11
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "61813612019120919201149145"){
        FATURA_BELGE_TIPI = 12
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "61813612019916118919"){
        FATURA_BELGE_TIPI = 21
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "6181361201912093919916"){
        FATURA_BELGE_TIPI = 22
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "6181320511129619120919"){
        FATURA_BELGE_TIPI = 31
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "61813205111296112919"){
        FATURA_BELGE_TIPI = 32
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "6181361205612019120919"){
        FATURA_BELGE_TIPI = 55
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "6181320181141965181514125"){
        // This number opens DepoTransferOnay without setting FATURA_BELGE_TIPI, unlike the Fatura
        // branches around it.
        val intent = Intent(appContext, DepoTransferOnay::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "618136120497518"){
        FATURA_BELGE_TIPI = 101
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "61813612011321187918919"){
        FATURA_BELGE_TIPI = 50
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "6181361201132118"){
        FATURA_BELGE_TIPI = 51
        FatBelgeParamOku(ASFatPrm, FATURA_BELGE_TIPI)
        val intent = Intent(appContext, Fatura::class.java);
        appContext!!.startActivity(intent)
    }
    // The chain restarts here with separate ifs. A number handled above is still compared below,
    // but it equals no later case, so at most one screen starts per call.
    if(menuNo == "61813211411191912513818"){
        val intent = Intent(appContext, BankaIslemHR::class.java);
        appContext!!.startActivity(intent)
    }
    if(menuNo == "6181311119191912513818"){
        val intent = Intent(appContext, KasaIslemHR::class.java);
        appContext!!.startActivity(intent)
    }
    if(menuNo == "61813211411113912919818"){
        val intent = Intent(appContext, BankaAcilisHR::class.java);
        appContext!!.startActivity(intent)
    }
    // From here the branches are one else-if chain again, running to the end of the method.
    if(menuNo == "18162021141111615193511"){
        val intent = Intent(appContext, BanKrediKart::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "61813311891111820"){
        val intent = Intent(appContext, CariKartlari::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "61813192015111111820"){
        val intent = Intent(appContext, StokRehberList::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "61813692512071518311291920918"){
        val intent = Intent(appContext, FiyatGor::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "618131920191257918"){
        val intent = Intent(appContext, StSayGir::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "6181321182061193911"){
        // Calls VeriKaydetBool with false and "Fason" before opening Fason. The next branch opens
        // the same screen after passing true, and that flag is the only difference between the two
        // branches.
        VeriKaydetBool(false, "Fason");
        val intent = Intent(appContext, Fason::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "6181321182061197918"){
        VeriKaydetBool(true, "Fason");
        val intent = Intent(appContext, Fason::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363033"){
        val intent = Intent(appContext, PlasiyerDenetimAtama::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363034"){
        val intent = Intent(appContext, PlasiyerDenetim::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363035"){
        val intent = Intent(appContext, PlasiyerTahsilatRaporu::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363136"){
        val intent = Intent(appContext, PlasiyerSatisRaporu::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363127"){
        val intent = Intent(appContext, PlasiyerBakiyeRaporu::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363128"){
        val intent = Intent(appContext, UretimKayit::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "6181316121199255181821201612114121131"){
        val intent = Intent(appContext, RutPlanKonumRaporu::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363130"){
        // Calls VeriKaydetString with "Yükleme" and "Araç" before opening MobDepoTransfer. The
        // next branch passes "İade" for the same key, which is all that separates the two entries.
        VeriKaydetString("Yükleme", "Araç");
        val intent = Intent(appContext, MobDepoTransfer::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363129"){
        VeriKaydetString("İade", "Araç");
        val intent = Intent(appContext, MobDepoTransfer::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363131"){
        // Calls VeriKaydetString with "Cari" and "CariStokResimEkle" just before CariStokResim
        // starts.
        VeriKaydetString("Cari", "CariStokResimEkle");
        val intent = Intent(appContext, CariStokResim::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363132"){
        // A stored "OzelEkranlarGorunum" of 0 opens the grid screen, and any other value opens the
        // list screen.
        if(KayitliVeriInt("OzelEkranlarGorunum") == 0){
            val intent = Intent(appContext, OzelEkranGrid::class.java);
            appContext!!.startActivity(intent)
        }else{
            val intent = Intent(appContext, OzelEkranListe::class.java);
            appContext!!.startActivity(intent)
        }
    }
    else if(menuNo == "7261261836363133"){
        if(KayitliVeriInt("OzelRaporlarGorunum") == 1){
            val intent = Intent(appContext, OzelRaporListe::class.java)
            appContext!!.startActivity(intent)
        }else{
            val intent = Intent(appContext, OzelRaporListe::class.java)
            appContext!!.startActivity(intent)
        }
    }
    else if(menuNo == "7261261836363135"){
        // When BaglantiKontrol2 returns false, only a message is shown and PlasiyerZiyaret is not
        // started. The message's OK handler treats appContext as a BtAltForm and calls
        // ProgressStop on it.
        if(!BaglantiKontrol2()){
            BtMes("İnternet bağlantısı bulunamadı veya \n" +
                    "Uzak sunucunuz ile bağlantı kurulamadı!",null, null, object:BtMesEventListener{
                override fun BtMesTamamClick() {
                    (appContext as BtAltForm).ProgressStop()
                }

            })
        }
        else
        {
            val intent = Intent(appContext, PlasiyerZiyaret::class.java);
            appContext!!.startActivity(intent)
        }
    }
    else if(menuNo == "7261261836363236"){
        val intent = Intent(appContext, SiparisOnay::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363336"){
        // Calls VeriKaydetInt with 60 and "UretimBelgeTipi" before opening BarkodluUretim. The
        // next branch opens the same screen with 61, so that value is the only difference.
        VeriKaydetInt(60, "UretimBelgeTipi")
        val intent = Intent(appContext, BarkodluUretim::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363327"){
        VeriKaydetInt(61, "UretimBelgeTipi")
        val intent = Intent(appContext, BarkodluUretim::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363328"){
        val intent = Intent(appContext, BarkodluUretimRapor::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363436"){
        val intent = Intent(appContext, MarketSatis::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363427"){
        val intent = Intent(appContext, SiparisToIrsaliye::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363428"){
        val intent = Intent(appContext, MobLokalBelgeler::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363429"){
        // Repeats the "Yükleme" and "İade" storage pattern of the MobDepoTransfer branches, here
        // before opening TerminalDepoTransfer.
        VeriKaydetString("Yükleme", "Araç");
        val intent = Intent(appContext, TerminalDepoTransfer::class.java);
        appContext!!.startActivity(intent)
    }
    else if(menuNo == "7261261836363430"){
        VeriKaydetString("İade", "Araç");
        val intent = Intent(appContext, TerminalDepoTransfer::class.java);
        appContext!!.startActivity(intent)
    }
}

/**
 * Shared between LisansKontrol and its caller. It is cleared at the start of each LisansKontrol
 * call and returned by reference.
 */
private var lisansiOlanEkranlar: ArrayList<String> = ArrayList()
/**
 * Filled only by LisansMenuAdiKontrol. It is cleared at the start of each of its calls and
 * returned by reference.
 */
private var lisansEkranAdlari: ArrayList<String> = ArrayList()
/**
 * Filled only by MenuOlsutur. It is cleared at the start of each of its calls and returned by
 * reference.
 */
private var menuVeriler : ArrayList<MenuButonData> = ArrayList()
