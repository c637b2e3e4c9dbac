/*
 * Hit-tests a point against a polygon given as [x, y] rows, accepting points inside it or close to
 * any side.
 */
package cz.cysalix.zahradavobraze;

/** Pure selection geometry, independent of Android views. */
final class SelectionHitTest {
    private SelectionHitTest() {}

    /** Returns true for a point inside the polygon or within `tolerance` of its outline. */
    static boolean containsOrNear(float x, float y, float[][] poly, float tolerance) {
        if (poly == null || poly.length < 2) return false;
        boolean inside = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            float ax = poly[j][0], ay = poly[j][1], bx = poly[i][0], by = poly[i][1];
            if (distanceToSegment(x, y, ax, ay, bx, by) <= tolerance) return true;
            // Even-odd ray cast; the straddle test ensures by differs from ay before dividing. A
            // two-point polygon has the same side twice, so inside toggles back and only nearness
            // can match.
            if ((ay > y) != (by > y) && x < (bx - ax) * (y - ay) / (by - ay) + ax) inside = !inside;
        }
        return inside;
    }

    private static float distanceToSegment(float x, float y, float ax, float ay, float bx, float by) {
        float dx = bx - ax, dy = by - ay, lengthSquared = dx * dx + dy * dy;
        // t projects the point onto the side, clamped to its ends; a zero-length side is treated
        // as point a.
        float t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1,
            ((x - ax) * dx + (y - ay) * dy) / lengthSquared));
        return (float) Math.hypot(x - (ax + t * dx), y - (ay + t * dy));
    }
}
