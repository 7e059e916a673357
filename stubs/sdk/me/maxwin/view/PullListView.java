// Stand-in for the XListView pull-to-refresh widgets (can't be had here): what the three list
// widgets share. Pulling down from the top starts a refresh, pulling up at the end (or tapping the
// "more" footer) starts a load-more; each runs once until stopRefresh()/stopLoadMore().
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Watches each touch in dispatchTouchEvent and always passes it on to ListView. The list's top and
 * end state is read at ACTION_DOWN. On ACTION_UP, a downward move of more than 60 dp that began at
 * the top starts a refresh. Otherwise, an upward move of more than 60 dp starts a load-more, if
 * the list was at its end at touch-down or at release. The refreshing and loading flags block
 * repeats until stopRefresh or stopLoadMore clears them, and with no listener set neither one
 * starts.
 */
abstract class PullListView extends ListView {

    /** Shows the refresh state; hidden while idle. */
    final LinearLayout mHeaderView;
    /** Shows "more" while load-more is enabled; tapping it loads more. */
    final LinearLayout mFooterView;
    private final TextView headerText;
    private final TextView footerText;
    private final int pullDistance;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loading;
    private boolean tracking;
    private boolean downAtTop;
    private boolean downAtEnd;
    private float downY;

    PullListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        pullDistance = (int) (60 * density);
        headerText = indicator(context, density);
        mHeaderView = holder(context, headerText);
        footerText = indicator(context, density);
        mFooterView = holder(context, footerText);
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        showHeader(false);
        showFooter();
    }

    private static TextView indicator(Context context, float density) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        int padding = (int) (12 * density);
        text.setPadding(padding, padding, padding, padding);
        return text;
    }

    private static LinearLayout holder(Context context, TextView text) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    abstract boolean hasXListViewListener();

    abstract void callRefresh();

    abstract void callLoadMore();

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        showHeader(false);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        showFooter();
    }

    public void stopRefresh() {
        refreshing = false;
        showHeader(false);
    }

    public void stopLoadMore() {
        loading = false;
        showFooter();
    }

    private void startRefresh() {
        if (pullRefreshEnable && !refreshing && hasXListViewListener()) {
            refreshing = true;
            showHeader(false);
            callRefresh();
        }
    }

    private void startLoadMore() {
        if (pullLoadEnable && !loading && hasXListViewListener()) {
            loading = true;
            showFooter();
            callLoadMore();
        }
    }

    private void showHeader(boolean armed) {
        if (refreshing) {
            headerText.setText("正在刷新…");
        } else if (armed && pullRefreshEnable) {
            headerText.setText("松开刷新");
        }
        headerText.setVisibility(refreshing || (armed && pullRefreshEnable) ? VISIBLE : GONE);
    }

    private void showFooter() {
        footerText.setText(loading ? "正在加载…" : "查看更多");
        footerText.setVisibility(pullLoadEnable ? VISIBLE : GONE);
    }

    private boolean isAtTop() {
        return getChildCount() == 0
                || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getListPaddingTop());
    }

    private boolean isAtEnd() {
        return getChildCount() == 0
                || (getLastVisiblePosition() >= getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getListPaddingBottom());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                downY = ev.getY();
                downAtTop = isAtTop();
                downAtEnd = isAtEnd();
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    showHeader(downAtTop && ev.getY() - downY > pullDistance);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    tracking = false;
                    float dy = ev.getY() - downY;
                    showHeader(false);
                    if (downAtTop && dy > pullDistance) {
                        startRefresh();
                    } else if ((downAtEnd || isAtEnd()) && -dy > pullDistance) {
                        startLoadMore();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                showHeader(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
