/*
 * Runs the SQL text typed into the form and shows each statement's result in its own grid, with a
 * label above it. The button handler splits the text on ';' and builds one label and grid per
 * statement. A background thread then launches one coroutine per grid; each opens its grid, polls
 * until the grid is ready and shows any error. A synchronized list collects the finished
 * coroutines so the progress indicator stops only after all grids are done. The web-service
 * checkbox also controls whether the center-service checkbox can be used, and the last text run is
 * kept in sonSorgu so it can be recalled.
 */
package com.obvatia.atikerp

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtLabel
import com.obvatia.bitekmobil.BtCheckEventListener
import com.obvatia.bitekmobil.BtDelimitter
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.ExceptYakala
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.sonSorgu

import kotlinx.android.synthetic.main.activity_sql_islemleri.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Collections

class SQLIslemleri : BtAltForm() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_islemleri)
        Thread.setDefaultUncaughtExceptionHandler(ExceptYakala(formAdi = "SQL Islemleri"))
        setCl(this.clSQLIslemleri)
        title = "SQL İşlemleri"

        // Unchecking the web service clears and disables the center-service option, so the center
        // database can only be chosen together with the web service.
        WebServis.setBtCheckEventListener(object : BtCheckEventListener {
            override fun BtCheckChange(checked: Boolean) {
                if (!checked) {
                    CenterServis.setSelect(false)
                }
                CenterServis.isEnabled = checked
            }
        })

        BtnSQL.setOnClickListener {
            // Empty input does nothing. Otherwise the text is saved first, so BtnSonSorgu can
            // reload it even if a statement fails.
            if (SQL.NotIsNull()) {
                sonSorgu = SQL.GetAsString()
                val lblList: ArrayList<BtLabel> = ArrayList<BtLabel>()
                val grdList: ArrayList<BtGrid> = ArrayList<BtGrid>()
                // Views from the previous run are removed before the new ones are added.
                llSQLIslemleri.removeAllViews()
                // Each ';'-separated statement gets its own label and grid
                for (cmd: String in SQL.GetAsString().BtDelimitter(';')) {
                    val lbl = BtLabel(this)
                    lbl.setTextColor(Color.BLACK)
                    lbl.gravity = Gravity.RIGHT
                    llSQLIslemleri.addView(lbl)
                    val grd = BtGrid(this)
                    grd.btRun = true
                    grd.grdProgress = false
                    llSQLIslemleri.addView(grd)
                    lbl.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // Zero height with weight 1 makes the grids share the remaining height
                    // equally, so three statements get a third each.
                    grd.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0f.DpToPx(), 1f
                    )
                    lblList.add(lbl)
                    grdList.add(grd)
                    // Each grid is paired with the label placed directly above it.
                    grd.lblKayitAdet = lbl
                    // Drop a leading line break left over from the split
                    grd.btSQL.text = if (cmd.get(0) == '\n') {
                        cmd.GetString(1, cmd.length - 1)
                    } else {
                        cmd
                    }
                    // Each grid copies the checkbox states when it is built, so changing them
                    // afterwards does not affect a run that has already started.
                    grd.btUseWebServis = WebServis.isChecked
                    grd.centerServiceDB = CenterServis.isChecked
                }
                ProgressStart("Lütfen Bekleyiniz...")
                Thread(Runnable {
                    runBlocking {
                        // The list is synchronized because every coroutine adds itself to it from
                        // whatever thread it runs on.
                        val corList = Collections.synchronizedList(ArrayList<CoroutineScope>())
                        for (grid in grdList) {
                            try {
                                GlobalScope.launch {
                                    try {
                                    grid.Open()
                                    // The coroutine polls gridHazir every 50 ms and only then
                                    // looks at the result fields.
                                    while (!grid.gridHazir) {
                                        delay(50)
                                    }
                                    // With the web service, an errorCode other than "0" means
                                    // failure; in local mode, any non-empty localDBError text
                                    // does.
                                    if (WebServis.isChecked) {
                                        if (grid.fqr.errorCode != "0") {
                                            BtMes(grid.fqr.errorMessage)
                                        }
                                    } else {
                                        if (grid.fqr.localDBError.isNotEmpty()) {
                                            BtMes(grid.fqr.localDBError)
                                        }
                                    }
                                    } catch (e: Exception) {
                                        BtMes("Hata", e.message.toString())
                                    } finally {
                                        // Adding in finally makes a grid that throws still count
                                        // as finished, so the wait below can end.
                                        corList.add(this)
                                    }
                                }
                            } catch (e: Exception) {
                                BtMes("Hata", e.message.toString())
                            }
                        }
                        // Wait until every query has finished before hiding the progress
                        while (corList.size != grdList.size) {
                            delay(50)
                        }
                        while (corList.find { it.isActive } != null) {
                            delay(50)
                        }
                        ProgressStop()
                    }
                }).start()
                // This is called right after the thread starts and does not wait for the queries
                // to finish.
                PnlSQLIslemleri.Close()
            }
        }
        BtnSonSorgu.setOnClickListener {
            // The text is restored only if a query has been run before.
            if (sonSorgu.isNotEmpty()) {
                SQL.SetText(sonSorgu)
            }
        }
    }
}
