package smile.ringotel.it;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric: the Application that the manifest names, then the
 * launcher activity. It prints the texts that the screen shows and writes target/screen.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
public class AppStart {

    private static final String[] START = {
            "smile.android.api.mainclasses.ClientApplication", "smile.ringotel.it.MainActivity"};

    @Test
    public void start() throws Exception {
        List<String> missing = new ArrayList<>();
        for (String name : START) {
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                missing.add(name + " is not in the build yet; it waits for " + waitsFor(name));
            }
        }
        if (!missing.isEmpty()) {
            System.out.println("The app can't start yet:");
            missing.forEach(m -> System.out.println("  " + m));
            return;
        }
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        assertTrue(result.wasSuccessful());
    }

    /** What pom.xml says that the file of this class waits for. */
    private static String waitsFor(String className) throws Exception {
        String file = className.replace('.', '/') + ".java</exclude>";
        for (String line : Files.readAllLines(Paths.get("pom.xml"))) {
            int at = line.indexOf(file);
            if (at >= 0) return line.substring(line.indexOf("<!--", at) + 4, line.indexOf("-->", at)).trim();
        }
        return "(pom.xml doesn't say)";
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        @Test
        public void show() throws Exception {
            String app = RuntimeEnvironment.getApplication().getPackageName();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println(RuntimeEnvironment.getApplication().getClass().getName() + " started "
                    + launcher.getName() + "; the screen shows:");
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("A picture of the screen is in target/screen.png");
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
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
