package com.obvatia.atikerp.Libs

// Fatura/irsaliye belge parametreleri (FAT<belge tipi> grubu), FatBelgeParamOku doldurur
data class TFatParam(
    var Rec_BELGE_TIPI: Int = -1,
    var Rec_OTOMATIK_NUMARA: Boolean = false,
    var Rec_NUMARA_BOY: Int = -1,
    var Rec_ModulSeri: String = "",
    var Rec_FIYAT_YERI: Char = '-',
    var Rec_FIYAT_KODU: Int = -1,
    var Rec_MIKTAR_ONDALIK: Int = -1
)
