package com.garteno.yarnstreet.fragment;

/**
 * 街拍详情的大图翻页（activity_street_photo_detail 里）
 */
public class StreetPhotoDetailFragment extends ViewChangeBaseFragment {
}
