/*
 * Shows the device's photos newest first in a grid, with a camera cell at position 0, and lets the
 * user pick up to four of them for a photo post. Selection state lives in a StreetPhotoPublishInfo
 * that PublishDataManager keys by uuid, so the camera and edit screens started from here work on
 * the same data. A CursorLoader supplies MediaStore rows to AlbumCursorAdapter once read access to
 * storage is available. Each cell loads its thumbnail in an AsyncLoadImageTask, tied to the
 * ImageView through a LoadedDrawable placeholder. Before the edit screen opens, the selected files
 * are compressed into temp files and stored back into the publish info.
 */
package com.garteno.yarnstreet.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.model.StreetPhotoPublishInfo;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.PublishDataManager;
import com.garteno.yarnstreet.view.AlbumGridView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 手机相册activity，带拍照功能
 */
public class PhoneAlbumActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Only the row id and file path are queried: the id drives the thumbnail lookup, the path
     * drives selection matching and rotation.
     */
    private static final String[] STORE_IMAGES = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA
    };

    /**
     * Cell image height in pixels; 0 means it has not been computed yet (see generateNewItemView).
     */
    private int photoHeight = 0;
    /**
     * 显示所有图片的网格view
     */
    private AlbumGridView gridView = null;
    /**
     * Its cursor is set and cleared only by the loader callbacks below.
     */
    private AlbumCursorAdapter adapter = null;

    /**
     * 此uuid是存放 StreetPhotoPublishInfo 的key
     */
    private String uuid;
    /**
     * Either an existing publish session looked up by uuid or a new one registered here;
     * saveSelectedPhotos writes compressed photos into it.
     */
    private StreetPhotoPublishInfo streetPhotoPublishInfo;
    /**
     * 已选择的照片
     */
    private List<Uri> selectedList;
    /**
     * 已选择的照片的View
     */
    private Map<Uri, View> selectedViewMap;

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_phone_album;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_phone_album;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With extras, the screen continues the session named by the passed uuid; without them, a
        // new session is registered so later screens can find it by uuid.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            uuid = bundle.getString("uuid");
            streetPhotoPublishInfo = PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid);
        } else {
            uuid = UUID.randomUUID().toString();
            streetPhotoPublishInfo = new StreetPhotoPublishInfo();
            PublishDataManager.getInstance().setStreetPhotoPublishInfo(uuid, streetPhotoPublishInfo);
        }
        // The order of this list is the badge numbering: index 0 shows "1".
        selectedList = streetPhotoPublishInfo.getSrcPhotoList();
        selectedViewMap = new HashMap<>();


        gridView = (AlbumGridView) findViewById(R.id.gridView);
        // Starts with no cursor; onLoadFinished supplies one.
        adapter = new AlbumCursorAdapter(PhoneAlbumActivity.this, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The badge's visibility is the only selected flag a cell has: GONE means not
                // selected.
                TextView ivP72ItemCheck = (TextView) view.findViewById(R.id.ivP72ItemCheck);

                // The limit is checked before the camera case, and the camera cell's badge is
                // always GONE, so with four photos selected the camera is refused too.
                if (ivP72ItemCheck.getVisibility() == View.GONE && selectedList.size() >= 4) {
                    CommonUtil.showSimpleInfo(PhoneAlbumActivity.this, "最多只能选4张照片");
                } else if (position == 0) {
                    // 点击的是拍照
                    saveSelectedPhotos();
                    // 打开拍照界面
                    Intent intent = new Intent(PhoneAlbumActivity.this, PhotographActivity.class);
                    // The camera screen gets the same uuid so it adds to this session; its result
                    // arrives in doResultOk with code 1001.
                    intent.putExtra("uuid", uuid);
                    startActivityForResult(intent, 1001);
                } else if (ivP72ItemCheck.getVisibility() == View.GONE) {
                    ivP72ItemCheck.setVisibility(View.VISIBLE);
                    // The new badge is the 1-based position in the selection, e.g. a third pick
                    // shows "3".
                    ivP72ItemCheck.setText(String.valueOf(selectedList.size() + 1));
                    // 点击了选择按钮
                    TextView tvP72ItemImgData = (TextView) view.findViewById(R.id.tvP72ItemImgData);
                    // The path text was written by bindView, so it matches getPath() of Uris built
                    // the same way.
                    Uri uri = Uri.fromFile(new File(tvP72ItemImgData.getText().toString()));

                    selectedList.add(uri);
                    selectedViewMap.put(uri, view);
                } else {
                    ivP72ItemCheck.setVisibility(View.GONE);
                    ivP72ItemCheck.setText("");

                    // 点击了选中按钮
                    int rmIndex = Integer.MAX_VALUE;

                    TextView tvP72ItemImgData = (TextView) view.findViewById(R.id.tvP72ItemImgData);
                    // Finds the first entry with the clicked path and relabels each later cell,
                    // whose entry will shift from i to i-1 and so shows i; e.g. selection A,B,C
                    // with A cleared gives rmIndex 0, B labelled "1", C labelled "2".
                    for (int i = 0; i < selectedList.size(); i++) {
                        Uri item = selectedList.get(i);

                        if (rmIndex == Integer.MAX_VALUE && item.getPath().equals(tvP72ItemImgData.getText().toString())) {
                            rmIndex = i;
                            selectedViewMap.remove(item);
                        }

                        if (i > rmIndex) {
                            // 重新排号
                            View nextView = selectedViewMap.get(item);
                            // Selected photos whose cells are off screen have no map entry;
                            // bindView relabels them from getSelectIndex when they scroll back.
                            if (nextView != null) {
                                TextView nextItemCheck = (TextView) nextView.findViewById(R.id.ivP72ItemCheck);
                                nextItemCheck.setText(String.valueOf(i));
                            }
                        }
                    }
                    // Removal waits until after the loop so the loop's indices still match the old
                    // labels.
                    selectedList.remove(rmIndex);
                }
            }
        });

        // From Android 6 the permission is checked at runtime; the loader starts here only if it
        // is already granted, else after onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readStoragePermission = ContextCompat.checkSelfPermission(PhoneAlbumActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
                // Request code 10 is matched in onRequestPermissionsResult.
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
            } else {
                getSupportLoaderManager().initLoader(0, null, this);
            }
        } else {
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getSupportLoaderManager().initLoader(0, null, this);
                } else {
                    CommonUtil.showSimpleInfo(PhoneAlbumActivity.this, "权限被拒绝，无法访问相册");
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    protected void doResultOk(int requestCode, Intent data) {
        super.doResultOk(requestCode, data);

        // For the camera result, the uuid returned by the camera screen is forwarded to the edit
        // screen.
        if (requestCode == 1001) {
            // 拍照完成，打开编辑图片页面
            Intent intent = new Intent(PhoneAlbumActivity.this, ModifyPhotoActivity.class);
            intent.putExtra("uuid", data.getStringExtra("uuid"));
            startActivityForResult(intent, 0);
        }
    }

    public void btnP72NextOnClick(View v) {
        if (selectedList.size() <= 0) {
            CommonUtil.showSimpleInfo(PhoneAlbumActivity.this, "请选择照片或拍照");
            return;
        }

        // Compression happens before the photo count is read, and it skips photos that fail to
        // compress.
        saveSelectedPhotos();

        if (streetPhotoPublishInfo.getPhotoSum() <= 0) {
            CommonUtil.showSimpleInfo(PhoneAlbumActivity.this, "选择的照片不存在或已被删除");
            return;
        }

        // 打开编辑图片页面
        Intent intent = new Intent(PhoneAlbumActivity.this, ModifyPhotoActivity.class);
        intent.putExtra("uuid", uuid);
        startActivityForResult(intent, 0);

    }

    /**
     * Builds the compressed list in selection order, reusing an earlier compressed Uri for a
     * source where the publish info has one; e.g. selection [a, b] with a done before as a' and b
     * compressed now to t gives list [a', t] and map a'→a, t→b. A photo that fails to compress is
     * left out of both, though it stays in selectedList.
     */
    private void saveSelectedPhotos() {
        List<Uri> cmpPhotoList = new ArrayList<>();
        Map<Uri, Uri> photoMap = new HashMap<>();

        for (Uri itemUri : selectedList) {
            Uri compUri = streetPhotoPublishInfo.getPhotoUri(itemUri);
            if (compUri == null) {
                compUri = CommonUtil.generateTempFileUri(PhoneAlbumActivity.this);
                File tmpFile = new File(compUri.getPath());

                boolean success = CommonUtil.compressImgFileToFile(PhoneAlbumActivity.this, new File(itemUri.getPath()), tmpFile);
                if (!success) {
                    // 压缩失败，跳过此照片
                    continue;
                }
            }

            photoMap.put(compUri, itemUri);
            cmpPhotoList.add(compUri);
        }

        streetPhotoPublishInfo.setPhotoList(cmpPhotoList, photoMap);
    }

    /**
     * 加载数据库
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection filter; sorted newest-modified first.
        return new CursorLoader(PhoneAlbumActivity.this,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                STORE_IMAGES,
                null,
                null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so the old one is not closed here.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases the cursor.
        adapter.swapCursor(null);
    }

    /**
     * Returns the index of the first selected entry whose path equals data, or -1 when none does.
     */
    private int getSelectIndex(String data) {
        int idx = -1;
        for (int i = 0; i < selectedList.size(); i++) {
            Uri item = selectedList.get(i);
            if (item.getPath().equals(data)) {
                idx = i;
                break;
            }
        }

        return idx;
    }

    /**
     * Shifts every cursor row down one grid position so position 0 can be the camera cell.
     */
    private class AlbumCursorAdapter extends CursorAdapter {
        private Context context;
        private int position;

        public AlbumCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            this.context = context;
        }

        @Override
        public int getCount() {
            // One extra cell for the camera; with 0 photos the grid still shows it.
            return super.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            Cursor cursor = null;
            if (mDataValid && this.mCursor != null) {
                // Grid position p reads cursor row p - 1.
                this.mCursor.moveToPosition(position - 1);
                cursor = this.mCursor;
            }
            return cursor;
        }

        @Override
        public long getItemId(int position) {
            // The camera cell is given the fixed id 0.
            if (position == 0) {
                return 0;
            }
            return super.getItemId(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // While the grid reports it is measuring, a view is returned unbound, so no loads
            // start and no badges change.
            if (gridView.isOnMeasure()) {
                view = convertView == null ? generateNewItemView() : convertView;
            } else {
                this.position = position;
                if (position == 0) {
                    // 生成拍照选项
                    view = convertView == null ? generateNewItemView() : convertView;
                    // The camera cell uses the photo layout, so the image, scale type and badge
                    // are set here, replacing any state left by a recycled photo cell.
                    ImageItemViewHolder holder = (ImageItemViewHolder) view.getTag();
                    holder.ivP72ItemPhoto.setBackgroundColor(PhoneAlbumActivity.this.getResources()
                            .getColor(R.color.colorPrimary));
                    holder.ivP72ItemPhoto.setImageResource(R.mipmap.camera02);
                    holder.ivP72ItemPhoto.setScaleType(ImageView.ScaleType.CENTER);
                    holder.ivP72ItemCheck.setVisibility(View.GONE);
                } else {
                    // The shifted position lets CursorAdapter move the cursor and call
                    // newView/bindView.
                    view = super.getView(position - 1, convertView, parent);
                }
            }

            return view;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return generateNewItemView();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int _id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));

            String data = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA));

            // Passing the path through Uri.fromFile makes it equal to getPath() of the Uris in
            // selectedList, so the string comparisons match.
            data = Uri.fromFile(new File(data)).getPath();

            ImageItemViewHolder holder = (ImageItemViewHolder) view.getTag();
            // A view already showing this image id is left alone; currentImageId is set only once
            // a thumbnail has been applied.
            if (_id != holder.currentImageId) {
                holder.ivP72ItemPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

                //判断imageView的task对象
                if (cancelPotentialLoad(_id, holder.ivP72ItemPhoto)) {
                    // 创建loadImageTask，并将loadImageTas关联在LoadedDrawable中，然后将LoadedDrawable添加到imageView中
                    AsyncLoadImageTask task = new AsyncLoadImageTask(holder, data);
                    LoadedDrawable loadedDrawable = new LoadedDrawable(PhoneAlbumActivity.this, task);
                    holder.ivP72ItemPhoto.setImageDrawable(loadedDrawable);
                    task.execute(_id);
                }

                // The view shows another photo now: an entry left for the one it showed before is
                // stale.
                selectedViewMap.values().remove(view);
                // Restores the badge and the map entry for a selected photo that scrolls back into
                // view.
                int selectIndex = getSelectIndex(data);
                if (selectIndex >= 0) {
                    holder.ivP72ItemCheck.setVisibility(View.VISIBLE);
                    holder.ivP72ItemCheck.setText(String.valueOf(selectIndex + 1));
                    Uri uri = selectedList.get(selectIndex);
                    selectedViewMap.put(uri, view);
                } else {
                    holder.ivP72ItemCheck.setVisibility(View.GONE);
                    holder.ivP72ItemCheck.setText("");
                }
                // The click handler reads these texts back to learn which photo the cell holds.
                holder.tvP72ItemImgId.setText(String.valueOf(_id));
                holder.tvP72ItemImgData.setText(data);
            }
        }

        private View generateNewItemView() {
            ImageItemViewHolder holder = new ImageItemViewHolder();
            // Inflated without a parent; height is then fixed through the image's layout params.
            View convertView = LayoutInflater.from(context).inflate(R.layout.item_album_photo, null);
            holder.ivP72ItemPhoto = (ImageView) convertView.findViewById(R.id.ivP72ItemPhoto);
            holder.ivP72ItemCheck = (TextView) convertView.findViewById(R.id.ivP72ItemCheck);
            holder.tvP72ItemImgData = (TextView) convertView.findViewById(R.id.tvP72ItemImgData);
            holder.tvP72ItemImgId = (TextView) convertView.findViewById(R.id.tvP72ItemImgId);

            // Computed once: a quarter of the display width less 10, e.g. 1080 gives 260.
            if (photoHeight <= 0) {
                Display display = getWindowManager().getDefaultDisplay();
                photoHeight = display.getWidth() / 4 - 10;
            }

            ViewGroup.LayoutParams params = holder.ivP72ItemPhoto.getLayoutParams();
            params.height = photoHeight;
            holder.ivP72ItemPhoto.setLayoutParams(params);

            convertView.setTag(holder);
            return convertView;
        }
    }

    /**
     * Kept as the view's tag so views can be reused without repeated lookups.
     */
    public final class ImageItemViewHolder {
        public ImageView ivP72ItemPhoto;
        public TextView ivP72ItemCheck;
        public TextView tvP72ItemImgId;
        public TextView tvP72ItemImgData;

        /**
         * Image id of the thumbnail last applied; 0 until a load finishes.
         */
        public int currentImageId;
    }

    private class AsyncLoadImageTask extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * Weak so a pending task does not keep a dropped row in memory.
         */
        private final WeakReference<ImageItemViewHolder> imageViewHolderReference;
        private final String data;
        /**
         * Set only when doInBackground runs; cancelPotentialLoad reads 0 as not started.
         */
        private int _id;

        public AsyncLoadImageTask(ImageItemViewHolder holder, String data) {
            imageViewHolderReference = new WeakReference<>(holder);
            this.data = data;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // A task cancelled before it runs skips the thumbnail query.
            if (isCancelled()) {
                return null;
            }

            _id = params[0];

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;//抖动
            // inSampleSize 3 decodes about a third of each dimension, and RGB_565 uses 2 bytes per
            // pixel.
            options.inSampleSize = 3;
            options.inPreferredConfig = Bitmap.Config.RGB_565;// 设置为565,位图可以以最低的内存使用的加载
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                    getContentResolver(), _id,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    options);

            if (bitmap == null) {
                return null;
            }

            // 获取旋转度
            int degree = CommonUtil.getBitmapDegree(data);
            // Turns the thumbnail by the rotation CommonUtil reads for the file at data.
            bitmap = CommonUtil.rotateBitmapByDegree(bitmap, degree);

            return bitmap;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's bitmap is recycled and dropped, so nothing below applies it.
            if (isCancelled()) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;
            }

            // The holder is gone once its row has been dropped and collected.
            final ImageItemViewHolder holder = imageViewHolderReference.get();
            if (holder != null && bitmap != null) {
                final ImageView imageview = holder.ivP72ItemPhoto;
                // The bitmap is applied only if the ImageView's placeholder still points to this
                // task; a reused view bound to another photo holds a newer LoadedDrawable.
                final AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
                if (this == loadImageTask) {
                    if (isCancelled()) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        bitmap = null;
                    } else {
                        imageview.setImageBitmap(bitmap);
                        holder.currentImageId = _id;
                    }
                }
            }
            super.onPostExecute(bitmap);
        }
    }


    /**
     * 取消旧的task,如果_id不存在，或者_id已经更新（convertView复用了）
     *
     * @param _id       将要加载的图片Id
     * @param imageview imageView
     * @return false取消本次loadtask请求
     */
    private boolean cancelPotentialLoad(int _id, ImageView imageview) {
        boolean needsLoad = true;

        final AsyncLoadImageTask loadImageTask = getAsyncLoadImageTask(imageview);
        if (loadImageTask != null) {
            int loadId = loadImageTask._id;
            // A task still at id 0 or loading another id is cancelled and a new load is asked for;
            // a task already loading this id is kept.
            if (loadId == 0 || loadId != _id) {
                loadImageTask.cancel(true);
            } else {
                // 相同Id的图片在加载
                needsLoad = false;
            }

        }
        return needsLoad;
    }

    /**
     * Returns null once a real bitmap has replaced the placeholder or the task has been collected.
     */
    private AsyncLoadImageTask getAsyncLoadImageTask(ImageView imageview) {
        if (imageview != null) {
            final Drawable drawable = imageview.getDrawable();
            if (drawable instanceof LoadedDrawable) {
                LoadedDrawable loadedDrawable = (LoadedDrawable) drawable;
                return loadedDrawable.getLoadImageTask();
            }
        }
        return null;
    }

    /**
     * 此类是ImageView的 image 对象，作用是关联loadTask对象
     */
    public static class LoadedDrawable extends ColorDrawable {
        /**
         * Weak so the placeholder does not keep a finished or cancelled task alive.
         */
        private final WeakReference<AsyncLoadImageTask> loadImageTaskReference;

        public LoadedDrawable(Context context, AsyncLoadImageTask loadImageTask) {
            // Shows a gray fill until the thumbnail arrives.
            super(context.getResources().getColor(R.color.fontGray));
            loadImageTaskReference = new WeakReference<AsyncLoadImageTask>(loadImageTask);
        }

        public AsyncLoadImageTask getLoadImageTask() {
            return loadImageTaskReference.get();
        }
    }
}
