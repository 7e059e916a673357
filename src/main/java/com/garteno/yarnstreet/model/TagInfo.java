package com.garteno.yarnstreet.model;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * A tag placed on a photo: id and name, position in original-image pixels, optional link, and the
 * dot and chip views TagImageViewHelper made for it.
 */
public class TagInfo implements Cloneable {

    private String tagId;
    private String tagName;
    /** X in pixels of the original image */
    private int locX;
    /** Y in pixels of the original image */
    private int locY;
    private String link;
    private ImageView dotImage;
    private TextView tagButton;

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public int getLocX() {
        return locX;
    }

    public void setLocX(int locX) {
        this.locX = locX;
    }

    public int getLocY() {
        return locY;
    }

    public void setLocY(int locY) {
        this.locY = locY;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * The link with "http://" in front, unless it already starts with http:// or https://.
     */
    public String getPreHttpAttachedLink() {
        if (link == null) {
            return null;
        }
        if (link.startsWith("http://") || link.startsWith("https://")) {
            return link;
        }
        return "http://" + link;
    }

    public ImageView getDotImage() {
        return dotImage;
    }

    public void setDotImage(ImageView dotImage) {
        this.dotImage = dotImage;
    }

    public TextView getTagButton() {
        return tagButton;
    }

    public void setTagButton(TextView tagButton) {
        this.tagButton = tagButton;
    }

    /**
     * Shallow copy; the views are set anew when the copy is shown.
     */
    @Override
    public TagInfo clone() {
        try {
            return (TagInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
