/*
 * Shows a list of ViewInfo views in a swipeable pager, with indicator dots, optional timed advance
 * and optional cycle padding. setData keeps a copy of the list; whenever both data and view exist,
 * showData rebuilds the adapter, the dots and the first page. Every page change goes through
 * selectPage, which maps the pager index with getItemIndex, lights the matching dot and tells the
 * listener. Settings made before the view exists are kept in fields and applied by showData.
 */
package com.garteno.yarnstreet.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.ViewInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面切换控件（广告条、街拍大图）
 * <p>
 * Cycle mode: the caller pads the list as [last, item0 ... itemN, first]; the pager starts at index 1
 * and jumps from a padding page to the real page it stands for, so N indicator dots show. Positions
 * reported to the listener are 0-based indexes of the real items.
 */
public class ViewChangeBaseFragment extends Fragment {

    /**
     * 页面切换监听器
     */
    public interface ImageCycleViewListener {
        void onImageClick(ViewInfo info, int position, View imageView);

        void onViewSelected(ViewInfo info, int position, View view);

        /**
         * Gets the raw pager position, padding pages included, unlike the other two callbacks.
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
    }

    private ChangeViewPager vpViewChangePager;
    private LinearLayout llViewChangeIndicator;
    private List<ViewInfo> infos = new ArrayList<ViewInfo>();
    /**
     * Real 0-based index of the first page; showData shifts it by one in cycle mode.
     */
    private int startPosition;
    private ImageCycleViewListener listener;
    // 循环
    private boolean isCycle = false;
    // 轮播
    private boolean isWheel = false;
    // 轮播间隔（毫秒）
    private int time = 5000;
    private boolean isIndicatorShow = true;
    private boolean isIndicatorCenter = false;
    /**
     * Runs wheelRunnable. setWheel and onDestroyView remove pending callbacks before anything new
     * is posted, so at most one is waiting.
     */
    private Handler handler = new Handler();

