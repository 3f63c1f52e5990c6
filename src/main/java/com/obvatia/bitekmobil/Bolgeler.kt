/*
 * Seven regions numbered 1 to 7, each carrying the list of provinces that belong to it. Across all
 * regions the lists hold 81 entries: 8, 8, 11, 18, 13, 14 and 9 in declaration order.
 */
package com.obvatia.bitekmobil

/**
 * ilListe is a mutable ArrayList owned by the enum constant, so any change to it is seen by every
 * caller that reads that region.
 */
enum class Bolgeler(val fieldType: Int, val ilListe: ArrayList<Iller>) {
     Akdeniz(1,arrayListOf( Iller.Burdur,Iller.Isparta,Iller.Antalya,Iller.Mersin,Iller.Adana,Iller.Osmaniye,Iller.Hatay,Iller.Kahramanmaras)),
     Ege(2,arrayListOf(  Iller.Izmir,Iller.Manisa,Iller.Aydin,Iller.Mugla,Iller.Denizli,Iller.Usak,Iller.Kutahya, Iller.Afyon)),
     Marmara(3, arrayListOf( Iller.Edirne,Iller.Kirklareli,Iller.Tekirdag,Iller.Istanbul,Iller.Kocaeli,Iller.Yalova,Iller.Sakarya,Iller.Bilecik,Iller.Bursa,Iller.Balikesir,Iller.Canakkale)),
     Karadeniz(4,arrayListOf(  Iller.Duzce,Iller.Bolu,Iller.Zonguldak,Iller.Karabuk,Iller.Bartin,Iller.Kastamonu,Iller.Sinop,Iller.Corum,Iller.Samsun,Iller.Amasya,Iller.Ordu,Iller.Tokat,Iller.Giresun,Iller.Gumushane,Iller.Trabzon,Iller.Bayburt,Iller.Rize,Iller.Artvin)),
     IcAnadolu(5,arrayListOf( Iller.Eskisehir,Iller.Ankara,Iller.Cankiri,Iller.Kirikkale,Iller.Kirsehir,Iller.Konya,Iller.Aksaray,Iller.Nevsehir,Iller.Karaman,Iller.Nigde,Iller.Kayseri,Iller.Yozgat,Iller.Sivas)),
     DoguAnadolu(6,arrayListOf( Iller.Malatya,Iller.Elazig,Iller.Tunceli,Iller.Erzincan,Iller.Bingol,Iller.Erzurum,Iller.Mus,Iller.Bitlis,Iller.Van,Iller.Hakkari,Iller.Agri,Iller.Igdir, Iller.Kars,Iller.Ardahan)),
     GuneyDoguAnadolu(7,arrayListOf( Iller.Kilis, Iller.Gaziantep, Iller.Sanliurfa, Iller.Adiyaman, Iller.Diyarbakir, Iller.Mardin, Iller.Batman, Iller.Siirt, Iller.Sirnak ))
}
