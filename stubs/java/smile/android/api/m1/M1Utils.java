/*
 * Stand-in for the terminal ("live TV") mode of the set-top devices the client also runs on: on
 * such a device it keeps the video channel in the foreground. No such device can be had here,
 * so this only logs the mode asked for.
 */
package smile.android.api.m1;

import smile.android.api.mainclasses.ClientSingleton;

public class M1Utils {

    public static void switchLiveTvForegroundMode(boolean on) {
        ClientSingleton.toLog("M1Utils", "live TV foreground mode " + on);
    }
}
