// Stand-in for the XListView pull-to-refresh list (can't be had here): a ListView with a refresh
// indicator above the rows and a "more" footer below them; see PullListView for the gestures.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;

public class SingleColumnXListView extends PullListView {

    private IXListViewListener listener;

    public SingleColumnXListView(Context context) {
        this(context, null);
    }

    public SingleColumnXListView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.listViewStyle);
        addHeaderView(mHeaderView, null, false);
        addFooterView(mFooterView, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    @Override
    boolean hasXListViewListener() {
        return listener != null;
    }

    @Override
    void callRefresh() {
        listener.onRefresh();
    }

    @Override
    void callLoadMore() {
        listener.onLoadMore();
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
