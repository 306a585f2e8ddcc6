/*
 * Runs the nested Robolectric test Screen through JUnitCore from a plain JUnit test, prints each
 * failure's trace, and passes only if Screen passed. Screen hands the host the SIP service's
 * binder and builds the activity named by the package's launch intent. It then drains the main
 * looper, walks the view tree to print the visible texts, and renders the decor view into a PNG.
 */
package smile.ringotel.it;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import smile.android.api.mainclasses.SipService;

/**
 * The app's start in its host, Robolectric: the Application that the manifest names, then the
 * launcher activity. It prints the texts that the screen shows and writes target/screen.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
public class AppStart {

    @Test
    public void start() {
        // Screen carries its own RobolectricTestRunner; running it here lets failures be printed
        // as full traces on standard output.
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        assertTrue(result.wasSuccessful());
    }

    /**
     * NATIVE graphics mode makes draw produce real pixels, which the PNG depends on.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        @Test
        public void show() throws Exception {
            String app = RuntimeEnvironment.getApplication().getPackageName();
            // the host delivers the SIP service's binder, as a device does when the app binds it
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), SipService.class), new SipService().onBind(null));
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
            // The class comes from the launch intent's component, so the test follows whichever
            // activity the manifest marks as the launcher.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Runs the tasks pending on the main looper, so work posted during startup is done
            // before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println(RuntimeEnvironment.getApplication().getClass().getName() + " started "
                    + launcher.getName() + "; the screen shows:");
            printTexts(root);
            // The bitmap takes the decor view's laid-out width and height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("A picture of the screen is in target/screen.png");
        }

        private static void printTexts(View view) {
            // A view that is not visible is skipped together with its whole subtree.
            if (view.getVisibility() != View.VISIBLE) return;
            // Empty TextViews print nothing; a ViewGroup's children are visited depth first, in
            // index order.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
            }
        }
    }
}
