/*
 * Shows one image scaled into a width×height area and lays tags over it, each a small dot plus a
 * label button placed at the tag's image coordinates. Callers set the size, scale type, image
 * (Bitmap or Uri), sample size, listeners and tag list, then call getTagImageView; on its first
 * call it lays out the image and then creates and places every listed tag. The fields scale,
 * imgStartX and imgStartY map image coordinates to view coordinates (view = image × scale +
 * start). Tag placement and tap hit-testing both read them, and in the zoomable constructor they
 * are rewritten on every matrix change. addTag, removeTag and updateTagLink keep tagList and the
 * overlay views in step after that first layout.
 */
package com.garteno.yarnstreet.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.fragment.ViewChangeBaseFragment;
import com.garteno.yarnstreet.model.TagInfo;
import com.garteno.yarnstreet.view.MatrixImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * TagImageViewを自動生成
 */
public class TagImageViewHelper {
    //表示タイプ:CENTER_CROP
    public static final int CENTER_CROP = 1;
    //表示タイプ:FIT_CENTER
    public static final int FIT_CENTER = 2;

    //表示範囲、幅
    private int width;
    //表示範囲、高さ
    private int height;
    //表示タイプ
    private int scaleType = CENTER_CROP;
    //TagImage
    private ViewGroup tagImageView;
    //初次目印リスト
    private List<TagInfo> tagList;
    //Context
    private Context context;
    //第一回目フラッグ
    private boolean isFirstView = true;
    //画像Uri
    private Uri imageUri;
    //画像Bitmap
    private Bitmap srcImage;
    //尺度
    private float scale;
    //原始尺度
    private float initScale;
    //横スタート
    private float imgStartX;
    //縦スタート
    private float imgStartY;
    //画像横の長さ
    private int imgWidth;
    //画像縦の長さ
    private int imgHeight;
    //画像サンプリング
    private int imgSampleSize = 1;

    //画像クリックListener
    private OnImageListener onImageListener;
    //Tagクリックリスナー
    private OnTagListener onTagListener;

    /**
     * 画像のリスナーインタフェース。
     */
    public interface OnImageListener {
        /**
         * 画像クリック。
         * @param x 座標X
         * @param y 座標Y
         */
        void OnImageClick(int x, int y);

        /**
         * 画像周辺クリック。
         */
        void OnImageMarginClick();
    }

    /**
     * Tagのリスナーインタフェース。
     */
    public interface OnTagListener {
        /**
         * Tagをクリック。
         * @param tag TagInfo
         */
        void OnTagClick(TagInfo tag);

        /**
         * Tagを長押し。
         * @param tag TagInfo
         * @return
         */
        boolean OnTagLongClick(TagInfo tag);
    }

