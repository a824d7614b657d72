/*
 * Wraps a single child view and paints it, plus an optional mirrored, faded copy below it, through
 * an offscreen bitmap. onMeasure and the setters shrink the child by reflectionScale to leave room
 * for the gap and the reflection. onLayout sizes the bitmap to this view and centres the child.
 * dispatchDraw renders the child into the bitmap, adds the reflection when enabled, then draws the
 * bitmap through a saturation color filter. The bitmap and its canvas are created in onLayout, so
 * drawing relies on a changed layout having run first.
 */
package com.dorretra.lib.base.view.coverflow;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

/**
 * This class is used internally to compose a reflection item view.
 */
@SuppressLint("NewApi")
class ReflectionItemView extends ViewGroup {

    private boolean reflectionEnabled = false;
    private float reflectionRatio;
    private int reflectionGap;
    /**
     * Fraction of this view's height given to the child: 1 when reflection is off, otherwise ((1 -
     * ratio) * h - gap) / h.
     */
    private float reflectionScale;
    /**
     * ARGB bitmap the size of this view, holding the child and its reflection.
     */
    private Bitmap reflectionBitmap;
    private Canvas bitmapCanvas;
	private Paint paint;
    private float saturation;
	private ColorMatrix colorMatrix;

    public ReflectionItemView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        this.paint = new Paint();
        this.colorMatrix = new ColorMatrix();
        // saturation starts at 0, so this call with 1 passes the change check in setSaturation and
        // installs the filter on paint.
        setSaturation(1f);
    }

	private void updateChildSize() {
        View child = getChildAt(0);
        if (child != null) {
            int h = getMeasuredHeight();
            // Example: h=400, ratio 0.25 and gap 20 give cut 280 and scale 0.7, so the child is
            // measured at most 280 tall and 0.7 of this view's width.
            float cut = (1-reflectionRatio) * h - reflectionGap;
            reflectionScale = reflectionEnabled ? cut/h : 1;
            int newHeight = (int) (reflectionScale * h);
            int newWidth = (int) (reflectionScale * getMeasuredWidth());
            // AT_MOST lets the child be smaller than the area reserved for it.
            int heightSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.AT_MOST);
            int widthSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.AT_MOST);
            getChildAt(0).measure(widthSpec, heightSpec);
        }
    }

    private void drawReflection() {
        int w = reflectionBitmap.getWidth();
        int h = reflectionBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);
        // With h=400, scale 0.7 and gap 20, originalH is 280, sourceH is 100 (ratio * h) and
        // sourceY is 180. The bottom 100 rows of the child are flipped by the -1 y scale and drawn
        // starting at y=300.
        int originalH = (int) (h * reflectionScale);
        int sourceH = h - originalH - reflectionGap;
        int sourceY = originalH - sourceH;
        
        Bitmap refl = Bitmap.createBitmap(reflectionBitmap, 0, sourceY, w, sourceH, matrix, true);
        bitmapCanvas.drawBitmap(refl, 0, originalH + reflectionGap, null);
        

        // Fade the reflection out with a gradient mask
        Paint dummyPaint = new Paint();
        LinearGradient shader = new LinearGradient(0, h*reflectionRatio + reflectionGap, 0, h, 0x70FFFFFF, 0x00FFFFFF,
                Shader.TileMode.CLAMP);
        dummyPaint.setShader(shader);
        // DST_IN keeps the pixels already in the bitmap, multiplied by the gradient's alpha, over
        // the rows from h*(1-ratio) to the bottom.
        dummyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        bitmapCanvas.drawRect(0, h*(1-reflectionRatio), w, h, dummyPaint);
    }

    /**
     * Each setter re-measures the child at once from the current measured size, and onMeasure
     * repeats this on the next measure pass.
     */
    void setReflectionRatio(float ratio) {
        if (ratio != reflectionRatio) {
            this.reflectionRatio = ratio;
            updateChildSize();
        }
    }

    void setReflectionGap(int value) {
        if (value != reflectionGap) {
            this.reflectionGap = value;
            updateChildSize();
        }
    }

    void setReflectionEnabled(boolean value) {
        if (value != reflectionEnabled) {
            reflectionEnabled = value;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Software layer while reflection is on, hardware otherwise, and only on Honeycomb
                // and later, where setLayerType exists.
                setLayerType(value ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
            }
            updateChildSize();
        }
    }

    public void setSaturation(float value) {
        if (value != this.saturation) {
            this.saturation = value;
            colorMatrix.setSaturation(value);
            // The filter is applied when the bitmap is drawn in dispatchDraw, so saturation
            // affects the child and its reflection alike.
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void dispatchDraw(Canvas canvas) {
        View childView = getChildAt(0);
        // Child is drawn on the bitmap
        if (childView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On Honeycomb and later the bitmap is only repainted when the child is dirty;
                // otherwise the previous bitmap contents are drawn again.
                if (childView.isDirty()) {
                    childView.draw(bitmapCanvas);
                    if (reflectionEnabled) {
                        drawReflection();
                    }
                }
            } else {
                // Before Honeycomb the child is redrawn on every pass, without a reflection.
                childView.draw(bitmapCanvas);
            }
        }
        // Draw the bitmap on this view's canvas
        canvas.drawBitmap(reflectionBitmap, (getWidth() - childView.getWidth())/2, 0, paint);
    }

    @Override
    @SuppressLint("DrawAllocation")
	protected void onLayout(boolean changed, int l, int t, int r,int b) {
        if (changed) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // A new bitmap and canvas are made only when the measured size differs from the
            // current bitmap's size.
            if (reflectionBitmap == null || (reflectionBitmap.getWidth() != width || reflectionBitmap.getHeight() != height)) {
                this.reflectionBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                this.bitmapCanvas = new Canvas(reflectionBitmap);
            }
            View view = getChildAt(0);
            int childWidth = view.getMeasuredWidth();
            int childHeight = view.getMeasuredHeight();
            // Centres the child horizontally: width 300 and child 200 give childLeft=50, laying it
            // out from 50 to 250.
            int childLeft = (width - childWidth)/2;
            view.layout(childLeft, 0, width - childLeft, childHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateChildSize();
        if (reflectionEnabled) {
            // With reflection on, the reported width shrinks by the same scale (300 wide at scale
            // 0.7 becomes 210), while the height keeps the room for the reflection.
            setMeasuredDimension((int)(getMeasuredWidth() * reflectionScale), getMeasuredHeight());
        }
    }
}
