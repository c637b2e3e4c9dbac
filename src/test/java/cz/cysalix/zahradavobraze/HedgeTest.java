package cz.cysalix.zahradavobraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** J7 see a hedge of a chosen height on the photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HedgeTest {

    @Test
    public void hedgeStandsOnTheBedAndIsDraggedToAHeight() throws Exception {
        Screens.givenPhoto(400, 300, PlanTest.RECTANGLE);
        MainActivity activity = Screens.launch();
        Screens.click(activity, "Živý plot");
        HedgeView hedge = Screens.find(activity.getWindow().getDecorView(), HedgeView.class);
        // The plan's first edge is 4 m over 320 photo pixels: 0.0125 m/px. The 96x48 image covers
        // 400x300 at 6.25 times, 600x300 px, whose diagonal is 8.39 m; 28 % of it is 2.35 m.
        assertEquals(2.348f, hedge.heightMeters, .001f);
        float[] edge = Screens.at(hedge, 400, 300, 1, .5f, .4f);
        Screens.drag(hedge, edge[0], edge[1] - 20, edge[0], edge[1] - 40);
        float raised = hedge.heightMeters;
        assertTrue(raised > 2.5f);
        Screens.drag(hedge, edge[0], edge[1] + 40, edge[0], edge[1] - 40);
        assertEquals(raised, hedge.heightMeters, 0f);
        Screens.drag(hedge, edge[0], edge[1] - 20, edge[0], edge[1] - 400);
        assertEquals(3f, hedge.heightMeters, 0f);

        Screens.click(activity, "Hotovo");
        Screens.givenPhoto(400, 300, null);
        activity.recreate();
        Screens.click(activity, "Živý plot");
        assertEquals("Nejdřív obkreslete záhon.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hedgeMathRefusesInvalidSizes() {
        assertTrue(Float.isNaN(HedgeHandoffGeometry.photoHeightPixels(0, 4, 1000)));
        assertTrue(Float.isNaN(HedgeHandoffGeometry.photoHeightPixels(2, Float.NaN, 1000)));
        assertTrue(Float.isNaN(HedgeHandoffGeometry.ratio(2, new float[]{.5f, .5f}, new float[]{.5f, .5f}, 400, 300)));
        assertTrue(Float.isNaN(HedgeHandoffGeometry.ratio(Float.NaN, new float[]{0, 0}, new float[]{1, 0}, 400, 300)));
        assertEquals(.5f, HedgeVisualScale.heightAtBaseZoom(0, 48, 400, 300, .01f, .01f, .5f, 3), 0f);
        assertEquals(2f, HedgeVisualScale.draggedHeightAtBase(2, -100, Float.NaN, .5f, 3), 0f);
        assertEquals(.5f, HedgeVisualScale.draggedHeightAtBase(2, 1000, 50, .5f, 3), 0f);
    }
}
