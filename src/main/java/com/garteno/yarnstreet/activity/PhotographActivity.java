/*
 * Shows a live camera preview, takes one JPEG, saves it on a background thread, and lets the user
 * either retake it or hand it to the publishing data. Camera permission is granted first;
 * setSurfaceView then registers SurfaceCallback, which opens the camera when the surface exists
 * and releases it when the surface goes. The shutter click starts a save whose result reaches
 * imgUri through saveHandler, and the use-photo click polls imgUri every 200 ms until it is set or
 * isCancel ends the wait. The photo is then compressed into a temp file and registered under the
 * uuid passed in, and RESULT_OK is returned with that uuid. The redo click clears imgUri, sets
 * isCancel and drops saveHandler, so a save still running for an earlier shot cannot feed a later
 * use-photo.
 */
package com.garteno.yarnstreet.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.PublishDataManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 相机界面
 */
public class PhotographActivity extends BaseActivity {

    // 相机
    private Camera camera;
    /**
     * Filled by initCamera; getPictureSize reads its supported sizes, so it must be set before a
     * size is chosen.
     */
    private Camera.Parameters parameters = null;

    // 用于传递数据的UUID
    private String uuid;

    // 图片uri
    private Uri imgUri = null;

    /**
     * Set false by a new shot and true by redo or a failed save. The use-photo poll reads it, so a
     * redo makes a pending use-photo stop without registering anything.
     */
    private boolean isCancel;

    /**
     * The handler of the shot being saved; a redo or a newer shot replaces it, so a late message
     * from an earlier save is dropped.
     */
    private Handler saveHandler;

