/*
 * Stand-in for the Android Image Cropper library's CropImageView, which Maven Central does not
 * serve: shows an image file scaled to fit the view, with a crop window whose corners can be
 * dragged, and cuts the image to that window. The crop rect is kept in image pixels.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This stub extends View and draws everything itself, whereas the library's CropImageView is a
 * FrameLayout that holds an image view and a crop overlay.
 */
public class CropImageView extends View {

    /**
     * Only OFF exists here; the library's Guidelines also has ON_TOUCH and ON.
     */
    public enum Guidelines {
        OFF
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Rect cropRect;
    private boolean autoZoomEnabled = true;
    private Guidelines guidelines;
    /**
     * The corner being dragged: 0 top left, 1 top right, 2 bottom left, 3 bottom right; -1 none.
     */
    private int dragCorner = -1;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Decodes the file off the main thread, then shows it.
     */
    public void setImageUriAsync(final Uri uri) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                // The URI is read as a plain file path, so only file URIs load here; the library
                // loads through the content resolver and takes content URIs too.
                final Bitmap loaded = BitmapFactory.decodeFile(uri.getPath());
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        bitmap = loaded;
                        if (cropRect == null || bitmap == null || !cropRect.intersect(getWholeImageRect())) {
                            cropRect = getWholeImageRect();
                        }
                        invalidate();
                    }
                });
            }
        }.start();
    }

    /**
     * The value is stored but never read: this stub does no auto-zoom, unlike the library.
     */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    /**
     * The value is stored but never read: this stub draws no guidelines, unlike the library.
     */
    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
    }

    public void setCropRect(Rect rect) {
        cropRect = new Rect(rect);
        invalidate();
    }

    /**
     * The crop in image pixels: the whole image until set or dragged.
     */
    public Rect getCropRect() {
        return cropRect == null ? getWholeImageRect() : new Rect(cropRect);
    }

    public Rect getWholeImageRect() {
        return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect rect = getCropRect();
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    private float getScale() {
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
    }

    /**
     * Where the whole image is drawn, in the view's pixels.
     */
    private RectF getImageWindowRect() {
        float scale = getScale();
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        return new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
    }

    /**
     * The crop window in the view's own pixels.
     */
    public RectF getCropWindowRect() {
        if (bitmap == null) {
            return new RectF();
        }
        RectF image = getImageWindowRect();
        float scale = getScale();
        Rect rect = getCropRect();
        return new RectF(image.left + rect.left * scale, image.top + rect.top * scale,
                image.left + rect.right * scale, image.top + rect.bottom * scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        RectF window = getCropWindowRect();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float reach = getWidth() * 0.1f;
                float[][] corners = {{window.left, window.top}, {window.right, window.top},
                        {window.left, window.bottom}, {window.right, window.bottom}};
                dragCorner = -1;
                float nearest = Float.MAX_VALUE;
                for (int i = 0; i < corners.length; i++) {
                    float dx = Math.abs(corners[i][0] - x);
                    float dy = Math.abs(corners[i][1] - y);
                    if (dx <= reach && dy <= reach && dx + dy < nearest) {
                        nearest = dx + dy;
                        dragCorner = i;
                    }
                }
                return dragCorner != -1;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (dragCorner == -1) {
                    return false;
                }
                moveCorner(window, x, y);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    dragCorner = -1;
                }
                return true;
            default:
                dragCorner = -1;
                return false;
        }
    }

    /**
     * Moves the dragged corner to the point, kept within the image and at least one image pixel
     * from the opposite edges, and sets the crop rect from the window.
     */
    private void moveCorner(RectF window, float x, float y) {
        RectF image = getImageWindowRect();
        float scale = getScale();
        x = Math.max(image.left, Math.min(image.right, x));
        y = Math.max(image.top, Math.min(image.bottom, y));
        if (dragCorner == 0 || dragCorner == 2) {
            window.left = Math.min(x, window.right - scale);
        } else {
            window.right = Math.max(x, window.left + scale);
        }
        if (dragCorner == 0 || dragCorner == 1) {
            window.top = Math.min(y, window.bottom - scale);
        } else {
            window.bottom = Math.max(y, window.top + scale);
        }
        cropRect = new Rect(Math.round((window.left - image.left) / scale), Math.round((window.top - image.top) / scale),
                Math.round((window.right - image.left) / scale), Math.round((window.bottom - image.top) / scale));
        cropRect.intersect(getWholeImageRect());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF image = getImageWindowRect();
        RectF window = getCropWindowRect();
        canvas.drawBitmap(bitmap, null, image, null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(image.left, image.top, image.right, window.top, paint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, paint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        canvas.drawRect(window, paint);
    }
}
