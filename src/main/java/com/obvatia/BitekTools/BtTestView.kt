/*
 * Customises an EditText. Construction reads btName, test, test2 and test3 from layout attributes,
 * then Setup sets the styling and attaches focus, text and click listeners. The text watcher keeps
 * the content upper-case as the user types. The focus and click listeners send before and after
 * calls to an optional BtTestViewEventListener, which is set through setBtTestViewEventListener.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import com.obvatia.bitekmobil.BtTestViewEventListener
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.R

class BtTestView : EditText {

    /**
     * test2 is compared against fieldType, and Veri1's value 0 is also test2's default.
     */
    enum class Test2Enum(var fieldType : Int){
        Veri1(0),Veri2(1)
    }

    private var btTestViewListener : BtTestViewEventListener? = null

    var test = 0
    var btName = ""
    var test2 : Int = Test2Enum.Veri1.fieldType
    var test3 : Int = -1
    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs, defStyle)
    }

    /**
     * Errors while reading attributes are ignored, and Setup then uses whatever values were read
     * before the failure.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val a =  context.obtainStyledAttributes(
                attrs, R.styleable.BtTestView, defStyle, 0)

        try
        {
                btName = a.getString(R.styleable.BtTestView_btName) ?: ""
                test = a.getInt(R.styleable.BtTestView_test, 0)
                test2 =  a.getInteger(R.styleable.BtTestView_test2, Test2Enum.Veri1.fieldType)
                test3 = a.getResourceId(R.styleable.BtTestView_test3, -1)
        }
        catch(ex : Exception){

         }
        finally
        {
            a.recycle()
        }

        Setup()
    }

    private fun Setup() {

        // btName becomes the initial text only when test2 matches Veri1. This happens before the
        // watcher is attached, so that text is not upper-cased.
        if(test2 == Test2Enum.Veri1.fieldType)
        {
            setText(btName)
        }

        setBackgroundResource(R.drawable.testview_dizayn)
        setPadding(DpToPx(8f,context),0, DpToPx(8f, context),0)
        setTextColor(Color.WHITE)
        onFocusChangeListener = object : View.OnFocusChangeListener{
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // The before call comes ahead of the background swap and the after call follows
                // it. Both are skipped while no listener is set.
                btTestViewListener?.BtBeforeFocus(hasFocus)
                //focus false ise
                if(hasFocus == false)
                {
                    setBackgroundResource(R.drawable.testview_dizayn)
                }
                else
                {
                    setBackgroundResource(R.drawable.testview_focus_dizayn)
                }
                btTestViewListener?.BtAfterFocus(hasFocus)
            }
        }

        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if(editable != null) {
                    // Empty text is skipped; toUpperCase uses the default locale.
                    if (editable.toString().length > 0) {
                        try {
                            // Without detaching, the watcher's own setText would fire
                            // afterTextChanged again and recurse. finally reattaches it even when
                            // an exception is swallowed.
                            this@BtTestView.removeTextChangedListener(this)
                            // The cursor is saved before the text is replaced and clamped
                            // afterwards. For example, typing "ab" with the cursor at 2 gives "AB"
                            // with the cursor still at 2.
                            val cursor = selectionStart
                            //toUpper
                            setText(editable.toString().toUpperCase())
                            //Selection
                            setSelection(cursor.coerceIn(0, text.length))
                        }
                        catch (ex: Exception) {

                        }
                        finally {
                            this@BtTestView.addTextChangedListener(this)
                        }
                    }
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }
        })


        setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // The two callbacks fire back to back with no work between them.
                btTestViewListener?.BtBeforeClick()
                println(">>Before Click Çalıştı")
                btTestViewListener?.BtAfterClick()
                println(">>After Click Çalıştı")
            }
        })
    }

    //Global Alan
    fun setBtTestViewEventListener(eventListener: BtTestViewEventListener){
        btTestViewListener = eventListener
    }
}
