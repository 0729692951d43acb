/*
 * Runs CaptureAfterActivity under Robolectric on a saved 120 by 200 blue image and checks what
 * follows a capture: it closes by itself, opens the editor on a tap or with autoEdit, slides away
 * with skipEdit, and counts captures toward a review prompt. The main looper only advances inside
 * idleFor, so timed steps happen there. The last two tests drive PleaseReviewActivity's dialog
 * directly and check the stored count and max.
 */
package com.alleno.oneshot_android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import es.dmoral.prefs.Prefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureAfterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String path;

    private CaptureAfterActivity open() throws Exception {
        // The image is written first so the activity gets a real path, and the same path is
        // checked later in the editor intent.
        path = TestSupport.image(120, 200, Color.BLUE);
        return Robolectric.buildActivity(CaptureAfterActivity.class,
                new Intent(app, CaptureAfterActivity.class).putExtra("path", path)).setup().get();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The editor intent must carry the image path and the 120 by 200 size of the image made in
     * open().
     */
    private void assertEditorOpened() {
        Intent edit = shadowOf(app).getNextStartedActivity();
        TestSupport.assertComponent(EditActivity.class, edit);
        assertEquals(path, edit.getStringExtra("path"));
        assertEquals(120, edit.getIntExtra("width", 0));
        assertEquals(200, edit.getIntExtra("height", 0));
    }

    @Test
    public void closesByItselfAfterTwoSeconds() throws Exception {
        CaptureAfterActivity activity = open();
        // The activity is still open at 1500 ms and finishing by 2500 ms, so it closes between
        // those times without starting anything.
        idleFor(1500);
        assertFalse(activity.isFinishing());
        idleFor(1000);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tapOnThePreviewOpensTheEditor() throws Exception {
        CaptureAfterActivity activity = open();
        idleFor(500);
        activity.preview.performClick();
        assertEditorOpened();
        // Running well past the auto-close time must start nothing more, so the tap leaves no
        // second start pending.
        idleFor(3000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void autoEditOpensTheEditor() throws Exception {
        Prefs.with(app).writeBoolean("autoEdit", true);
        open();
        idleFor(500);
        assertEditorOpened();
        // With autoEdit the count stays 0 here, because EditTest shows that the editor does the
        // counting in that case.
        assertEquals(0, Prefs.with(app).readInt("count", 0));
    }

    @Test
    public void skipEditSlidesAway() throws Exception {
        Prefs.with(app).writeBoolean("autoEdit", true);
        Prefs.with(app).writeBoolean("skipEdit", true);
        CaptureAfterActivity activity = open();
        idleFor(500);
        assertTrue(activity.isFinishing());
        // A negative translation means the preview has moved off to the left.
        assertTrue(activity.preview.getTranslationX() < 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void reviewOpensOnceCountPassesMax() throws Exception {
        // From a count of 10, the first open raises it to 11 and starts nothing, and the second
        // open starts the review screen.
        Prefs.with(app).writeInt("count", 10);
        open();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(11, Prefs.with(app).readInt("count", 0));
        open();
        TestSupport.assertComponent(PleaseReviewActivity.class, shadowOf(app).getNextStartedActivity());
    }

    private PleaseReviewActivity review;

    private AlertDialog review() {
        // 12 is above the default max of 10, so the review dialog is shown when the activity is
        // created.
        Prefs.with(app).writeInt("count", 12);
        review = Robolectric.buildActivity(PleaseReviewActivity.class).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void reviewOkOpensTheStoreAndRaisesMax() {
        review().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.alleno.oneshot_android", store.getDataString());
        // OK opens the store page, resets the count to 0 and stores 500 as the new max.
        assertEquals(0, Prefs.with(app).readInt("count", -1));
        assertEquals(500, Prefs.with(app).readInt("max", 10));
        assertTrue(review.isFinishing());
    }

    @Test
    public void reviewNextTimeOnlyCloses() {
        review().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The negative button leaves count and max as they were, and only finishes the screen.
        assertEquals(12, Prefs.with(app).readInt("count", -1));
        assertEquals(10, Prefs.with(app).readInt("max", 10));
        assertTrue(review.isFinishing());
    }
}
