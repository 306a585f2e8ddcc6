/*
 * Autocomplete text field that sizes and draws itself from the pixel bounds of its current text
 * alone, so the view hugs the glyph ink rather than the font's line height and paddings. onMeasure
 * and onDraw both refresh the shared bounds through calculateTextParams before using them.
 */
package smile.ringotel.it.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class TextViewWithoutPaddings extends AppCompatAutoCompleteTextView {
    private final Paint mPaint = new Paint();
    private final Rect mBounds = new Rect();

    public TextViewWithoutPaddings(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextViewWithoutPaddings(Context context) {
        super(context);
    }

    public TextViewWithoutPaddings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = calculateTextParams();

        int left = mBounds.left;
        int bottom = mBounds.bottom;
        // Shifts the bounds so top is 0, making the new bottom the ink height. Drawing at x =
        // -left and y = newBottom - oldBottom = -top puts the ink's left edge at x 0 and its top
        // at y 0; e.g. top -20 and bottom 5 give a baseline at y 20.
        mBounds.offset(-mBounds.left, -mBounds.top);


        mPaint.setAntiAlias(true);
        mPaint.setColor(getCurrentTextColor());
        canvas.drawText(text, -left, mBounds.bottom - bottom, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        calculateTextParams();
        int w = mBounds.width() + 1;
        // Height runs from the ink top to the baseline plus one pixel, so descenders below the
        // baseline fall outside the measured height.
        int h = -mBounds.top + 1;
        setMeasuredDimension(w, h);
    }

    private String calculateTextParams() {
        final String text = getText().toString();
        final int textLength = text.length();
        mPaint.setTextSize(getTextSize());
        mPaint.getTextBounds(text, 0, textLength, mBounds);
        // Forces zero width for empty text, so onMeasure yields a width of 1.
        if (textLength == 0) {
            mBounds.right = mBounds.left;
        }
        return text;
    }

}
