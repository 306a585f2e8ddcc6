package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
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
        Application app = RuntimeEnvironment.getApplication();
        View screen = new CallLayoutNew(app).create(null);
        ActiveLineBase lines = new ActiveLineBase((RelativeLayout) screen.findViewById(R.id.llSmallSecondLine));

        LineInfo first = new LineInfo("1") {
        };
        first.setState(3);
        lines.onCall(first);
        assertSame(first, lines.currentLineInfos[lines.FIRST_LINE]);

        first.setState(0);
        LineInfo next = new LineInfo("2") {
        };
        next.setState(3);
        lines.onCall(next);
        assertSame(next, lines.currentLineInfos[lines.FIRST_LINE]);
        assertNull(lines.currentLineInfos[lines.SECOND_LINE]);
    }

    @Test
    public void theSecondLineTakesTheMainSlotWhenTheMainLineEnds() {
        Application app = RuntimeEnvironment.getApplication();
        View screen = new CallLayoutNew(app).create(null);
        ActiveLineBase lines = new ActiveLineBase((RelativeLayout) screen.findViewById(R.id.llSmallSecondLine));

        LineInfo first = new LineInfo("1") {
        };
        first.setState(3);
        lines.onCall(first);
        LineInfo second = new LineInfo("2") {
        };
        second.setState(3);
        lines.onCall(second);
        assertSame(second, lines.currentLineInfos[lines.SECOND_LINE]);

        first.setState(0);
        lines.onCall(first);
        assertSame(second, lines.currentLineInfos[lines.FIRST_LINE]);
        assertNull(lines.currentLineInfos[lines.SECOND_LINE]);
    }
}
