/*
 * Opens EditActivity on a 200 by 300 black image and drives it by touch and through the Done
 * dialog. A stroke plus a smaller crop must save one new crop_ JPEG and keep the original. An
 * unchanged image is shared from its own path, autoEdit counts toward the review here, and delete
 * removes the file. Touches are given in preview pixels and shifted by the preview's screen
 * position.
 */
package com.alleno.oneshot_android;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import es.dmoral.prefs.Prefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String path;
    private final int[] location = new int[2];

    private EditActivity open() throws Exception {
        path = TestSupport.image(200, 300, Color.BLACK);
        Intent intent = new Intent(app, EditActivity.class).putExtra("path", path).putExtra("width", 200).putExtra("height", 300);
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // The test polls until the preview reports the full 200-pixel width, because the image may
        // not be ready right after setup.
        TestSupport.waitFor(() -> activity.preview.getWholeImageRect().width() == 200);
        // The location is recorded after loading so that drag() can turn preview pixels into
        // screen coordinates.
        activity.preview.getLocationOnScreen(location);
        return activity;
    }

    /**
     * A finger on the screen, from and to points in the preview's own pixels.
     */
    private void drag(EditActivity activity, float x0, float y0, float x1, float y1) {
        TestSupport.drag(activity::dispatchTouchEvent, location[0] + x0, location[1] + y0, location[0] + x1, location[1] + y1);
    }

    private void chooseOnDone(EditActivity activity, int item) {
        activity.findViewById(R.id.done).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is a list, and these tests use item 0 to save and item 1 to delete.
        dialog.getListView().performItemClick(null, item, item);
    }

    @Test
    public void strokeAndCropAreSavedAsANewFile() throws Exception {
        EditActivity activity = open();
        RectF window = activity.preview.getCropWindowRect();
        // The first crop window is 140 view pixels wide.
        assertEquals(140, window.width(), 0.5);
        drag(activity, 20, 50, 60, 50);
        // Dragging the window's bottom-right corner halfway toward the origin shrinks the crop to
        // 100 by 150 image pixels, which is half of 200 by 300.
        drag(activity, window.right, window.bottom, window.right / 2, window.bottom / 2);
        assertEquals(100, activity.preview.getCropRect().width(), 1);
        assertEquals(150, activity.preview.getCropRect().height(), 1);

        chooseOnDone(activity, 0);
        TestSupport.waitFor(activity::isFinishing);
        File[] crops = FileUtil.getGalleryFolderPath(app).listFiles((dir, name) -> name.matches("crop_\\d+\\.jpg"));
        assertEquals(1, crops.length);
        Bitmap saved = BitmapFactory.decodeFile(crops[0].getPath());
        assertEquals(activity.preview.getCropRect().width(), saved.getWidth());
        assertEquals(activity.preview.getCropRect().height(), saved.getHeight());
        // In the saved crop, (57, 71) lies on the stroke and reads red, while (57, 130) shows the
        // black image.
        assertTrue(Color.red(saved.getPixel(57, 71)) > 128);
        assertTrue(Color.red(saved.getPixel(57, 130)) < 60);
        // Saving writes a new file and leaves the source image in place.
        assertTrue(new File(path).exists());
    }

    @Test
    public void unchangedImageIsSharedFromItsOwnPath() throws Exception {
        EditActivity activity = open();
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void autoEditCountsTowardTheReviewInTheEditor() throws Exception {
        Prefs.with(app).writeBoolean("autoEdit", true);
        Prefs.with(app).writeInt("count", 11);
        open();
        // With autoEdit, the editor raises the count from 11 to 12 and at that value starts the
        // review screen.
        assertEquals(12, Prefs.with(app).readInt("count", 0));
        TestSupport.assertComponent(PleaseReviewActivity.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        EditActivity activity = open();
        chooseOnDone(activity, 1);
        assertFalse(new File(path).exists());
        assertTrue(activity.isFinishing());
    }
}
