/*
 * Background counterpart of FabMenuListRunnable. It changes fabCRMM, then fabCRMF, then the
 * new-record button, 100 ms apart, and always changes all three.
 */
package com.obvatia.atikerp.crm

class FabMenuShowRunnable(aCrm: CRM, aShow: Int): Runnable //aShow: a View visibility constant
{
    var crm = aCrm
    var visibility = aShow

    override fun run()
    {
        crm.runOnUiThread(ShowCrmMButtonRunnable(this))
        Thread.sleep(100)
        crm.runOnUiThread(ShowCrmFButtonRunnable(this))
        Thread.sleep(100)
        crm.runOnUiThread(ShowYeniKayitButtonRunnable(this))

    }
}
