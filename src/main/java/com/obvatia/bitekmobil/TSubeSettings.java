/*
 * Plain holder for two public branch settings, a flag and a count, with no logic or checks.
 */
package com.obvatia.bitekmobil;

// Şube ayarları (appInfo.subeSettings).
public class TSubeSettings {
    public boolean subeliSistem;
    public int appSubeSayisi;
}
