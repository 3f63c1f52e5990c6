/*
 * Holds a names and a codes string, each empty by default.
 */
package com.obvatia.atikerp.adapters

data class MenuInfo(var names: String = "", var codes: String = "")
