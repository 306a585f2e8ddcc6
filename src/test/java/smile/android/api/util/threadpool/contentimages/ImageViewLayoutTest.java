/*
 * Checks that an ImageViewLayout handed a bitmap size before its first layout pass never reports
 * 0x0 to its resize listener. The layout sits in a real activity's content view with wrap_content,
 * and draining the main looper lets the pending measure and layout run before the check.
 */
package smile.android.api.util.threadpool.contentimages;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The picture of an image message tells its row the size that the bitmap takes in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageViewLayoutTest {

    @Test
    public void aBitmapBeforeTheLayoutIsMeasuredDoesNotShrinkTheRowToNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageViewLayout layout = new ImageViewLayout(activity);
        List<String> told = new ArrayList<>();
        // Each reported size is kept as text such as "400x300", so the assertion can look for
        // "0x0".
        layout.setResizeListener((w, h) -> told.add(w + "x" + h));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layout,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // hasBitmap comes before any measure, while the layout's own width and height are still
        // zero.
        layout.hasBitmap(true, new Pair<>(400, 300));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(told.toString(), told.contains("0x0"));
    }
}
