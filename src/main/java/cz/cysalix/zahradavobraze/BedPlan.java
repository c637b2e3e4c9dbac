/*
 * Converts bed outlines between a text form and lists of normalized [x, y] points, and rescales
 * them on a grid where 1.0 stands for 10 m. parse returns an empty list, never a partial one, on
 * any bad point, on more than 24 points, or when PolygonGeometry.isSimple refuses the list. encode
 * writes the form parse reads, and approximate and rescaleToExtent build plans centered at 0.5.
 */
package cz.cysalix.zahradavobraze;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class BedPlan {

    private BedPlan() {
    }

    /**
     * Expects "x,y|x,y|...", e.g. "0.1,0.2|0.8,0.2|0.5,0.9" gives three points; null or empty
     * input gives an empty list.
     */
    static List<float[]> parse(String rawPlan) {
        List<float[]> points = new ArrayList<>();
        if (rawPlan == null || rawPlan.isEmpty()) return points;
        for (String rawPoint : rawPlan.split("\\|")) {
            // Checked before adding, so a 25th point rejects the whole plan.
            if (points.size() >= 24) return new ArrayList<>();
            String[] parts = rawPoint.split(",");
            if (parts.length != 2) return new ArrayList<>();
            try {
                float x = Float.parseFloat(parts[0]);
                float y = Float.parseFloat(parts[1]);
                // Float.parseFloat accepts "NaN" and "Infinity", and NaN fails every comparison,
                // so the finite test is needed besides the 0..1 range test.
                if (!Float.isFinite(x) || !Float.isFinite(y) || x < 0f || x > 1f || y < 0f || y > 1f) {
                    return new ArrayList<>();
                }
                points.add(new float[]{x, y});
            } catch (NumberFormatException exception) {
                return new ArrayList<>();
            }
        }
        if (!PolygonGeometry.isSimple(points)) return new ArrayList<>();
        return points;
    }

    static String encode(List<float[]> points) {
        StringBuilder builder = new StringBuilder();
        for (float[] point : points) {
            if (builder.length() > 0) builder.append('|');
            // Locale.US keeps a dot as decimal separator, so the comma between x and y stays
            // unambiguous for parse.
            builder.append(String.format(Locale.US, "%.5f,%.5f", point[0], point[1]));
        }
        return builder.toString();
    }

    /**
     * Converts a plan normalized to a photo into one on the 10 m grid whose larger side spans
     * targetMeters, clamped to 0.5..10. Pixel sizes restore the photo's aspect ratio first.
     */
    static List<float[]> approximate(String normalizedPlan, int photoWidth, int photoHeight, double targetMeters) {
        List<float[]> source = parse(normalizedPlan);
        List<float[]> result = new ArrayList<>();
        if (source.isEmpty() || photoWidth <= 0 || photoHeight <= 0) return result;
        float left = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY;
        float top = Float.POSITIVE_INFINITY;
        float bottom = Float.NEGATIVE_INFINITY;
        for (float[] point : source) {
            left = Math.min(left, point[0] * photoWidth);
            right = Math.max(right, point[0] * photoWidth);
            top = Math.min(top, point[1] * photoHeight);
            bottom = Math.max(bottom, point[1] * photoHeight);
        }
        float photoExtent = Math.max(right - left, bottom - top);
        if (photoExtent < 1f) return result;
        // E.g. 4 m over an 800 px extent gives 4/10/800 = 0.0005 per pixel, so that side becomes
        // 0.4 of the grid, i.e. 4 m.
        float scale = (float) (Math.max(0.5, Math.min(10.0, targetMeters)) / 10.0 / photoExtent);
        float centerX = (left + right) / 2f;
        float centerY = (top + bottom) / 2f;
        for (float[] point : source) {
            result.add(new float[]{
                    (point[0] * photoWidth - centerX) * scale + 0.5f,
                    (point[1] * photoHeight - centerY) * scale + 0.5f
            });
        }
        if (!PolygonGeometry.isSimple(result)) return new ArrayList<>();
        return result;
    }

    static double extentMeters(List<float[]> source) {
        if (source.isEmpty()) return 0;
        float left = 1f, right = 0f, top = 1f, bottom = 0f;
        for (float[] point : source) {
            left = Math.min(left, point[0]); right = Math.max(right, point[0]);
            top = Math.min(top, point[1]); bottom = Math.max(bottom, point[1]);
        }
        return Math.max(right - left, bottom - top) * 10.0;
    }

    static List<float[]> rescaleToExtent(List<float[]> source, double targetMeters) {
        List<float[]> result = new ArrayList<>();
        double current = extentMeters(source);
        // A zero extent would divide by zero; targets outside 0.5..10 m give an empty list instead
        // of being clamped as in approximate.
        if (current <= 0 || !Double.isFinite(targetMeters) || targetMeters < 0.5 || targetMeters > 10) return result;
        float left = 1f, right = 0f, top = 1f, bottom = 0f;
        for (float[] point : source) {
            left = Math.min(left, point[0]); right = Math.max(right, point[0]);
            top = Math.min(top, point[1]); bottom = Math.max(bottom, point[1]);
        }
        float cx = (left + right) / 2f, cy = (top + bottom) / 2f;
        // E.g. a 3 m plan rescaled to 6 m gets factor 2, doubling each offset from the box center.
        float factor = (float) (targetMeters / current);
        for (float[] point : source) {
            result.add(new float[]{(point[0] - cx) * factor + .5f, (point[1] - cy) * factor + .5f});
        }
        return PolygonGeometry.isSimple(result) ? result : new ArrayList<>();
    }
}
