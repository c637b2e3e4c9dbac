/*
 * Editable plan canvas: a square standing for 10x10 m with a grid, the bed polygon with edge
 * lengths in metres, and draggable vertex handles. bounds recomputes the square from view size,
 * zoom and pan before each draw and touch. sx/sy and nx/ny convert through that square between
 * normalized plan coordinates and screen pixels. One finger drags the nearest vertex or pans, two
 * fingers pinch-zoom, and each accepted change runs the onChanged listener.
 */
package cz.cysalix.zahradavobraze;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class BedPlanView extends View {

    private static final int GREEN = Color.rgb(35, 106, 68);
    private static final int DARK = Color.rgb(19, 53, 39);
    private static final int GOLD = Color.rgb(232, 166, 55);

    /**
     * setPoints clones each array, so edits here do not alter the caller's arrays.
     */
    private final List<float[]> points = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF square = new RectF();
    /**
     * Index of the vertex being dragged, or -1 when the touch pans or a pinch is active.
     */
    private int moving = -1;
    private float zoom = 1f;
    private float panX;
    private float panY;
    private float lastTouchX;
    private float lastTouchY;
    private float lastMidX;
    private float lastMidY;
    private float lastSpan;
    /**
     * gesture marks a two-finger pinch until a finger lifts; rejected records a refused drag so
     * one toast appears on release.
     */
    private boolean gesture;
    private boolean rejected;
    private Runnable onChanged;

    BedPlanView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(246, 249, 243));
    }

    void setOnChanged(Runnable listener) {
        onChanged = listener;
    }

    void setPoints(List<float[]> source) {
        points.clear();
        for (float[] point : source) points.add(point.clone());
        invalidate();
    }

    String encoded() {
        return BedPlan.encode(points);
    }

    boolean valid() {
        return PolygonGeometry.isSimple(points);
    }

    float getPanX() { return panX; }

    float getPanY() { return panY; }

    float getZoom() { return zoom; }

    /**
     * Zoom is clamped to PinchZoom's range and pan limited for that zoom, so a restored viewport
     * cannot push the square out of reach.
     */
    void setViewport(float nextZoom, float nextPanX, float nextPanY) {
        zoom = Math.max(PinchZoom.MIN_ZOOM, Math.min(PinchZoom.MAX_ZOOM, nextZoom));
        panX = nextPanX;
        panY = nextPanY;
        limitPan();
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void bounds() {
        // Side of the unzoomed square: the smaller of width less 32 dp and height less 38 dp.
        float size = Math.min(getWidth() - dp(32), getHeight() - dp(38));
        // Before layout, or in a tiny view, the square keeps its old bounds; onDraw skips drawing
        // while its width is not positive.
        if (size < 1) return;
        float centerX = getWidth() / 2f + panX;
        float centerY = getHeight() / 2f + panY;
        float zoomedSize = size * zoom;
        square.set(centerX - zoomedSize / 2f, centerY - zoomedSize / 2f,
                centerX + zoomedSize / 2f, centerY + zoomedSize / 2f);
    }

    private void limitPan() {
        float baseSize = Math.min(getWidth() - dp(32), getHeight() - dp(38));
        if (baseSize <= 0) return;
        float zoomedSize = baseSize * zoom;
        // Half the zoomed square less 20 dp, but at least 24 dp; e.g. a 300 dp square at zoom 2
        // allows 280 dp of pan each way.
        float limitX = Math.max(dp(24), zoomedSize / 2f - dp(20));
        float limitY = Math.max(dp(24), zoomedSize / 2f - dp(20));
        panX = Math.max(-limitX, Math.min(limitX, panX));
        panY = Math.max(-limitY, Math.min(limitY, panY));
    }

    private float sx(float value) {
        return square.left + value * square.width();
    }

    private float sy(float value) {
        return square.top + value * square.height();
    }

    /**
     * Inverse of sx/sy; results outside 0..1 mean the point lies outside the square.
     */
    private float nx(float value) {
        return (value - square.left) / square.width();
    }

    private float ny(float value) {
        return (value - square.top) / square.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds();
        if (square.width() <= 0) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(square, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(Color.rgb(215, 228, 211));
        // Eleven lines each way split the side into 10 cells, one per metre.
        for (int i = 0; i <= 10; i++) {
            float ratio = i / 10f;
            canvas.drawLine(sx(ratio), square.top, sx(ratio), square.bottom, paint);
            canvas.drawLine(square.left, sy(ratio), square.right, sy(ratio), paint);
        }
        paint.setStrokeWidth(dp(2));
        paint.setColor(Color.rgb(110, 153, 119));
        canvas.drawRect(square, paint);
        paint.setStyle(Paint.Style.FILL);
        if (points.size() < 3) return;
        Path plan = new Path();
        plan.moveTo(sx(points.get(0)[0]), sy(points.get(0)[1]));
        for (int i = 1; i < points.size(); i++) plan.lineTo(sx(points.get(i)[0]), sy(points.get(i)[1]));
        plan.close();
        paint.setColor(Color.argb(110, 232, 166, 55));
        canvas.drawPath(plan, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3));
        paint.setColor(GREEN);
        canvas.drawPath(plan, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < points.size(); i++) {
            // Modulo wraps the last vertex back to the first, so the closing edge is labelled too.
            float[] a = points.get(i), b = points.get((i + 1) % points.size());
            float x1 = sx(a[0]), y1 = sy(a[1]), x2 = sx(b[0]), y2 = sy(b[1]);
            // Normalized differences times 10 give metres; e.g. (0.1,0.1) to (0.4,0.5) gives
            // hypot(3,4) = 5, shown with a Czech decimal comma as "5,0 m".
            String label = String.format(Locale.forLanguageTag("cs-CZ"), "%.1f m", Math.hypot((b[0] - a[0]) * 10, (b[1] - a[1]) * 10));
            paint.setTextSize(dp(12));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            float midX = (x1 + x2) / 2f, midY = (y1 + y2) / 2f;
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(midX - dp(26), midY - dp(20), midX + dp(26), midY - dp(2), dp(8), dp(8), paint);
            paint.setColor(DARK);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, midX, midY - dp(7), paint);
        }
        for (float[] point : points) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(sx(point[0]), sy(point[1]), dp(10), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(GOLD);
            canvas.drawCircle(sx(point[0]), sy(point[1]), dp(10), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Refreshing the square first makes hit tests and conversions use the current zoom and
        // pan.
        bounds();
        if (action == MotionEvent.ACTION_DOWN) {
            gesture = false;
            rejected = false;
            moving = -1;
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            // Distances are compared squared against 25 dp; with no vertex in range moving stays
            // -1 and the drag pans instead.
            float best = dp(25) * dp(25);
            for (int i = 0; i < points.size(); i++) {
                float dx = event.getX() - sx(points.get(i)[0]), dy = event.getY() - sy(points.get(i)[1]);
                float d = dx * dx + dy * dy;
                if (d < best) { best = d; moving = i; }
            }
            return true;
        }
        // A second finger cancels any vertex drag and stores the starting midpoint and span of the
        // pinch.
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2) {
            gesture = true;
            moving = -1;
            lastMidX = (event.getX(0) + event.getX(1)) / 2f;
            lastMidY = (event.getY(0) + event.getY(1)) / 2f;
            lastSpan = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() >= 2) {
                float midX = (event.getX(0) + event.getX(1)) / 2f;
                float midY = (event.getY(0) + event.getY(1)) / 2f;
                float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                // lastSpan is 0 after a finger lifts, so the first move then only records a
                // baseline and no division by zero occurs.
                if (lastSpan > 0) {
                    // Zoom follows the span change; e.g. 200 px to 300 px at zoom 1 gives 1.5.
                    float nextZoom = Math.max(PinchZoom.MIN_ZOOM, Math.min(PinchZoom.MAX_ZOOM, zoom * span / lastSpan));
                    // The plan point under the previous midpoint, as an unzoomed offset from the
                    // view center, is placed under the new midpoint by solving for pan, so the
                    // pinch both zooms around and follows the fingers.
                    float worldX = (lastMidX - (getWidth() / 2f + panX)) / zoom;
                    float worldY = (lastMidY - (getHeight() / 2f + panY)) / zoom;
                    zoom = nextZoom;
                    panX = midX - getWidth() / 2f - worldX * zoom;
                    panY = midY - getHeight() / 2f - worldY * zoom;
                    limitPan();
                    invalidate();
                    if (onChanged != null) onChanged.run();
                }
                lastMidX = midX;
                lastMidY = midY;
                lastSpan = span;
                return true;
            }
            if (moving >= 0 && !gesture) {
                float x = nx(event.getX()), y = ny(event.getY());
                // A drag outside the square is ignored and the vertex stays at its last accepted
                // place.
                if (x < 0 || x > 1 || y < 0 || y > 1) { rejected = true; return true; }
                // The new position is tried in place and restored from backup if
                // PolygonGeometry.isSimple refuses the shape, so a drag never commits a shape that
                // check rejects.
                float[] backup = points.get(moving);
                points.set(moving, new float[]{x, y});
                if (!PolygonGeometry.isSimple(points)) { points.set(moving, backup); rejected = true; }
                else {
                    invalidate();
                    if (onChanged != null) onChanged.run();
                }
            } else if (moving < 0 && !gesture) {
                // Pans by the finger's movement since the previous event.
                panX += event.getX() - lastTouchX;
                panY += event.getY() - lastTouchY;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                limitPan();
                invalidate();
                if (onChanged != null) onChanged.run();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            gesture = false;
            moving = -1;
            lastSpan = 0;
            // The other of the first two pointers carries on as a one-finger pan from its current
            // position, so the view does not jump.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastTouchX = event.getX(remaining);
            lastTouchY = event.getY(remaining);
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // One toast per touch sequence however many moves were refused; the flag resets on the
            // next ACTION_DOWN.
            if (rejected) Toast.makeText(getContext(), "Hrany záhonu se nesmějí křížit ani opustit plánek.", Toast.LENGTH_SHORT).show();
            moving = -1;
            gesture = false;
            return true;
        }
        return true;
    }
}
