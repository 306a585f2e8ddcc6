package smile.android.api.util.swipe;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the gestures of a GestureDetector into swipes: a fling gives the direction it went in,
 * a tap gives center. Subclasses act on them in onSwipe.
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    public enum Direction {
        up, down, left, right, center;

        /**
         * The direction of an angle in degrees, 0 pointing right and counting anticlockwise:
         * each direction takes the 90 degrees around its axis.
         */
        public static Direction fromAngle(double angle) {
            if (angle >= 45 && angle < 135) {
                return up;
            } else if (angle >= 135 && angle < 225) {
                return left;
            } else if (angle >= 225 && angle < 315) {
                return down;
            }
            return right;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        return onSwipe(getDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return onSwipe(Direction.center);
    }

    /**
     * The direction from (x1,y1) to (x2,y2) in screen coordinates, whose y grows downwards.
     */
    public static Direction getDirection(float x1, float y1, float x2, float y2) {
        double angle = Math.toDegrees(Math.atan2(y1 - y2, x2 - x1));
        return Direction.fromAngle(angle < 0 ? angle + 360 : angle);
    }

    /**
     * Called for each swipe; returns whether it was handled. This one handles none.
     */
    public boolean onSwipe(Direction direction) {
        return false;
    }
}