    /**
     * TagImageViewHelper
     * @param context Context
     */
    public TagImageViewHelper(Context context) {
        // Inflates the non-zoomable layout with no parent; getTagImageView returns this root, and
        // it holds both the image and the tag views.
        this.context = context;
        tagImageView = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.item_tag_image, null);
        tagList = new ArrayList<>();
    }

    /**
     * 画面の画像部分を生成。
     * @return
     */
    private View generateTagImageView() {
        ImageView ivFragTiTagImage = (ImageView)tagImageView.findViewById(R.id.ivFragTiTagImage);
        //======画像データ======================================
        if(srcImage == null) {
            // A bitmap given through setImageBitmap takes priority, so imageUri is decoded only
            // when no bitmap was set; imgSampleSize is passed to the decoder.
            srcImage = CommonUtil.decodeUriAsBitmap(context, imageUri, null, false, imgSampleSize);
        }

        //画像横の長さ
        imgWidth = srcImage.getWidth() * imgSampleSize;
        //画像縦の長さ
        imgHeight = srcImage.getHeight() * imgSampleSize;

        //======拡大縮小率======================================
        //横方向拡大縮小率
        float scaleW = (float)width / imgWidth;
        //縦方向拡大縮小率
        float scaleH = (float)height / imgHeight;
        // Multiplying by imgSampleSize turns the decoded size back into the full image size before
        // the scale is derived. Example: view 1080×1080, bitmap decoded at 500×375 with sample
        // size 2 gives imgWidth 1000 and imgHeight 750, so scaleW = 1.08 and scaleH = 1.44.
        // CENTER_CROP takes 1.44, which fills the view and crops the sides; FIT_CENTER takes 1.08,
        // which leaves bands above and below.
        switch(scaleType) {
            //CENTER_CROP:縦横大きい方の拡大縮小率を使用する
            case CENTER_CROP:
                scale = Math.max(scaleW, scaleH);
                break;
            //FIT_CENTER:縦横小さい方の拡大縮小率を使用する
            case FIT_CENTER:
                scale = Math.min(scaleW, scaleH);
                break;
            // Any other scaleType leaves scale at its previous value, which is 0 before any layout
            // has run.
            default:
                break;
        }

        //======表示位置======================================
        //横スタート
        imgStartX = (((float)width) - (scale * imgWidth)) / 2;
        //縦スタート
        imgStartY = (((float)height) - (scale * imgHeight)) / 2;

        //======画像描画======================================
        Matrix matrix = new Matrix();
        // The scale is applied first and the shift second, so the shift is in view pixels. With
        // CENTER_CROP in the example above, startX = (1080 − 1440) / 2 = −180 and startY = 0,
        // which centres the overflow. In the reverse order the shift would itself be multiplied by
        // scale.
        matrix.postScale(scale, scale);
        matrix.postTranslate(imgStartX, imgStartY);
        ivFragTiTagImage.setImageMatrix(matrix);

        ivFragTiTagImage.setImageBitmap(srcImage);
        // initScale keeps the fitted scale; the zoomable constructor's matrix listener shows tags
        // only while the current scale still equals it.
        initScale = scale;

        //---------------------------------
        //<画像クリックリスナーが設定された場合>
        //---------------------------------
        if(onImageListener != null) {
            // Touch handling is installed only when an image listener is set at layout time, so a
            // listener set after the first getTagImageView call gets no taps.
            GestureDetector gestureDetector;
            // onSingleTapUp undoes the view mapping to get image coordinates. With scale 1.44 and
            // startX −180, a tap at x = 540 gives (540 + 180) / 1.44 = 500. The int cast truncates
            // toward zero, so a point less than one image pixel left of or above the image still
            // maps to 0 and counts as inside.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                //タップ
                public boolean onSingleTapUp(MotionEvent e) {
                    //画像上の座標X
                    int xPointInImage = (int)((e.getX() - imgStartX) / scale);
                    //画像上の座標Y
                    int yPointInImage = (int)((e.getY() - imgStartY) / scale);
                    //画像内の場合
                    if(xPointInImage >= 0 && xPointInImage < imgWidth && yPointInImage >= 0 && yPointInImage < imgHeight) {
                        //画像をクリックする
                        onImageListener.OnImageClick(xPointInImage, yPointInImage);
                    }
                    //周辺の場合
                    else {
                        //画像の周辺をクリック
                        onImageListener.OnImageMarginClick();
                    }
                    // Returning true marks the tap as handled by this listener.
                    return true;
                }
            });

            ivFragTiTagImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture
                    // coming to this view, so the detector sees the UP it needs for onSingleTapUp.
                    return true;
                }
            });
        }

        // Returns the container, not the ImageView, so the caller gets the image together with the
        // tag views added to it later.
        return tagImageView;
    }

    /**
     * 目印を生成。
     * @param tagInfo TagInfo
     */
    public void generateTag(final TagInfo tagInfo) {
        //円点
        ImageView dotImage = new ImageView(context);
        // The dot marks the exact tagged point; positionTag later gives it a fixed size and its
        // place.
        dotImage.setImageResource(R.mipmap.yuan);
        dotImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        //ボタン（目印）
        TextView btnTag = new TextView(context);
        // The label is a single-line TextView with a link icon on its left; the icon depends on
        // whether the tag has a non-empty link.
        btnTag.setBackgroundResource(R.mipmap.rabel02);
        btnTag.setText(tagInfo.getTagName());
        btnTag.setGravity(Gravity.CENTER_VERTICAL);
        btnTag.setSingleLine();
        Drawable drawable;
        if(tagInfo.getLink() != null && tagInfo.getLink().length() > 0) {
            drawable = context.getResources().getDrawable(R.mipmap.link_on);
        } else {
            drawable = context.getResources().getDrawable(R.mipmap.link_off);
        }
        // setCompoundDrawables uses the drawable's current bounds, so they are set to its minimum
        // size here; with empty bounds the icon would not be drawn.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        btnTag.setCompoundDrawables(drawable, null, null, null);
        // The same 5dp value is used for the gap between icon and text and for the left and right
        // padding.
        int paddingPx = CommonUtil.dip2px(context, 5);
        btnTag.setCompoundDrawablePadding(paddingPx);
        btnTag.setPadding(paddingPx, 0, paddingPx, 0);
        btnTag.setTextColor(context.getResources().getColor(R.color.fontWhite));

        //======表示位置======================================
        //X座標
        int displayX = (int)((float)tagInfo.getLocX() * scale + imgStartX);
        //Y座標
        int displayY = (int)((float)tagInfo.getLocY() * scale + imgStartY);

        //=======================================
        //<目印クリック時のリナスト>を設定する
        //=======================================
        btnTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at click time, so a listener set after the tag was
                // created still receives clicks.
                if(onTagListener != null) {
                    onTagListener.OnTagClick(tagInfo);
                }
            }
        });

        //=======================================
        //<目印を長押しのリナスト>を設定する
        //=======================================
        btnTag.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(onTagListener != null) {
                    // When no listener is set, returning false leaves the long press unhandled, so
                    // the normal click can still follow on release.
                    return onTagListener.OnTagLongClick(tagInfo);
                } else {
                    return false;
                }
            }
        });

        // The views are stored on the TagInfo so that positionTag, removeTag, updateTagLink and
        // the matrix listener can reach them later.
        tagInfo.setDotImage(dotImage);
        // The views are attached only when the tagged point falls inside width×height. A tag
        // outside still keeps its views on the TagInfo, but they are not added to the container.
        tagInfo.setTagButton(btnTag);


        //目印が画像内の場合
        if(displayX >= 0 && displayX < width && displayY >= 0 && displayY < height) {
            //円点を画面に追加する
            tagImageView.addView(dotImage);
            //目印が画面に追加する
            tagImageView.addView(btnTag);
        }
    }

    /**
     * 目印の場所を調整して。
     * @param tagInfo TagInfo
     */
    public void positionTag(TagInfo tagInfo) {
        // Reads the views that generateTag stored, so generateTag must have run for this tag
        // first.
        ImageView dotImage = tagInfo.getDotImage();
        TextView btnTag = tagInfo.getTagButton();
        //======表示位置======================================
        //X座標
        int displayX = (int)((float)tagInfo.getLocX() * scale + imgStartX);
        //Y座標
        int displayY = (int)((float)tagInfo.getLocY() * scale + imgStartY);

        //======画面上の表示位置======================================
        //円点を画面に表示
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        //幅
        int borLen =  CommonUtil.dip2px(context, 6);
        layoutParams.width = borLen;
        //高さ
        layoutParams.height = borLen;
        // The dot is a 6dp square centred on the point, so each margin is moved back by half its
        // side. If dip2px(6) returns 18 and displayX is 400, the left margin is 391.
        layoutParams.setMargins(displayX - borLen / 2, displayY - borLen / 2, 0, 0);
        dotImage.setLayoutParams(layoutParams);

        //レイアウト計算
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED specs let the button report its natural single-line size before any layout
        // pass, which is needed for the edge checks below.
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        //目印のサイズを測定する
        btnTag.measure(w, h);
        //目印の幅
        int btnTagWidth = btnTag.getMeasuredWidth();
        //目印の高さ
        int btnTagHeight = btnTag.getMeasuredHeight();
        //画像と目印の距離
        int distance = CommonUtil.dip2px(context, 5);
        //目印の座標X
        int tagDisplayX = Math.max(0, displayX + distance);
        //目印の座標Y
        int tagDisplayY = Math.max(0, displayY - CommonUtil.dip2px(context, 15));

        //目印が画像内の場合
        if(displayX >= 0 && displayX < width && displayY >= 0 && displayY < height) {
            // Inside the area, the label starts 5dp right of the point and 15dp above it, both
            // clamped at 0, and is then pushed back from the right and bottom edges.
            dotImage.setVisibility(View.VISIBLE);
            btnTag.setVisibility(View.VISIBLE);
            //画面の右側にはみ出る場合
            if(tagDisplayX + btnTagWidth > width) {
                //画面の左側に表示する
                tagDisplayX = displayX - btnTagWidth - distance;
            }

            if(tagDisplayY < 0) {
                tagDisplayY = 0;
            }

            //画面下部にはみ出す場合
            if(tagDisplayY + btnTagHeight > height) {
                // Moves the label up so its measured bottom sits on the lower edge of the area.
                tagDisplayY = height - btnTagHeight;
            }
        }
        //画像外の場合
        else {
            // A point outside the area hides both views; margins are still set below, so the views
            // are ready if a later call brings the point back inside.
            dotImage.setVisibility(View.GONE);
            btnTag.setVisibility(View.GONE);
        }

        //目印が画面に表示する
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchoring at the parent's top-left makes the margins work as absolute x and y offsets
        // inside the container.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(tagDisplayX, tagDisplayY, 0, 0);
        // The label height is fixed at 30dp, while its width still wraps its content.
        params.height = CommonUtil.dip2px(context, 30);
        btnTag.setLayoutParams(params);
    }

    /**
     * 目印を追加します。
     * 追加の後、目印の位置も調節します。
     * @param tagInfo TagInfo
     */
    public void addTag(TagInfo tagInfo) {
        // Creation must come before placement, because positionTag reads the views that
        // generateTag stores. Both use the current scale and start offsets, which the first
        // getTagImageView call computes.
        generateTag(tagInfo);
        positionTag(tagInfo);
        // The tag joins tagList only after its views exist, so code that walks the list (the
        // matrix listener, updateTagLink) finds them set.
        tagList.add(tagInfo);
    }

    /**
     * 目印を削除する。
     * @param tagInfo TagInfo
     */
    public void removeTag(TagInfo tagInfo) {
        // ViewGroup.removeView ignores views that are not its children, so tags that were never
        // attached are still dropped from the list.
        tagImageView.removeView(tagInfo.getTagButton());
        tagImageView.removeView(tagInfo.getDotImage());
        tagList.remove(tagInfo);
    }

    /**
     * 目印のLinkを更新する。
     * @param tagId 目印ID
     * @param link リンク
     */
    public void updateTagLink(String tagId, String link) {
        // Finds the first tag in tagList whose id equals tagId; if none matches, nothing changes.
        TagInfo modTagInfo = null;
        //最初目印リスト中から選択された目印を検索します
        for(TagInfo item : tagList) {
            if(item.getTagId().equals(tagId)) {
                modTagInfo = item;
                break;
            }
        }
        //目印が見つかった場合
        if(modTagInfo != null) {
            //目印のLinkを設定します。
            modTagInfo.setLink(link == null || link.trim().length() == 0 ? null : link.trim());
            //目印のアイコンを更新する
            Drawable drawable;
            // After trimming, a null or blank link is stored as null. For example "  " becomes
            // null and " a " becomes "a", so only a non-blank link gets the link_on icon.
            if(modTagInfo.getLink() != null && modTagInfo.getLink().length() > 0) {
                drawable = context.getResources().getDrawable(R.mipmap.link_on);
            } else {
                drawable = context.getResources().getDrawable(R.mipmap.link_off);
            }
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // Bounds are set before the swap for the same reason as in generateTag.
            modTagInfo.getTagButton().setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * 画像拡大縮小タイプを設定する。
     * @param scaleType 画像拡大縮小タイプ
     */
    public void setScaleType(int scaleType) {
        // Read only when the first layout runs; values other than CENTER_CROP and FIT_CENTER leave
        // scale unchanged.
        this.scaleType = scaleType;
    }

    /**
     * 画像表示範囲を設定する。
     * @param width 画像表示範囲、幅
     * @param height 画像表示範囲、高さ
     */
    public void setSize(int width, int height) {
        // Read when the image is laid out and by every later bounds check in positionTag; it does
        // not lay out views that already exist again.
        this.width      = width;
        this.height     = height;
    }

    /**
     * 画像のUriを設定する。
     * @param uri 画像のUri
     */
    public void setImageUri(Uri uri) {
        // Used only when no bitmap has been set by the time the first layout runs.
        this.imageUri = uri;
    }

    /**
     * 画像のBitmapを設定する。
     * @param image 画像のBitmap
     */
    public void setImageBitmap(Bitmap image) {
        // The bitmap's size is multiplied by imgSampleSize during layout, so the sample size
        // should match how this bitmap was decoded.
        this.srcImage = image;
    }

    /**
     * 画像上の目印を設定する。
     * @param tagList 目印リスト
     */
    public void setTagList(List<TagInfo> tagList) {
        // The list object is stored as given, so addTag and removeTag change the caller's list
        // too.
        this.tagList = tagList;
    }

    /**
     * 画像のサンプリングアップの大きさを設定する。
     * @param imgSampleSize 画像のサンプリングアップの大きさ
     */
    public void setImgSampleSize(int imgSampleSize) {
        // Passed to the decoder and used to scale the decoded size back to the full image size.
        this.imgSampleSize = imgSampleSize;
    }

    /**
     * 画像の状態変更のリスナーを設定する。
     * @param onImageListener onImageListener
     */
    public void setOnImageListener(OnImageListener onImageListener) {
        // Must be set before the first getTagImageView call, because the touch handling that calls
        // it is installed only then.
        this.onImageListener = onImageListener;
    }

    /**
     * 目印の状態変更のリスナーを設定する。
     * @param onTagListener onTagListener
     */
    public void setOnTagListener(OnTagListener onTagListener) {
        // Read at each click, so it may be set at any time.
        this.onTagListener = onTagListener;
    }

    /**
     * 目印を生成されたTagImageを取得する。
     * @return TagImage
     */
    public View getTagImageView() {
        //第一回目
        if(isFirstView) {
            //画面の画像部分を生成する
            generateTagImageView();
            //最初の目印リストさんぶが存在する
            if(tagList != null && tagList.size() > 0) {
                // Each preset tag is created and then placed, using the scale just computed by
                // generateTagImageView.
                for (TagInfo item : tagList) {
                    //目印を生成
                    generateTag(item);
                    //目印の場所を調整
                    positionTag(item);
                }
            }
            // Later calls return the cached container without laying anything out again.
            isFirstView = false;
        }
        //tagImageViewを返す
        return tagImageView;
    }

    /**
     * 元画像Bitmapを取得する。
     * @return 元画像Bitmap
     */
    public Bitmap getSrcImage() {
        return srcImage;
    }

    /**
     * Builds the helper like the other constructor; with zoomable set it uses a MatrixImageView
     * layout. When a fragment is also given, scrolling is locked while the image is dragged, and
     * tags follow the image matrix.
     */
    public TagImageViewHelper(Context context, boolean zoomable, final ViewChangeBaseFragment viewChangeFragment) {
        this.context = context;
        if(zoomable){
            tagImageView = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.item_tag_matrix_image, null);
            if(viewChangeFragment!=null){
                MatrixImageView ivFragTiTagImage = (MatrixImageView)tagImageView.findViewById(R.id.ivFragTiTagImage);
                ivFragTiTagImage.setOnMovingListener(new MatrixImageView.OnMovingListener() {
                    @Override
                    public void startDrag() {
                        // Stops the fragment from scrolling so the drag pans the image instead.
                        viewChangeFragment.setScrollable(false);
                    }

                    @Override
                    public void stopDrag() {
                        viewChangeFragment.setScrollable(true);
                    }
                });
                ivFragTiTagImage.setOnMatrixListener(new MatrixImageView.OnMatrixListener() {
                    @Override
                    public void onMatrixChanged(Matrix matrix) {
                        // Every matrix change copies its x/y translation and x-scale into the
                        // shared fields, so tap mapping and tag placement follow the pan. Tags are
                        // shown and placed again only while the scale is within 0.0001 of
                        // initScale, and they are hidden while zoomed; positionTag can still hide
                        // one whose point has panned out of the area. tagList is read when the
                        // change fires, so the list from setTagList or the one assigned below is
                        // used.
                        if (tagList.size() > 0) {
                            for (TagInfo item : tagList) {
                                float[] values=new float[9];
                                matrix.getValues(values);
                                imgStartX = values[Matrix.MTRANS_X];
                                imgStartY = values[Matrix.MTRANS_Y];
                                scale=values[Matrix.MSCALE_X];
                                if (Math.abs(initScale - scale) < 0.0001) {
                                    item.getDotImage().setVisibility(View.VISIBLE);
                                    item.getTagButton().setVisibility(View.VISIBLE);
                                    positionTag(item);
                                } else {
                                    item.getDotImage().setVisibility(View.GONE);
                                    item.getTagButton().setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
            }
        }else{
            // Same non-zoomable layout as the one-argument constructor.
            tagImageView = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.item_tag_image, null);
        }
        tagList = new ArrayList<>();
    }

    /**
     * 目印リストを取得する。
     * @return 目印リスト
     */
    public List<TagInfo> getTagList() {
        return tagList;
    }

    public void clearImage(){
        // Clears the ImageView before recycling so it no longer draws the bitmap; the isRecycled
        // check makes repeated calls do nothing.
        if(!srcImage.isRecycled()) {
            ImageView imageView = (ImageView)tagImageView.findViewById(R.id.ivFragTiTagImage);
            imageView.setImageDrawable(null);
            srcImage.recycle();
        }
    }

    /**
     * Swaps only the bitmap shown and srcImage; scale, the start offsets and the image matrix stay
     * as the last layout left them.
     */
    public void resetImage(Bitmap bmp) {
        srcImage=bmp;
        ImageView imageView = (ImageView)tagImageView.findViewById(R.id.ivFragTiTagImage);
        imageView.setImageBitmap(srcImage);
    }
}
