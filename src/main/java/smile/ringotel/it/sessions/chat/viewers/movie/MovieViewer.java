/*
 * Hosts a centered image view and a hidden progress bar, and redraws the image with frames that a
 * LinkData or MovieFileData pushes to it. Setting a source stops the current one, registers this
 * view as the new source's frame listener and starts it. Frames may arrive on a worker thread, so
 * onFrameComplete hands each one to a Handler before touching the view. Detaching from the window
 * stops playback; close must be called separately to release the source.
 */
package smile.ringotel.it.sessions.chat.viewers.movie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.viewers.movie.fileviewer.MovieFileData;
import smile.ringotel.it.sessions.chat.viewers.movie.linkviewer.LinkData;

/**
 * Shows either a still bitmap or frames pushed through FrameListener by a LinkData or a
 * MovieFileData. While animatedLink is set, it takes precedence over movieFileData in start, stop
 * and close.
 */
public class MovieViewer extends RelativeLayout implements FrameListener {

    private LinkData animatedLink;
    private MovieFileData movieFileData;
    private MyImageView mImageView;
    private ProgressBar mProgressBar;

    /**
     * Bound to the looper of the thread that builds the view, so posted frame updates run there.
     */
    private Handler mHandler = new Handler();

    public MovieViewer(Context context) {
        super(context);

        init(context);
    }

    public MovieViewer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public MovieViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        // Both children share these params: full width, height wrapped to content, centered.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT);

        mImageView = new MyImageView(context);
        mImageView.setLayoutParams(layoutParams);
        addView(mImageView, layoutParams);

        Drawable pbDrawable;
        // The theme-aware getDrawable overload exists only from API 21; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            pbDrawable = context.getResources().getDrawable(R.drawable.progressbar_custom, context.getTheme());
        else
            pbDrawable = context.getResources().getDrawable(R.drawable.progressbar_custom);

        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setIndeterminateDrawable(pbDrawable);
        mProgressBar.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        // The progress bar starts hidden.
        mProgressBar.setVisibility(View.GONE);

        addView(mProgressBar, layoutParams);
    }

    public void setImageBitmap(Bitmap bitmap) {
        // The source is stopped first so it cannot paint over the new bitmap, and frames already
        // posted but not yet drawn are dropped.
        stop();
        mHandler.removeCallbacksAndMessages(null);

        mImageView.setImageBitmap(bitmap);

        if(bitmap != null) {
            int margin = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
            // The pane is as wide as the bitmap plus the margin on each side and as tall as the
            // bitmap; a 300×200 bitmap with an 8 px margin gives 316×200. getLayoutParams must be
            // non-null, so the view needs a parent.
            getLayoutParams().width = bitmap.getWidth() + margin * 2;
            getLayoutParams().height = bitmap.getHeight();
        }

        mImageView.requestLayout();
        mImageView.invalidate();
    }

    public void setAnimatedLink(LinkData animatedLink) {
        // movieFileData is left in place here; only setMovieFileData clears animatedLink.
        stop();

        this.animatedLink = animatedLink;
        this.animatedLink.setFrameListener(this);
        start();
    }

    public void setMovieFileData(MovieFileData movieFileData) {
        stop();

        // Clearing the link hands start, stop and close to the movie file.
        this.animatedLink = null;
        this.movieFileData = movieFileData;
        this.movieFileData.setFrameListener(this);
        start();
    }

    public void start() {
        if(animatedLink != null) {
            animatedLink.start();
        } else if (movieFileData != null) {
            movieFileData.start();
        }
    }

    public void stop() {
        if(animatedLink != null) {
            animatedLink.stop();
        } else if (movieFileData != null) {
            movieFileData.stop();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Stopping before the superclass call keeps frames from arriving after the view leaves the
        // window.
        stop();

        super.onDetachedFromWindow();
    }

    public void close() {
        if(animatedLink != null) {
            animatedLink.close();
        } else if (movieFileData != null) {
            movieFileData.close();
        }
    }

    private void setProgressBarVisibility(int visibility) {
        mProgressBar.setVisibility(visibility);
    }

    @Override
    public void onFrameComplete(final Bitmap bitmap) {
        // MovieFileData calls this from its loop thread, so the bitmap is set on the Handler's
        // thread. MovieFileData.stop also sends null, which clears the image.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mImageView.setImageBitmap(bitmap);
            }
        });
    }

}
