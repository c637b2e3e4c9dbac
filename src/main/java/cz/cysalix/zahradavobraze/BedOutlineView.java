package cz.cysalix.zahradavobraze;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a photo fitted in the view with the bed's outline over it. A tap adds a corner in
 * fractions of the photo, and two fingers zoom and pan.
 */
final class BedOutlineView extends View {

    final List<float[]> corners = new ArrayList<>();
    Bitmap photo;
    /** The photo's offset in the view and the view pixels per photo pixel. */
    float offsetX, offsetY, scale;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float fit;
    private float zoom = 1f;
    private float downX, downY;
    private float startDistance, startZoom, startScale, startFocusX, startFocusY, startOffsetX, startOffsetY;
    /** True once a second finger touched, so the gesture adds no corner. */
    private boolean pinched;

    BedOutlineView(Context context, Bitmap bitmap) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setPhoto(bitmap, new ArrayList<>());
    }

    void setPhoto(Bitmap bitmap, List<float[]> points) {
        photo = bitmap;
        corners.clear();
        corners.addAll(points);
        fit();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        fit();
    }

    /** Zoom 1 fits the whole photo in the view and centers it. */
    private void fit() {
        zoom = 1f;
        fit = Math.min(getWidth() / (float) photo.getWidth(), getHeight() / (float) photo.getHeight());
        scale = fit;
        offsetX = (getWidth() - photo.getWidth() * scale) / 2f;
        offsetY = (getHeight() - photo.getHeight() * scale) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = photo.getWidth() * scale, height = photo.getHeight() * scale;
        canvas.drawBitmap(photo, null, new RectF(offsetX, offsetY, offsetX + width, offsetY + height), paint);
        if (corners.isEmpty()) return;
        Path outline = new Path();
        outline.moveTo(offsetX + corners.get(0)[0] * width, offsetY + corners.get(0)[1] * height);
        for (float[] corner : corners) outline.lineTo(offsetX + corner[0] * width, offsetY + corner[1] * height);
        if (corners.size() >= 3) outline.close();
        float density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        canvas.drawPath(outline, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(232, 166, 55));
        for (float[] corner : corners) {
            canvas.drawCircle(offsetX + corner[0] * width, offsetY + corner[1] * height, 6 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pinched = false;
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinched = true;
                    startDistance = distance(event);
                    startZoom = zoom;
                    startScale = scale;
                    startFocusX = (event.getX(0) + event.getX(1)) / 2f;
                    startFocusY = (event.getY(0) + event.getY(1)) / 2f;
                    startOffsetX = offsetX;
                    startOffsetY = offsetY;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pinched && event.getPointerCount() >= 2) {
                    zoom = PinchZoom.nextZoom(startZoom, startDistance, distance(event));
                    scale = fit * zoom;
                    offsetX = PinchZoom.offsetToKeepFocus(startFocusX, (event.getX(0) + event.getX(1)) / 2f,
                            startOffsetX, startScale, 0, scale);
                    offsetY = PinchZoom.offsetToKeepFocus(startFocusY, (event.getY(0) + event.getY(1)) / 2f,
                            startOffsetY, startScale, 0, scale);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                float x = (event.getX() - offsetX) / (photo.getWidth() * scale);
                float y = (event.getY() - offsetY) / (photo.getHeight() * scale);
                // A tap beyond the photo, past 24 corners or that moved like a drag adds nothing.
                if (!pinched && corners.size() < 24 && x >= 0 && x <= 1 && y >= 0 && y <= 1
                        && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    corners.add(new float[]{x, y});
                    invalidate();
                }
                return true;
            default:
                return true;
        }
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
