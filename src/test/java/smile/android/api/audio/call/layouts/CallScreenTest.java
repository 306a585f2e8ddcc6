/*
 * Checks ActiveLineBase on its own, with no server: lines() inflates CallLayoutNew's view and
 * gives ActiveLineBase its small second-line layout, and connected() makes a LineInfo already in
 * state 3. Each test passes lines to onCall, sets one to state 0 and reads which line holds the
 * FIRST_LINE and SECOND_LINE slots of currentLineInfos.
 */
package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.android.api.R;
import smile.cti.client.LineInfo;

/**
 * The call screen with its layouts: a new call takes the main slot from a line that has ended,
 * which the screen learns from ClientSingleton.isActiveLine.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    @Test
    public void aNewCallTakesTheMainSlotFromAnEndedLine() {
        ActiveLineBase lines = lines();

        LineInfo first = connected("1");
        lines.onCall(first);
        assertSame(first, lines.currentLineInfos[lines.FIRST_LINE]);

        // State 0 marks the first line as ended, so the next onCall may take its slot instead of
        // placing the new line second.
        first.setState(0);
        LineInfo next = connected("2");
        lines.onCall(next);
        assertSame(next, lines.currentLineInfos[lines.FIRST_LINE]);
        assertNull(lines.currentLineInfos[lines.SECOND_LINE]);
    }

    @Test
    public void theSecondLineTakesTheMainSlotWhenTheMainLineEnds() {
        ActiveLineBase lines = lines();

        LineInfo first = connected("1");
        lines.onCall(first);
        LineInfo second = connected("2");
        lines.onCall(second);
        assertSame(second, lines.currentLineInfos[lines.SECOND_LINE]);

        // Passing the ended main line to onCall again moves the second line up into the main slot
        // and empties the second one.
        first.setState(0);
        lines.onCall(first);
        assertSame(second, lines.currentLineInfos[lines.FIRST_LINE]);
        assertNull(lines.currentLineInfos[lines.SECOND_LINE]);
    }

    private static ActiveLineBase lines() {
        // The screen is created with no parent; only the llSmallSecondLine layout inside it is
        // used.
        View screen = new CallLayoutNew(RuntimeEnvironment.getApplication()).create(null);
        return new ActiveLineBase((RelativeLayout) screen.findViewById(R.id.llSmallSecondLine));
    }

    private static LineInfo connected(String name) {
        LineInfo line = new LineInfo(name) {
        };
        line.setState(3);
        return line;
    }
}
