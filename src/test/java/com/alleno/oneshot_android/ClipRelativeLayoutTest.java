/*
 * Renders a ClipRelativeLayout into a bitmap with native graphics, so the pixels are really drawn.
 * It checks that a red child filling all 100 by 100 pixels shows only inside a circle of radius 30
 * centred at (50, 50).
 */
package com.alleno.oneshot_android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipRelativeLayoutTest {

    @Test
    public void childrenDrawOnlyInsideTheClipPath() {
        ClipRelativeLayout layout = new ClipRelativeLayout(RuntimeEnvironment.getApplication(), null);
        View child = new View(RuntimeEnvironment.getApplication());
        child.setBackgroundColor(Color.RED);
        layout.addView(child, new ViewGroup.LayoutParams(100, 100));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Path path = new Path();
        path.addCircle(50, 50, 30, Path.Direction.CW);
        layout.setClipPath(path);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // The centre must be red. (5, 5) lies about 64 from the centre and (50, 90) lies 40 from
        // it, both beyond the radius of 30, so both must stay transparent.
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 90));
    }
}
