/*
 * Holds user settings as public fields with getters; only Rec_PLASIYER_KODU has a setter and
 * starts as an empty string instead of null, while the others start at false or zero.
 */
package com.obvatia.bitekmobil;

// Kullanıcı ayarları (appInfo.userSettings): özellik, getX()/setX() ve büyük harfli adla kullanılır.
public class TUserSettings {
    public String Rec_PLASIYER_KODU = "";
    public int Rec_GRUP_KODU;
    public boolean USUPER_USER;
    public boolean onlineAktarimVarmi;

    /**
     * Kotlin sees this getter and setter pair as the property rec_PLASIYER_KODU, with the first
     * letter lowered.
     */
    public String getRec_PLASIYER_KODU() { return Rec_PLASIYER_KODU; }
    public void setRec_PLASIYER_KODU(String v) { Rec_PLASIYER_KODU = v; }
    public int getRec_GRUP_KODU() { return Rec_GRUP_KODU; }
    public boolean getUSUPER_USER() { return USUPER_USER; }
    public boolean getOnlineAktarimVarmi() { return onlineAktarimVarmi; }
}
