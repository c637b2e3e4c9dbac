/*
 * Converts between metres and photo pixels for a hedge; both helpers return NaN instead of
 * throwing when the inputs cannot give a finite positive length.
 */
package cz.cysalix.zahradavobraze;

final class HedgeHandoffGeometry {

    private HedgeHandoffGeometry() { }

    static float photoHeightPixels(
            float verticalMeters,
            float horizontalMeters,
            int photoWidthPixels
    ) {
        if (!Float.isFinite(verticalMeters)
                || !Float.isFinite(horizontalMeters)
                || verticalMeters <= 0f
                || horizontalMeters <= 0f
                || photoWidthPixels <= 0) {
            return Float.NaN;
        }
        // Keeps the width's metres per pixel; e.g. 1.5 m tall, 3 m wide over 1200 px gives 600 px.
        return verticalMeters * photoWidthPixels / horizontalMeters;
    }

    static float ratio(float segmentMeters, float[] left, float[] right,
                       int width, int height) {
        if (!Float.isFinite(segmentMeters)
                || segmentMeters <= 0f
                || width <= 0
                || height <= 0) {
            return Float.NaN;
        }
        // Normalized points are scaled to pixels before measuring; the result is metres per pixel,
        // or NaN for coincident points.
        float dx = (right[0] - left[0]) * width;
        float dy = (right[1] - left[1]) * height;
        float length = (float) Math.hypot(dx, dy);
        return length > 0f ? segmentMeters / length : Float.NaN;
    }
}
