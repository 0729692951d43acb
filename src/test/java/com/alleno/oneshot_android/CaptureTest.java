/*
 * Drives CaptureActivity through the consent answer and one posted red frame, then checks the
 * outcome. With consent it expects a JPEG named capture_ plus digits in the gallery folder, as
 * wide as the window, followed by the preview screen. A failed save must open no preview, and a
 * refusal must leave neither a file nor a screen. Private fields are read by reflection, and
 * results that come from another thread are awaited by polling.
 */
package com.alleno.oneshot_android;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestSupport.OneFrameImageReader.class)
public class CaptureTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private CaptureActivity askForCapture() {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * Gives consent, then lets the capture set up its reader and posts one frame to it.
     */
    private void captureFrame(CaptureActivity activity) throws Exception {
        TestSupport.answerCapture(activity, true);
        assertTrue(activity.isFinishing());
        // 100 ms of main-looper time lets the activity create its image reader before the frame is
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.postFrame((ImageReader) field(activity, "mImageReader"), Color.RED);
    }

    /**
     * Reads a private field of the activity, so renaming mImageReader or mHandler breaks these
     * tests.
     */
    private static Object field(CaptureActivity activity, String name) throws Exception {
        Field field = CaptureActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void consentGivenSavesTheFrameAndOpensThePreview() throws Exception {
        captureFrame(askForCapture());

        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found while polling.
        TestSupport.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        TestSupport.assertComponent(CaptureAfterActivity.class, next[0]);
        String path = next[0].getStringExtra("path");
        assertEquals(FileUtil.getGalleryFolderPath(app), new File(path).getParentFile());
        assertTrue(new File(path).getName().matches("capture_\\d+\\.jpg"));
        Size size = FileUtil.getImageSize(path);
        assertEquals(WindowSizeUtil.getWindowWidth(app), size.getWidth());
    }

    @Test
    public void failedSaveOpensNoPreview() throws Exception {
        CaptureActivity activity = askForCapture();
        // a file where the gallery folder should be makes the save fail
        File folder = FileUtil.getGalleryFolderPath(app);
        // delete() only succeeds on an empty folder, so this also needs the gallery folder to
        // start empty.
        assertTrue(folder.delete() && folder.createNewFile());
        // The handler's thread is taken before the capture so the test can wait for it to end,
        // which means the failed save is over before the final check.
        Thread thread = ((Handler) field(activity, "mHandler")).getLooper().getThread();
        captureFrame(activity);
        TestSupport.waitFor(() -> !thread.isAlive());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void consentRefusedFinishesWithoutAFile() {
        CaptureActivity activity = askForCapture();
        TestSupport.answerCapture(activity, false);
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The expression is null only when the folder is empty, so any file at all fails the
        // assertion.
        assertNull(FileUtil.getGalleryFolderPath(app).list().length == 0 ? null : "a file");
    }
}
