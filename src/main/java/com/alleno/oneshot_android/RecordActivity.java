/*
 * Obtains screen-capture consent and hands everything recording needs to RecordService through
 * public static fields. startProjectionRecord stores the real display size and density, then
 * launches the system consent screen. onActivityResult turns the answer into a MediaProjection
 * and, when consent is granted, starts the service and finishes. RecordService.onCreate copies
 * these statics, so they must be set before the service is started. A new intent to a live
 * instance repeats the whole request.
 */
package com.alleno.oneshot_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

public class RecordActivity extends AppCompatActivity {

    /**
     * Placeholders until startProjectionRecord overwrites them with the device's real pixel size.
     */
    public static int DISPLAY_WIDTH = 480;
    public static int DISPLAY_HEIGHT = 640;

    public static MediaProjectionManager mProjectionManager;
    public static int mScreenDensity;
    private static final int REQUEST_CODE_CAPTURE = 100;
    private static final int PERMISSION_CODE = 1012;

    /**
     * Always set true here; RecordService copies it and then replaces it with the stored audio
     * preference.
     */
    public static boolean needAudio;

    RecordActivity context;
    public static MediaProjection mMediaProjection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Log.d("log", "will startRecord from record activity");
        startProjectionRecord();
    }

    private void startProjectionRecord() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes the status and navigation bar areas, so the capture covers the
        // whole physical screen.
        display.getRealSize(size);
        mScreenDensity = metrics.densityDpi;
        DISPLAY_WIDTH = size.x;
        DISPLAY_HEIGHT = size.y;
        needAudio = true;

        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The user's answer arrives in onActivityResult under REQUEST_CODE_CAPTURE.
        startActivityForResult(
                mProjectionManager.createScreenCaptureIntent(),
                REQUEST_CODE_CAPTURE);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("log", "onNewIntent Record Activity");
        super.onNewIntent(intent);

        startProjectionRecord();

    }

    @Override
    public void onDestroy() {
        Log.d("log", "onDestroy Record Activity");
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_CODE) {
            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            startRecordFromService();
        }
        // getMediaProjection returns null when the user refuses consent. In that case no service
        // is started and the activity finishes.
        if (requestCode == REQUEST_CODE_CAPTURE) {
            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            if (mMediaProjection != null) {
                startRecordFromService();
                fileList();
            } else {
                finish();
            }
        }

    }

    public void startRecordFromService() {
        // The service reads mMediaProjection in onCreate, so it has to be assigned before this
        // call.
        startService(new Intent(context, RecordService.class));
        finish();
    }


}
