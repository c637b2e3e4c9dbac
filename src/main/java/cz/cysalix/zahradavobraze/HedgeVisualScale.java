/*
 * Sizes a hedge image laid over a photo. All three methods start from a base scale at which the
 * asset covers the whole photo, the larger of the two fit ratios. Results in metres are clamped to
 * the caller's minimum and maximum.
 */
package cz.cysalix.zahradavobraze;

final class HedgeVisualScale {

    private HedgeVisualScale() { }

    static float heightAtBaseZoom(
            int assetWidth,
            int assetHeight,
            int photoWidth,
            int photoHeight,
            float widthMeters,
            float heightMeters,
            float minimumMeters,
            float maximumMeters
    ) {
        if (assetWidth <= 0 || assetHeight <= 0 || photoWidth <= 0 || photoHeight <= 0) {
            return minimumMeters;
        }
        // E.g. a 500x250 asset on a 1000x1000 photo uses max(2, 4) = 4.
        float baseScale = Math.max(
                photoWidth / (float) assetWidth,
                photoHeight / (float) assetHeight);
        float cornerDistance = (float) Math.hypot(
                widthMeters * assetWidth * baseScale,
                heightMeters * assetHeight * baseScale);
        // The scaled asset's diagonal, weighted by the given metres, times 0.28 becomes the
        // height, then is clamped; invalid sizes return the minimum.
        return Math.min(maximumMeters, Math.max(minimumMeters, cornerDistance * 0.28f));
    }

    static float imageScaleRatio(
            int assetWidth,
            int assetHeight,
            int photoWidth,
            int photoHeight,
            float currentWidth
    ) {
        if (assetWidth <= 0 || assetHeight <= 0 || photoWidth <= 0 || photoHeight <= 0) {
            return 1f;
        }
        float baseScale = Math.max(
                photoWidth / (float) assetWidth,
                photoHeight / (float) assetHeight);
        // Current width relative to the width at base scale; 1 means unscaled, and invalid sizes
        // also give 1.
        return currentWidth / (assetWidth * baseScale);
    }

    static float draggedHeightAtBase(
            float initialMeters,
            float verticalDeltaPixels,
            float pixelsPerMeter,
            float minimumMeters,
            float maximumMeters
    ) {
        if (!Float.isFinite(pixelsPerMeter) || pixelsPerMeter <= 0f) return initialMeters;
        // A drag upward, a negative delta, raises the height; e.g. 2 m with -100 px at 50 px/m
        // gives 4 m before clamping.
        float meters = initialMeters - verticalDeltaPixels / pixelsPerMeter;
        return Math.max(minimumMeters, Math.min(maximumMeters, meters));
    }
}
