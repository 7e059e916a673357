/*
 * Drives the home screen's bottom bar: a checked radio button goes to showTab, which turns guests
 * away from the message and me tabs, swaps the pages kept by tag in the child fragment manager,
 * and then sets the matching top menu. Each page is made on its first visit and afterwards only
 * hidden and shown, so it keeps its state. Login and publishing are started on the host activity,
 * so their results go there.
 */
package com.garteno.yarnstreet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.activity.PhoneAlbumActivity;
import com.garteno.yarnstreet.activity.RegeditActivity;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.UserManager;

/**
 * 首页底部菜单：首页(P7)、街拍(P75)、发布、消息(P8)、我(P9)
 * <p>
 * The chosen tab shows above the bar, each tab with its own top menu. The message and me tabs are
 * plain layouts whose buttons call HomeActivity's handlers. A guest is sent to the login page instead
 * of the tabs and the publishing that need a user.
 */
public class BottomMenuFragment extends Fragment {
    private RadioGroup rgBottomMenu;
    /** 最初显示的按钮ID */
    private int defaultCheckedId = R.id.rbToHome;
    /** 当前显示的按钮ID */
    private int currentCheckedId = View.NO_ID;
    /** 当前显示的页 */
    private Fragment currentShow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_menu, container, false);

        rgBottomMenu = (RadioGroup) view.findViewById(R.id.rgBottomMenu);
        rgBottomMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // View.NO_ID arrives when the group is cleared, for example when a guest is turned
                // away before any tab was shown; that must not open a tab.
                if (checkedId != View.NO_ID) {
                    showTab(checkedId);
                }
            }
        });

        // 发布街拍
        view.findViewById(R.id.btnToPublish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGuest()) {
                    toLogin();
                } else {
                    Intent intent = new Intent(getActivity(), PhoneAlbumActivity.class);
                    // Started from the activity, so PhoneAlbumActivity's result reaches the host's
                    // onActivityResult, not this fragment.
                    getActivity().startActivityForResult(intent, 0);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity has handed over its default tab by now.
        rgBottomMenu.check(defaultCheckedId);
    }

    /**
     * 设置按下的按钮（最初显示前设置的话最初就显示该页）
     *
     * @param radioButtonId 底部菜单按钮ID
     */
    public void setDefaultCheckedId(int radioButtonId) {
        // currentShow is null until the first tab is shown, so an early call only replaces the id
        // that onActivityCreated will check; a later call switches tabs through the listener.
        defaultCheckedId = radioButtonId;
        if (currentShow != null) {
            rgBottomMenu.check(radioButtonId);
        }
    }

    /**
     * 当前显示的页
     */
    public Fragment getCurrentShow() {
        return currentShow;
    }

    private void showTab(int checkedId) {
        // RadioGroup.check reports the same button twice
        if (checkedId == currentCheckedId) {
            return;
        }
        // A guest's tap is undone by re-checking the previous button. That check comes back here
        // with the current id and returns at the test above, so no page changes. Before any tab
        // was shown the previous id is View.NO_ID, which clears the group.
        if (isGuest() && (checkedId == R.id.rbToMessage || checkedId == R.id.rbToMe)) {
            toLogin();
            rgBottomMenu.check(currentCheckedId);
            return;
        }
        // Updated only after the guest test, so an undone tap leaves the previous tab recorded.
        currentCheckedId = checkedId;

        String tag;
        int menuRes;
        // Any id not matched here, rbToHome included, gives the home tab; these tags must match
        // those in newTab.
        if (checkedId == R.id.rbToStreetPhoto) {
            tag = "street";
            menuRes = R.layout.menu_home_street_photo;
        } else if (checkedId == R.id.rbToMessage) {
            tag = "message";
            menuRes = R.layout.menu_home_message;
        } else if (checkedId == R.id.rbToMe) {
            tag = "me";
            menuRes = R.layout.menu_home_me;
        } else {
            tag = "home";
            menuRes = R.layout.menu_home;
        }

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        // The transaction is skipped only when the tagged page is already showing. Otherwise the
        // current page is hidden, not removed.
        if (fragment == null || fragment != currentShow) {
            FragmentTransaction ft = fm.beginTransaction();
            if (currentShow != null) {
                ft.hide(currentShow);
            }
            if (fragment == null) {
                fragment = newTab(tag);
                ft.add(R.id.flBottomMenuContent, fragment, tag);
            } else {
                ft.show(fragment);
            }
            // This commit does not throw if the activity has already saved its state, but such a
            // switch is then missing from the saved state. The commit runs later, and currentShow
            // is set now so the next call hides the right page.
            ft.commitAllowingStateLoss();
            currentShow = fragment;
        }

        // 顶部菜单
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Set on every call that gets past the checks above, whether or not the page changed.
        CommonUtil.setTopMenu(activity, menuRes);
        if (currentShow instanceof HomeFragment) {
            // 中国显示城市，海外显示国家
            TextView btnP7AreaSel = (TextView) activity.getSupportActionBar()
                    .getCustomView().findViewById(R.id.btnP7AreaSel);
            if (Constant.AREA_CHINA.equals(UserManager.getInstance().getCurrentCountry())) {
                btnP7AreaSel.setText(UserManager.getInstance().getCurrentCity());
            } else {
                btnP7AreaSel.setText(UserManager.getInstance().getCurrentCountry());
            }
        }
    }

    /**
     * An unknown tag falls back to HomeFragment.
     */
    private Fragment newTab(String tag) {
        if ("street".equals(tag)) {
            return new StreetPhotoFragment();
        } else if ("message".equals(tag)) {
            return LayoutFragment.newInstance(R.layout.fragment_home_message);
        } else if ("me".equals(tag)) {
            return LayoutFragment.newInstance(R.layout.fragment_home_me);
        }
        return new HomeFragment();
    }

    private boolean isGuest() {
        return UserManager.getInstance().getUserInfo(getActivity()) == null;
    }

    /**
     * 打开登录注册页面（登录后回到首页）
     */
    private void toLogin() {
        Intent intent = new Intent(getActivity(), RegeditActivity.class);
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * 只显示布局的页（消息、我），按钮由HomeActivity处理
     */
    public static class LayoutFragment extends Fragment {
        /**
         * The layout id travels in the arguments bundle, so a copy that the framework recreates
         * can still inflate it.
         */
        static LayoutFragment newInstance(int layoutRes) {
            LayoutFragment fragment = new LayoutFragment();
            Bundle args = new Bundle();
            args.putInt("layoutRes", layoutRes);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(getArguments().getInt("layoutRes"), container, false);
        }
    }
}
