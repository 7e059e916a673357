/*
 * Holds one page of a page switcher: its id, content, url and the View shown for it. Only url and
 * view can be read back; id and content have setters only.
 */
package com.garteno.yarnstreet.model;

import android.view.View;

/**
 * 页面切换控件的一页：ID、内容、链接和显示的View（同一个View实例一直显示，之后可以往里添加子View）
 */
public class ViewInfo {
    private String id;
    private String content;
    private String url;
    private View view;

    public void setId(String id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
