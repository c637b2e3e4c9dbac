/*
 * Drives the app under Robolectric the way a user would. launch starts the local garden server and
 * builds MainActivity from the package's launcher intent, givenPhoto prepares the file and
 * preferences that the activity reads, and tap, drag, touch and click send input to views. Any
 * step that posts work to the main thread is followed by idling the main looper, so a caller can
 * check the screen as soon as the call returns. The view searches walk the tree depth-first and
 * test a parent before its children, so texts lists texts in child order and find returns the
 * first match.
 */
package cz.cysalix.zahradavobraze;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as a phone does and reads and touches its screen, for the tests and AppStart. */
final class Screens {
    private Screens() {}

    /**
     * Starts the server before the activity, so network work begun at launch has something to
     * connect to. setup runs create, start, resume and makes the view visible, and idling the
     * looper then runs anything the activity posted.
     */
    static MainActivity launch() throws Exception {
        GardenServerStub.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Waits until the launch reports that LaunchReporter started have ended. */
    static void awaitLaunchReports() throws InterruptedException {
        // Looks the thread up by name among all live threads. If none is running, the loop does
        // nothing, and a join that waits past ten seconds returns without failing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("zahrada-launch-count")) thread.join(10000);
        }
    }

    /** Stores a brown photo of the given size with a red square at its center, and an outline, as the app does. */
    static void givenPhoto(int width, int height, String outline) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(120, 90, 60));
        // i from 0 to 399 gives x offset i % 20 and y offset i / 20, filling a 20 by 20 square
        // that starts 10 pixels up and left of the center. For a 640 by 480 photo that is x 310 to
        // 329 and y 230 to 249.
        for (int i = 0; i < 400; i++) photo.setPixel(width / 2 - 10 + i % 20, height / 2 - 10 + i / 20, Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "capture-1.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The preferences are named MainActivity, which is the file Activity.getPreferences uses
        // for that class. commit writes synchronously, so the values are stored when this returns.
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("photo", "capture-1.jpg").putString("outline", outline).commit();
    }

    /** Where a fraction of the photo lies in a view that fits the photo in itself, zoomed around its center. */
    static float[] at(View view, int width, int height, float zoom, float fx, float fy) {
        // The fit factor is the smaller of the two ratios, times zoom. For example, a 1080 by 1920
        // view with a 640 by 480 photo at zoom 1 gets min(1.6875, 4) = 1.6875, so fx 0.75 lands
        // 0.25 * 640 * 1.6875 = 270 right of center, at x 810. The view must already be laid out,
        // or its width and height are zero.
        float scale = zoom * Math.min(view.getWidth() / (float) width, view.getHeight() / (float) height);
        return new float[]{view.getWidth() / 2f + (fx - .5f) * width * scale, view.getHeight() / 2f + (fy - .5f) * height * scale};
    }

    /**
     * A tap is a drag with one point: down and up at the same place, with no move.
     */
    static void tap(View view, float[] at) {
        drag(view, at[0], at[1]);
    }

    /**
     * Button extends TextView, so button labels are included too.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Returns null when no view matches; casting null gives null and does not throw.
     */
    static <T extends View> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }

    static void click(MainActivity activity, String text) {
        View root = activity.getWindow().getDecorView();
        // Matches the exact full text of any TextView, not only buttons, and takes the first match
        // in depth-first order.
        View button = find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
        if (button == null) throw new AssertionError("No button " + text + " in " + texts(root));
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        // The ViewGroup check in the loop condition makes a leaf view stop after testing itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** Sends one touch event with a finger at each x, y pair. */
    static void touch(View view, int action, float... xy) {
        // An odd length drops the last value. Pointer ids run from 0 to count - 1 in argument
        // order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. x and y precision are 1, and meta state, buttons,
        // device, edge flags, source and flags are all 0. For multi-finger actions, the caller
        // must put the pointer index into the action.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // The looper is not idled here; drag does that once, after the up event.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** One finger down, moved to each further point, and up. */
    static void drag(View view, float... path) {
        // path needs at least one x, y pair. The up event repeats the last point, so the finger
        // lifts where it ended.
        touch(view, MotionEvent.ACTION_DOWN, path[0], path[1]);
        for (int i = 2; i < path.length; i += 2) touch(view, MotionEvent.ACTION_MOVE, path[i], path[i + 1]);
        touch(view, MotionEvent.ACTION_UP, path[path.length - 2], path[path.length - 1]);
        ShadowLooper.idleMainLooper();
    }
}
