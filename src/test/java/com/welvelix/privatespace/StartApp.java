/*
 * Launches the app under Robolectric the way a launcher would, then reports on the screen it lands
 * on. start first calls TestHost.install so the screens find their providers and servers. launch
 * follows screens that finish during setup to whatever they started and returns the last activity
 * it built. print walks that activity's view tree and lists the visible texts. screenshot
 * measures, lays out and draws the same decor view into a PNG.
 */
package com.welvelix.privatespace;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the program as the system does: the package's launch intent under Robolectric with PsApplication,
 * following the screens that the launcher hands on to. Prints what is on the last screen and writes
 * target/start.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.install();
        Activity activity = launch();
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        screenshot(activity, "target/start.png");
    }

    /** Launches the package's launch intent and follows each screen that one finishes into. */
    static Activity launch() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity activity = null;
        // The loop ends when a screen stays open, when a finishing screen started nothing
        // (getNextStartedActivity gives null), or after five hops so screens handing back and
        // forth cannot loop forever. In the last two cases the activity returned is a finishing
        // one.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            ActivityInfo info = ctx.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // For an activity-alias, info.name is the alias, which is not a loadable class, so the
            // class to build is taken from targetActivity.
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            // setup() runs the activity through create, start, postCreate, resume and visible, so
            // anything it does in those callbacks has already happened here.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            // A screen still open after setup is the one the user would see; a finishing one only
            // passes control on.
            if (!activity.isFinishing()) {
                break;
            }
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * Depth-first over the tree. A view that is not VISIBLE returns before its children are
     * visited, so a hidden container hides its whole subtree.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Button extends TextView, so buttons reach this branch and are only labelled
                // differently.
                System.out.println((view instanceof Button ? "[button] " : "  ") + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Nothing here attaches the window to a display, so the view is sized by hand. Without
        // measure and layout it would keep zero size and draw nothing. EXACTLY fixes it at 480 by
        // 800, matching the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so this fails with FileNotFoundException
        // unless target/ already exists.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
