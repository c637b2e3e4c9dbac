/*
 * Draws a photo fitted into the view and overlays a bed outline read from a plan string. The
 * constructor parses the plan once through BedPlan.parse. onDraw fits the bitmap, then maps each
 * normalized point (0..1 of the photo) into the fitted rectangle. It fills and strokes the closed
 * path and marks each vertex with a dot.
 */
package cz.cysalix.zahradavobraze;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

final class BedPhotoPreview extends View {

    private final Bitmap photo;
    private final List<float[]> points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    BedPhotoPreview(Context context, Bitmap bitmap, String rawPlan) {
        super(context);
        photo = bitmap;
        points = BedPlan.parse(rawPlan);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (photo == null) return;
        // The smaller ratio keeps the whole photo visible; e.g. a 1000x500 photo in a 400x400 view
        // gives scale 0.4, a 400x200 image, top = 100 and left = 0.
        float scale = Math.min(getWidth() / (float) photo.getWidth(), getHeight() / (float) photo.getHeight());
        float left = (getWidth() - photo.getWidth() * scale) / 2f;
        float top = (getHeight() - photo.getHeight() * scale) / 2f;
        float width = photo.getWidth() * scale;
        float height = photo.getHeight() * scale;
        RectF destination = new RectF(left, top, left + width, top + height);
        canvas.drawBitmap(photo, null, destination, paint);
        // Fewer than three points enclose no area, so only the photo is shown; parse returns an
        // empty list for any rejected plan.
        if (points.size() < 3) return;
        Path plan = new Path();
        plan.moveTo(left + points.get(0)[0] * width, top + points.get(0)[1] * height);
        for (int i = 1; i < points.size(); i++) {
            plan.lineTo(left + points.get(i)[0] * width, top + points.get(i)[1] * height);
        }
        plan.close();
        // The one Paint is reused, so color, style and stroke width are set before each pass:
        // translucent fill, white outline, then white vertex dots.
        paint.setColor(Color.argb(115, 232, 166, 55));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(plan, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(plan, paint);
        paint.setStyle(Paint.Style.FILL);
        for (float[] point : points) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(left + point[0] * width, top + point[1] * height, 5 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
