package smile.android.api.util;

import java.util.Locale;

/**
 * An entry of the country list: a locale shown by its country's name. The default entry has no
 * locale and shows as an empty line.
 */
public class SpinnerLocaleObject {

    private final Locale locale;

    public SpinnerLocaleObject() {
        this(null);
    }

    public SpinnerLocaleObject(Locale locale) {
        this.locale = locale;
    }

    /**
     * The country's name in the current language; locales of one country show alike, so a list
     * keeps one of them.
     */
    @Override
    public String toString() {
        return locale == null ? "" : locale.getDisplayCountry();
    }
}
