package com.obvatia.atikerp.hizliFatura.cari.stok

import android.support.v4.app.Fragment

/** Stock guide page that CariRehber opens in frameCariRehber; the unfinished screen gives it no content yet. */
class StokRehberFragment : Fragment()
