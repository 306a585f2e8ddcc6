package smile.android.api.util.scrollrecyclerlistview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The bars of the lists hide while the list scrolls down and come back when it scrolls up.
 */
public class HidingScrollListenerTest {

    private final StringBuilder calls = new StringBuilder();

    private final HidingScrollListener listener = new HidingScrollListener() {
        @Override
        public void onHide() {
            calls.append("hide ");
        }

        @Override
        public void onShow() {
            calls.append("show ");
        }

        @Override
        public void onStateIdle() {
            calls.append("idle ");
        }
    };

    private void scroll(int... dys) {
        for (int dy : dys) {
            listener.onScrolled(null, 0, dy);
        }
    }

    @Test
    public void hidesOnceDownShowsOnceUp() {
        scroll(10, 10);                 // 20 pixels: not past the threshold yet
        assertEquals("", calls.toString());
        scroll(5, 10, 30);              // 25 down: hidden once
        scroll(-10, -10, -5, -1);       // 25 up: shown once
        listener.onScrollStateChanged(null, 0);
        assertEquals("hide show idle ", calls.toString());
    }

    @Test
    public void turningBackStartsTheCountOver() {
        scroll(15, -5, 15, 0);          // never 20 pixels down in one go
        assertEquals("", calls.toString());
    }
}
