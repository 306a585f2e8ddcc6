package smile.android.api.util.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks for Android builds whose battery saving stops background apps unless the user allows
 * them.
 */
public class BatteryOptimization {

    /** MIUI's security centre, present on every MIUI build */
    private static final String MIUI_SECURITY_CENTER = "com.miui.securitycenter";

    /**
     * Whether the device runs Xiaomi's MIUI, told by its security centre app being installed.
     */
    public static boolean isMiui(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MIUI_SECURITY_CENTER, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
