package smile.android.api.util.viewers.movie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Checks the GIF files that the chat animates, and plays one into a FrameListener on a thread of
 * its own until stopped.
 */
public class MovieFileExecutor {

    /** The time between two frames, in milliseconds. */
    private static final int FRAME_DELAY = 40;

    private final File file;
    private final FrameListener listener;
    private volatile Thread thread;

    public MovieFileExecutor(File file, FrameListener listener) {
        this.file = file;
        this.listener = listener;
    }

    public synchronized void start() {
        if (thread != null)
            return;
        thread = new Thread(this::play, "MovieFileExecutor");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the playing; the listener then gets null.
     */
    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    public boolean isRunning() {
        return thread != null;
    }

    /**
     * Draws the frame of each moment into one of two bitmaps in turn, so that the one shown is
     * never drawn over, and hands it to the listener. A file that does not decode ends the
     * playing at once.
     */
    private void play() {
        Thread self = Thread.currentThread();
        try {
            Movie movie = Movie.decodeFile(file.getAbsolutePath());
            if (movie == null || movie.width() <= 0 || movie.height() <= 0)
                return;
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            Bitmap[] frames = {
                    Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888),
                    Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888)};
            long start = System.currentTimeMillis();
            for (int i = 0; thread == self; i ^= 1) {
                Bitmap frame = frames[i];
                frame.eraseColor(0);
                movie.setTime((int) ((System.currentTimeMillis() - start) % duration));
                movie.draw(new Canvas(frame), 0, 0);
                listener.onFrameComplete(frame);
                Thread.sleep(FRAME_DELAY);
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            synchronized (this) {
                if (thread == self)
                    thread = null;
            }
            listener.onFrameComplete(null);
        }
    }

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
