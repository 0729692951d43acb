/*
 * Lets the user trim a finished recording, whose file path arrives in the path extra, and then
 * save, share or delete the trimmed result. The trimmer view reports the chosen button through
 * onSaveToGallery, onShare or onDeleteFile, which only record it in mode. getResult later receives
 * the trimmed file and acts on whatever mode holds at that point. Alongside this, the activity
 * paints the status bar black, logs a screen view and loads an interstitial ad that shows itself
 * as soon as it arrives.
 */
package com.alleno.oneshot_android;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class RecordAfterActivity extends AppCompatActivity {

    K4LVideoTrimmer videoTrimmer;
    RecordAfterActivity context;
    /**
     * Gallery folder path ending in a slash, given to the trimmer as the place to write its
     * output.
     */
    String file_path;
    /**
     * Path of the untrimmed recording, as sent by RecordService.stopRecording.
     */
    String path;

    final int MODE_GALLERY = 0;
    final int MODE_SHARE = 1;
    final int MODE_DELETE = 2;
    /**
     * Defaults to MODE_GALLERY, so getResult saves the file when none of the three button
     * callbacks has run.
     */
    int mode = MODE_GALLERY;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_after);
        Log.d("log", "path = " + getIntent().getStringExtra("path"));
        // init
        context = this;
        path = getIntent().getStringExtra("path");

        //set status bar
        final Window window = getWindow();
        // The status bar color only takes effect when system bar backgrounds are drawn and the
        // translucent flag is cleared, which is why the two flag changes come first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.BLACK);

        //ga
        ((SharedApplication) getApplication()).getDefaultTracker().setScreenName("RecordAfterActivity");
        ((SharedApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        // interstitial ad, shown as soon as it is loaded
        MobileAds.initialize(this, getString(R.string.ad_id));

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_fullscreen_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // Shown straight from the load callback, so the ad appears over the trimmer
                // without any user action.
                mInterstitialAd.show();
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

        });

        videoTrimmer = findViewById(R.id.timeLine);
        if (videoTrimmer != null) {
            videoTrimmer.setVideoURI(Uri.parse(path));

        }
        videoTrimmer.setMaxDuration(3600);
        // folder where the trimmed movie is saved
        file_path = FileUtil.getGalleryFolderPath(this).getAbsolutePath() + "/";
        videoTrimmer.setDestinationPath(file_path);
        videoTrimmer.setOnK4LVideoListener(new OnK4LVideoListener() {
            @Override
            public void onVideoPrepared() {

            }
        });
        // the chosen action is applied to the result of the trim
        videoTrimmer.setOnTrimVideoListener(new OnTrimVideoListener() {
            @Override
            public void onTrimStarted() {
                Log.d("log", "onTrimStarted");
            }

            @Override
            public void getResult(final Uri uri) {
                Log.d("log", "getResult = " + uri.toString());
                if (mode == MODE_GALLERY) {
                    // When the trimmer wrote a new file, the untrimmed original is deleted and
                    // scanned again so the gallery drops it. If the output path equals path, the
                    // recording itself is kept.
                    if (!path.equals(uri.getPath())) {
                        FileUtil.deleteFile(context, path);
                        MediaScannerConnection.scanFile(getApplication(), new String[]{path}, null, null);
                    }
                    MediaScannerConnection.scanFile(getApplication(), new String[]{uri.getPath()}, null, null);
                    Toast.makeText(context, getString(R.string.save_to_gallery), Toast.LENGTH_LONG).show();
                    finish();

                } else if (mode == MODE_SHARE) {
                    // Sharing leaves the activity open, so the user returns here after the chooser
                    // closes.
                    MediaScannerConnection.scanFile(getApplication(), new String[]{uri.getPath()}, null, null);
                    final Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType("video/mp4");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.title_share)));

                } else if (mode == MODE_DELETE) {
                    // Only the trimmed output at uri is removed here; the recording at path is not
                    // touched in this branch.
                    FileUtil.deleteFile(context, uri.getPath());
                    MediaScannerConnection.scanFile(getApplication(), new String[]{uri.getPath()}, null, null);
                    Toast.makeText(context, R.string.done_delete, Toast.LENGTH_SHORT).show();
                    finish();
                }

            }

            @Override
            public void onShare() {
                Log.d("log", "onShare");
                mode = MODE_SHARE;
            }

            @Override
            public void onDeleteFile() {
                Log.d("log", "onDeleteFile");
                mode = MODE_DELETE;
            }

            @Override
            public void onSaveToGallery() {
                Log.d("log", "onSaveToGallery");
                mode = MODE_GALLERY;

            }

            @Override
            public void cancelAction() {
                Log.d("log", "cancelAction");

            }

            @Override
            public void onError(String message) {
                Log.d("log", "onError =" + message);
                // Any trim error is shown to the user and the screen is closed.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                finish();
            }
        });

    }
}
