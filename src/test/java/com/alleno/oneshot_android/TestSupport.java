package com.alleno.oneshot_android;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;

import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the tests.
 */
class TestSupport {

    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    /**
     * Answers the activity's screen-capture consent request, as the system's dialog does.
     */
    static void answerCapture(Activity activity, boolean allow) {
        // A device holds an app that targets SDK 28 to the projection rules of that level.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != MEDIA_PROJECTION_REQUIRES_CALLBACK;
            }
        });
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity.getApplication()).getNextStartedActivity();
        Intent data = new Intent();
        final Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    } else if (method.getName().equals("applyVirtualDisplayFlags")) {
                        return args[0];
                    }
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        data.putExtras(extras);
        shadowOf(activity).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? data : null);
    }

    /**
     * Lets the main looper and the app's own threads run until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            Thread.sleep(50);
            idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /**
     * The screen as the projection's virtual display sees it: posts one frame to the reader.
     */
    static void postFrame(ImageReader reader, int color) {
        Surface surface = reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(color);
        surface.unlockCanvasAndPost(canvas);
    }

    /**
     * Robolectric's native ImageReader hands out an image at every acquire, so acquireLatestImage
     * never ends; a device's reader, holding the one frame posted, hands out that one.
     */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class OneFrameImageReader extends ShadowNativeImageReader {

        @RealObject
        ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            return reader.acquireNextImage();
        }
    }

    /**
     * A finger put down at the first point, moved in ten steps to the second and lifted.
     */
    static void drag(Consumer<MotionEvent> target, float x0, float y0, float x1, float y1) {
        long time = SystemClock.uptimeMillis();
        target.accept(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            target.accept(MotionEvent.obtain(time, time + i * 16, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        target.accept(MotionEvent.obtain(time, time + 176, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static void tap(View view) {
        drag(view::dispatchTouchEvent, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f);
        idle();
    }

    /**
     * A JPEG of one colour in the gallery folder, as a screenshot is saved.
     */
    static String image(int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(FileUtil.getGalleryFolderPath(RuntimeEnvironment.getApplication()), "capture_1.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Asserts that the intent starts the given activity, service or receiver class.
     */
    static void assertComponent(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
