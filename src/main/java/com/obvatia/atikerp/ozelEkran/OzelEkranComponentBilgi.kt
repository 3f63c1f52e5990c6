package com.obvatia.atikerp.ozelEkran

// One field row of TBLOZELKAYIT (built by ozelEkranComQry, read by ozelEkranEdit).
class OzelEkranComponentBilgi {
    var adi = ""
    var baslik = ""
    var girisTipi = 0
    var veriTipi = 0
    var veriOndalik = ""
    var rehberSql = ""
    var rehberDonenSaha = ""
    var saltOkunur = false
    var bosGecilir = false
    var gorunur = false
    var anahtarMi = false
}
