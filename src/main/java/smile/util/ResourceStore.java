package smile.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The client library's log. Each line, with its time, is appended to LOG_FILE, which
 * ClientApplication sets; until then, and when the file can't be written, it goes to stderr.
 */
public final class ResourceStore {

    public static File LOG_FILE;

    private ResourceStore() {
    }

    public static void toLog(String msg) {
        write("", msg, null);
    }

    public static void syslog(String msg) {
        write("SYS ", msg, null);
    }

    public static void error(String msg) {
        write("ERROR ", msg, null);
    }

    public static void error(String msg, Throwable t) {
        write("ERROR ", msg, t);
    }

    private static synchronized void write(String level, String msg, Throwable t) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + msg;
        File file = LOG_FILE;
        if (file != null) {
            try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
                out.println(line);
                if (t != null) t.printStackTrace(out);
                return;
            } catch (IOException e) {
                // falls through to stderr
            }
        }
        System.err.println(line);
        if (t != null) t.printStackTrace();
    }
}
