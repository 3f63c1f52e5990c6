/*
 * Holds shared mutable values in one object for the whole process.
 */
package com.obvatia.atikerp

object  SiparisToIrsaliyeLib {
    public var belgeNoDegisim =false
    public var stokDegisim = false
    public var belgeNo ="";
    public var evrakNo = ""
    public var tarih ="";
    public var seciliStokIndex =-1;
}
