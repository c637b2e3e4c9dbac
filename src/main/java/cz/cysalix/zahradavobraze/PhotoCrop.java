/*
 * Converts the part of the source image visible in a panned, zoomed view into a pixel crop. It
 * then widens that crop to include given normalized points and re-expresses those points relative
 * to the crop. Every crop stays inside the source and keeps at least one pixel.
 */
package cz.cysalix.zahradavobraze;

/** Pure coordinate mapping for photo cropping. */
final class PhotoCrop {
    final int left, top, width, height;

    private PhotoCrop(int left, int top, int width, int height) {
        this.left = left; this.top = top; this.width = width; this.height = height;
    }

    /** Maps an ImageView viewport back to original-image pixels. */
    static PhotoCrop fromViewport(int sourceW, int sourceH, float translateX,
                                  float translateY, float displayW, float displayH,
                                  int viewW, int viewH) {
        if (sourceW <= 0 || sourceH <= 0 || displayW <= 0 || displayH <= 0 || viewW <= 0 || viewH <= 0) throw new IllegalArgumentException("Empty viewport");
        // translate is where the image's top-left sits in the view, and display is its on-screen
        // size; e.g. sourceW 1000 shown 2000 wide at translateX -500 in an 800-wide view gives
        // left 250, right ceil(650) = 650, width 400.
        int left = Math.max(0, Math.min(sourceW - 1, (int) Math.floor(-translateX / displayW * sourceW)));
        int top = Math.max(0, Math.min(sourceH - 1, (int) Math.floor(-translateY / displayH * sourceH)));
        int right = Math.max(left + 1,
            Math.min(sourceW, (int) Math.ceil((viewW - translateX) / displayW * sourceW)));
        int bottom = Math.max(top + 1,
            Math.min(sourceH, (int) Math.ceil((viewH - translateY) / displayH * sourceH)));
        return new PhotoCrop(left, top, right - left, bottom - top);
    }

    /** Expands a crop so every normalized point fits within the output image. */
    PhotoCrop includingPoints(Iterable<float[]> points, int sourceW, int sourceH) {
        int minLeft = left, minTop = top, maxRight = left + width, maxBottom = top + height;
        for (float[] p : points) {
            // Points are fractions of the source size, so x 0.2 on a 1000-wide source pulls the
            // left edge from 250 to 200.
            minLeft = Math.min(minLeft, (int) Math.floor(p[0] * sourceW));
            minTop = Math.min(minTop, (int) Math.floor(p[1] * sourceH));
            maxRight = Math.max(maxRight, (int) Math.ceil(p[0] * sourceW));
            maxBottom = Math.max(maxBottom, (int) Math.ceil(p[1] * sourceH));
        }
        // Clamping after the loop keeps the union inside the source even when points lie outside
        // 0..1.
        minLeft = Math.max(0, minLeft);
        minTop = Math.max(0, minTop);
        maxRight = Math.min(sourceW, Math.max(minLeft + 1, maxRight));
        maxBottom = Math.min(sourceH, Math.max(minTop + 1, maxBottom));
        return new PhotoCrop(minLeft, minTop, maxRight - minLeft, maxBottom - minTop);
    }

    /** Original normalized coordinates to the cropped image's coordinates. */
    float[] remap(float[] p, int sourceW, int sourceH) {
        // Continuing the example, x 0.4 becomes (400 - 200) / 450 ≈ 0.444; points outside the crop
        // clamp to 0 or 1.
        return new float[] { Math.max(0f, Math.min(1f, (p[0] * sourceW - left) / width)),
                             Math.max(0f, Math.min(1f, (p[1] * sourceH - top) / height)) };
    }
}
