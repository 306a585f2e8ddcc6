/*
 * Walks the app by touch on a 360 by 740 dp phone, from the domain page to the four tabs and the
 * screens one or two touches away, against a stub server started for this test. tap finds the
 * middle of a control, checks that a touch there lands on that control, then sends a down and an
 * up event. started builds the activity the last touch asked for and keeps its intent in a static
 * field so a result can be handed back to the tabs. fits walks the whole view tree of each screen
 * and checks size and position. The waits and idles mix looper time with real sleeps, since the
 * client works on its own threads.
 */
package smile.ringotel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import smile.android.api.mainclasses.SipService;
import smile.ringotel.it.settings.SettingsActivity;
import stub.StubServer;

/**
 * The screens on a phone of 360 by 740 dp, walked by touch from the start of a fresh install: the
 * domain and login pages, the four tabs and the screens a touch or two further. Each touch goes to
 * the middle of its control, as a finger's would, and must reach that control; on each screen every
 * control and text shown must have a size and lie inside the window (below it only in a list or a
 * scrolling form).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    @Test
    public void eachScreenFromTheStartFitsThePhoneAndAnswersTouches() throws Exception {
        // Started with port 0 and the user list; the domain typed below reads the port back with
        // getPort rather than assuming it.
        StubServer server = StubServer.start(0, new File("stubs/server/users.txt"));
        try {
            // Gives bindService the SIP service's binder, as the start test does, so the client
            // can connect.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), SipService.class), new SipService().onBind(null));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            fits(main);
            ((EditText) main.findViewById(R.id.etDomain)).setText("127.0.0.1:" + server.getPort());
            // The same button moves from the domain page to the login page, and later signs in.
            tap(main.findViewById(R.id.bButton));
            fits(main);
            ((EditText) main.findViewById(R.id.etLogin)).setText("alice");
            ((EditText) main.findViewById(R.id.etPassword)).setText("alice123");
            tap(main.findViewById(R.id.bButton));
            // Sign-in is done when the login layout is gone.
            waitFor("the tabs", () -> main.findViewById(R.id.llLoginLayout).getVisibility() == View.GONE);

            tap(main.findViewById(R.id.tab_contacts_indicator));
            // Three row views: the list shows its heading and the two contacts.
            waitFor("the contacts", () -> main.getContactsLayout() != null && main.getContactsLayout().getRecyclerView().getChildCount() == 3);
            fits(main);
            // The second row opens a contact's profile.
            tap(main.getContactsLayout().getRecyclerView().getChildAt(1));
            Activity profile = started(main);
            fits(profile);
            tap(profile.findViewById(R.id.llChat));
            // the host hands the profile's answer back to the tabs, which open the chat
            shadowOf(main).receiveResult(startedWith, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
            // The profile's result makes the tabs start the chat, which started reads next.
            fits(started(main));
            tap(main.findViewById(R.id.fabMain));
            fits(started(main));

            // The sessions tab's floating button opens a view on the same activity, so fits checks
            // main, not a new screen.
            tap(main.findViewById(R.id.tab_session_indicator));
            fits(main);
            tap(main.findViewById(R.id.fabMain));
            fits(main);
            tap(main.findViewById(R.id.ivCreateUserSession));
            fits(started(main));

            tap(main.findViewById(R.id.tab_numpad_indicator));
            fits(main);
            tap(main.findViewById(R.id.fabMain));
            fits(main);

            tap(main.findViewById(R.id.tab_menu_indicator));
            // The menu fragment is built lazily, so the walk waits until it is resumed before
            // tapping its rows.
            waitFor("the menu", () -> main.getMenuDraiwerLayout() != null && main.getMenuDraiwerLayout().isResumed());
            fits(main);
            tap(main.findViewById(R.id.llMenuProfile));
            fits(started(main));
            tap(main.findViewById(R.id.llMenuSettings));
            Activity settings = started(main);
            // The preferences are filled in after the settings activity starts, so the button is
            // polled for.
            waitFor("the preferences", () -> settings.findViewById(R.id.btPBXSettings) != null);
            fits(settings);
            tap(settings.findViewById(R.id.btPBXSettings));
            fits(settings);
        } finally {
            // The server is stopped even when an assertion fails partway through the walk.
            server.stop();
        }
    }

    /** Touches the middle of the control as a finger does, which must reach the control itself. */
    private static void tap(View control) throws InterruptedException {
        assertNotNull(control);
        // A control must itself fit on screen before it is touched.
        fits(control);
        View window = control.getRootView();
        int[] at = new int[2];
        control.getLocationInWindow(at);
        // The middle of the control in window pixels: a control at 100,200 that is 80 by 40 is
        // touched at 140,220.
        float x = at[0] + control.getWidth() / 2f, y = at[1] + control.getHeight() / 2f;
        // Fails when another clickable view above the control would take the touch at that point.
        assertSame(name(control) + " is covered where it is touched", control, touched(window, (int) x, (int) y));
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, at the same point, so the pair reads as a tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Intent of the last started activity, kept so receiveResult can hand the result back to the
     * tabs for that request.
     */
    private static Intent startedWith;

    /** The activity that the last touch started, shown as the host shows it. */
    private static Activity started(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so each call sees only the screen the last
        // touch started.
        Intent intent = startedWith = shadowOf(from).getNextStartedActivity();
        assertNotNull("a touch on " + from.getClass().getSimpleName() + " starts a screen", intent);
        // The class comes from the intent's component, and the intent itself is passed so the new
        // screen gets its extras.
        Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        return next;
    }

    private static void fits(Activity activity) {
        fits(activity.getWindow().getDecorView());
    }

    /** Each control and text shown under the view has a size and lies inside the window. */
    private static void fits(View view) {
        // A view that is not visible is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only views that show something count: clickable ones, text with at least one character,
        // or images with a drawable.
        boolean shows = view.isClickable() || view instanceof TextView && ((TextView) view).length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        boolean scrolled = inScroller(view);
        // A view inside a list or scroll view that lies wholly out of sight is not checked, since
        // scrolling can bring it in.
        if (shows && !(scrolled && !view.getGlobalVisibleRect(new Rect()))) {
            View window = view.getRootView();
            int[] at = new int[2];
            view.getLocationInWindow(at);
            assertTrue(name(view) + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
            // The horizontal bounds always apply; the vertical ones only outside scrollers, so a
            // form row 800 px down in a 740 px window passes inside a ScrollView but fails outside
            // one.
            assertTrue(name(view) + " lies off the screen at " + at[0] + "," + at[1],
                    at[0] >= 0 && at[0] + view.getWidth() <= window.getWidth()
                            && (scrolled || at[1] >= 0 && at[1] + view.getHeight() <= window.getHeight()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) fits(group.getChildAt(i));
        }
    }

    private static boolean inScroller(View view) {
        // Stops at the first parent that is not a View, which is where the view hierarchy ends.
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent instanceof ScrollView || parent instanceof NestedScrollView || parent instanceof RecyclerView || parent instanceof AbsListView) return true;
        }
        return false;
    }

    /** The view that a touch at the window point goes to: the top-most clickable one there. */
    private static View touched(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) return null;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The bounds are half-open: a point at x = left + width is outside the view.
        if (x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried last to first because later children are drawn on top and get the
            // touch first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = touched(group.getChildAt(i), x, y);
                if (hit != null) return hit;
            }
        }
        // If no child takes the point, the view itself is the target only when it is clickable;
        // otherwise the search goes back up to its parent.
        return view.isClickable() ? view : null;
    }

    private static String name(View view) {
        // The id's entry name is added when the view has one, so failures read as, for example,
        // TextView:tvUserName.
        String id = view.getId() == View.NO_ID ? "" : ":" + view.getResources().getResourceEntryName(view.getId());
        return view.getClass().getSimpleName() + id;
    }

    private static void idle() throws InterruptedException {
        // Five rounds of 100 ms on the looper and 20 ms of real sleep: 500 ms of looper time per
        // idle.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 200 idles, about 100 s of looper time and at least 20 s of real sleep, before the
        // wait gives up.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
