package com.garteno.yarnstreet.fragment;

/**
 * 全屏大图翻页，放大的图片拖动时禁止翻页（activity_photo_detail 里）
 */
public class PhotoDetailFragment extends ViewChangeBaseFragment {
}
