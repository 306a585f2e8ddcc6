/*
 * Draws a pulsing red circle behind the layout's children. startRippleAnimation runs an endless
 * 1.5-second animator from 0 to 1, and each update stores the fraction and redraws; onDraw turns
 * that fraction into a radius and an alpha. stopRippleAnimation clears the animator, which onDraw
 * checks first, and detaching from the window stops it too.
 */
package smile.ringotel.it.sessions.chat.audiomessage;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The record button's layout: while recording, a circle grows from the centre and fades out
 * behind the button, over and over.
 */
public class PulseButtonLayout extends RelativeLayout {

    private static final long DURATION = 1500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float fraction;

    public PulseButtonLayout(Context context) {
        this(context, null);
    }

    public PulseButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFE53935);
        // A RelativeLayout skips onDraw by default, so without this call the circle never appears.
        setWillNotDraw(false);
    }


    public void startRippleAnimation() {
        if (animator != null) return;

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            fraction = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator == null) return;

        animator.cancel();
        animator = null;
        fraction = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator != null) {
            // At fraction 0.5 in a 200 by 120 view, the radius is 30 and the alpha 127; at 1 the
            // circle is full size and fully clear.
            float radius = Math.min(getWidth(), getHeight()) / 2f * fraction;
            paint.setAlpha((int) (255 * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRippleAnimation();
        super.onDetachedFromWindow();
    }
}
