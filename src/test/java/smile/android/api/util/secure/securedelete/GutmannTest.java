/*
 * Checks that Gutmann.deleteFile removes a folder that holds a file and a nested folder with its
 * own file, and that a second call on the same folder, now gone, returns false.
 */
package smile.android.api.util.secure.securedelete;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GutmannTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void deletesAFolderWithItsFilesAndRefusesAMissingOne() throws Exception {
        File dir = folder.newFolder("dir");
        File sub = new File(dir, "sub");
        sub.mkdir();
        // One file sits at the top and one inside sub, so the deletion has to go down into the
        // nested folder as well.
        Files.write(new File(dir, "a.txt").toPath(), new byte[70000]);
        Files.write(new File(sub, "b.txt").toPath(), "secret".getBytes());
        assertTrue(Gutmann.deleteFile(dir));
        assertFalse(dir.exists());
        assertFalse(Gutmann.deleteFile(dir));
    }
}
