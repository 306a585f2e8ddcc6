package smile.android.api.util.swipe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import smile.android.api.util.swipe.OnSwipeListener.Direction;

/**
 * The voice message panel drops the recording on a swipe to the left; swipes are told by their
 * direction on the screen, whose y grows downwards.
 */
public class OnSwipeListenerTest {

    @Test
    public void directionOnTheScreen() {
        assertEquals(Direction.left, OnSwipeListener.getDirection(300, 500, 100, 540));
        assertEquals(Direction.right, OnSwipeListener.getDirection(100, 500, 300, 460));
        assertEquals(Direction.up, OnSwipeListener.getDirection(200, 500, 220, 300));
        assertEquals(Direction.down, OnSwipeListener.getDirection(200, 300, 180, 500));
    }
}
