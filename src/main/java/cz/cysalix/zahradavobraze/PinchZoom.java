/*
 * Computes zoom and offset for a two-finger gesture from the values captured at its start, so each
 * update is derived afresh from those values.
 */
package cz.cysalix.zahradavobraze;

/** Pure two-finger transform math. */
final class PinchZoom {
    static final float MIN_ZOOM = 0.7f;
    static final float MAX_ZOOM = 3f;

    private PinchZoom() {}

    static float nextZoom(float startZoom, float startDistance,
                          float currentDistance) {
        if (startDistance <= 0 || currentDistance <= 0) return startZoom;
        // Zoom follows the finger-distance ratio: zoom 1 with fingers going from 100 to 400 px
        // apart would be 4, clamped to 3.
        return Math.max(MIN_ZOOM,
            Math.min(MAX_ZOOM, startZoom * currentDistance / startDistance));
    }

    /** Keeps the source point currently under the gesture focus stable. */
    static float offsetToKeepFocus(float startFocus, float currentFocus,
                                   float startOffset, float startScale,
                                   float origin, float currentScale) {
        if (startScale <= 0)
            return currentFocus - startFocus;
        // The source point is (startFocus - startOffset) / startScale; e.g. focus 300, offset 100,
        // scale 2 to 4, origin 0 gives -100, placing that point at 0 + 100 * 4 - 100 = 300.
        return currentFocus - (origin + (startFocus - startOffset) / startScale * currentScale);
    }
}
