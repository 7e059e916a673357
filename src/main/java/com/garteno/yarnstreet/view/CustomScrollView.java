package com.garteno.yarnstreet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import me.maxwin.view.MeMultiColumnXListView;

/**
 * Two-column list that reports every change of its scroll position and, on finger-up, the gesture's
 * start and end points (the home feed keeps its option bar sticky with the first and switches
 * options with the second).
 */
public class CustomScrollView extends MeMultiColumnXListView {

    private OnScrollListener onScrollListener;
    private float startX;
    private float startY;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            //手指按下时记录点击的坐标
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                break;
            //手指抬起时，将开始的坐标和抬起的坐标交给监听器
            case MotionEvent.ACTION_UP:
                if (null != onScrollListener) {
                    onScrollListener.onFling(startX, startY, ev.getX(), ev.getY());
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Lists call this on every scroll of their items too, flings included.
        if (null != onScrollListener) {
            onScrollListener.onScroll();
        }
    }

    public interface OnScrollListener {
        void onScroll();

        void onFling(float startX, float startY, float endX, float endY);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }
}
