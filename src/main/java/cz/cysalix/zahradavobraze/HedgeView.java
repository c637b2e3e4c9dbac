package cz.cysalix.zahradavobraze;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Shows a photo fitted in the view with a hedge standing on the bed's first outline edge. Dragging
 * the hedge up or down sets its height in meters, which is written on it.
 */
final class HedgeView extends View {

    private final Bitmap photo;
    private final Bitmap hedge;
    private final float[] start;
    private final float[] end;
    private final float metersPerPixel;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float heightMeters;
    private boolean dragging;
    private float dragStartY, dragStartHeight;

    HedgeView(Context context, Bitmap photo, Bitmap hedge, float[] start, float[] end, float metersPerPixel) {
        super(context);
        this.photo = photo;
        this.hedge = hedge;
        this.start = start;
        this.end = end;
        this.metersPerPixel = metersPerPixel;
        heightMeters = HedgeVisualScale.heightAtBaseZoom(hedge.getWidth(), hedge.getHeight(), photo.getWidth(),
                photo.getHeight(), metersPerPixel, metersPerPixel, 0.5f, 3f);
        setBackgroundColor(Color.BLACK);
    }

    /** View pixels per photo pixel, fitting the whole photo in the view. */
    private float scale() {
        return Math.min(getWidth() / (float) photo.getWidth(), getHeight() / (float) photo.getHeight());
    }

    /** Where the photo is drawn: fitted in the view and centered. */
    private RectF photoRect() {
        float width = photo.getWidth() * scale(), height = photo.getHeight() * scale();
        float left = (getWidth() - width) / 2f, top = (getHeight() - height) / 2f;
        return new RectF(left, top, left + width, top + height);
    }

    /** The hedge in view pixels: the edge's two ends, then the top above each. */
    private float[][] hedgeCorners() {
        RectF shown = photoRect();
        float x0 = shown.left + start[0] * shown.width(), y0 = shown.top + start[1] * shown.height();
        float x1 = shown.left + end[0] * shown.width(), y1 = shown.top + end[1] * shown.height();
        float high = HedgeHandoffGeometry.photoHeightPixels(heightMeters, metersPerPixel * photo.getWidth(), photo.getWidth()) * scale();
        return new float[][]{{x0, y0}, {x1, y1}, {x1, y1 - high}, {x0, y0 - high}};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(photo, null, photoRect(), paint);
        float[][] c = hedgeCorners();
        if (Float.isNaN(c[2][1])) return;
        // The image's bottom corners go onto the edge and its top left corner above the edge's start.
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(new float[]{0, hedge.getHeight(), hedge.getWidth(), hedge.getHeight(), 0, 0}, 0,
                new float[]{c[0][0], c[0][1], c[1][0], c[1][1], c[3][0], c[3][1]}, 0, 3);
        canvas.drawBitmap(hedge, matrix, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
        canvas.drawText(String.format(Locale.forLanguageTag("cs-CZ"), "%.1f m", heightMeters),
                (c[0][0] + c[1][0]) / 2f, (c[0][1] + c[1][1] + c[2][1] + c[3][1]) / 4f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = SelectionHitTest.containsOrNear(event.getX(), event.getY(), hedgeCorners(),
                    8 * getResources().getDisplayMetrics().density);
            dragStartY = event.getY();
            dragStartHeight = heightMeters;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging) {
            heightMeters = HedgeVisualScale.draggedHeightAtBase(dragStartHeight, event.getY() - dragStartY,
                    scale() / metersPerPixel, 0.5f, 3f);
            invalidate();
        }
        return dragging;
    }
}
