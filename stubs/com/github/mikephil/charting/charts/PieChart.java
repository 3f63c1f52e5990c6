// Stand-in for MPAndroidChart's PieChart (library not served): a View that keeps the pie data and settings it is given.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    private boolean mRotationEnabled = true, mDrawHole = true;
    private float mHoleRadius = 50f;
    private CharSequence mCenterText = "";
    protected boolean mDrawEntryLabels = true, mUsePercentValues, mDrawCenterText = true;
    /**
     * These colours start at 0 (transparent), while the library starts labels and hole white and
     * centre text black.
     */
    protected int mTransparentCircleAlpha = 100, mEntryLabelColor, mHoleColor, mCenterTextColor;
    protected float mEntryLabelTextSize = 13f, mCenterTextSize = 12f;

    public PieChart(Context context) { super(context); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public PieChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public boolean isRotationEnabled() { return mRotationEnabled; }
    public void setRotationEnabled(boolean enabled) { mRotationEnabled = enabled; }
    public boolean isDrawHoleEnabled() { return mDrawHole; }
    public void setDrawHoleEnabled(boolean enabled) { mDrawHole = enabled; }
    public float getHoleRadius() { return mHoleRadius; }
    public void setHoleRadius(float percent) { mHoleRadius = percent; }
    public CharSequence getCenterText() { return mCenterText; }
    public void setCenterText(CharSequence text) { mCenterText = text == null ? "" : text; }
    public void setTransparentCircleAlpha(int alpha) { mTransparentCircleAlpha = alpha; }
    public void setDrawEntryLabels(boolean enabled) { mDrawEntryLabels = enabled; }
    /**
     * Kept as given; the library converts this and the centre-text size from dp to pixels.
     */
    public void setEntryLabelTextSize(float size) { mEntryLabelTextSize = size; }
    public void setEntryLabelColor(int color) { mEntryLabelColor = color; }
    public void setUsePercentValues(boolean enabled) { mUsePercentValues = enabled; }
    public void setHoleColor(int color) { mHoleColor = color; }
    public void setCenterTextSize(float size) { mCenterTextSize = size; }
    public void setCenterTextColor(int color) { mCenterTextColor = color; }
    public void setDrawCenterText(boolean enabled) { mDrawCenterText = enabled; }
}
