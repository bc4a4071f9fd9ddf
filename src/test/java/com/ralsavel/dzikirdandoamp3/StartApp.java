/*
 * Starts the launcher activity under Robolectric with native graphics, prints the visible text of
 * its view tree and saves a PNG of it under target. When the open property holds an index, it
 * clicks that list entry, builds the activity the click asked for and treats it the same way.
 * AppHost is created before that second screen and run after it is set up, but before the screen
 * is drawn.
 */
package com.ralsavel.dzikirdandoamp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host (see README): shows the launcher, and with
 * -Dopen=N taps entry N and shows the screen that opens. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(launcher, "target/start.png");
        // With the property unset or empty, only the launcher is shown.
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty()) {
            AppHost host = new AppHost();
            ListView list = (ListView) launcher.findViewById(R.id.list);
            // A non-numeric value throws NumberFormatException, and the index is used as both the
            // position and the id of the click.
            int n = Integer.parseInt(open);
            // getChildAt counts only rows that are currently laid out, so n has to be a visible
            // row.
            list.performItemClick(list.getChildAt(n), n, n);
            // Under Robolectric the click only records the intent; its component class is loaded
            // by name and built as a new activity, which fails if the click started nothing.
            Class<? extends Activity> screen = Class.forName(shadowOf(launcher).getNextStartedActivity().getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            host.run();
            show(activity, "target/screen-" + n + ".png");
        }
    }

    private static void show(Activity activity, String png) throws Exception {
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /**
     * Depth-first walk that prints the non-empty text of visible TextViews and their subclasses,
     * skipping any hidden view together with its whole subtree; the indent is passed on unchanged.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
