/*
 * Draws a faint grey full ring and, over it, a blue arc whose sweep is the stored percentage of
 * 360 degrees, starting at the top. changePercentage clamps the value and asks for a redraw, and
 * onDraw reads it. The ring fits inside the padding and becomes an ellipse in a view that is not
 * square.
 */
package smile.ringotel.it.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring-shaped progress view: a faint full ring with the done part drawn over it clockwise from
 * the top.
 */
public class CircleRoadProgress extends View {

    private static final float STROKE = 8f;

    private final Paint road = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progress = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * volatile because changePercentage may write it from a background thread while onDraw reads
     * it on the UI thread.
     */
    private volatile int percentage;

    public CircleRoadProgress(Context context) {
        this(context, null);
    }

    public CircleRoadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        road.setStyle(Paint.Style.STROKE);
        road.setStrokeWidth(STROKE);
        road.setColor(Color.argb(48, 128, 128, 128));
        progress.setStyle(Paint.Style.STROKE);
        progress.setStrokeWidth(STROKE);
        progress.setStrokeCap(Paint.Cap.ROUND);
        progress.setColor(Color.rgb(0x1e, 0x88, 0xe5));
    }

    /**
     * Sets the done part, 0 to 100 (values outside are clamped); may be called from any thread.
     */
    public void changePercentage(int percentage) {
        this.percentage = Math.max(0, Math.min(100, percentage));
        // postInvalidate rather than invalidate, since invalidate may only be called on the UI
        // thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so the oval is inset by half the stroke width to keep
        // the whole ring inside the padding.
        float half = STROKE / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(oval, 0, 360, false, road);
        // Skipped at zero, where the round cap would still paint a dot. Example: 25 gives a 90
        // degree sweep from -90, the top, to 0, the right.
        if (percentage > 0)
            canvas.drawArc(oval, -90, 360f * percentage / 100, false, progress);
    }
}
