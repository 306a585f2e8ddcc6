/*
 * Replaces a run of text with its own drawing. getSize reserves the text's width plus padding on
 * each side. draw paints a rounded box over the full line height in the paint's colour at alpha
 * 48, then draws the text inset by the padding.
 */
package smile.ringotel.it.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text as a tag chip: the text on a rounded rectangle of the text's colour at a
 * lower alpha.
 */
public class RoundedBackgroundColorSpan extends ReplacementSpan {

    private static final float RADIUS = 12f;
    private static final float PADDING = 8f;
    private static final int BACKGROUND_ALPHA = 48;

    public RoundedBackgroundColorSpan() {
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // Filling the metrics from the paint keeps the line height the text would have had
            // without the span.
            paint.getFontMetricsInt(fm);
        }
        // Example: text 40 px wide reserves 40 + 2 * 8 = 56 px.
        return Math.round(paint.measureText(text, start, end) + 2 * PADDING);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int color = paint.getColor();
        float width = paint.measureText(text, start, end);
        RectF rect = new RectF(x, top, x + width + 2 * PADDING, bottom);
        // Keeps the red, green and blue bits of the text colour and replaces its alpha byte with
        // 48.
        paint.setColor((color & 0x00FFFFFF) | (BACKGROUND_ALPHA << 24));
        canvas.drawRoundRect(rect, RADIUS, RADIUS, paint);
        // The paint is shared with the rest of the layout, so its colour is restored before the
        // text is drawn and left as it was for the runs after this one.
        paint.setColor(color);
        canvas.drawText(text, start, end, x + PADDING, y, paint);
    }
}
