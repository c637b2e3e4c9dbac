/*
 * Decides whether a list of [x, y] points forms a simple polygon. It first rejects degenerate
 * shapes, then tests every pair of non-adjacent sides for contact. Coordinates are widened to
 * double before products to limit float rounding.
 */
package cz.cysalix.zahradavobraze;

import java.util.List;

/** Pure polygon geometry rules. */
final class PolygonGeometry {
    private static final double EPS = 1e-8;

    private PolygonGeometry() {}

    /** A simple polygon has at least three nodes, no repeated neighbouring nodes, a non-zero area and no crossing sides. */
    static boolean isSimple(List<float[]> v) {
        int n = v.size();
        if (n < 3) return false;
        double twiceArea = 0;
        for (int i = 0; i < n; i++) {
            float[] a = v.get(i), b = v.get((i + 1) % n);
            // EPS bounds the squared distance, so neighbours closer than 1e-4 count as repeated.
            if (distanceSquared(a, b) < EPS) return false;
            // Shoelace sum giving twice the signed area; its sign depends on winding and is
            // ignored below.
            twiceArea += a[0] * (double) b[1] - b[0] * (double) a[1];
        }
        if (Math.abs(twiceArea) < 1e-5) return false;
        // For a triangle every side pair is adjacent, so only the checks above apply; a
        // quadrilateral compares sides 0-1 with 2-3 and 1-2 with 3-0.
        for (int i = 0; i < n; i++) {
            float[] a = v.get(i), b = v.get((i + 1) % n);
            for (int j = i + 1; j < n; j++) {
                if (j == i + 1 || (i == 0 && j == n - 1)) continue; // adjacent edges touch at a vertex
                float[] c = v.get(j), d = v.get((j + 1) % n);
                if (intersects(a, b, c, d)) return false;
            }
        }
        return true;
    }

    private static double distanceSquared(float[] a, float[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1];
        return dx * dx + dy * dy;
    }

    private static double cross(float[] a, float[] b, float[] p) {
        return ((double) b[0] - a[0]) * (p[1] - a[1]) - ((double) b[1] - a[1]) * (p[0] - a[0]);
    }

    private static boolean onSegment(float[] a, float[] b, float[] p) {
        return Math.abs(cross(a, b, p)) <= EPS
            && p[0] >= Math.min(a[0], b[0]) - EPS && p[0] <= Math.max(a[0], b[0]) + EPS
            && p[1] >= Math.min(a[1], b[1]) - EPS && p[1] <= Math.max(a[1], b[1]) + EPS;
    }

    private static boolean intersects(float[] a, float[] b, float[] c, float[] d) {
        double ab = cross(a, b, c), ac = cross(a, b, d);
        double cd = cross(c, d, a), ca = cross(c, d, b);
        // An endpoint lying on the other segment, including collinear overlap, counts as contact,
        // so non-adjacent sides may not even share a point.
        if (Math.abs(ab) <= EPS && onSegment(a, b, c)) return true;
        if (Math.abs(ac) <= EPS && onSegment(a, b, d)) return true;
        if (Math.abs(cd) <= EPS && onSegment(c, d, a)) return true;
        if (Math.abs(ca) <= EPS && onSegment(c, d, b)) return true;
        // Otherwise only a proper crossing counts: each segment's endpoints must lie strictly on
        // opposite sides of the other's line.
        return (ab > EPS && ac < -EPS || ab < -EPS && ac > EPS)
            && (cd > EPS && ca < -EPS || cd < -EPS && ca > EPS);
    }
}
