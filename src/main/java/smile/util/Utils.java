package smile.util;

import java.util.Random;
import java.util.Timer;

/** Helpers shared by the client library and the app. */
public final class Utils {

    private static Timer timer;
    private static final Random random = new Random();

    private Utils() {
    }

    /** One daemon timer for the library's periodic tasks. */
    public static synchronized Timer getTimer() {
        if (timer == null) timer = new Timer("smile.util.Utils", true);
        return timer;
    }

    /** A random number from min to max, both included. */
    public static int intRandom(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /** The number with only its digits, and the leading '+' of an international one. */
    public static String normalizePhoneNumber(String s) {
        String digits = s.replaceAll("[^0-9]", "");
        return s.trim().startsWith("+") ? "+" + digits : digits;
    }
}
