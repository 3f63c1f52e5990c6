/*
 * Each property reads or writes the matching BtQuery or Field member directly and keeps no state
 * of its own, so old-style names such as BtUseWebServis or Field.AsString work as properties.
 */
package com.obvatia.bitekmobil

// Capitalised/property-form aliases of BtQuery members, kept out of BtQuery.kt to avoid JVM name clashes
var BtQuery.SqlText.Text: String get() = text; set(v) { text = v }
val BtQuery.ServiceCheck get() = serviceCheck
var BtQuery.BtUseWebServis get() = btUseWebServis; set(v) { btUseWebServis = v }
/**
 * The setter of isBtUseWebServis would be named setBtUseWebServis, a name already taken by
 * BtUseWebServis.
 */
@set:JvmName("setIsBtUseWebServis") var BtQuery.isBtUseWebServis get() = btUseWebServis; set(v) { btUseWebServis = v }
var BtQuery.CenterServiceDB get() = centerServiceDB; set(v) { centerServiceDB = v }
val BtQuery.ErrorCode get() = errorCode
val BtQuery.CompressData get() = compressData
val BtQuery.TotalMB get() = totalMB
val BtQuery.WebServiceTime get() = webServiceTime
val BtQuery.CompressSchema get() = compressSchema
val BtQuery.fieldCount get() = getFieldCount()
var BtQuery.Field.AsString get() = AsString(); set(v) = setAsString(v)
var BtQuery.Field.AsInteger get() = AsInteger(); set(v) = setAsInteger(v)
var BtQuery.Field.AsFloat get() = AsFloat(); set(v) = setAsFloat(v)
/**
 * asString and AsString would both map to getAsString and setAsString, hence the 2 suffix.
 */
@get:JvmName("getAsString2") @set:JvmName("setAsString2") var BtQuery.Field.asString get() = AsString(); set(v) = setAsString(v)
@get:JvmName("getAsFloat2") @set:JvmName("setAsFloat2") var BtQuery.Field.asFloat get() = AsFloat(); set(v) = setAsFloat(v)
