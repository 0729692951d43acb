/*
 * Shows the image at the path passed in the intent inside a crop view, with an ink drawing layer
 * of the same size laid over it, both at 70% of the given pixel size. dispatchTouchEvent sends
 * each gesture to one target. A touch near a crop-window corner goes to the crop view, a touch
 * elsewhere on the image goes to the ink layer, and any other touch gets normal dispatch. Share
 * and save write a new JPEG in the background when the crop or drawing changed, then scan and
 * share or finish on the UI thread. The activity also shows an interstitial ad based on a stored
 * counter and may open a review prompt.
 */
package com.alleno.oneshot_android;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.simplify.ink.InkView;
import com.theartofdev.edmodo.cropper.CropImageView;

import es.dmoral.prefs.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

public class EditActivity extends AppCompatActivity {
    /**
     * Reference to this activity, used as the Context inside anonymous callbacks.
     */
    EditActivity context;

    CropImageView preview;
    InkView ink;

    String path;

    Uri fileUri;

    /**
     * Scale factor for the preview and ink views, and for the shorter window side that the color
     * row shares.
     */
    float ratio = 0.7f;

    /**
     * Image size in pixels from the intent extras. A missing extra gives 0.
     */
    int width;
    int height;

    /**
     * Full-image rectangle that haveChanged compares the current crop against.
     */
    Size originSize;
    Size previewSize;

    /**
     * Set on any ACTION_DOWN that lands on the image outside the crop corners, even without a
     * stroke. It is never cleared, so later saves go through combineImage.
     */
    boolean haveDrawed = false;

    ArrayList<CircleView> colorList = new ArrayList<>();

    InterstitialAd mInterstitialAd;

    /**
     * Each color view's tag holds its index in colorList, assigned in the onCreate loop.
     */
    View.OnClickListener colorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int target = (int) v.getTag();
            selectColor(target);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = EditActivity.this;
        setContentView(R.layout.activity_edit);


        preview = findViewById(R.id.preview);

