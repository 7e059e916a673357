/*
 * A RelativeLayout that reports finger drag distances to an optional listener and never consumes a
 * touch itself. dispatchTouchEvent runs every event through onTouchEvent first. That method turns
 * each MOVE into a screen-space delta from the previous event and then stores the current
 * position. The event then continues through normal dispatch.
 */
package com.garteno.yarnstreet.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class NestListScrollView extends RelativeLayout {

    /**
     * Stays null until setOnLayoutTouchMoveListener is called; move events are still tracked
     * without it.
     */
    private OnLayoutTouchMoveListener onLayoutTouchMoveListener;
    /**
     * Raw screen position of the last event seen. Every action, DOWN included, updates it, so the
     * first MOVE of a gesture measures from the down point.
     */
    private float prevX;
    private float prevY;

    public NestListScrollView(Context context) {
        super(context);
    }

    public NestListScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestListScrollView(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NestListScrollView(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Calling onTouchEvent directly here lets this view see every event, including those a
        // child goes on to consume. Its false result is ignored.
        this.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates keep the deltas in screen space. For example, a previous raw
                // point of (100, 400) and a current one of (100, 370) give deltaY -30, an upward
                // drag.
                float deltaX = event.getRawX() - prevX;
                float deltaY = event.getRawY() - prevY;
                if (null != onLayoutTouchMoveListener) {
                    onLayoutTouchMoveListener.onLayoutTouchMoving(deltaX, deltaY);
                }
                break;
        }
        prevX = event.getRawX();
        prevY = event.getRawY();
        // Returning false means that, when reached through normal dispatch, this view never claims
        // the gesture.
        return false;
    }

    public interface OnLayoutTouchMoveListener {
        void onLayoutTouchMoving(float deltaX, float deltaY);
    }

    public void setOnLayoutTouchMoveListener(OnLayoutTouchMoveListener onLayoutTouchMoveListener) {
        this.onLayoutTouchMoveListener = onLayoutTouchMoveListener;
    }
}
