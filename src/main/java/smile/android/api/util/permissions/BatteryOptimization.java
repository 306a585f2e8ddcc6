package smile.android.api.util.permissions;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Facts about the device's power management that change how the app keeps running.
 */
public class BatteryOptimization {

    /**
     * True on Xiaomi's MIUI, which names its version in the system property
     * ro.miui.ui.version.name.
     */
    public static boolean isMiui(Context context) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            String version = (String) get.invoke(null, "ro.miui.ui.version.name");
            return version != null && !version.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
