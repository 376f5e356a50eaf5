/*
 * Slides views horizontally across their parent with 400 ms TranslateAnimations. Sliding in keeps
 * the view invisible until the animation ends; sliding out hides it as soon as the animation
 * starts. When a Handler is given, each direction posts its own finished code to it. A single
 * static timestamp, shared by all views, makes a slide-out that follows a slide-in within 200 ms
 * do nothing.
 */
package cydania.g360.util;

import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class FragmentAnimationHelper {

    /**
     * These values are the message codes a caller's Handler receives in msg.what; the two
     * directions use different codes so they can be told apart.
     */
    public static int SLIDE_IN_FINISHED = 100;
    public static int SLIDE_OUT_FINISHED = 200;
    /**
     * Written by every slide-in and read by every slide-out for any view, because the field is
     * static.
     */
    private static long lastShowTick = 0l;

    public static void slideFromRightToLeft(final View view) {
        slideFromRightToLeft(view, null);
    }

    public static void slideFromRightToLeft(final View view, final Handler handler) {
        lastShowTick = System.currentTimeMillis();
        // The view moves from one full parent width to the right (1.0) to its normal place (0.0),
        // with no vertical change.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(400);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view becomes visible only when the slide ends.
                view.setVisibility(View.VISIBLE);
                if (handler != null) {
                    handler.sendEmptyMessage(SLIDE_IN_FINISHED);
                }
            }
        });

        // The view starts invisible so it is not drawn at its final place before the animation
        // runs.
        view.setVisibility(View.INVISIBLE);
        view.startAnimation(animation);
    }

    public static void slideFromLeftToRight(final View view) {
        slideFromLeftToRight(view, null);
    }

    public static void slideFromLeftToRight(final View view, final Handler handler) {
        // Example: a slide-in at t=1000 ms followed by a slide-out at t=1150 ms returns here, so
        // the view is neither animated nor hidden and no SLIDE_OUT_FINISHED is sent.
        if (System.currentTimeMillis() - lastShowTick < 200) {
            return;
        }
        // The reverse movement, from the view's place out to one parent width on the right.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(400);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (handler != null) {
                    handler.sendEmptyMessage(SLIDE_OUT_FINISHED);
                }
            }
        });

        view.startAnimation(animation);
    }
}
