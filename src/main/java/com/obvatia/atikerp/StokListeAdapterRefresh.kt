/*
 * Runnable that calls StokAdapter on the owner loader's MobDepoTransfer.
 */
package com.obvatia.atikerp

class StokListeAdapterRefresh(val owner: StokListeLoader) : Runnable {
    override fun run() {
        owner.transfer.StokAdapter()
    }
}