    /**
     * 轮播：每隔time毫秒翻到下一页
     */
    private final Runnable wheelRunnable = new Runnable() {
        @Override
        public void run() {
            // With no pager or only one page nothing moves, but the timer keeps running while
            // isWheel is set. Example without cycle and 3 pages: at index 2 the next index, 3, is
            // out of range, so the pager goes back to 0.
            if (vpViewChangePager != null && infos.size() > 1) {
                int next = vpViewChangePager.getCurrentItem() + 1;
                vpViewChangePager.setCurrentItem(next < infos.size() ? next : 0, true);
            }
            if (isWheel) {
                handler.postDelayed(this, time);
            }
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (listener != null) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // 循环时从两端的填充页跳到它代表的页
            if (isCycle && state == ViewPager.SCROLL_STATE_IDLE) {
                int current = vpViewChangePager.getCurrentItem();
                if (current == 0) {
                    // Example: A, B, C padded to [C, A, B, C, A]. Settling on 0 jumps to 3, the
                    // real C, and settling on 4 jumps to 1, the real A. There is no animation, so
                    // the swap is not seen.
                    vpViewChangePager.setCurrentItem(infos.size() - 2, false);
                } else if (current == infos.size() - 1) {
                    vpViewChangePager.setCurrentItem(1, false);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_change, container, false);
        vpViewChangePager = (ChangeViewPager) view.findViewById(R.id.vpViewChangePager);
        llViewChangeIndicator = (LinearLayout) view.findViewById(R.id.llViewChangeIndicator);
        // Data set before the view existed is shown now; with an empty list the pager gets no
        // adapter.
        if (infos.size() > 0) {
            showData();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer stops with the view, and a new view does not restart it until setWheel is
        // called again.
        handler.removeCallbacks(wheelRunnable);
        vpViewChangePager = null;
        llViewChangeIndicator = null;
    }

    public void setCycle(boolean isCycle) {
        this.isCycle = isCycle;
    }

    public void setData(List<ViewInfo> infos, ImageCycleViewListener listener) {
        setData(infos, 0, listener);
    }

    /**
     * 重建所有页面
     *
     * @param startPosition 最初显示的页（0开始）
     */
    public void setData(List<ViewInfo> infos, int startPosition, ImageCycleViewListener listener) {
        // Copies the list, so later changes to the caller's list leave the pages alone; the
        // ViewInfo objects themselves are shared.
        this.infos = new ArrayList<ViewInfo>(infos);
        this.startPosition = startPosition;
        this.listener = listener;
        if (vpViewChangePager != null) {
            showData();
        }
    }

    public void setWheel(boolean isWheel) {
        this.isWheel = isWheel;
        // Removing first keeps repeated calls from stacking timers; the first move comes one full
        // interval after the call.
        handler.removeCallbacks(wheelRunnable);
        if (isWheel) {
            handler.postDelayed(wheelRunnable, time);
        }
    }

    public void setTime(int time) {
        this.time = time;
        // Restarts the timer so the new interval applies at once, if the wheel is on.
        setWheel(isWheel);
    }

    public void setIndicatorCenter() {
        isIndicatorCenter = true;
        if (llViewChangeIndicator != null) {
            llViewChangeIndicator.setGravity(Gravity.CENTER);
        }
    }

    public void setIndicatorShow(boolean isIndicatorShow) {
        this.isIndicatorShow = isIndicatorShow;
        if (llViewChangeIndicator != null) {
            llViewChangeIndicator.setVisibility(isIndicatorShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 允许或禁止滑动翻页（放大的图片拖动时禁止）
     */
    public void setScrollable(boolean scrollable) {
        // Applied only to a live pager and not stored, so it has no effect before the view exists.
        if (vpViewChangePager != null) {
            vpViewChangePager.scrollable = scrollable;
        }
    }

    private void showData() {
        // Detaching the listener while the adapter and first item are set keeps those changes from
        // reaching selectPage or the padding jump. It also keeps the listener from being added
        // twice when showData runs again.
        vpViewChangePager.removeOnPageChangeListener(pageChangeListener);
        vpViewChangePager.setAdapter(new ChangePagerAdapter(infos));

        // 指示器
        llViewChangeIndicator.removeAllViews();
        // Cycle mode has two padding pages, so 5 pages give 3 dots.
        int count = isCycle ? infos.size() - 2 : infos.size();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 0);
            llViewChangeIndicator.addView(dot, params);
        }
        setIndicatorShow(isIndicatorShow);
        if (isIndicatorCenter) {
            setIndicatorCenter();
        }

        // Example: startPosition 0 in cycle mode opens pager index 1, the first real item.
        int current = isCycle ? startPosition + 1 : startPosition;
        vpViewChangePager.setCurrentItem(current, false);
        vpViewChangePager.addOnPageChangeListener(pageChangeListener);
        // 最初的页也通知
        selectPage(current);
    }

    private void selectPage(int pagerPosition) {
        int position = getItemIndex(pagerPosition);
        for (int i = 0; i < llViewChangeIndicator.getChildCount(); i++) {
            ((ImageView) llViewChangeIndicator.getChildAt(i)).setImageResource(
                    i == position ? R.drawable.home_indicator_on : R.drawable.home_indicator_off);
        }
        if (listener != null) {
            // The info is read at the pager index, so on a padding page it is the padding entry,
            // paired with the real index.
            ViewInfo info = infos.get(pagerPosition);
            listener.onViewSelected(info, position, info.getView());
        }
    }

    /**
     * 页码 → 数据的位置（循环时两端的填充页对应最后一个和第一个）
     */
    private int getItemIndex(int pagerPosition) {
        if (!isCycle) {
            return pagerPosition;
        }
        if (pagerPosition == 0) {
            // Index 0 holds the copy of the last item: with 5 pager pages that is 5 - 3 = 2. Pager
            // index 4 gives 0, and every other index is reduced by one.
            return infos.size() - 3;
        } else if (pagerPosition == infos.size() - 1) {
            return 0;
        }
        return pagerPosition - 1;
    }

    private class ChangePagerAdapter extends PagerAdapter {
        private final List<ViewInfo> pages;

        ChangePagerAdapter(List<ViewInfo> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final ViewInfo info = pages.get(position);
            View view = info.getView();
            // A view can have only one parent, and a ViewInfo's view may still sit in an earlier
            // container, so it is detached before addView.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The index is mapped when the click happens, so a click on a padding page
                        // reports the real item it stands for.
                        listener.onImageClick(info, getItemIndex(position), v);
                    }
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * 可以禁止滑动的ViewPager
     */
    public static class ChangeViewPager extends ViewPager {
        /**
         * When false, both touch methods return false, so the pager neither takes drags away from
         * its children nor pages on its own touches.
         */
        private boolean scrollable = true;

        public ChangeViewPager(Context context) {
            super(context);
        }

        public ChangeViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return scrollable && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return scrollable && super.onTouchEvent(ev);
        }
    }
}
