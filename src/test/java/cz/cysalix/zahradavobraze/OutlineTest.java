package cz.cysalix.zahradavobraze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** J3 outline the bed on the photo, J4 crop the photo to what is zoomed in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutlineTest {

    @Test
    public void tappedCornersBecomeTheOutline() throws Exception {
        MainActivity activity = outlineScreen();
        BedOutlineView view = Screens.find(activity.getWindow().getDecorView(), BedOutlineView.class);
        Screens.tap(view, Screens.at(view, 400, 300, 1, .2f, .3f));
        Screens.tap(view, Screens.at(view, 400, 300, 1, .8f, .3f));
        Screens.click(activity, "Hotovo");
        assertEquals("Obrys záhonu potřebuje aspoň tři rohy a hrany se nesmějí křížit.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("outline", null));

        Screens.tap(view, Screens.at(view, 400, 300, 1, .5f, 1.2f));
        Screens.tap(view, Screens.at(view, 400, 300, 1, .5f, .9f));
        Screens.click(activity, "Hotovo");
        List<float[]> outline = BedPlan.parse(activity.getPreferences(Context.MODE_PRIVATE).getString("outline", null));
        assertEquals(3, outline.size());
        assertArrayEquals(new float[]{.8f, .3f}, outline.get(1), .01f);
        assertArrayEquals(new float[]{.5f, .9f}, outline.get(2), .01f);
        assertNotNull(Screens.find(activity.getWindow().getDecorView(), BedPhotoPreview.class));
    }

    @Test
    public void cropKeepsWhatIsZoomedInWithTheCorners() throws Exception {
        MainActivity activity = outlineScreen();
        BedOutlineView view = Screens.find(activity.getWindow().getDecorView(), BedOutlineView.class);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        Screens.touch(view, MotionEvent.ACTION_DOWN, x - 50, y);
        Screens.touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << second, x - 50, y, x + 50, y);
        Screens.touch(view, MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y);
        Screens.touch(view, MotionEvent.ACTION_POINTER_UP | 1 << second, x - 100, y, x + 100, y);
        Screens.touch(view, MotionEvent.ACTION_UP, x - 100, y);
        Screens.tap(view, Screens.at(view, 400, 300, 2, .5f, .5f));
        Screens.tap(view, Screens.at(view, 400, 300, 2, .6f, .5f));
        Screens.tap(view, Screens.at(view, 400, 300, 2, .55f, .6f));
        Screens.click(activity, "Oříznout");

        String name = activity.getPreferences(Context.MODE_PRIVATE).getString("photo", null);
        assertNotEquals("capture-1.jpg", name);
        Bitmap cropped = BitmapFactory.decodeFile(new File(activity.getFilesDir(), name).getPath());
        float shown = 2 * Math.min(view.getWidth() / 400f, view.getHeight() / 300f);
        assertEquals(view.getWidth() / shown, cropped.getWidth(), 1.5f);
        assertEquals(Math.min(300, view.getHeight() / shown), cropped.getHeight(), 1.5f);
        assertEquals(3, view.corners.size());
        float[] center = view.corners.get(0), beside = view.corners.get(1);
        assertTrue(Color.red(cropped.getPixel((int) (center[0] * cropped.getWidth()), (int) (center[1] * cropped.getHeight()))) > 200);
        assertTrue(Color.red(cropped.getPixel((int) (beside[0] * cropped.getWidth()), (int) (beside[1] * cropped.getHeight()))) < 160);
        assertEquals(cropped.getWidth(), view.photo.getWidth());
    }

    private static MainActivity outlineScreen() throws Exception {
        Screens.givenPhoto(400, 300, null);
        MainActivity activity = Screens.launch();
        Screens.click(activity, "Obrys");
        return activity;
    }

    @Test
    public void cropAndPinchRules() {
        // An offset past the photo is clamped, and the crop is never empty.
        PhotoCrop past = PhotoCrop.fromViewport(4000, 3000, 500, 500, 1000, 750, 500, 400);
        assertEquals(0, past.left);
        assertEquals(1, past.width);
        // The crop grows to hold every corner, and remap clamps to its edges.
        PhotoCrop grown = PhotoCrop.fromViewport(4000, 3000, -200, 0, 1000, 750, 500, 400)
                .includingPoints(List.of(new float[]{.1f, .9f}), 4000, 3000);
        assertArrayEquals(new int[]{400, 0, 2400, 2700}, new int[]{grown.left, grown.top, grown.width, grown.height});
        assertArrayEquals(new float[]{0f, 1f}, grown.remap(new float[]{0f, 1f}, 4000, 3000), 0f);
        try {
            PhotoCrop.fromViewport(4000, 3000, 0, 0, 1000, 750, 0, 400);
            throw new AssertionError("an empty view was cropped");
        } catch (IllegalArgumentException expected) {
            // an empty viewport has nothing to crop
        }
        assertEquals(3f, PinchZoom.nextZoom(1f, 100, 400), 0f);
        assertEquals(.7f, PinchZoom.nextZoom(1f, 100, 10), 0f);
        assertEquals(1.5f, PinchZoom.nextZoom(1.5f, 0, 100), 0f);
        // The photo point under the focus stays under it: 100 px at scale 1 is at 200 px at scale 2.
        assertEquals(-100f, PinchZoom.offsetToKeepFocus(100, 100, 0, 1, 0, 2), 0f);
    }
}
