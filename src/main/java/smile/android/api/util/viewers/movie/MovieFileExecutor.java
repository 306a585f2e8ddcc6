package smile.android.api.util.viewers.movie;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Checks the GIF files that the chat animates.
 */
public class MovieFileExecutor {

    /**
     * Whether the file starts with a GIF signature (GIF87a or GIF89a), so it can be decoded as an
     * animation whatever its name says. A missing or unreadable file is not a GIF.
     */
    public static boolean checkGifFormat(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        byte[] header = new byte[6];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            }
        } catch (IOException e) {
            return false;
        }
        String signature = new String(header, StandardCharsets.US_ASCII);
        return signature.equals("GIF87a") || signature.equals("GIF89a");
    }
}
