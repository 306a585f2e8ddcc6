package smile.android.api.util.viewers.movie;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A chat image is animated only when its content is a GIF, whatever its name says.
 */
public class MovieFileExecutorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name, String content) throws Exception {
        File f = folder.newFile(name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    @Test
    public void onlyTheGifSignatureCounts() throws Exception {
        assertTrue(MovieFileExecutor.checkGifFormat(file("a.gif", "GIF89a\u0001\u0000")));
        assertTrue(MovieFileExecutor.checkGifFormat(file("b.png", "GIF87a....")));
        assertFalse(MovieFileExecutor.checkGifFormat(file("c.gif", "\u0089PNG\r\n")));
        assertFalse(MovieFileExecutor.checkGifFormat(file("d.gif", "GIF8")));
        assertFalse(MovieFileExecutor.checkGifFormat(new File(folder.getRoot(), "missing.gif")));
        assertFalse(MovieFileExecutor.checkGifFormat(folder.getRoot()));
    }
}
