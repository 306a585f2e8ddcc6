package smile.android.api.contactbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The app's own flags on the contacts of the device's address book (such as the favourite flag),
 * which the address book has no field for. They are kept by the contact's id in the address book
 * (its "cursorId") in a file under "user.home", the app's files folder.
 */
public class ContactHandler {

    /** "1" when the contact is a favourite, "0" when it is not */
    public static final String CONTACT_FAVORITE = "favorite";

    private static final String FILE_NAME = "contactflags.properties";

    /**
     * The value of a flag, or null when it was never set.
     */
    public static synchronized String getCustomValue(String cursorId, String key) {
        return load().getProperty(cursorId + "." + key);
    }

    /**
     * Sets a flag, or removes it when the value is null. A failure to write is printed and the
     * flag is then lost when the app stops.
     */
    public static synchronized void setCustomValue(String cursorId, String key, String value) {
        Properties flags = load();
        if (value == null) {
            flags.remove(cursorId + "." + key);
        } else {
            flags.setProperty(cursorId + "." + key, value);
        }
        try (OutputStream out = new FileOutputStream(getFile())) {
            flags.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File getFile() {
        return new File(System.getProperty("user.home"), FILE_NAME);
    }

    /** The stored flags; none when the file is missing or unreadable. */
    private static Properties load() {
        Properties flags = new Properties();
        File file = getFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                flags.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return flags;
    }
}
