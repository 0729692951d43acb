/*
 * Drives the app's services under Robolectric: the capture notice service and its notification
 * buttons, the boot receiver's permission check, and the recording service from consent through
 * each way it stops. record() plays the user who gives consent and then the system, which creates
 * the service from the intent the activity started. Each recording test pairs a stop with
 * assertStoppedAndTrimmerOpened, which takes the next started activity off the queue.
 * RecordService keeps recordingStatus, file_path and mMediaRecorder in static fields, and the
 * assertions read them after each run.
 */
package com.alleno.oneshot_android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;

import es.dmoral.prefs.Prefs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Prefs values and started intents are all read back from this one application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void noticeRunsInTheForegroundWithItsButtons() {
        // Flags 0 and start id 1; later calls on the same service use ids 2 and 3.
        ServiceController<CaptureNoticeService> controller = Robolectric.buildService(CaptureNoticeService.class).create().startCommand(0, 1);
        CaptureNoticeService service = controller.get();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        // The default is false, so only a stored true passes.
        assertTrue(Prefs.with(app).readBoolean("isOn", false));

        // Inflates the notification's remote views into a throwaway FrameLayout so its buttons can
        // be clicked as ordinary views; each click is expected to send that button's intent, which
        // the shadow application records.
        View notification = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        notification.findViewById(R.id.capture).performClick();
        TestSupport.assertComponent(CaptureActivity.class, shadowOf(app).getNextStartedActivity());
        notification.findViewById(R.id.record).performClick();
        TestSupport.assertComponent(RecordActivity.class, shadowOf(app).getNextStartedActivity());
        notification.findViewById(R.id.close).performClick();
        // The close button sends a STOP intent to the service rather than stopping it directly.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP", stop.getAction());

        // A null intent, as when the system restarts the service, must leave the notice running.
        service.onStartCommand(null, 0, 2);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Delivering the STOP intent through the controller, with start id 3, is what makes the
        // service stop itself.
        controller.withIntent(stop).startCommand(0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // The default is true, so only a stored false passes.
        assertFalse(Prefs.with(app).readBoolean("isOn", true));
    }

    @Test
    public void bootStartsTheNoticeOnlyWithStoragePermission() {
        // No storage permission has been granted yet; idle() runs the main looper so the receiver
        // has handled the broadcast before the check.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        TestSupport.assertComponent(CaptureNoticeService.class, shadowOf(app).getNextStartedService());
    }

    /**
     * RecordActivity given consent starts RecordService, which the system then creates.
     */
    private RecordService record() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        TestSupport.answerCapture(activity, true);
        assertTrue(activity.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        TestSupport.assertComponent(RecordService.class, start);
        // The activity's intent is passed to buildService so the service receives whatever the
        // activity put in it.
        RecordService service = Robolectric.buildService(RecordService.class, start).create().startCommand(0, 1).get();
        assertTrue(RecordService.recordingStatus);
        assertEquals(1004, shadowOf(service).getLastForegroundNotificationId());
        File file = new File(RecordService.file_path);
        assertEquals(FileUtil.getGalleryFolderPath(app), file.getParentFile());
        // The name is screen_ followed by digits and dashes, for example screen_2-3.mp4.
        assertTrue(file.getName().matches("screen_[-0-9]+\\.mp4"));
        // The recorder must write to the same path the service published.
        assertEquals(RecordService.file_path, shadowOf(RecordService.mMediaRecorder).getOutputPath());
        return service;
    }

    private void assertStoppedAndTrimmerOpened() {
        assertFalse(RecordService.recordingStatus);
        // Taking the intent removes it from the queue, so each stop needs exactly one call here.
        Intent after = shadowOf(app).getNextStartedActivity();
        TestSupport.assertComponent(RecordAfterActivity.class, after);
        assertEquals(RecordService.file_path, after.getStringExtra("path"));
    }

    private void shake() {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Ten readings of 30 on each axis, with timestamps in nanoseconds: i * 60,000,000 gives
        // one reading every 60 ms over 540 ms.
        for (int i = 0; i < 10; i++) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30, 30, 30})
                    .setTimestamp(i * 60_000_000L).build());
        }
    }

    @Test
    public void recordingStopsByStopShakeOrTimer() {
        // Robolectric's SensorManager lists only the sensors added to it, so an accelerometer is
        // added here for getDefaultSensor to find.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        RecordService service = record();
        // With no audio preference stored, the microphone is the audio source; the second run
        // below stores false and expects another source.
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(RecordService.mMediaRecorder).getAudioSource());
        service.onStartCommand(new Intent(app, RecordService.class).setAction("STOP"), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertStoppedAndTrimmerOpened();

        Prefs.with(app).writeBoolean("audio", false);
        service = record();
        assertNotEquals(MediaRecorder.AudioSource.MIC, shadowOf(RecordService.mMediaRecorder).getAudioSource());
        shake();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertStoppedAndTrimmerOpened();

        service = record();
        // Runs the maximum-length timer's task at once instead of waiting for it.
        service.maxTimerTask.run();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertStoppedAndTrimmerOpened();
    }

    @Test
    public void shakeIsIgnoredWithShakeToStopOff() {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // With shake-to-stop off, recording must survive the shake; the STOP at the end ends it.
        Prefs.with(app).writeBoolean("shakeToStop", false);
        RecordService service = record();
        shake();
        assertTrue(RecordService.recordingStatus);
        service.onStartCommand(new Intent(app, RecordService.class).setAction("STOP"), 0, 2);
    }

    @Test
    public void restartBySystemStopsWithoutRecording() {
        // Clearing the static projection means the service holds no consent, as after a restart by
        // the system with a null intent.
        RecordActivity.mMediaProjection = null;
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(RecordService.recordingStatus);
    }

    @Test
    public void refusedConsentStartsNoRecording() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // A refused consent must start no service at all.
        TestSupport.answerCapture(activity, false);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
