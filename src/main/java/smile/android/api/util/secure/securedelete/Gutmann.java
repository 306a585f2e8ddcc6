/*
 * Overwrites a file's bytes in 35 passes and then deletes it; for a folder, deleteFile first
 * recurses into each child and then deletes the folder itself. overwrite writes every pass from
 * offset zero in chunks of at most 64 KiB through an "rws" RandomAccessFile, so each chunk's
 * content and metadata are written synchronously before the next.
 */
package smile.android.api.util.secure.securedelete;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;

/**
 * Deletes a file (or a folder with everything in it) after overwriting its bytes with the 35
 * passes of Gutmann's method: 4 random, 27 fixed patterns, 4 random.
 */
public class Gutmann {

    /**
     * The 27 fixed patterns, used in order by passes 4 to 30. A three-byte pattern is indexed by
     * absolute file offset, so its cycle stays aligned across chunk borders.
     */
    private static final int[][] PATTERNS = {
            {0x55}, {0xAA}, {0x92, 0x49, 0x24}, {0x49, 0x24, 0x92}, {0x24, 0x92, 0x49},
            {0x00}, {0x11}, {0x22}, {0x33}, {0x44}, {0x55}, {0x66}, {0x77}, {0x88}, {0x99},
            {0xAA}, {0xBB}, {0xCC}, {0xDD}, {0xEE}, {0xFF},
            {0x92, 0x49, 0x24}, {0x49, 0x24, 0x92}, {0x24, 0x92, 0x49},
            {0x6D, 0xB6, 0xDB}, {0xB6, 0xDB, 0x6D}, {0xDB, 0x6D, 0xB6}};

    /**
     * True when the file or folder is gone afterwards.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists())
            return false;
        // Children go first because File.delete fails on a non-empty folder; one child that cannot
        // be deleted leaves the folder in place and the result false.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children)
                    deleteFile(child);
        } else {
            try {
                // A failure part way through still leads on to the delete.
                overwrite(file);
            } catch (IOException e) {
                // deleted all the same
            }
        }
        return file.delete();
    }

    private static void overwrite(File file) throws IOException {
        long length = file.length();
        SecureRandom random = new SecureRandom();
        // An empty file gives a zero-length buffer, the inner loop never runs, and only the delete
        // happens.
        byte[] buffer = new byte[(int) Math.min(length, 64 * 1024)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "rws")) {
            for (int pass = 0; pass < 35; pass++) {
                // Passes 0-3 and 31-34 are random, and pass p in between uses PATTERNS[p - 4]:
                // pass 4 takes {0x55}, pass 30 takes the last pattern.
                int[] pattern = pass < 4 || pass >= 31 ? null : PATTERNS[pass - 4];
                raf.seek(0);
                for (long done = 0; done < length; ) {
                    int n = (int) Math.min(buffer.length, length - done);
                    if (pattern == null)
                        random.nextBytes(buffer);
                    else
                        for (int i = 0; i < n; i++)
                            buffer[i] = (byte) pattern[(int) ((done + i) % pattern.length)];
                    raf.write(buffer, 0, n);
                    done += n;
                }
            }
        }
    }
}
