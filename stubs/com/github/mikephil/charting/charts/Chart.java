// Stand-in for MPAndroidChart's Chart base (library not served): a View that keeps the data, description and legend it is given.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected boolean mHighLightPerTapEnabled = true;
    protected boolean mTouchEnabled = true;
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private float mDragDecelerationFrictionCoef = 0.9f;

    public Chart(Context context) { super(context); }
    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }
    public Chart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public T getData() { return mData; }
    public void setData(T data) { mData = data; invalidate(); }
    public void clear() { mData = null; invalidate(); }
    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public float getDragDecelerationFrictionCoef() { return mDragDecelerationFrictionCoef; }
    /**
     * Stored unchecked here; the library clamps a value below 0 to 0 and a value of 1 or more to
     * 0.999.
     */
    public void setDragDecelerationFrictionCoef(float coef) { mDragDecelerationFrictionCoef = coef; }
    /**
     * Redraws once; the library animates over these durations.
     */
    public void animateXY(int durationMillisX, int durationMillisY) { invalidate(); }
}
