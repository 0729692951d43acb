/*
 * Foreground service that records the screen into a timestamped MP4 in the gallery folder.
 * onCreate copies the projection, display size and density from RecordActivity's statics, then
 * configures and prepares a MediaRecorder. The first start command begins recording by mirroring
 * the screen into a virtual display drawn on the recorder's surface. Recording ends on a STOP
 * action, a shake when enabled, or a 30-minute timer; each goes through stopRecording, which
 * releases the capture, scans the file and opens RecordAfterActivity with its path.
 * recordingStatus is static so the record screen can read it.
 */
package com.alleno.oneshot_android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.squareup.seismic.ShakeDetector;

import es.dmoral.prefs.Prefs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RecordService extends Service implements ShakeDetector.Listener {
    /**
     * Used as the notification channel ID on Android O and later, and passed to the notification
     * builder as its channel ID on older versions too.
     */
    final String chanelId = "com.alleno.oneshot";
    public static String file_path;
    public static MediaProjectionCallback mMediaProjectionCallback;
    public static MediaProjectionManager mProjectionManager;
    public static MediaProjection mMediaProjection;
    public static VirtualDisplay mVirtualDisplay;
    public static MediaRecorder mMediaRecorder;
    public static int mScreenDensity;
    public static boolean needAudio;
    public static int DISPLAY_WIDTH = 480;
    public static int DISPLAY_HEIGHT = 640;

    /**
     * True from startRecording until stopRecording; RecordFragment reads it to pick which buttons
     * to show.
     */
    public static boolean recordingStatus;

    public RecordService() {
    }


    RecordService context;
    ShakeDetector sd;

    @Override
    public void onCreate() {
        Log.d("log", "onCreate Record Service");
        super.onCreate();
        context = this;
        // Reset for each new instance, so the first onStartCommand after creation starts
        // recording.
        recordingStatus = false;
        // take over the projection set up by RecordActivity
        mProjectionManager = RecordActivity.mProjectionManager;
        mMediaProjection = RecordActivity.mMediaProjection;
        needAudio = RecordActivity.needAudio;
        DISPLAY_WIDTH = RecordActivity.DISPLAY_WIDTH;
        DISPLAY_HEIGHT = RecordActivity.DISPLAY_HEIGHT;
        mScreenDensity = RecordActivity.mScreenDensity;
        //file setup
        file_name = "screen_" + format.format(new Date()) + ".mp4";
        file_path = FileUtil.getGalleryFolderPath(context).getAbsolutePath() + "/" + file_name;
        // Setup must come before prepare, and createVirtualDisplay later needs the prepared
        // recorder's surface, so both run here before any start command.
        initRecorder();
        prepareRecorder();
        mMediaProjectionCallback = new MediaProjectionCallback();
    }

    private VirtualDisplay createVirtualDisplay() {
        // AUTO_MIRROR copies the default display's contents into the recorder's surface, at the
        // size and density captured by RecordActivity.
        return mMediaProjection.createVirtualDisplay(
                "RecordService",
                DISPLAY_WIDTH,
                DISPLAY_HEIGHT,
                mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(),
                null,
                null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("log", "onStartCommand Record Service");
        super.onStartCommand(intent, flags, startId);
        // A restart by the system brings no intent and no screen-capture consent to record with.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only the first command after creation starts recording; later ones, such as STOP, don't
        // restart it.
        if (!recordingStatus) {
            startRecording();
        }

        // STOP is sent by RecordFragment's stop button and by tapping the recording notification.
        if ("STOP".equals(intent.getAction())) {
            Log.d("log", "stop self");
            Toast.makeText(context, "done recording", Toast.LENGTH_LONG).show();
            stopRecording();
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("log", "onDestroy Record Service");
        super.onDestroy();
    }

    public void startRecording() {
        Log.d("log", "startRecording");
        recordingStatus = true;
        // Shake-to-stop defaults to on when the preference was never written.
        if (Prefs.with(getApplicationContext()).readBoolean("shakeToStop", true)) {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sd = new ShakeDetector(this);
            sd.start(sensorManager);
        }
        mMediaProjection.registerCallback(mMediaProjectionCallback, null);
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
        // Called after the recorder starts. It makes the service foreground with a notification
        // whose tap stops the recording.
        showForegroundNotification();

        // stop automatically after 30 minutes
        maxTimerTask = new TimerTask() {
            @Override
            public void run() {
                stopRecording();
                stopSelf();
            }
        };
        maxTimer = new Timer();
        // 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes. The task runs stopRecording and
        // stopSelf on the Timer's own thread.
        maxTimer.schedule(maxTimerTask, 1000 * 60 * 30);

    }

    String file_name;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public void stopRecording() {
        // Cancelling the timer first keeps the 30-minute task from running after a manual or shake
        // stop.
        if (maxTimer != null) {
            maxTimer.cancel();
            maxTimer = null;
        }
        if (sd != null) {
            sd.stop();
        }
        recordingStatus = false;
        // The virtual display and projection are released before the recorder stops. The recorder
        // is then nulled, so a new recorder is only built when another service instance is
        // created.
        mVirtualDisplay.release();
        mMediaProjection.stop();
        mMediaProjection = null;
        mMediaRecorder.stop();
        mMediaRecorder.release();
        mMediaRecorder = null;
        // Scanning adds the finished file to the media store so galleries can list it.
        MediaScannerConnection.scanFile(getApplication(), new String[]{file_path}, null, null);
        Intent intent = new Intent(getApplicationContext(), RecordAfterActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is needed to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // RecordAfterActivity reads this extra as the file to trim.
        intent.putExtra("path", file_path);
        startActivity(intent);


    }

    private void showForegroundNotification() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Both branches build the same notification. On O and later the channel must exist first,
        // so it is created and set explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = createNotificationChannel();
            RemoteViews collapsedView = new RemoteViews(getPackageName(),
                    R.layout.recording);
            Intent stopIntent = new Intent(getApplicationContext(), RecordService.class);
            stopIntent.setAction("STOP");
            // Tapping the notification sends STOP to this service rather than opening the app.
            PendingIntent stopPendingIntent = PendingIntent.getService(getApplicationContext(), 0, stopIntent, 0);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setSmallIcon(R.drawable.ic_record)
                    .setCustomContentView(collapsedView)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(stopPendingIntent)
                    .setChannelId(channelId)
                    .build();
            // Both branches use the same fixed ID, so the foreground notification is replaced
            // rather than duplicated.
            startForeground(1004, notification);
        } else {
            RemoteViews collapsedView = new RemoteViews(getPackageName(),
                    R.layout.recording);
            Intent stopIntent = new Intent(getApplicationContext(), RecordService.class);
            stopIntent.setAction("STOP");
            PendingIntent stopPendingIntent = PendingIntent.getService(getApplicationContext(), 0, stopIntent, 0);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), chanelId)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setSmallIcon(R.drawable.ic_record)
                    .setCustomContentView(collapsedView)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(stopPendingIntent)
                    .build();
            startForeground(1004, notification);
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-creating a channel with an existing ID updates it instead of adding a second one.
        // Lights and vibration are off for this channel.
        NotificationChannel channel = new NotificationChannel(chanelId,
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(getString(R.string.desc));
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
        return chanelId;
    }

    Timer maxTimer;
    TimerTask maxTimerTask;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void hearShake() {
        // The preference is read again because it may have been switched off after the detector
        // started.
        if (Prefs.with(context).readBoolean("shakeToStop", true)) {
            stopRecording();
            stopSelf();
        }
    }

    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.d("log", "MediaProjectionCallback onStop");
        }
    }

    private void prepareRecorder() {
        try {

            // Errors from prepare are printed and not rethrown.
            mMediaRecorder.prepare();

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initRecorder() {
        mMediaRecorder = new MediaRecorder();
        // Replaces the value copied from RecordActivity; the audio preference defaults to on.
        needAudio = Prefs.with(context).readBoolean("audio", true);
        if (needAudio) {
            try {
                // The audio source must be set before setOutputFormat and the audio encoder after
                // it, which is why the audio steps are split around the format call.
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            } catch (Exception e) {
                // recording continues without audio
            }
        }
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (needAudio) {
            try {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } catch (Exception e) {
                // recording continues without audio
            }
        }

        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // 1,500,000 bit/s at 8 frames per second gives about 187,500 bits, roughly 23 KB, per
        // frame on average.
        mMediaRecorder.setVideoEncodingBitRate(1500000);
        mMediaRecorder.setVideoFrameRate(8);
        // This is the real screen size, for example 1080 by 1920 on such a device, matching the
        // virtual display so the recording is not scaled.
        mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);

        // file_path is set in onCreate before initRecorder runs, so the timestamped name is
        // already known.
        mMediaRecorder.setOutputFile(file_path);
    }
}
