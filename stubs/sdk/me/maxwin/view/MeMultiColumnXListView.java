// Stand-in for the multi-column XListView pull-to-refresh list (can't be had here): a ListView
// whose first row is the adapter's header holder, then rows of two items, then the adapter's footer
// holder; the refresh indicator and "more" footer (getmHeaderView/getmFooterView) are placed by the
// adapter's holders. See PullListView for the gestures.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Shows an XListAdapter's items as plain ListView rows through a private RowAdapter. setAdapter
 * wraps the adapter and links it back, so the adapter's notifyDataSetChanged reaches the list. Row
 * 0 and the last row reuse a single header view and a single footer view, each fetched once. Each
 * row between them holds two cells bound to items (row-1)*2 and (row-1)*2+1, and a cell with no
 * item is made INVISIBLE. For 5 items, getCount is (5+1)/2+2 = 5, and the third item row hides its
 * second cell, since index 5 is past the end. Refresh and load-more go to the IXListViewListener
 * that was set last.
 */
public class MeMultiColumnXListView extends PullListView {

    private static final int COLUMNS = 2;

    private IXListViewListener listener;

    public MeMultiColumnXListView(Context context) {
        this(context, null);
    }

    public MeMultiColumnXListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public MeMultiColumnXListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDivider(null);
    }

    public void setAdapter(XListAdapter<?, ?> adapter) {
        RowAdapter rows = new RowAdapter(adapter);
        adapter.rows = rows;
        super.setAdapter(rows);
    }

    /** The first row always shows the adapter's header holder, so there is nothing to change. */
    public void setHasVisiableHeader(boolean hasVisiableHeader) {
    }

    public View getmHeaderView() {
        return mHeaderView;
    }

    public View getmFooterView() {
        return mFooterView;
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

    public static class XListItemViewHolder {
        public final View itemView;

        public XListItemViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** Items of a List<T>, shown through holders VH; the header and footer holders are asked for once, when first shown. */
    public abstract static class XListAdapter<VH extends XListItemViewHolder, T> {
        private final Context context;
        private final List<T> data;
        private BaseAdapter rows;

        public XListAdapter(Context context, List<T> data) {
            this.context = context;
            this.data = data;
        }

        public Context getContext() {
            return context;
        }

        public abstract VH onXListCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onXListBindViewHolder(VH holder, int position);

        public abstract VH getHeaderHolder();

        public abstract VH getFooterHolder();

        public void notifyDataSetChanged() {
            if (rows != null) {
                rows.notifyDataSetChanged();
            }
        }

        @SuppressWarnings("unchecked")
        private void bind(XListItemViewHolder holder, int position) {
            onXListBindViewHolder((VH) holder, position);
        }
    }

    /** Row 0 is the header, the last row the footer, and each row between holds COLUMNS items. */
    private static class RowAdapter extends BaseAdapter {
        private static final int TYPE_ITEMS = 0;
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_FOOTER = 2;

        private final XListAdapter<?, ?> adapter;
        private View header;
        private View footer;

        RowAdapter(XListAdapter<?, ?> adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return (adapter.data.size() + COLUMNS - 1) / COLUMNS + 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            return position == getCount() - 1 ? TYPE_FOOTER : TYPE_ITEMS;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == TYPE_HEADER) {
                if (header == null) {
                    header = adapter.getHeaderHolder().itemView;
                }
                return header;
            }
            if (type == TYPE_FOOTER) {
                if (footer == null) {
                    footer = adapter.getFooterHolder().itemView;
                }
                return footer;
            }
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                XListItemViewHolder[] holders = new XListItemViewHolder[COLUMNS];
                for (int i = 0; i < COLUMNS; i++) {
                    FrameLayout cell = new FrameLayout(parent.getContext());
                    holders[i] = adapter.onXListCreateViewHolder(cell, 0);
                    cell.addView(holders[i].itemView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
                row.setTag(holders);
            }
            XListItemViewHolder[] holders = (XListItemViewHolder[]) row.getTag();
            for (int i = 0; i < COLUMNS; i++) {
                int index = (position - 1) * COLUMNS + i;
                View cell = row.getChildAt(i);
                if (index < adapter.data.size()) {
                    cell.setVisibility(View.VISIBLE);
                    adapter.bind(holders[i], index);
                } else {
                    cell.setVisibility(View.INVISIBLE);
                }
            }
            return row;
        }
    }
}
