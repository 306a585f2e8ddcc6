/*
 * Stand-in for the terminal ("live TV") mode of the set-top devices the client also runs on: on
 * such a device it keeps the video channel in the foreground. No such device can be had here,
 * so this only records the mode asked for and logs it.
 */
package smile.android.api.m1;

import smile.android.api.mainclasses.ClientSingleton;

public class M1Utils {

    private static volatile boolean liveTvForeground;

    public static void switchLiveTvForegroundMode(boolean on) {
        liveTvForeground = on;
        ClientSingleton.toLog("M1Utils", "live TV foreground mode " + on);
    }
}
