package com.obvatia.atikerp.ozelEkran

// One field row of TBLOZELKAYIT (built by ozelEkranComQry, read by ozelEkranEdit).
data class OzelEkranComponentBilgi(
    var adi: String = "",
    var baslik: String = "",
    var girisTipi: Int = -1,
    var veriTipi: Int = -1,
    var veriOndalik: String = "",
    var rehberSql: String = "",
    var rehberDonenSaha: String = "",
    var saltOkunur: Boolean = false,
    var bosGecilir: Boolean = false,
    var gorunur: Boolean = false,
    var anahtarMi: Boolean = false
)
