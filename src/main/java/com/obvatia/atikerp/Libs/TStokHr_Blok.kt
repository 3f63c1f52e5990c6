package com.obvatia.atikerp.Libs

// TStokHr_Blok: Stok hareket satırı (Blok ailesi; alanı henüz kullanılmıyor).
class TStokHr_Blok
