/*
 * A RelativeLayout that acts as a one-tap cover: when the first finger touches it, the layout
 * hides itself. The touch event is then dispatched as usual.
 */
package com.garteno.yarnstreet.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CoverRelativeLayout extends RelativeLayout {

    public CoverRelativeLayout(Context context) {
        super(context);
    }

    public CoverRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverRelativeLayout(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CoverRelativeLayout(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first finger's down matches ACTION_DOWN, because later fingers arrive as
        // ACTION_POINTER_DOWN. Hiding happens before super is called, so the touch is still passed
        // on rather than swallowed here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            setVisibility(View.GONE);
        }
        return super.dispatchTouchEvent(ev);
    }
}
