/*
 * Runs RecordAfterActivity on a recording copied from a test resource into the gallery folder, and
 * presses its trimmer's buttons by label. Save must keep one trim_ file of about one second and
 * delete the recording. Share must send the cut as video/mp4 while keeping both the recording and
 * the screen. Delete must leave no cut, and an unreadable file must end the screen with a toast.
 * Durations are measured from the saved file's tracks with mp4parser.
 */
package com.alleno.oneshot_android;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordAfterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = FileUtil.getGalleryFolderPath(app);
    /**
     * The recording has a fixed name in the gallery folder, and each test overwrites it.
     */
    private final File recording = new File(folder, "screen_2026-01-01-00-00-00.mp4");
    /**
     * Holds the trimmer's leaf views in depth-first order. JUnit makes a new test instance for
     * each method, so the list starts empty in every test.
     */
    private final List<View> controls = new ArrayList<>();

    /**
     * Opens the trimmer on a three-second recording and keeps its first second.
     */
    private RecordAfterActivity open() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/screen.mp4")) {
            // REPLACE_EXISTING lets a file left from an earlier run be overwritten instead of
            // making the copy fail.
            Files.copy(in, recording.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        RecordAfterActivity activity = Robolectric.buildActivity(RecordAfterActivity.class,
                new Intent(app, RecordAfterActivity.class).putExtra("path", recording.getPath())).setup().get();
        TestSupport.idle();
        collect(activity.videoTrimmer);
        ((SeekBar) controls.get(2)).setProgress(1000);
        return activity;
    }

    /**
     * Walks the tree depth-first and keeps only views that are not ViewGroups, in child order.
     */
    private void collect(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i));
            }
        } else {
            controls.add(view);
        }
    }

    private void click(String text) {
        for (View view : controls) {
            // Every Button whose text matches exactly is clicked, and if none matches nothing is
            // clicked.
            if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
                view.performClick();
            }
        }
    }

    private File[] cuts() {
        return folder.listFiles((dir, name) -> name.startsWith("trim_"));
    }

    private static double seconds(File file) throws Exception {
        double longest = 0;
        for (Track track : MovieCreator.build(file.getPath()).getTracks()) {
            // A track's length in seconds is its duration over its timescale, so 90000 units at a
            // timescale of 90000 is 1.0 s. The longest track counts.
            longest = Math.max(longest, track.getDuration() / (double) track.getTrackMetaData().getTimescale());
        }
        return longest;
    }

    @Test
    public void saveKeepsTheShorterCutAndRemovesTheRecording() throws Exception {
        RecordAfterActivity activity = open();
        click("Save");
        TestSupport.waitFor(activity::isFinishing);
        assertFalse(recording.exists());
        assertEquals(1, cuts().length);
        // The cut must be within 0.3 s of one second.
        assertEquals(1.0, seconds(cuts()[0]), 0.3);
    }

    @Test
    public void shareSendsTheCutAsVideo() throws Exception {
        RecordAfterActivity activity = open();
        click("Share");
        Intent[] chooser = new Intent[1];
        TestSupport.waitFor(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(cuts()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing leaves the recording in place and keeps the screen open.
        assertTrue(recording.exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deleteRemovesTheCut() throws Exception {
        RecordAfterActivity activity = open();
        click("Delete");
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(0, cuts().length);
    }

    @Test
    public void unreadableRecordingEndsWithItsError() throws Exception {
        try (FileOutputStream out = new FileOutputStream(recording)) {
            // Plain text bytes under an .mp4 name give a file that is not a video.
            out.write("not a video".getBytes());
        }
        RecordAfterActivity activity = Robolectric.buildActivity(RecordAfterActivity.class,
                new Intent(app, RecordAfterActivity.class).putExtra("path", recording.getPath())).setup().get();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
        // The activity finishes and shows a toast, but the toast's text is not checked.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