    /**
     * Stops a second use-photo click from starting a second poll; reset only when a poll ends
     * through isCancel, while on success the activity finishes.
     */
    private boolean isUsingPhoto;

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_photograph;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_photograph;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取intent中的数据
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            uuid = bundle.getString("uuid");
        }

        // Runtime permission exists only from API 23; earlier versions grant it at install, so the
        // surface is set up at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                //没有权限
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
            } else {
                setSurfaceView();
            }
        } else {
            setSurfaceView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as a denial and closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意请求权限
                    setSurfaceView();
                } else {
                    CommonUtil.showSimpleInfo(PhotographActivity.this, "权限被拒绝，无法访问相机");
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only prepares the surface; the camera itself is opened in SurfaceCallback.surfaceCreated
     * once the surface exists.
     */
    private void setSurfaceView() {
        SurfaceView surfaceView = ((SurfaceView) this.findViewById(R.id.surfaceView));
        // 设置surfaceHolder的属性(非必需)
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // 设置SurfaceView的尺寸(非必需)
        surfaceView.getHolder().setFixedSize(320, 480);// 设置Surface分辨率
        // 保持屏幕常亮
        surfaceView.getHolder().setKeepScreenOn(true);
        // 添加surfaceHolder的事件处理,初始化Camera(必需)
        surfaceView.getHolder().addCallback(new SurfaceCallback());

        surfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * 照相按钮点击事件
     */
    public void ib721PhotographOnClick(View v) {
        // Clears a cancel left by an earlier redo or failed save, so a use-photo click after this
        // shot waits for its URI instead of stopping at once.
        isCancel = false;
        // Hidden until redo, so no second picture is asked for while this one is taken.
        findViewById(R.id.ib721Photograph).setVisibility(View.GONE);

        // 当选择拍照时调用相机的拍照
        camera.takePicture(null, null, new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                // 重置图片路径
                imgUri = null;

                // 压缩并且保存照片，并且改变按钮显隐
                final Handler handler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        // A message from a handler that is no longer saveHandler belongs to a
                        // redone or replaced shot and is ignored.
                        if (this != saveHandler) {
                            return;
                        }
                        switch (msg.what) {
                            case 1:
                                // Setting imgUri is what lets a waiting use-photo poll go on to
                                // compress and register the photo.
                                imgUri = (Uri) msg.obj;
                                break;
                            case 2:
                                // Ends any pending use-photo poll without registering; the user
                                // has to redo before a new shot can be used.
                                isCancel = true;
                                CommonUtil.showSimpleInfo(PhotographActivity.this, "照片保存失败，请重拍。");
                                break;
                        }
                        super.handleMessage(msg);
                    }
                };
                // Recorded before the thread starts, so the check in handleMessage already matches
                // when the first message arrives.
                saveHandler = handler;
                // Saving happens off the main thread. The handler carries the URI back. On
                // IOException it carries the failure, which ends a waiting use-photo.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the worker thread; the Uri returned here becomes imgUri only
                            // through the handler.
                            Uri uri = CommonUtil.saveImgToDisk(PhotographActivity.this, data);

                            Message message = new Message();
                            message.what = 1;
                            message.obj = uri;
                            handler.sendMessage(message);
                        } catch (IOException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(2);
                        }
                    }
                }).start();
                ImageButton ib721Photograph = (ImageButton) findViewById(R.id.ib721Photograph);
                Button btnP721Redo = (Button) findViewById(R.id.btnP721Redo);
                Button btnP721UsePhoto = (Button) findViewById(R.id.btnP721UsePhoto);

                ib721Photograph.setVisibility(View.GONE);
                btnP721Redo.setVisibility(View.VISIBLE);
                btnP721UsePhoto.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 重拍按钮点击事件
     */
    public void btnP721RedoOnClick(View v) {
        // 重置图片路径
        imgUri = null;
        isCancel = true;
        // With no handler, the result of a save still running is dropped, so imgUri stays null
        // until the next shot.
        saveHandler = null;
        // 重新拍照
        ImageButton ib721Photograph = (ImageButton) findViewById(R.id.ib721Photograph);
        Button btnP721Redo = (Button) findViewById(R.id.btnP721Redo);
        Button btnP721UsePhoto = (Button) findViewById(R.id.btnP721UsePhoto);

        ib721Photograph.setVisibility(View.VISIBLE);
        btnP721Redo.setVisibility(View.GONE);
        btnP721UsePhoto.setVisibility(View.GONE);

        // takePicture stops the preview, so it must be restarted before the next shot can be
        // framed.
        camera.startPreview();
    }

    /**
     * 使用照片按钮点击事件
     */
    public void btnP721UsePhotoOnClick(View v) {
        if (!isUsingPhoto) {
            isUsingPhoto = true;
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            Intent data = new Intent();
                            data.putExtra("uuid", uuid);
                            // Only the uuid travels in the result; the photo itself was handed
                            // over through PublishDataManager before this message.
                            setResult(RESULT_OK, data);

                            finish();
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancel is checked before imgUri on each pass. For example, a save finishing
                    // after 450 ms is seen by the runs at 0, 200, 400 and then 600 ms, and only
                    // that last run goes on.
                    if (isCancel) {
                        isUsingPhoto = false;
                    } else if (imgUri == null) {
                        handler.postDelayed(this, 200);
                    } else {
                        // 复制文件并且压缩
                        Uri tmpUri = CommonUtil.generateTempFileUri(PhotographActivity.this);
                        File tmpFile = new File(tmpUri.getPath());
                        CommonUtil.compressImgFileToFile(PhotographActivity.this, new File(imgUri.getPath()), tmpFile);
                        if (isCancel) {
                            isUsingPhoto = false;
                        } else {
                            // Both the compressed temp URI and the original URI are stored for the
                            // entry of this uuid.
                            PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid).addPhoto(tmpUri, imgUri);

                            Message msg = new Message();
                            msg.what = 1;
                            // Sent through the handler, so setResult and finish run in a later
                            // message on the same thread.
                            handler.sendMessage(msg);
                        }
                    }
                }
            });
        }
    }

    /**
     * surfaceView的监听器
     *
     */
    private final class SurfaceCallback implements SurfaceHolder.Callback {

        /**
         * 销毁时触发此方法
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Released when the surface goes and set to null, so surfaceChanged skips the camera
            // until surfaceCreated opens it again.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }

        /**
         * 第一次加载时将调用此方法
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // If the open or any setup step throws, the catch below nulls the camera and
                // closes the screen.
                camera = Camera.open();
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(getPreviewDegree(PhotographActivity.this));

                // Parameters are applied before the preview starts, so the preview runs with the
                // chosen size and focus mode.
                initCamera();

                camera.startPreview();
            } catch (Exception e) {
                camera = null;
                CommonUtil.showSimpleInfo(PhotographActivity.this, "摄像头打开失败，请确保摄像头权限已打开。");
                finish();
            }
        }

        /**
         * 当屏幕大小或个数改变时调用此方法
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (camera != null) {
                // After one autofocus pass, initCamera applies the parameters again and cancels
                // autofocus, which resumes the continuous focus mode.
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        initCamera();
                    }
                });

                ImageButton ib721Photograph = (ImageButton) findViewById(R.id.ib721Photograph);
                Button btnP721Redo = (Button) findViewById(R.id.btnP721Redo);
                Button btnP721UsePhoto = (Button) findViewById(R.id.btnP721UsePhoto);

                // A surface change puts the buttons back in the shooting state, with only the
                // shutter shown.
                ib721Photograph.setVisibility(View.VISIBLE);
                btnP721Redo.setVisibility(View.GONE);
                btnP721UsePhoto.setVisibility(View.GONE);
            }
        }

        /**
         * Reads the current parameters, sets JPEG at full quality with the size from
         * getPictureSize and continuous focus, and writes them back.
         */
        private void initCamera() {
            parameters = camera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);// 图片格式
            Camera.Size pictureSize = getPictureSize();
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            parameters.setJpegQuality(100);// 图像质量
            //对焦模式
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);// 设置照片能对焦
            camera.setParameters(parameters);
            camera.cancelAutoFocus();// 如果要实现连续的自动对焦，这一句必须加上
        }

    }

    /**
     * 获得预览的旋转角度
     */
    public static int getPreviewDegree(Activity activity) {
        // Fixed table from display rotation to the degrees given to setDisplayOrientation; the
        // camera's own mounting is not read. For example, upright portrait (ROTATION_0) gives 90
        // and ROTATION_90 gives 0, and any other value keeps 0.
        int degree = 0;

        // 获得手机的方向
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // 根据手机的方向计算相机预览画面应该选择的角度
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
        }
        return degree;
    }

    /**
     * 获得照片尺寸
     */
    private Camera.Size getPictureSize() {
        // Picks the supported size closest to twice the screen by the sum of absolute width and
        // height gaps, with width compared to width. On a 1080x1920 display the target is
        // 2160x3840: 3264x2448 scores 1104+1392=2496 and 1920x1080 scores 240+2760=3000, so
        // 3264x2448 wins. With an empty list the result is null.
        List<Camera.Size> supportedSizes = parameters.getSupportedPictureSizes();
        // Starting at Integer.MAX_VALUE means the first size is always taken as the initial best;
        // on a tie the earlier size is kept, because the test uses a strict less-than.
        double minDiff = Integer.MAX_VALUE;
        Camera.Size selectedSize = null;

        Display display = getWindowManager().getDefaultDisplay();
        for (Camera.Size item : supportedSizes) {
            double diff = Math.abs(item.width - display.getWidth() * 2) + Math.abs(item.height - display.getHeight() * 2);
            if (diff < minDiff) {
                minDiff = diff;
                selectedSize = item;
            }
        }
        return selectedSize;
    }
}
