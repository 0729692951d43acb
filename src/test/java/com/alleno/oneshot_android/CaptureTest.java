package com.alleno.oneshot_android;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.media.ImageReader;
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

    @Test
    public void consentGivenSavesTheFrameAndOpensThePreview() throws Exception {
        CaptureActivity activity = askForCapture();
        TestSupport.answerCapture(activity, true);
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Field field = CaptureActivity.class.getDeclaredField("mImageReader");
        field.setAccessible(true);
        TestSupport.postFrame((ImageReader) field.get(activity), Color.RED);

        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        TestSupport.assertComponent(CaptureAfterActivity.class, next[0]);
        String path = next[0].getStringExtra("path");
        assertEquals(FileUtil.getGalleryFolderPath(app), new File(path).getParentFile());
        assertTrue(new File(path).getName().matches("capture_\\d+\\.jpg"));
        Size size = FileUtil.getImageSize(path);
        assertEquals(WindowSizeUtil.getWindowWidth(app), size.getWidth());
    }

    @Test
    public void consentRefusedFinishesWithoutAFile() {
        CaptureActivity activity = askForCapture();
        TestSupport.answerCapture(activity, false);
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(FileUtil.getGalleryFolderPath(app).list().length == 0 ? null : "a file");
    }
}
