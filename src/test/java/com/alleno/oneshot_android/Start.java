/*
 * Finds the launcher activity through the package manager's launch intent and takes it through
 * create, start and resume. It then walks the decor view tree to print visible text and draws the
 * same tree into a bitmap; the NATIVE graphics mode lets that drawing produce real pixels.
 */
package com.alleno.oneshot_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a device does, under Robolectric: the launcher activity that the manifest
 * names, with the app's Application. Prints the texts on screen and writes target/start.png.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This is null when no activity in the manifest is marked as a launcher, and the next line
        // then throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast is unchecked: the class named by the manifest is taken to be an Activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity:    " + type.getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view's size is known only after setup() has laid it out; createBitmap throws
        // if either side is zero.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:      target/start.png");
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so each hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // TextViews with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
