/*
 * Posts a Runnable to the icon's message queue that plays one fade cycle and then posts itself
 * again.
 */
package com.welvelix.privatespace.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Shows how the app icon disappears: the icon fades out and back in, over and over, until the
 * condition says stop.
 */
public class HideIconHelper {

    public interface VisibilityCondition {
        boolean shouldStop();
    }

    public static void animateIcon(final ImageView icon, final VisibilityCondition condition) {
        final Animation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(1000);
        // One reverse repeat makes a cycle of 1 s fading out and 1 s fading back in.
        fade.setRepeatCount(1);
        fade.setRepeatMode(Animation.REVERSE);
        icon.post(new Runnable() {
            @Override
            public void run() {
                if (!condition.shouldStop()) {
                    icon.startAnimation(fade);
                    // Reposting every 3000 ms leaves about one second fully shown between cycles.
                    // Once shouldStop returns true, the Runnable is not posted again, and a cycle
                    // already running plays to its end.
                    icon.postDelayed(this, 3000);
                }
            }
        });
    }
}
