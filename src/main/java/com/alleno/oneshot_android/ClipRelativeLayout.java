/*
 * A RelativeLayout that, once given a Path, clips its children's drawing to it. The clip is
 * applied in dispatchDraw, so the layout's own background stays unclipped.
 */
package com.alleno.oneshot_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ClipRelativeLayout extends RelativeLayout {

    Path clipPath;

    public ClipRelativeLayout(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    /**
     * Takes effect on the next draw; passing null removes the clip.
     */
    public void setClipPath(Path path) {
        clipPath = path;
    }

    @Override
    protected void dispatchDraw(Canvas canvas){
        if (clipPath != null) {
            canvas.clipPath(clipPath);
        }
        super.dispatchDraw(canvas);
    }
}
