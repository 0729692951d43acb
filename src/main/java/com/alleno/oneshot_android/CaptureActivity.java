/*
 * Takes one screenshot with the media projection API and passes it on to the next screen. After
 * the first layout pass, the activity asks for the system screen-capture permission. Once that is
 * granted, it finishes itself and, 100 ms later, mirrors the real display size into an ImageReader
 * through a virtual display whose callbacks run on a private looper thread. The first frame that
 * arrives is cropped of row padding, saved as a JPEG in the gallery folder, and its path is sent
 * to CaptureAfterActivity. On that same thread the display, projection, reader and looper are then
 * released.
 */
package com.alleno.oneshot_android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Random;

public class CaptureActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_CAPTURE = 100;
    /**
     * Static, so it is shared across instances; onActivityResult sets it and the release runnable
     * in stopProjection stops it.
     */
    private static MediaProjection MEDIA_PROJECTION;

    /**
     * Real display size in pixels, set in captureProcess and used for the reader, the virtual
     * display and the final crop.
     */
    private int mWidth;
    private int mHeight;
    private MediaProjectionManager mProjectionManager;
    private ImageReader mImageReader;
    /**
     * Bound to the looper thread started in onCreate; reader callbacks and the release runnable
     * both run on that thread.
     */
    private Handler mHandler;
    private VirtualDisplay mVirtualDisplay;
    CaptureActivity context;
    ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        context = this;
        preview = findViewById(R.id.preview);

        mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // background looper thread for the virtual display and image reader callbacks; it quits
        // in stopProjection once the frame is taken
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler();
                Looper.loop();
            }
        }.start();


        // Only on first creation, so a recreated activity does not ask for permission a second
        // time.
        if (savedInstanceState == null) {
            preview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener is removed before anything else because pre-draw fires on every
                    // frame, and the permission prompt must open only once.
                    preview.getViewTreeObserver().removeOnPreDrawListener(this);
                    startProjectionCapture();
                    return true;
                }
            });
        }

    }

    private void startProjectionCapture() {
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CAPTURE) {
            // getMediaProjection returns null unless the user approved, and in that case the
            // activity simply finishes.
            MEDIA_PROJECTION = mProjectionManager.getMediaProjection(resultCode, data);

            if (null != MEDIA_PROJECTION) {
                startCapture();
            } else {
                finish();
            }

        }
    }

    /**
     * Created while the activity is constructed on the main thread, so the delayed capture runs on
     * the main looper and not on mHandler's thread.
     */
    Handler handler = new Handler();

    private void startCapture() {
        // The activity is finished before the capture is scheduled, yet the posted runnable still
        // runs 100 ms later on the main thread.
        finishNow();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                captureProcess();
            }
        }, 100);
    }

    private void captureProcess() {


        final int densityDpi = getResources().getDisplayMetrics().densityDpi;

        final Display defaultDisplay = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        // getRealSize includes the system bars, so the frame covers the whole physical screen.
        defaultDisplay.getRealSize(size);
        mWidth = size.x;
        mHeight = size.y;

        // RGBA_8888 has the same 4-byte pixel layout that the ARGB_8888 bitmap expects in
        // copyPixelsFromBuffer; at most 2 images are held at once.
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
        // Mirrors the display at the same size and density straight into the reader's surface.
        mVirtualDisplay = MEDIA_PROJECTION.createVirtualDisplay("screencap", mWidth, mHeight, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                mImageReader.getSurface(), null, mHandler);

        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);

    }

    private void stopProjection() {

        // onImageAvailable also runs on mHandler's thread, so this release only happens after that
        // callback returns and the reader is still open while the image is read.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVirtualDisplay != null) {
                    mVirtualDisplay.release();
                }
                if (MEDIA_PROJECTION != null) {
                    MEDIA_PROJECTION.stop();
                }
                mImageReader.close();
                // Ends the looper thread from onCreate; quitSafely lets messages that are already
                // due finish first.
                Looper.myLooper().quitSafely();
            }
        });
    }

    String filePath;

    /**
     * Ensures that only the first frame is saved.
     */
    boolean haveCaptured = false;

    Bitmap bitmap = null;

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {

            // More frames can arrive before the posted release runs, and these are ignored.
            if (haveCaptured) {
                return;
            }
            haveCaptured = true;

            stopProjection();

            Image image = null;
            FileOutputStream fos = null;


            try {

                image = mImageReader.acquireLatestImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // For example, a width of 1080, pixelStride 4 and rowStride 4352 give 4352 -
                    // 4320 = 32 padding bytes, so the bitmap below is 1080 + 8 = 1088 pixels wide.
                    int rowPadding = rowStride - pixelStride * mWidth;

                    // create bitmap
                    bitmap = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    // Crops away the padding columns so the image is exactly mWidth by mHeight.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight);

                    // The name is the capture time in epoch milliseconds.
                    String fileName = "capture_" + new Date().getTime() + ".jpg";

                    File folder = FileUtil.getGalleryFolderPath(context);
                    filePath = folder.getAbsolutePath() + "/" + fileName;
                    fos = new FileOutputStream(filePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    Log.d("log", "captured image: " + filePath);


                }

            } catch (Exception e) {
                e.printStackTrace();
                // nothing was saved
                filePath = null;
            } finally {

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                if (image != null) {
                    image.close();
                }

                // Recycled after the JPEG is written, so this bitmap must not be drawn or reused
                // afterwards.
                if (bitmap != null) {
                    bitmap.recycle();
                }

                Log.d("log", "will call intent = " + filePath);


                // Only a saved image opens the next screen with its path.
                if (filePath != null) {
                    Intent i = new Intent(getApplication(), CaptureAfterActivity.class);
                    // CaptureAfterActivity.initView reads the saved file's location from the
                    // "path" extra.
                    i.putExtra("path", filePath);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    overridePendingTransition(0, 0);


                    // Registers the new file with the media store so gallery apps list it.
                    MediaScannerConnection.scanFile(getApplication(), new String[]{filePath}, null, null);
                }

            }

        }

    }


    /* --- Save To External Stroage --- */
    private void saveImageToExternalStorage(Bitmap finalBitmap, String fileName) {

        // Writes the bitmap into Pictures/oneshot, creating the folder and replacing any file with
        // the same name. A write error is only printed, and the media scan runs either way.
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();

        File myDir = new File(root + "/oneshot");
        myDir.mkdirs();

        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);

        File file = new File(myDir, fileName);
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
            }
        });
    }


    private void captureAfterAnimation() {

        // Shrinks the preview's width to 90% over 200 ms, then moves it 3000 px up over 200 ms,
        // and finishes the activity when both are done.
        ObjectAnimator a = ObjectAnimator.ofFloat(preview, "scaleX", 0.9f);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(preview, "scaleX", 0.9f);
        AnimatorSet as = new AnimatorSet();
        as.playTogether(a, a2);
        as.setDuration(200);

        ObjectAnimator a3 = ObjectAnimator.ofFloat(preview, "translationY", -3000f);
        a3.setDuration(200);

        AnimatorSet as2 = new AnimatorSet();
        as2.playSequentially(as, a3);
        as2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                finishNow();

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        as2.start();


    }


    private void finishNow() {
        // Finishes with no window transition animation.
        context.finish();
        context.overridePendingTransition(0, 0);
    }

}
