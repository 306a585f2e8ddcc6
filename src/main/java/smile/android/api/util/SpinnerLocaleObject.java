package smile.android.api.util;

import java.util.Locale;

/**
 * An entry of a language list: a locale, or the device's default when there is none.
 */
public class SpinnerLocaleObject {

    private final Locale locale;

    public SpinnerLocaleObject() {
        this.locale = null;
    }

    public SpinnerLocaleObject(Locale locale) {
        this.locale = locale;
    }

    /**
     * The locale's name in its own language (language and country), capitalised; "Default" for
     * the default entry.
     */
    @Override
    public String toString() {
        if (locale == null)
            return "Default";
        String name = locale.getDisplayName(locale);
        return name.isEmpty() ? locale.toString() : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }
}
