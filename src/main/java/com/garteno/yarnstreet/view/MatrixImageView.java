package com.garteno.yarnstreet.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that zooms with two fingers and drags a zoomed image with one. It starts from the
 * matrix set by setImageMatrix and never shrinks below it: pinching back returns exactly to that
 * matrix. Every change is reported to the OnMatrixListener; drags and pinches are bracketed by the
 * OnMovingListener so a pager around it can stop swiping meanwhile.
 */
public class MatrixImageView extends ImageView {

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;
    /** largest zoom relative to the initial matrix */
    private static final float MAX_ZOOM = 4f;

    /** Drag start/stop of a zoomed image */
    public interface OnMovingListener {
        void startDrag();

        void stopDrag();
    }

    /** The image matrix after a zoom or drag */
    public interface OnMatrixListener {
        void onMatrixChanged(Matrix matrix);
    }

    private OnMovingListener onMovingListener;
    private OnMatrixListener onMatrixListener;

    private Matrix initMatrix;
    private final Matrix matrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();
    private int mode = MODE_NONE;
    private float startX;
    private float startY;
    private float startDistance;
    private float midX;
    private float midY;

    public MatrixImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public MatrixImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnMovingListener(OnMovingListener onMovingListener) {
        this.onMovingListener = onMovingListener;
    }

    public void setOnMatrixListener(OnMatrixListener onMatrixListener) {
        this.onMatrixListener = onMatrixListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (initMatrix == null) {
            initMatrix = new Matrix(getImageMatrix());
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                matrix.set(getImageMatrix());
                savedMatrix.set(matrix);
                startX = event.getX();
                startY = event.getY();
                // Only a zoomed image is dragged; an unzoomed one leaves the swipe to the pager.
                if (isZoomed()) {
                    mode = MODE_DRAG;
                    startMoving();
                } else {
                    mode = MODE_NONE;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startDistance = distance(event);
                    if (startDistance > 10f) {
                        savedMatrix.set(matrix);
                        midX = (event.getX(0) + event.getX(1)) / 2;
                        midY = (event.getY(0) + event.getY(1)) / 2;
                        if (mode != MODE_DRAG) {
                            startMoving();
                        }
                        mode = MODE_ZOOM;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startX, event.getY() - startY);
                    applyMatrix();
                } else if (mode == MODE_ZOOM && event.getPointerCount() >= 2) {
                    float zoom = distance(event) / startDistance;
                    matrix.set(savedMatrix);
                    matrix.postScale(zoom, zoom, midX, midY);
                    applyMatrix();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the image goes on dragging from where it is.
                if (mode == MODE_ZOOM) {
                    int rest = event.getActionIndex() == 0 ? 1 : 0;
                    startX = event.getX(rest);
                    startY = event.getY(rest);
                    savedMatrix.set(matrix);
                    mode = MODE_DRAG;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode != MODE_NONE) {
                    mode = MODE_NONE;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    if (onMovingListener != null) {
                        onMovingListener.stopDrag();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void startMoving() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (onMovingListener != null) {
            onMovingListener.startDrag();
        }
    }

    private boolean isZoomed() {
        return scaleOf(getImageMatrix()) > scaleOf(initMatrix);
    }

    /**
     * Keeps the scale between the initial one and MAX_ZOOM times it (at or below the initial scale
     * the initial matrix comes back exactly), keeps a zoomed image covering the view where it can,
     * then shows and reports the matrix.
     */
    private void applyMatrix() {
        float initScale = scaleOf(initMatrix);
        float scale = scaleOf(matrix);
        if (scale <= initScale) {
            matrix.set(initMatrix);
        } else {
            if (scale > initScale * MAX_ZOOM) {
                float back = initScale * MAX_ZOOM / scale;
                matrix.postScale(back, back, midX, midY);
            }
            if (getDrawable() != null) {
                RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
                matrix.mapRect(rect);
                matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
            }
        }
        setImageMatrix(matrix);
        if (onMatrixListener != null) {
            onMatrixListener.onMatrixChanged(new Matrix(matrix));
        }
    }

    /** Move that keeps [start, end] over [0, size], or centred when it is smaller than size. */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - end - start) / 2;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private static float scaleOf(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
