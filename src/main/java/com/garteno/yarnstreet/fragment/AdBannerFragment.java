package com.garteno.yarnstreet.fragment;

/**
 * 首页广告条（轮播），在home_header里
 */
public class AdBannerFragment extends ViewChangeBaseFragment {
}
