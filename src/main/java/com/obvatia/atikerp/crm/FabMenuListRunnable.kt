/*
 * Must run on a background thread because it sleeps between steps. It changes the floating-menu
 * buttons one at a time through runOnUiThread, 100 ms apart.
 */
package com.obvatia.atikerp.crm

class FabMenuListRunnable(aCrm: CRM, aShow: Int): Runnable //aShow: a View visibility constant
{
    var crm = aCrm
    var visibility = aShow

    override fun run()
    {
        crm.runOnUiThread(ListYeniKayitButtonRunnable(this))
        Thread.sleep(100)
        crm.runOnUiThread(ListCrmFButtonRunnable(this))
        // The fabCRMM button is changed only for lists 0 and 1.
        if ((crm.activeList == 0) || (crm.activeList == 1))
        {
            Thread.sleep(100)
            crm.runOnUiThread(ListCrmMButtonRunnable(this))
        }

    }
}
