package com.obvatia.BitekTools

/**
 * A package-wide mutable flag; it is a plain var with no synchronization between threads.
 */
var barkodOkudum :Boolean = false
