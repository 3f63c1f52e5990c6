/*
 * Mutable session holder with public fields; only AppUserID, AppSirket and Versiyon also have
 * setters, so the rest can only be assigned as fields. The getters let Kotlin read lower-camel
 * properties such as appUserID and appSirket over fields spelled with a capital letter.
 * UserSettings and subeSettings start as new objects, so they are never null at construction.
 */
package com.obvatia.bitekmobil;

// Oturum bilgileri (appInfo): Kotlin'den özellik, getX()/setX() ve büyük harfli adla kullanılır.
public class TAppInfo_Block {
    public int AppUserID;
    public int appSube_Kodu;
    public String AppSirket = "";
    public String appUserName = "";
    public String appUserPwd = "";
    public String appUserImei = "";
    public String appSiparisNumarasi = "";
    public String appSiparisSifresi = "";
    public int appID;
    public String Versiyon = "";
    public TUserSettings UserSettings = new TUserSettings();
    public TSubeSettings subeSettings = new TSubeSettings();

    public int getAppUserID() { return AppUserID; }
    public void setAppUserID(int v) { AppUserID = v; }
    public int getAppSube_Kodu() { return appSube_Kodu; }
    public String getAppSirket() { return AppSirket; }
    public void setAppSirket(String v) { AppSirket = v; }
    public String getAppUserName() { return appUserName; }
    public int getAppID() { return appID; }
    public String getVersiyon() { return Versiyon; }
    public void setVersiyon(String v) { Versiyon = v; }
    public TUserSettings getUserSettings() { return UserSettings; }
}
