package cz.cysalix.zahradavobraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** J5 open the bed's plan by tapping the bed, J6 edit the plan in meters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanTest {
    static final String RECTANGLE = "0.1,0.4|0.9,0.4|0.9,0.8|0.1,0.8";

    @Test
    public void tapOnTheBedOpensItsPlan() throws Exception {
        Screens.givenPhoto(400, 300, RECTANGLE);
        MainActivity activity = Screens.launch();
        View home = activity.getWindow().getDecorView();
        assertTrue(Screens.texts(home).contains("Klepnutím na záhon otevřete jeho plánek."));
        BedPhotoPreview preview = Screens.find(home, BedPhotoPreview.class);
        Screens.tap(preview, Screens.at(preview, 400, 300, 1, .5f, .1f));
        assertNull(Screens.find(activity.getWindow().getDecorView(), BedPlanView.class));
        Screens.tap(preview, Screens.at(preview, 400, 300, 1, .5f, .6f));
        assertNotNull(Screens.find(activity.getWindow().getDecorView(), BedPlanView.class));
    }

    @Test
    public void planIsEditedInMetersAndKept() throws Exception {
        Screens.givenPhoto(400, 300, RECTANGLE);
        MainActivity activity = Screens.launch();
        BedPhotoPreview preview = Screens.find(activity.getWindow().getDecorView(), BedPhotoPreview.class);
        Screens.tap(preview, Screens.at(preview, 400, 300, 1, .5f, .6f));
        View screen = activity.getWindow().getDecorView();
        BedPlanView plan = Screens.find(screen, BedPlanView.class);
        assertEquals("0.30000,0.42500|0.70000,0.42500|0.70000,0.57500|0.30000,0.57500", plan.encoded());
        assertTrue(Screens.texts(screen).contains("Rozměr záhonu: 4,0 m"));

        move(plan, on(plan, .3f, .425f), on(plan, .2f, .425f));
        assertTrue(plan.encoded().startsWith("0.20000,0.42500|"));
        assertTrue(Screens.texts(screen).contains("Rozměr záhonu: 5,0 m"));
        move(plan, on(plan, .2f, .425f), on(plan, .75f, .5f));
        assertTrue(plan.encoded().startsWith("0.20000,0.42500|"));
        assertEquals("Hrany záhonu se nesmějí křížit ani opustit plánek.", ShadowToast.getTextOfLatestToast());

        EditText size = Screens.find(screen, EditText.class);
        size.setText("6");
        Screens.click(activity, "Změnit rozměr");
        assertTrue(Screens.texts(screen).contains("Rozměr záhonu: 6,0 m"));
        size.setText("12");
        Screens.click(activity, "Změnit rozměr");
        assertEquals("Rozměr musí být 0,5 až 10 m.", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.texts(screen).contains("Rozměr záhonu: 6,0 m"));

        float[] empty = on(plan, .05f, .95f);
        move(plan, empty, new float[]{empty[0] + 10, empty[1]});
        String edited = plan.encoded();
        Screens.click(activity, "Hotovo");
        assertEquals(edited, activity.getPreferences(Context.MODE_PRIVATE).getString("plan", null));
        preview = Screens.find(activity.getWindow().getDecorView(), BedPhotoPreview.class);
        Screens.tap(preview, Screens.at(preview, 400, 300, 1, .5f, .6f));
        BedPlanView again = Screens.find(activity.getWindow().getDecorView(), BedPlanView.class);
        assertEquals(edited, again.encoded());
        assertEquals(10f, again.getPanX(), .01f);
    }

    @Test
    public void planOutlineAndHitRules() {
        assertEquals(3, BedPlan.parse("0.1,0.1|0.9,0.1|0.5,0.9").size());
        assertTrue(BedPlan.parse("0.1,0.1|0.9,0.1|0.5").isEmpty());
        assertTrue(BedPlan.parse("0.1,0.1|1.2,0.1|0.5,0.9").isEmpty());
        assertTrue(BedPlan.parse("NaN,0.1|0.9,0.1|0.5,0.9").isEmpty());
        assertTrue(BedPlan.parse("0,0|1,1|1,0|0,1").isEmpty());
        StringBuilder circle = new StringBuilder("0.5,0.1");
        for (int i = 1; i < 24; i++) circle.append(String.format(java.util.Locale.US, "|%.3f,%.3f", .5 + .4 * Math.sin(i * Math.PI / 12), .5 - .4 * Math.cos(i * Math.PI / 12)));
        assertEquals(24, BedPlan.parse(circle.toString()).size());
        assertTrue(BedPlan.parse(circle + "|0.5,0.09").isEmpty());
        List<float[]> square = BedPlan.parse("0.4,0.4|0.6,0.4|0.6,0.6|0.4,0.6");
        assertEquals(2, BedPlan.extentMeters(square), 1e-5);
        assertEquals(10, BedPlan.extentMeters(BedPlan.rescaleToExtent(square, 10)), 1e-5);
        assertTrue(BedPlan.rescaleToExtent(square, .4).isEmpty());
        assertTrue(BedPlan.rescaleToExtent(square, Double.NaN).isEmpty());
        assertTrue(BedPlan.approximate(RECTANGLE, 0, 300, 4).isEmpty());

        assertFalse(PolygonGeometry.isSimple(square.subList(0, 2)));
        assertFalse(PolygonGeometry.isSimple(List.of(new float[]{0, 0}, new float[]{.5f, .5f}, new float[]{1, 1})));
        assertFalse(PolygonGeometry.isSimple(List.of(new float[]{0, 0}, new float[]{1, 0}, new float[]{.5f, 0}, new float[]{.5f, 1})));

        float[][] triangle = {{0, 0}, {1, 0}, {0, 1}};
        assertTrue(SelectionHitTest.containsOrNear(.5f, -.05f, triangle, .1f));
        assertFalse(SelectionHitTest.containsOrNear(.5f, .5f, new float[][]{{0, 0}}, 1));
    }

    private static void move(BedPlanView plan, float[] from, float[] to) {
        Screens.drag(plan, from[0], from[1], to[0], to[1]);
    }

    /** Where a point of the unit square lies in the plan view, as BedPlanView lays the square out. */
    private static float[] on(BedPlanView plan, float x, float y) {
        float density = plan.getResources().getDisplayMetrics().density;
        float size = Math.min(plan.getWidth() - 32 * density, plan.getHeight() - 38 * density) * plan.getZoom();
        return new float[]{plan.getWidth() / 2f + plan.getPanX() + (x - .5f) * size,
                plan.getHeight() / 2f + plan.getPanY() + (y - .5f) * size};
    }

}
