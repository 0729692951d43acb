/*
 * Checks MainActivity's permission gate, its pager and bottom navigation, the capture and record
 * pages, and the settings page under Robolectric. Until permissions are granted only the start
 * button shows. Once they are granted, the pager and navigation appear and CaptureNoticeService
 * starts. Navigation and pager move together, the page buttons start CaptureActivity,
 * RecordActivity and RecordService, and the settings switches write to Prefs and are read back by
 * a new activity. Started activities and services are observed through the shadow application's
 * queues of intents.
 */
package com.alleno.oneshot_android;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import es.dmoral.prefs.Prefs;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECEIVE_BOOT_COMPLETED;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    private MainActivity launchGranted() {
        // These four are granted before launch so that the tests using this helper can go to the
        // pages straight away.
        shadowOf(app).grantPermissions(RECEIVE_BOOT_COMPLETED, RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        return launch();
    }

    /**
     * The system's permission dialog, answered for every permission asked.
     */
    private void answerPermissions(MainActivity activity, boolean grant) {
        // Robolectric records a permission request as an activity started for result, and its
        // intent lists the names asked for.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The same request also sits in the plain started-activity queue, and it is removed here
        // so that later checks of that queue see only intents the app starts.
        shadowOf(app).getNextStartedActivity();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PERMISSION_GRANTED : PERMISSION_DENIED);
        if (grant) {
            // Granting in the shadow application as well makes later permission checks agree with
            // the answer delivered below.
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // 100 ms of main-looper time lets work posted from the result run before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void promptStaysUntilPermissionsAreGranted() {
        MainActivity activity = launch();
        View start = activity.findViewById(R.id.start);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.GONE, activity.viewPager.getVisibility());
        assertEquals(View.GONE, activity.bottomNavi.getVisibility());

        start.performClick();
        answerPermissions(activity, false);
        assertEquals(View.VISIBLE, start.getVisibility());
        // A refusal leaves the prompt up, shows a toast containing RECORD_AUDIO and starts no
        // service.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(RECORD_AUDIO));
        assertNull(shadowOf(app).getNextStartedService());

        start.performClick();
        answerPermissions(activity, true);
        assertEquals(View.GONE, start.getVisibility());
        assertEquals(View.VISIBLE, activity.viewPager.getVisibility());
        assertEquals(View.VISIBLE, activity.bottomNavi.getVisibility());
        TestSupport.assertComponent(CaptureNoticeService.class, shadowOf(app).getNextStartedService());
    }

    @Test
    public void navigationAndPagesStayInStep() {
        MainActivity activity = launchGranted();
        // The menu items map to pages: record to 1, setting to 2 and capture to 0.
        activity.bottomNavi.setSelectedItemId(R.id.record);
        assertEquals(1, activity.viewPager.getCurrentItem());
        activity.bottomNavi.setSelectedItemId(R.id.setting);
        assertEquals(2, activity.viewPager.getCurrentItem());
        activity.bottomNavi.setSelectedItemId(R.id.capture);
        assertEquals(0, activity.viewPager.getCurrentItem());
        TestSupport.idle();

        float width = activity.viewPager.getWidth();
        // A swipe from 90% to 10% of the pager's width moves to page 1, and the navigation follows
        // by checking record.
        TestSupport.drag(activity.viewPager::dispatchTouchEvent, width * 0.9f, 100, width * 0.1f, 100);
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertTrue(activity.bottomNavi.getMenu().findItem(R.id.record).isChecked());

        // Back from page 1 returns to page 0 and keeps the activity, while back on page 0 finishes
        // it.
        activity.onBackPressed();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageButtonsStartCaptureAndRecording() {
        MainActivity activity = launchGranted();
        // Page 0 of the adapter is the capture page, and its button starts CaptureActivity.
        activity.adapter.getItem(0).getView().findViewById(R.id.capture).performClick();
        TestSupport.assertComponent(CaptureActivity.class, shadowOf(app).getNextStartedActivity());

        View page = activity.adapter.getItem(1).getView();
        page.findViewById(R.id.record).performClick();
        TestSupport.assertComponent(RecordActivity.class, shadowOf(app).getNextStartedActivity());
        // While recording, stop and the recording marker show and record is hidden.
        assertEquals(View.VISIBLE, page.findViewById(R.id.stop).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.recording).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.record).getVisibility());

        // Clearing first drops the CaptureNoticeService start from launch, so the next started
        // service is the stop request.
        shadowOf(app).clearStartedServices();
        page.findViewById(R.id.stop).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        TestSupport.assertComponent(RecordService.class, stop);
        assertEquals("STOP", stop.getAction());
        assertEquals(View.VISIBLE, page.findViewById(R.id.record).getVisibility());
        // After stop the marker is INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.recording).getVisibility());
    }

    private View settingsPage(MainActivity activity) {
        activity.bottomNavi.setSelectedItemId(R.id.setting);
        TestSupport.idle();
        // Selecting the settings item and idling makes sure page 2's view exists before it is
        // read.
        return activity.adapter.getItem(2).getView();
    }

    @Test
    public void settingsAreStoredAndShownAgain() {
        View page = settingsPage(launchGranted());
        Switch autoEdit = page.findViewById(R.id.enableAutoEdit);
        Switch skipEdit = page.findViewById(R.id.skipEdit);
        TestSupport.tap(page.findViewById(R.id.enableAudio));
        TestSupport.tap(page.findViewById(R.id.enableShakeToStop));
        // Each read uses the opposite default, so the assertion passes only if the value was
        // actually stored.
        assertFalse(Prefs.with(app).readBoolean("audio", true));
        assertFalse(Prefs.with(app).readBoolean("shakeToStop", true));

        TestSupport.tap(skipEdit);
        TestSupport.tap(autoEdit);
        assertTrue(Prefs.with(app).readBoolean("autoEdit", false));
        // autoEdit and skipEdit exclude each other, so turning one on turns the other off, both in
        // the switch and in storage.
        assertFalse(skipEdit.isChecked());
        assertFalse(Prefs.with(app).readBoolean("skipEdit", true));
        TestSupport.tap(skipEdit);
        assertFalse(autoEdit.isChecked());
        assertFalse(Prefs.with(app).readBoolean("autoEdit", true));
        assertTrue(Prefs.with(app).readBoolean("skipEdit", false));

        shadowOf(app).clearStartedServices();
        Switch isOn = page.findViewById(R.id.enableIsOn);
        TestSupport.tap(isOn);
        // Turning isOn off sends STOP to CaptureNoticeService, and turning it back on starts the
        // service with no action.
        Intent stop = shadowOf(app).getNextStartedService();
        TestSupport.assertComponent(CaptureNoticeService.class, stop);
        assertEquals("STOP", stop.getAction());
        TestSupport.tap(isOn);
        assertNull(shadowOf(app).getNextStartedService().getAction());

        // A new activity reads the stored values back into the switches, with skipEdit on and
        // autoEdit off.
        View again = settingsPage(launch());
        assertFalse(((Switch) again.findViewById(R.id.enableAudio)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.enableShakeToStop)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.skipEdit)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.enableAutoEdit)).isChecked());
    }

    @Test
    public void skipEditWinsWhenBothEditOptionsAreStored() {
        Prefs.with(app).writeBoolean("autoEdit", true);
        Prefs.with(app).writeBoolean("skipEdit", true);
        View page = settingsPage(launchGranted());
        assertTrue(((Switch) page.findViewById(R.id.skipEdit)).isChecked());
        assertFalse(((Switch) page.findViewById(R.id.enableAutoEdit)).isChecked());
        // With both stored as true, the page keeps skipEdit, shows autoEdit off and rewrites the
        // stored autoEdit as false.
        assertFalse(Prefs.with(app).readBoolean("autoEdit", true));
    }
}

