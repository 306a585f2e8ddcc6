package smile.ringotel.it.sessions.chat.viewers.movie.linkviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import smile.ringotel.it.sessions.chat.viewers.movie.FrameListener;

/**
 * The animated preview of a link: the GIF it points to, saved in a file, decoded with
 * android.graphics.Movie and drawn every 30 ms into one reused bitmap handed to a FrameListener.
 */
public class LinkData {

    private final File file;
    private FrameListener frameListener;

    private Movie mMovie;
    private Bitmap mBitmap;
    private long mMoviestart;

    // The playing thread; a loop ends once another one, or none, stands here.
    private volatile Thread thread;

    public LinkData(File file) {
        this.file = file;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Decodes the file on the first start. A missing file, or one that is no movie, plays
     * nothing.
     */
    public void start() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mMovie == null) {
                        if (!decode()) return;
                    }

                    while (thread == Thread.currentThread()) {
                        long now = SystemClock.uptimeMillis();

                        if (mMoviestart == 0)
                            mMoviestart = now;

                        mMovie.setTime((int) ((now - mMoviestart) % mMovie.duration()));
                        mMovie.draw(new Canvas(mBitmap), 0.0f, 0.0f);

                        synchronized (LinkData.this) {
                            FrameListener listener = frameListener;
                            if (listener == null || thread != Thread.currentThread()) return;
                            listener.onFrameComplete(mBitmap);
                        }

                        Thread.sleep(30);
                    }
                } catch (Exception e) {}
            }
        });
        thread = t;
        t.start();
    }

    private boolean decode() throws IOException {
        if (file == null || !file.exists()) return false;

        InputStream stream = new FileInputStream(file);
        try {
            mMovie = Movie.decodeStream(stream);
        } finally {
            stream.close();
        }

        // A zero duration would make the time modulo divide by zero.
        if (mMovie == null || mMovie.duration() == 0 || mMovie.width() <= 0 || mMovie.height() <= 0) {
            mMovie = null;
            return false;
        }

        mBitmap = Bitmap.createBitmap(mMovie.width(), mMovie.height(), Bitmap.Config.ARGB_8888);
        return true;
    }

    /**
     * Sends a null frame and detaches the listener.
     */
    public synchronized void stop() {
        thread = null;

        if (frameListener != null) {
            frameListener.onFrameComplete(null);
            frameListener = null;
        }
    }

    /**
     * Stops and lets the movie go, so the next start decodes again from frame zero.
     */
    public void close() {
        stop();
        mMovie = null;
        mBitmap = null;
        mMoviestart = 0;
    }
}
