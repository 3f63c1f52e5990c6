/*
 * Validates the code typed into the CMBK_KODU field when the field is left, for the
 * cash-transaction screen. It looks the code up in a table chosen by the current operation's
 * module code, and shows the name in CMBK_ISIM. It then calls the EVRAK_NO field's exit handler so
 * the screen's chain of field handlers goes on. Missing records and missing accounting codes show
 * a message, and OK on that message returns focus to CMBK_KODU. Which columns the query returns
 * depends on the integration and sales-rep flags. Later checks test for those columns, not for the
 * flags themselves.
 */
package com.obvatia.atikerp

import com.obvatia.BitekTools.BitekBt
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtLabel
import com.obvatia.atikerp.Libs.genelPrm
import com.obvatia.bitekmobil.BtEditEventListener
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.appInfo

class CmbkKoduEditListener(private val activity: KasaIslemHR) : BtEditEventListener {
    override fun BtExit() {
        // The name is cleared first so that a failed lookup or a rejected code leaves it empty.
        activity.findViewById<BtEdit>(R.id.CMBK_ISIM).SetText("")
        if(activity.findViewById<BtEdit>(R.id.CMBK_KODU).NotIsNull()){
            VeriKaydetString( activity.findViewById<BtEdit>(R.id.CMBK_KODU).BtDataText(), "Carii")
            val query = BtQuery()
            var fieldName = ""

            val kasaPrm = activity.kasaPrm
            // The module code picks the table, the filters and fieldName, which is the column
            // later copied into CMBK_ISIM.
            when(activity.GetIslem().rec_ISLEM_MODUL_KODU){
                'K'->{
                    query.sql.text="SELECT KASA_KODU, KASA_TANIMI"

                    if(activity.muhPrm.rec_MUHASEBE_ENTEGRE_MI)
                        // This column is added only when accounting integration is on.
                        // IfFieldExists("MUHASEBE_KODU") later stands in for that flag, so with
                        // integration off no account check runs.
                        query.sql.Add(", IFNULL(MUHASEBE_KODU, '') AS MUHASEBE_KODU\n")


                    query.sql.Add("FROM TBLKASASB" +
                            " WHERE 1=1" +
                            " AND SUBE_KODU = ${appInfo.appSube_Kodu}"+
                            " AND KASA_KODU = ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).SQLText()}")
                    fieldName="KASA_TANIMI"
                }
                'B'->{
                    query.sql.text="SELECT BANKA_HESAP_ISIM "

                    if(activity.muhPrm.rec_MUHASEBE_ENTEGRE_MI)
                        query.sql.Add(", IFNULL(MUH_HESAP_KODU, '') AS MUH_HESAP_KODU\n")

                    query.sql.Add("FROM TBLBANKASB" +
                            " WHERE 1=1" +
                            " AND IFNULL(HESAP_DURUM,0) = 0" +
                            " AND BANKA_HESAP_KODU = ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).SQLText()}")
                    fieldName="BANKA_HESAP_ISIM"
                }
                'M', 'F'->{
                    query.sql.text="SELECT HESAP_ADI" +
                            " FROM TBLMUHSB" +
                            " WHERE 1=1" +
                            " AND HESAP_KODU = ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).SQLText()}" +
                            " AND HESAP_TURU = 'M'" +
                            " AND IFNULL(MODUL_BAGLANTI, 0) = 0"
                    fieldName="HESAP_ADI"
                }
                'T'->{
                    query.sql.text="SELECT KASA_TANIMI" +
                            " FROM TBLKASASB" +
                            " WHERE 1=1" +
                            " AND SUBE_KODU <> ${appInfo.appSube_Kodu}" +
                            " AND SUBE_KODU IN (SELECT SUBE_KODU FROM TBLSUBELER WHERE ISLETME_NO = 1)" +
                            " /*AND IFNULL(PASIF_KART,0)=0*/" +
                            " AND KASA_KODU = ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).SQLText()}"
                    fieldName="KASA_TANIMI"
                }
                'S'->{
                    query.sql.text="SELECT STOK_ADI" +
                            " FROM TBLSTOKSB" +
                            " WHERE 1=1" +
                            " AND STOK_TIPI<>'X'" +
                            " AND STOK_KODU = ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).SQLText()}"
                    fieldName="STOK_ADI"
                }
                'C' ->{
                    println("girdim")
                    // Any sales-rep code left from a previous customer is cleared before the new
                    // customer is looked up.
                    activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText("")
                    query.sql.text="SELECT CARI_ADI"

                    // The rep column is returned only when the general rep setting is 'E' and the
                    // cash parameters ask for a rep.
                    if(genelPrm.rec_PLASIYER_UYGULAMASI=='E' && kasaPrm.rec_PLASIYER_SORULSUN_MU){
                        query.sql.Add(", IFNULL(CARI_PLASIYER_KODU, '') AS CARI_PLASIYER_KODU")
                    }
                    if(activity.muhPrm.rec_MUHASEBE_ENTEGRE_MI){
                        query.sql.Add(", IFNULL(MUHASEBE_KODU, '') AS MUHASEBE_KODU")
                    }


                    // CARI_TIPI is always selected. Because CARI_ADI comes first, every optional
                    // column above can start with a comma.
                    query.sql.Add(", CARI_TIPI\n")
                    query.sql.Add("FROM TBLCARISB WHERE 1=1" +
                                " AND CARI_KODU = ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).SQLText()}")
                    fieldName="CARI_ADI"

                }
            }
            // If the module code matches no branch, the query text and fieldName stay as they were
            // set above, so Found() and FieldByName decide what follows.
            query.Open()
            if (query.Found()) {
                when(activity.GetIslem().rec_ISLEM_MODUL_KODU){
                    'M', 'F', 'T', 'S'-> {
                        activity.findViewById<BtEdit>(R.id.CMBK_ISIM).SetText(query.FieldByName(fieldName).AsString())
                        activity.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener?.BtExit()
                    }
                    'C' ->{
                        var muhasebeKodu = ""

                        println("muhasebeKodu $muhasebeKodu")
                        // A card without its own account may use the account of its customer type
                        val query1 = BtQuery()
                        // Single quotes in the code are doubled, so the typed text stays inside
                        // the SQL string literal.
                        query1.sql.text = "SELECT CARI_TIPI FROM TBLCARISB WHERE CARI_KODU = '${activity.findViewById<BtEdit>(R.id.CMBK_KODU).BtDataText().replace("'", "''")}'"
                        query1.Open()
                        if(query1.Found()){
                            // query1 is reused: its customer-type result is read into the new SQL
                            // before the reopen replaces it.
                            query1.sql.text = "SELECT MUHASEBE_HESABI,MUHASEBE_HESAP_DETAYLI FROM TBLCARITIP WHERE CARITIPI = '${query1.FieldByName("CARI_TIPI").AsString().replace("'", "''")}'"
                            query1.Open()
                            if(query1.Found()){
                                // The type's account is taken as a fallback only when
                                // MUHASEBE_HESAP_DETAYLI equals "H". Otherwise muhasebeKodu stays
                                // empty.
                                if(query1.FieldByName("MUHASEBE_HESAP_DETAYLI").AsString()=="H"){
                                    muhasebeKodu = query1.FieldByName("MUHASEBE_HESABI").AsString()
                                    println ("muhasebeKodu $muhasebeKodu")
                                }
                            }
                        }
                        query1.Close()

                        // The customer is rejected only when integration returned an empty
                        // MUHASEBE_KODU and the type gave no fallback. Example: MUHASEBE_KODU is
                        // '' and the type has "H" with account 120, so muhasebeKodu is "120" and
                        // the card is accepted.
                        if((query.IfFieldExists("MUHASEBE_KODU") && query.FieldByName("MUHASEBE_KODU").AsString().length == 0) && muhasebeKodu.length == 0){
                            BtMes("Cari Muhasebe Kodu Tanımsız. Kart Kullanımına İzin Verilmeyecek. Lütfen Tanımlayınız.", mListener = object : BtMesEventListener {
                                override fun BtMesTamamClick() {
                                    activity.findViewById<BtEdit>(R.id.CMBK_KODU).Focus()
                                }
                            })

                        }else{
                            activity.findViewById<BtEdit>(R.id.CMBK_ISIM).SetText(query.FieldByName(fieldName).AsString())
                            activity.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener?.BtExit()

                            // The customer's own rep is filled in, and the rep field's exit
                            // handler is run so that field is validated too.
                            if(query.IfFieldExists("CARI_PLASIYER_KODU") && query.FieldByName("CARI_PLASIYER_KODU").AsString().length>0){
                                activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(query.FieldByName("CARI_PLASIYER_KODU").AsString())
                                activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener?.BtExit()
                            }
                        }
                    }
                    'K'->{
                        // KASA_KODU is selected only in the 'K' query. A code equal to the
                        // screen's main cash box is refused, because the transfer needs a
                        // different cash box.
                        if(query.FieldByName("KASA_KODU").AsString()==activity.findViewById<BtEdit>(R.id.KASA_KODU).GetAsString()){
                            BtMes("Farklı Kasa Seçilmeli", mListener = object : BtMesEventListener {
                                override fun BtMesTamamClick() {
                                    activity.findViewById<BtEdit>(R.id.CMBK_KODU).Focus()
                                }
                            })

                        }else if (query.IfFieldExists("MUHASEBE_KODU") && query.FieldByName("MUHASEBE_KODU").AsString().length == 0) {
                            // The message shows the entered code and the found cash-box name, so
                            // the user can tell which card lacks an account.
                            BtMes("Kasa Muhasebe Kodu Tanımsız. Lütfen Tanımlayınız. ( ${activity.findViewById<BtEdit>(R.id.CMBK_KODU).GetAsString()} : ${query.FieldByName(fieldName).AsString()} )", mListener = object : BtMesEventListener {
                                override fun BtMesTamamClick() {
                                    activity.findViewById<BtEdit>(R.id.CMBK_KODU).Focus()
                                }
                            })

                        }else{
                            activity.findViewById<BtEdit>(R.id.CMBK_ISIM).SetText(query.FieldByName(fieldName).AsString())
                            activity.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener?.BtExit()
                        }
                    }
                    'B'-> {
                        // As with the cash box, this check runs only when integration added
                        // MUH_HESAP_KODU to the query.
                        if (query.IfFieldExists("MUH_HESAP_KODU") && query.FieldByName("MUH_HESAP_KODU").AsString().length == 0) {
                            BtMes("Banka Muhasebe Kodu Tanımsız. Lütfen Tanımlayınız.", mListener = object : BtMesEventListener {
                                override fun BtMesTamamClick() {
                                    activity.findViewById<BtEdit>(R.id.CMBK_KODU).Focus()
                                }
                            })

                        }else{
                            activity.findViewById<BtEdit>(R.id.CMBK_ISIM).SetText(query.FieldByName(fieldName).AsString())
                            activity.findViewById<BtEdit>(R.id.EVRAK_NO).btEditEventListener?.BtExit()
                        }
                    }
                }

            } else {
                // The label text of the code field is used in the message, so the wording follows
                // whichever module the field is showing.
                BtMes("${activity.findViewById<BtLabel>(R.id.CMBK_KODU_L).text} Tanımı Bulunamadı", mListener = object : BtMesEventListener {
                    override fun BtMesTamamClick() {
                        activity.findViewById<BtEdit>(R.id.CMBK_KODU).Focus()
                    }
                })
            }
            query.Close()

            // This runs whether or not the lookup succeeded. A visible rep field with a rep in the
            // user settings gets that rep, which replaces any customer rep set above, and the
            // field is locked.
            if (activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).btVisible && appInfo.userSettings.rec_PLASIYER_KODU.length > 0) {
                activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).SetText(appInfo.userSettings.rec_PLASIYER_KODU)
                activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).btEnable = false
                // Super users keep the rep search button and can still pick a rep that way.
                if (!appInfo.userSettings.USUPER_USER) {
                    activity.findViewById<BitekBt>(R.id.BtnPlasiyerRehber).btEnabled = false
                }
                activity.findViewById<BtEdit>(R.id.PLASIYER_KODU).btEditEventListener?.BtExit()
            }
        }
    }
}
