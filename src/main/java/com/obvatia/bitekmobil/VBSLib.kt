/*
 * Loads script rows through ParamGenelAyar and attaches them, by reflection, to the form and to
 * the child components of formLayout, so any class with the right getter names takes part. Callers
 * set form, formLayout and formAdi or modul. They then call init to clear old scripts and register
 * named components with interpreter, and then Open to append the rows. Open blocks its thread
 * until the query's web service answers.
 */
package com.obvatia.bitekmobil

import android.support.constraint.ConstraintLayout
import com.obvatia.BitekTools.BtAltForm

// Formun betiklerini (ATBLPROGPRMS, MODUL = modul) okuyup form ve formLayout altındaki Bt bileşenlerine bağlar.
// Satır: PARAM = "BileşenAdı.Olay" (form için "Olay"), VALUE_TEXT = betik, VALUE_STR = menü başlığı, VALUE_FLT = dil.
class VBSLib {
    /**
     * The JVM accessors are renamed so the explicit setForm, setFormLayout, setFormAdi, getFormAdi
     * and setModul methods below can keep those names without a signature clash.
     */
    @set:JvmName("setForm0") var form: BtAltForm? = null
    @set:JvmName("setFormLayout0") var formLayout: ConstraintLayout? = null
    @get:JvmName("getFormAdi0") @set:JvmName("setFormAdi0") var formAdi = ""
    @set:JvmName("setModul0") var modul = ""

    fun setForm(f: BtAltForm?) { form = f }
    fun setFormLayout(l: ConstraintLayout?) { formLayout = l }
    fun setFormAdi(s: String) { formAdi = s }
    fun getFormAdi() = formAdi
    fun setModul(s: String) { modul = s }

    // Bileşenlerin vbs, vbsEvent, vbsScript (BitekBt'de vbsBaslik, vbsDil) alanları.
    private fun liste(b: Any, ad: String) = b.javaClass.methods.firstOrNull { it.name == ad && it.parameterTypes.isEmpty() }?.invoke(b) as MutableList<Any?>?
    private fun btAdi(b: Any) = b.javaClass.getMethod("getBtName").invoke(b) as String
    /**
     * The form comes first and is kept whenever it is not null; a child from getChildsForm counts
     * only if reflection finds a no-argument getVbsScript on it.
     */
    private fun bilesenler(): List<Any> = listOfNotNull<Any>(form) + getChildsForm(formLayout).filter { liste(it, "getVbsScript") != null }

    // Önceki betikleri siler; form ve adı olan bileşenler betiklerde adlarıyla kullanılabilir.
    fun init() {
        for (b in bilesenler()) {
            b.javaClass.getMethod("setVbs", Boolean::class.javaPrimitiveType).invoke(b, false)
            // A component lacking one of these getters is skipped for that list only, since liste
            // returns null for it.
            for (l in listOf("getVbsEvent", "getVbsScript", "getVbsBaslik", "getVbsDil")) liste(b, l)?.clear()
            if (btAdi(b).isNotEmpty()) interpreter.set(btAdi(b), b)
        }
        // This is registered after the loop, so a component whose getBtName is "form" is replaced
        // by the form under that key.
        interpreter.set("form", form)
    }

    fun Open() {
        val q = BtQuery()
        q.btUseWebServis = true
        // With modul empty the key is built from formAdi, e.g. formAdi "Stok" reads "VBS_Stok".
        ParamGenelAyar(q, if (modul.isEmpty()) "VBS_$formAdi" else modul)
        while (!q.serviceCheck) Thread.sleep(50)
        if (!q.Found()) return
        val liste = bilesenler()
        q.First()
        for (i in 0 until q.RecordCount()) {
            val param = q.FieldByName("PARAM").AsString()
            val ad = if (param.contains('.')) XeKadar(param, ".") else ""
            // A dotless PARAM, or one whose name part equals formAdi, targets the form. Otherwise
            // the first listed component whose getBtName equals the name is used, and a row with
            // no match is skipped.
            val b = if (ad.isEmpty() || ad == formAdi) form else liste.firstOrNull { btAdi(it) == ad }
            if (b != null) {
                b.javaClass.getMethod("setVbs", Boolean::class.javaPrimitiveType).invoke(b, true)
                // The four lists grow together, so one index pairs event, script, caption and
                // language when all four getters exist. Open never clears them, so calling it
                // twice without init appends every row again.
                liste(b, "getVbsEvent")?.add(XdenSonra(param, "."))
                liste(b, "getVbsScript")?.add(q.FieldByName("VALUE_TEXT").AsString())
                liste(b, "getVbsBaslik")?.add(q.FieldByName("VALUE_STR").AsString())
                liste(b, "getVbsDil")?.add(q.FieldByName("VALUE_FLT").AsInteger())
            }
            q.Next()
        }
    }
}
