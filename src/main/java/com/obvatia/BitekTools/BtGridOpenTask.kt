package com.obvatia.BitekTools

// BtGrid.Open's loader thread (OpenTask): runs BtGridOpenRunnable, whose UI steps take this task
class BtGridOpenTask(val outer: BtGrid, data: ArrayList<BtGrid.Table>, redList: ArrayList<Int>?, kayitSinir: Int) : Runnable {
    private val redList = redList ?: arrayListOf()
    override fun run() = BtGridOpenRunnable(this, redList).run()
}
