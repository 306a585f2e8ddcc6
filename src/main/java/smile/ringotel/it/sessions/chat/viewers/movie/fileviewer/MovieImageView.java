/*
 * Shows a chat image as a still bitmap. When the file name marks it as a GIF whose file exists in
 * the images store, it decodes the file with android.graphics.Movie on a worker thread and loops
 * frames into the same image view. Each decode thread joins the one before it, so decodes run one
 * after another. Playback runs in viewMovieImage on the decode thread, or in a fresh thread from
 * loadGIF when resumed. The volatile down flag is the shared stop signal: pause,
 * setVisibility(GONE) and close set it, and start clears it to resume. close shuts the stream at
 * once, then drops the Movie 100 ms later unless a newer thread has taken over.
 */
package smile.ringotel.it.sessions.chat.viewers.movie.fileviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class MovieImageView extends RelativeLayout {

    /**
     * Identifies the GIF currently loaded, so a repeat request for the same Uri can resume instead
     * of decoding again.
     */
    private Uri mUri;
    private InputStream  mStream;
    private Movie  mMovie;
    private long mMovieDuration;
    private int mMovieWidth;
    private int mMovieHeight;
    private long  mMoviestart;
    private MyImageView mImageView;
    private ProgressBar mProgressBar;

    private Thread thread;
    /**
     * Volatile so the loop thread sees pause, visibility changes and close made on other threads.
     */
    private volatile boolean down = false;

    /**
     * Bound to the constructing thread's looper; every view change from a worker thread goes
     * through it.
     */
    private Handler mHandler = new Handler();
    /**
     * One frame bitmap is reused; each frame posts it to the image view again after redrawing it.
     */
    private Bitmap mGIFBitmap = null;

    public MovieImageView(Context context) {
        super(context);

        init(context);
    }

    public MovieImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public MovieImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_IN_PARENT);

        mImageView = new MyImageView(context);
        mImageView.setLayoutParams(layoutParams);
        addView(mImageView, layoutParams);

        Drawable pbDrawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            pbDrawable = context.getResources().getDrawable(R.drawable.progressbar_custom, context.getTheme());
        else
            pbDrawable = context.getResources().getDrawable(R.drawable.progressbar_custom);

        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setIndeterminateDrawable(pbDrawable);
        mProgressBar.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        // The progress bar is visible from the start until setImageBitmap or a decode step hides
        // it.
        addView(mProgressBar, layoutParams);
    }

    public void setImageBitmap(Bitmap bitmap, String fileName) {
        // A null bitmap only clears the image and leaves any running GIF alone.
        mProgressBar.setVisibility(View.GONE);

        if(bitmap == null) {
            mImageView.setImageBitmap(null);
            return;
        }

        setBitmap(bitmap);

        // A null or non-GIF name closes any playing GIF. A GIF name whose file is not found leaves
        // current playback as is. The path handed on is the store directory plus "/" plus the
        // name, parsed as a Uri and turned back into a plain File path by setFile.
        if(fileName != null && FileUtils.isGif(fileName)) {
            File mGIFFile = FileLocation.getFile(fileName, false);

            if (mGIFFile != null && mGIFFile.exists())
                setFile(Uri.parse(FileLocation.getImagesStoreDirectory() + "/" + fileName), bitmap.getWidth(), bitmap.getHeight());
        } else {
            close();
        }
    }

    private void setBitmap(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);

        // The unqualified LayoutParams here is RelativeLayout's, so the parent must supply
        // RelativeLayout.LayoutParams. A 300×200 bitmap with an 8 px margin yields 316×200.
        LayoutParams lp = (LayoutParams) getLayoutParams();

        int margin = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        lp.width = bitmap.getWidth() + margin * 2;
        lp.height = bitmap.getHeight();
    }

    /**
     * If the file is missing, nothing happens. With no open stream, decoding starts. With an open
     * stream but no recorded Uri, nothing happens. A different Uri closes the current GIF first
     * and then decodes.
     */
    private void setFile(Uri uri, int width, int height) {
        File file = new File(uri.toString());
        if(!file.exists()) return;

        if(mStream != null) {
            if(mUri == null)
                return;

            if(mUri.equals(uri)) {
                // same GIF already loaded: resume instead of decoding again
                if(mMovie != null)
                    start();

                return;
            } else {
                close();
            }
        }

        // The Uri is recorded before decoding so a repeat call for the same GIF matches.
        mUri = uri;
        setFile(file, width, height);
    }

    private void setFile(final File mGIFFile, final int width, final int height) {
        // The new thread joins the one it replaces, so decoding starts only after the previous
        // decode or loop has returned.
        final Thread previous = thread;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                });

                // Any failure, such as an interrupted join, an unreadable file or no memory for
                // the bitmap, only hides the spinner.
                try {
                        if (previous != null)
                            previous.join();
                        // down is cleared only after the previous thread has ended, so that thread
                        // still saw its stop signal.
                        down = false;

                        mStream = new FileInputStream(mGIFFile);

                        mMovie = Movie.decodeStream(mStream);
                        // An undecodable or zero-duration file cannot be looped, since the loop
                        // takes time modulo duration; the spinner is hidden and the thread ends.
                        if(mMovie == null || mMovie.duration() == 0) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setVisibility(View.GONE);
                                }
                            });
                            return;
                        }

                        int margin = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
                        // The frame bitmap is the decoded size plus the margin on each side,
                        // matching the width set by setBitmap; 300×200 with an 8 px margin gives
                        // 316×200.
                        mMovieWidth = width + margin * 2;
                        mMovieHeight = height;

                        mGIFBitmap = Bitmap.createBitmap(mMovieWidth, mMovieHeight, Bitmap.Config.ARGB_8888);

                        mMovieDuration = mMovie.duration();

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });

                        // The loop runs on this decode thread, so the thread field keeps pointing
                        // at the live loop until down is set.
                        viewMovieImage();
                } catch(final Throwable e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        thread.start();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Hiding stops the loop; showing again does not resume it, which takes start.
        if(visibility == View.GONE)
            down = true;
    }

    public void pause() {
        down = true;
    }

    /**
     * True once a decode has succeeded, until close's delayed cleanup clears the Movie.
     */
    public boolean isMovieInitiated() {
        return (mMovie != null);
    }

    public void start() {
        // Only a decoded movie whose loop has been stopped is resumed; when down is false nothing
        // happens, so no second loop is started.
        if(mMovie != null && down == true) {
            down = false;
            loadGIF();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Leaving the window releases the stream and, after the delay in close, the Movie.
        close();

        super.onDetachedFromWindow();
    }

    public void close() {
        // Acts only while a loop thread exists, whether running or stopped by pause or GONE.
        if(thread != null) {
            // The stream and thread are captured so the cleanup acts on them even if setFile
            // replaces the fields meanwhile. Nulling mStream at once makes a following setFile
            // decode afresh.
            final InputStream stream = mStream;
            final Thread closing = thread;
            down = true;
            mStream = null;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The Movie and start time are cleared only if no newer thread was started
                    // during the 100 ms wait, so a fresh decode keeps its movie.
                    if (thread == closing) {
                        thread = null;

                        mMovie = null;
                        mMoviestart = 0;
                    }
                }
            }).start();
        }
    }

    /**
     * Loops on the caller's thread until down is set, drawing the frame for the current time and
     * posting it to the image view about every 30 ms.
     */
    private void viewMovieImage() throws Exception {
        while(!down) {
            long now = SystemClock.uptimeMillis();

            if(mMoviestart == 0)
                mMoviestart = now;

            // The position within the loop is elapsed time modulo duration; 2500 ms elapsed on a
            // 1000 ms movie draws the frame at 500 ms.
            int relTime = (int)((now - mMoviestart) %  mMovie.duration());
            mMovie.setTime(relTime);

            Canvas c = new Canvas(mGIFBitmap);
            // The flag is checked again so a stop between checks skips the draw.
            if(down) return;
            mMovie.draw(c, 0.0f, 0.0f);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mImageView.setImageBitmap(mGIFBitmap);
                }
            });

            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the same loop as viewMovieImage on a new thread, after signalling any existing thread
     * and waiting a fixed 100 ms for it. mMoviestart is kept, so the position is computed from the
     * original start time, counting time spent paused.
     */
    public void loadGIF() {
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
                // Any exception ends the loop silently.
                try {
                    while(!down) {
                        long now = SystemClock.uptimeMillis();

                        if(mMoviestart == 0)
                            mMoviestart = now;

                        int relTime = (int)((now - mMoviestart) %  mMovie.duration());
                        mMovie.setTime(relTime);

                        Canvas c = new Canvas(mGIFBitmap);
                        if(down) return;
                        mMovie.draw(c, 0.0f, 0.0f);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mImageView.setImageBitmap(mGIFBitmap);
                            }
                        });

                        try {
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
}
