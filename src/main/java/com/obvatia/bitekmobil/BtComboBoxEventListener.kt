/*
 * Combo box callbacks for enter, exit, data setting and change, all empty by default.
 */
package com.obvatia.bitekmobil

interface BtComboBoxEventListener {

    fun BtExit() {}

    fun BtEnter() {}

    fun BtBeforeSetData() {}

    fun BtAfterSetData() {}

    fun BtAfterChange() {}

}
