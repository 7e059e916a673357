/*
 * Extends a multi-column list view so that it reports drag progress and finished gestures to one
 * listener, while scrolling stays with the base class. Every event passes through onTouching
 * before normal dispatch. DOWN records the start in view-local coordinates, MOVE reports the
 * raw-screen delta since the previous event, and UP hands the start and end points to the
 * listener. prevX and prevY are updated after each event, so the deltas chain from one event to
 * the next.
 */
package com.garteno.yarnstreet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import me.maxwin.view.MeMultiColumnXListView;

public class NestedListView extends MeMultiColumnXListView {

    private OnListViewTouchMoveListener onListViewTouchMoveListener;
    private float prevX;
    private float prevY;
    /**
     * Local gesture start, set only on ACTION_DOWN. It is paired with the local up position,
     * unlike the raw-screen prev values.
     */
    private float startX;
    private float startY;


    public NestedListView(Context context) {
        super(context);
    }

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tracking result is ignored, so scrolling and item clicks in the base class are
        // unaffected.
        this.onTouching(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Always returns false. Being public, it can also be fed events by other code, and that shares
     * the same prev and start state.
     */
    public boolean onTouching(MotionEvent event) {
        switch (event.getAction()) {
            //手指按下时记录点击的坐标
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is measured against the previous event's raw point. For example, raw Y
                // going from 800 to 780 reports deltaY -20.
                float deltaX = event.getRawX() - prevX;
                float deltaY = event.getRawY() - prevY;
                if (null != onListViewTouchMoveListener) {
                    onListViewTouchMoveListener.onListViewTouchMoving(deltaX, deltaY);
                }
                break;
            //手指抬起时，将开始的坐标和抬起的坐标交给监听器
            case MotionEvent.ACTION_UP:
                if (null != onListViewTouchMoveListener) {
                    // Start and end both come from getX and getY, in the view's own coordinates.
                    // For example, a down at (50, 600) and an up at (52, 200) show the listener a
                    // 400-pixel upward swipe.
                    onListViewTouchMoveListener.onListViewTouchMoved(startX, startY,
                            event.getX(), event.getY());
                }
                break;
        }
        // This also runs after UP. The stale value is harmless because the next gesture's DOWN
        // overwrites it before any MOVE reads it.
        prevX = event.getRawX();
        prevY = event.getRawY();
        return false;
    }

    public interface OnListViewTouchMoveListener {
        void onListViewTouchMoved(float startX, float startY, float endX, float endY);

        void onListViewTouchMoving(float deltaX, float deltaY);
    }

    public void setOnListViewTouchMoveListener(OnListViewTouchMoveListener onListViewTouchMoveListener) {
        this.onListViewTouchMoveListener = onListViewTouchMoveListener;
    }
}
