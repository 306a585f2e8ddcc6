package smile.android.api.util.files;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * The MIME type of a file name's extension, or null when none is known.
 */
public class MimeTypeUtil {

    public static String getType(String extension) {
        if (extension == null || extension.isEmpty())
            return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
