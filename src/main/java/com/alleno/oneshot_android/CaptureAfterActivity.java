/*
 * Shows the just-saved capture as a floating thumbnail and decides what happens next. The preview
 * is sized to the image's pixel dimensions and fades in while it shrinks. Depending on the
 * "skipEdit" and "autoEdit" preferences, it then slides away at once, opens EditActivity with a
 * shared-element transition, or waits two seconds before sliding away. Tapping the preview opens
 * the editor; tapping the dim background or pressing back closes the screen, and each of these
 * cancels the pending delayed finish first. A new intent reloads the view from the newer path and
 * replays the entry animation.
 */
package com.alleno.oneshot_android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Size;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import es.dmoral.prefs.Prefs;

import java.io.File;

public class CaptureAfterActivity extends AppCompatActivity {

    ImageView preview;
    View dim;
    String path;
    CaptureAfterActivity context;
    Size originSize;
    /**
     * The fraction by which the preview shrinks during the entry animation; startInitAnimation
     * resets it from "autoEdit" each time.
     */
    float targetMinusScale = 0.7f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_capture_after);

        preview = findViewById(R.id.preview);
        dim = findViewById(R.id.dim);

        ((SharedApplication) getApplication()).getDefaultTracker().setScreenName("CaptureAfterActivity");
        ((SharedApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());

        initView();


        if (savedInstanceState == null) {
            preview.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    preview.getViewTreeObserver().removeOnPreDrawListener(this);
                    startInitAnimation();
                    return true;
                }
            });
        }


        overridePendingTransition(0, 0);


        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickPreview();
            }
        });

        dim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeCallbacks(finishRunnable);
                finish();
            }
        });

        // Captures that go straight to the editor are not counted toward the review prompt.
        if (!Prefs.with(context).readBoolean("autoEdit", false)) {
            checkReview();
        }

    }

    private void clickPreview() {
        // Cancelled before leaving, so the delayed finishAnimation cannot fire after this activity
        // is gone.
        handler.removeCallbacks(finishRunnable);
        Intent i = new Intent(context, EditActivity.class);

        // The preview's transition name makes it the shared element, and the image's pixel size is
        // passed along with the path.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context, preview, ViewCompat.getTransitionName(preview));
        i.putExtra("path", path);
        i.putExtra("width", originSize.getWidth());
        i.putExtra("height", originSize.getHeight());
        startActivity(i, options.toBundle());
        finish();
    }

    private void checkReview() {

        int count = Prefs.with(context).readInt("count", 0);
        Prefs.with(context).writeInt("count", count + 1);

        // The count is read before it is incremented, so with the default "max" of 10 the first
        // capture reads 0 and the twelfth reads 11, which is the first to open the review screen.
        if (count > Prefs.with(context).readInt("max", 10)) {
            Intent i = new Intent(context, PleaseReviewActivity.class);
            startActivity(i);
        }

    }

    private void initView() {
        path = getIntent().getStringExtra("path");
        // Requires the "path" extra; the image is loaded from the file URI and kept invisible
        // until the entry animation fades it in.
        Uri uri = Uri.fromFile(new File(path));
        preview.setImageURI(uri);
        preview.setAlpha(0.0f);


        originSize = FileUtil.getImageSize(path);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) preview.getLayoutParams();
        // The view starts at the image's full pixel size, and the scale animation then brings it
        // down.
        params.width = originSize.getWidth();
        params.height = originSize.getHeight();
        preview.setLayoutParams(params);

        if (Prefs.with(context).readBoolean("autoEdit", false)) {
            // With autoEdit, the preview shrinks toward its centre; otherwise it shrinks toward a
            // point 10% across and 70% down, that is, toward the lower left.
            preview.setPivotX(originSize.getWidth() * 0.5f);
            preview.setPivotY(originSize.getHeight() * 0.5f);
        } else {
            preview.setPivotX(originSize.getWidth() * 0.1f);
            preview.setPivotY(originSize.getHeight() * 0.7f);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    private void startInitAnimation() {

        final boolean autoEdit = Prefs.with(context).readBoolean("autoEdit", false);
        final boolean skipEdit = Prefs.with(context).readBoolean("skipEdit", false);

        // Without autoEdit, the end scale is 1 - 0.7 = 0.3; with it, the end scale is 1 - 0.3 =
        // 0.7.
        if (autoEdit) {
            targetMinusScale = 0.3f;
        } else {
            targetMinusScale = 0.7f;
        }

        ValueAnimator va = ValueAnimator.ofFloat(0.0f, 1.0f);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float v = (Float) valueAnimator.getAnimatedValue();
                // Alpha and scale move together: at v = 0.5 without autoEdit, alpha is 0.5 and
                // scale is 1 - 0.35 = 0.65.
                float scale = 1 - (targetMinusScale * v);
                preview.setAlpha(v);
                preview.setScaleX(scale);
                preview.setScaleY(scale);
            }
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // skipEdit is checked first, so it takes effect even when autoEdit is also set.
                if (skipEdit) {
                    finishAnimation();
                } else if (autoEdit) {
                    clickPreview();
                } else {
                    pendingFinish();
                }

            }
        });

        va.setInterpolator(PathInterpolatorCompat.create(0.38f, 0.60f, 0.43f, 0.95f));
        va.setDuration(180);
        va.start();
    }


    private void finishAnimation() {
        ValueAnimator va = ValueAnimator.ofFloat(0.0f, 1.0f);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float v = (Float) valueAnimator.getAnimatedValue();
                // For an image 1080 px wide, the preview ends 216 px to the left; alpha 1 - 2v
                // already reaches zero halfway through.
                float trans = -originSize.getWidth() * v * 0.2f;
                preview.setTranslationX(trans);
                preview.setAlpha(1.0f - v * 2.0f);
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finish();
            }
        });
        va.setInterpolator(PathInterpolatorCompat.create(0.38f, 0.60f, 0.43f, 0.95f));
        va.setDuration(200);
        va.start();
    }

    Handler handler = new Handler();

    private void pendingFinish() {
        // Gives the user two seconds to tap before the preview slides away; every exit path
        // removes this callback.
        handler.postDelayed(finishRunnable, 2000);
    }


    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finishAnimation();
        }
    };

    @Override
    public void onBackPressed() {
        handler.removeCallbacks(finishRunnable);
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The earlier capture's pending auto-finish is cancelled. The intent is replaced so
        // initView reads the path from the newest capture, then the entry animation replays.
        handler.removeCallbacks(finishRunnable);
        setIntent(intent);
        initView();
        startInitAnimation();
    }
}