        // The ad loads only when the stored adCount exceeds 5. The counter is then written back as
        // 0. Otherwise the value read is written back unchanged.
        int adCount = Prefs.with(EditActivity.this).readInt("adCount", 0);
        if (adCount > 5) {
            MobileAds.initialize(EditActivity.this, getString(R.string.ad_id));
            mInterstitialAd = new InterstitialAd(EditActivity.this);
            mInterstitialAd.setAdUnitId(getString(R.string.ad_fullscreen_id));
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            adCount = 0;
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad is shown as soon as it has loaded, on top of the editor.
                    mInterstitialAd.show();
                }

                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdFailedToLoad(int i) {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdOpened() {

                }
            });
        }
        Prefs.with(EditActivity.this).writeInt("adCount", adCount);

        // The path extra is required, because new File(null) throws a NullPointerException.
        path = getIntent().getStringExtra("path");

        width = getIntent().getIntExtra("width", 0);
        height = getIntent().getIntExtra("height", 0);

        fileUri = Uri.fromFile(new File(path));

        preview.setImageUriAsync(fileUri);
        preview.setAutoZoomEnabled(false);
        preview.setGuidelines(CropImageView.Guidelines.OFF);


        originSize = new Size(width, height);

        // Example: a 1080x1920 image gives a 756x1344 preview, since each side is multiplied by
        // 0.7 and truncated.
        previewSize = new Size((int) (originSize.getWidth() * ratio), (int) (originSize.getHeight() * ratio));

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) preview.getLayoutParams();
        layoutParams.width = previewSize.getWidth();
        layoutParams.height = previewSize.getHeight();
        preview.setLayoutParams(layoutParams);

        // The crop starts as the whole image in original pixels, so haveChanged reports false
        // until the user moves a corner.
        Rect cropRect = new Rect(0, 0, originSize.getWidth(), originSize.getHeight());

        preview.setCropRect(cropRect);

        ((SharedApplication) getApplication()).getDefaultTracker().setScreenName("EditActivity");
        ((SharedApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());

        ink = findViewById(R.id.ink);


        // The ink layer matches the preview size so strokes line up with the image. combineImage
        // later scales the strokes to full resolution.
        ConstraintLayout.LayoutParams inkLP = (ConstraintLayout.LayoutParams) ink.getLayoutParams();
        inkLP.width = previewSize.getWidth();
        inkLP.height = previewSize.getHeight();
        ink.setLayoutParams(inkLP);

        preview.getCropRect();

        colorList.add(findViewById(R.id.color_0));
        colorList.add(findViewById(R.id.color_1));
        colorList.add(findViewById(R.id.color_2));
        colorList.add(findViewById(R.id.color_3));
        colorList.add(findViewById(R.id.color_4));
        colorList.add(findViewById(R.id.color_5));

        colorList.get(0).setCircleColor(Color.parseColor("#ffffff"));
        colorList.get(0).setStrokeColor(Color.parseColor("#222222"));
        colorList.get(1).setCircleColor(Color.parseColor("#000000"));
        colorList.get(2).setCircleColor(Color.parseColor("#157efb"));
        colorList.get(3).setCircleColor(Color.parseColor("#53d769"));
        colorList.get(4).setCircleColor(Color.parseColor("#fed130"));
        colorList.get(5).setCircleColor(Color.parseColor("#fc3242"));

        // These locals shadow the image-size fields and hold the window size instead.
        int width = WindowSizeUtil.getWindowWidth(EditActivity.this);
        int height = WindowSizeUtil.getWindowHeight(EditActivity.this);

        int use = width;
        if (use > height) {
            use = height;
        }

        // Example: a 1080x1920 window gives use = 1080, so each of the 6 swatches is 1080*0.7/6 =
        // 126 px. The radius is (126/2)*0.7 = 44 px.
        int colorSize = (int) ((use * ratio) / colorList.size());

        for (int i = 0; i < colorList.size(); i++) {
            CircleView view = colorList.get(i);
            view.setTag(i);
            view.setOnClickListener(colorListener);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.width = colorSize;
            lp.height = colorSize;
            view.setLayoutParams(lp);
            view.setCircleRadius((int) (((lp.width / 2) * 0.7f)));
        }
        // This call needs both ink and colorList set up, because it sets the ink color from swatch
        // 0.
        selectColor(0);

        // Only when the autoEdit preference is true does opening the editor count toward the
        // review prompt.
        if (Prefs.with(context).readBoolean("autoEdit", false) == true) {
            checkReview();
        }
    }


    /**
     * Resets every swatch to a 1 px stroke, then gives the chosen swatch an 8 px stroke and copies
     * its color to the ink. An index outside 0-5 leaves every swatch thin and the ink color
     * unchanged.
     */
    private void selectColor(int target) {
        for (int i = 0; i < colorList.size(); i++) {
            CircleView view = colorList.get(i);
            view.setStrokeWidth(1);
            if (target == i) {
                view.setStrokeWidth(8);
                ink.setColor(view.getCircleColor());
            }
        }
    }

    /**
     * Stores count+1 but compares the old value with max, which defaults to 10. Example: a stored
     * 11 is greater than 10, so the prompt opens. Nothing here resets count, so every later call
     * past the threshold opens the prompt again.
     */
    private void checkReview() {
        int count = Prefs.with(context).readInt("count", 0);
        Prefs.with(context).writeInt("count", count + 1);

        if (count > Prefs.with(context).readInt("max", 10)) {
            startActivity(new Intent(context, PleaseReviewActivity.class));
        }
    }


    /**
     * Offset of the preview set on each ACTION_DOWN. It is subtracted from raw coordinates to turn
     * them into preview-local ones for that down and for the move and up events that follow.
     */
    int[] imageRect = new int[2];
    /**
     * Records which target owns the current gesture. Both flags are cleared on every ACTION_DOWN.
     */
    boolean cropDown = false;
    boolean drawDown = false;

    /**
     * Builds a square around each crop-window corner, shifted into raw coordinates by imageRect.
     * Each square reaches buffer beyond the corner in every direction. Example: a 756 px wide
     * preview gives buffer 75.6, so each hit square is 151.2 px wide. Only corners start a crop
     * gesture, not edges. imageRect must be set before this is called.
     */
    boolean isCropDown(float x, float y) {

        RectF realCropRect = preview.getCropWindowRect();

        float buffer = preview.getWidth() * 0.1f;

        RectF topLeft = new RectF(realCropRect.left + imageRect[0] - buffer, realCropRect.top + imageRect[1] - buffer, realCropRect.left + imageRect[0] + buffer, realCropRect.top + imageRect[1] + buffer);
        RectF topRight = new RectF(realCropRect.right + imageRect[0] - buffer, realCropRect.top + imageRect[1] - buffer, realCropRect.right + imageRect[0] + buffer, realCropRect.top + imageRect[1] + buffer);
        RectF bottomLeft = new RectF(realCropRect.left + imageRect[0] - buffer, realCropRect.bottom + imageRect[1] - buffer, realCropRect.left + imageRect[0] + buffer, realCropRect.bottom + imageRect[1] + buffer);
        RectF bottomRight = new RectF(realCropRect.right + imageRect[0] - buffer, realCropRect.bottom + imageRect[1] - buffer, realCropRect.right + imageRect[0] + buffer, realCropRect.bottom + imageRect[1] + buffer);

        return (topLeft.contains(x, y) || topRight.contains(x, y) || bottomLeft.contains(x, y) || bottomRight.contains(x, y));
    }

    /**
     * Overwrites imageRect with the preview's window-relative position. For ink gestures that
     * value is the offset used afterwards. The hit area is the preview's full bounds.
     */
    boolean isDrawingDown(int x, int y) {
        preview.getLocationInWindow(imageRect);
        Rect viewPosition = new Rect(imageRect[0], imageRect[1], imageRect[0] + preview.getWidth(), imageRect[1] + preview.getHeight());
        return viewPosition.contains(x, y);
    }

    /**
     * Raw screen coordinates are used because routing is decided here, before any child view sees
     * the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getRawX();
        float y = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cropDown = false;
                drawDown = false;
                preview.getLocationOnScreen(imageRect);
                // Corners are checked first, so a touch on a corner inside the image adjusts the
                // crop rather than drawing.
                if (isCropDown(x, y)) {
                    cropDown = true;
                } else if (isDrawingDown((int) x, (int) y)) {
                    drawDown = true;
                    haveDrawed = true;
                }
                if (cropDown) {
                    // The event is moved into the child's coordinates before being handed to it
                    // directly, bypassing normal hit testing.
                    ev.setLocation(x - imageRect[0], y - imageRect[1]);
                    return preview.dispatchTouchEvent(ev);
                } else if (drawDown) {
                    ev.setLocation(x - imageRect[0], y - imageRect[1]);
                    return ink.dispatchTouchEvent(ev);
                } else {
                    return super.dispatchTouchEvent(ev);
                }
            // Move and up events follow the target chosen on the last down.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (cropDown) {
                    ev.setLocation(x - imageRect[0], y - imageRect[1]);
                    return preview.dispatchTouchEvent(ev);
                } else if (drawDown) {
                    ev.setLocation(x - imageRect[0], y - imageRect[1]);
                    return ink.dispatchTouchEvent(ev);
                } else {
                    return super.dispatchTouchEvent(ev);
                }
            // Any other action, such as ACTION_CANCEL, gets normal dispatch.
            default:
                return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * An unchanged image is shared straight from its original path. Otherwise a new file is
     * written off the UI thread and shared afterwards.
     */
    public void clickShare(View view) {
        if (haveChanged() == false) {
            shareImage(path);
        } else {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {

                    if (haveDrawed) {
                        cropFilePath = combineImage();
                    } else {
                        Bitmap croppedImage = preview.getCroppedImage();
                        cropFilePath = getNewFilePath();
                        FileUtil.saveBitmapJPEG(cropFilePath, croppedImage);
                    }


                    return null;
                }
            }).onSuccess(new Continuation<Object, Object>() {
                @Override
                public Object then(Task<Object> task) throws Exception {
                    MediaScannerConnection.scanFile(getApplication(), new String[]{cropFilePath}, null, null);
                    shareImage(cropFilePath);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Returns true if any crop edge differs from the full image or the user touched the ink area.
     * Example: crop (0,0,1080,1920) on a 1080x1920 image with no drawing returns false.
     */
    private boolean haveChanged() {
        Rect cropRect = preview.getCropRect();
        if (cropRect.left != 0 ||
                cropRect.top != 0 ||
                cropRect.right != originSize.getWidth() ||
                cropRect.bottom != originSize.getHeight() ||
                haveDrawed == true) {
            return true;
        }
        return false;
    }

    /**
     * Sends a file Uri through a chooser for ACTION_SEND, with type image/jpg.
     */
    private void shareImage(String targetPath) {
        ((SharedApplication) getApplication()).getDefaultTracker().setScreenName("ShareActivity");
        ((SharedApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(targetPath)));
        sendIntent.setType("image/jpg");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.title_share)));
    }

    public void clickDone(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this);
        // Item 0 saves to the gallery, and any other choice deletes the original.
        builder.setItems(new CharSequence[]{
                        getString(R.string.save_to_gallery),
                        getString(R.string.delete_file)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int target) {
                        Log.d("log", "target= " + target);
                        if (target == 0) {
                            saveToGallery();
                        } else {
                            deleteAndFinish();
                        }
                    }
                });
        builder.show();
    }

    /**
     * Written by the background task and read by the UI-thread continuation that runs after it.
     */
    String cropFilePath;

    private String getNewFilePath() {

        // The name is built from the current millisecond time, so two calls within the same
        // millisecond produce the same path.
        String fileName = "crop_" + new Date().getTime() + ".jpg";
        File picturePathFile = FileUtil.getGalleryFolderPath(context);
        return picturePathFile.getAbsolutePath() + "/" + fileName;
    }

    public void saveToGallery() {
        ((SharedApplication) getApplication()).getDefaultTracker().setScreenName("SaveGallery");
        ((SharedApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        // With no changes nothing is written, and the original file at path stays as it is.
        if (haveChanged() == false) {
            Toast.makeText(context, "v", Toast.LENGTH_SHORT).show();
            finishNow();
        } else {
            // The same write path as clickShare, but it finishes the activity instead of sharing.
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    Log.d("log", "will combine");
                    if (haveDrawed) {
                        cropFilePath = combineImage();
                    } else {
                        Bitmap croppedImage = preview.getCroppedImage();
                        cropFilePath = getNewFilePath();
                        FileUtil.saveBitmapJPEG(cropFilePath, croppedImage);
                    }
                    return null;
                }
            }).onSuccess(new Continuation<Object, Object>() {
                @Override
                public Object then(Task<Object> task) throws Exception {
                    MediaScannerConnection.scanFile(getApplication(), new String[]{cropFilePath}, null, null);
                    Toast.makeText(context, "v", Toast.LENGTH_SHORT).show();
                    finishNow();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    @Override
    public void onBackPressed() {
        finishNow();
    }

    /**
     * Clears the shared-element return and reenter transitions and the preview's transition name
     * before finishing. This stops the caller from playing a shared-element animation back to its
     * view.
     */
    public void finishNow() {
        getWindow().setSharedElementReturnTransition(null);
        getWindow().setSharedElementReenterTransition(null);
        preview.setTransitionName(null);
        finish();
    }


    private void deleteAndFinish() {
        ((SharedApplication) getApplication()).getDefaultTracker().setScreenName("DeleteActivity");
        ((SharedApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        // The media scan after deleting lets the media store update its entry for the removed
        // path.
        FileUtil.deleteFile(context, path);
        MediaScannerConnection.scanFile(getApplication(), new String[]{path}, null, null);
        Toast.makeText(context, R.string.done_delete, Toast.LENGTH_SHORT).show();
        finishNow();
    }


    /**
     * Scales the preview-sized ink bitmap up to the whole image size, then overlays it on the
     * cropped image. Example: 756x1344 ink over a 1080x1920 image is scaled by 1/0.7. The ink
     * bitmap is recycled as soon as the scaled copy exists.
     */
    private String combineImage() {
        String filePath = getNewFilePath();

        Bitmap inkBitmap = ink.getBitmap();
        Bitmap resizeBitmap = Bitmap.createScaledBitmap(inkBitmap, preview.getWholeImageRect().width(), preview.getWholeImageRect().height(), false);
        inkBitmap.recycle();

        // The crop origin is passed so the full-size ink is shifted to line up with the cropped
        // area.
        Bitmap bmOverlay = createSingleImageFromMultipleImages(preview.getCroppedImage(), resizeBitmap, preview.getCropRect());

        FileUtil.saveBitmapJPEG(filePath, bmOverlay);

        resizeBitmap.recycle();
        bmOverlay.recycle();

        return filePath;
    }

    /**
     * The result takes the first bitmap's size and config. The second bitmap is drawn shifted by
     * minus the crop origin. Example: with the crop at left 100, top 200, the ink is drawn at
     * (-100,-200), and anything outside the result is clipped.
     */
    private Bitmap createSingleImageFromMultipleImages(Bitmap firstImage, Bitmap secondImage, Rect cropRect) {

        Bitmap result = Bitmap.createBitmap(firstImage.getWidth(), firstImage.getHeight(), firstImage.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(firstImage, 0, 0, null);
        canvas.drawBitmap(secondImage, -cropRect.left, -cropRect.top, null);
        return result;
    }
}
