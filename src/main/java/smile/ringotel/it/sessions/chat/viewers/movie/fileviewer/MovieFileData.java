/*
 * Decodes the file attached to a chat message with android.graphics.Movie and loops it on a
 * background thread. Each frame is drawn into one reused bitmap and handed to a FrameListener.
 * setFile must succeed first: it resolves the file, decodes it on a worker thread, allocates the
 * frame bitmap and asks the chat adapter to refresh the message's row. start relies on mMovie and
 * mGIFBitmap being set. The volatile down flag is the stop signal the loop reads. stop sets it and
 * detaches the listener, while close also shuts the stream and drops the Movie from another
 * thread.
 */
package smile.ringotel.it.sessions.chat.viewers.movie.fileviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;
import smile.ringotel.it.sessions.chat.viewers.movie.FrameListener;

public class MovieFileData {

    private ChatListViewAdapterR chatListViewAdapter;
    private FrameListener frameListener;

    private Uri mUri;
    private InputStream  mStream;
    private Movie  mMovie;
    private long mMovieDuration;
    private long  mMoviestart;

    private Thread thread;
    /**
     * Volatile so the loop thread sees changes made by stop, start and close on other threads.
     */
    private volatile boolean down = false;

    private MessageInfo messageInfo;

    private Handler mHandler = new Handler();
    /**
     * One bitmap is reused for every frame, so listeners receive the same instance each time,
     * overwritten by the next frame.
     */
    private Bitmap mGIFBitmap = null;
    private Bitmap mBitmap = null;

    public MovieFileData(ChatListViewAdapterR chatListViewAdapter, MessageInfo messageInfo) {
        super();
        this.chatListViewAdapter = chatListViewAdapter;
        this.messageInfo = messageInfo;
    }

    public Movie getMovie() {
        return mMovie;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setFile(final int width, final int height) {
        // messageInfo is cast to FileInfo, so it must be one or this throws ClassCastException.
        final File file = FileLocation.getFile((FileInfo) messageInfo);

        // Without an existing file and a resolvable Uri, nothing is decoded and mMovie stays null.
        if (file != null && file.exists()) {
            mUri = ClientSingleton.getClassSingleton().getUriFromFile(file);
            if (mUri == null) return;
        } else {
            return;
        }

        if (file != null && file.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                            mStream = (InputStream) new FileInputStream(file);
                            mMovie = Movie.decodeStream(mStream);

                            // A Movie with zero duration cannot be looped, since start takes
                            // elapsed time modulo the duration, so resources are released instead.
                            if (mMovie == null || mMovie.duration() == 0) {
                                close();
                                return;
                            }

                            // The frame bitmap takes the caller's size; frames are drawn at the
                            // origin without scaling.
                            mGIFBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            mMovieDuration = mMovie.duration();

                            if (chatListViewAdapter != null) {
                                // The adapter is asked to refresh this message's row once the
                                // movie and frame bitmap are ready.
                                chatListViewAdapter.reloadHolder(messageInfo);
                            }
                    } catch(final Throwable e) {
                        // Any failure, including running out of memory for the bitmap, releases
                        // resources through close.
                        close();
                    }
                }
            }).start();
        }
    }

    public void start() {
        // An existing loop is signalled and given a fixed 100 ms to notice, which covers its 30 ms
        // frame pause, before a new thread replaces it.
        if(thread != null) {
            down = true;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            thread = null;
        }

        down = false;

        thread = new Thread(new Runnable(){
            @Override
            public void run() {
                // Any exception, for example mMovie becoming null after close, ends the loop
                // silently.
                try {
                    while(!down) {
                        long now = SystemClock.uptimeMillis();

                        // Zero means no start time yet; the first frame fixes it, and close resets
                        // it so playback restarts from the beginning.
                        if(mMoviestart == 0)
                            mMoviestart = now;

                        // The position within the loop is elapsed time modulo duration; 2500 ms
                        // elapsed on a 1000 ms movie draws the frame at 500 ms.
                        int relTime = (int)((now - mMoviestart) %  mMovie.duration());
                        mMovie.setTime(relTime);

                        Canvas c = new Canvas(mGIFBitmap);
                        // The flag is checked again so a stop that arrives between checks skips
                        // the draw.
                        if(down) return;
                        mMovie.draw(c, 0.0f, 0.0f);

                        // A detached listener ends the loop just as down does.
                        if(frameListener != null && !down) {
                            frameListener.onFrameComplete(mGIFBitmap);
                        } else {
                            return;
                        }

                        try {
                            // The 30 ms pause caps playback at roughly 33 frames per second.
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch(Exception e) {}
            }
        });
        thread.start();
    }

    public void stop() {
        // The null frame lets the listener clear its image. The listener is then detached, so a
        // later start delivers nothing until setFrameListener is called again.
        down = true;

        if(frameListener != null) {
            frameListener.onFrameComplete(null);
            frameListener = null;
        }
    }

    public void close() {
        // The work runs on its own thread because it sleeps 100 ms to let the loop exit before
        // dropping mMovie and the start time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                down = true;

                if (mStream != null) {
                    try {
                        mStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    mStream = null;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                thread = null;

                mMovie = null;
                mMoviestart = 0;
            }
        }).start();
    }

}
