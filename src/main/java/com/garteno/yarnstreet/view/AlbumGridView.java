/*
 * A GridView that reports whether it is in the middle of measuring: the flag is set at the start
 * of each onMeasure and cleared at the start of onLayout. An adapter can read isOnMeasure from
 * getView to tell views built only for measuring apart from real ones.
 */
package com.garteno.yarnstreet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 相册网格，测量中时 isOnMeasure 为 true，adapter 据此跳过绑定
 */
public class AlbumGridView extends GridView {

    private boolean onMeasure;

    public AlbumGridView(Context context) {
        super(context);
    }

    public AlbumGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isOnMeasure() {
        return onMeasure;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set before super so any getView called while measuring sees true; several measures
        // before a layout keep it true.
        onMeasure = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cleared before super so views made during layout are treated as real ones.
        onMeasure = false;
        super.onLayout(changed, l, t, r, b);
    }
}
