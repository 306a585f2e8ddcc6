package smile.android.api.util.threadpool.contentimages;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import smile.cti.client.FileInfo;

/**
 * The picture of an image or video message: a MyImageView that loads the file's bitmap, over a
 * progress wheel that shows while there is none. The row is told the size that the picture
 * takes.
 */
public class ImageViewLayout extends FrameLayout {

    private final MyImageView imageView;
    private final ProgressBar progressBar;
    private ResizeListener resizeListener;

    public ImageViewLayout(Context context) {
        this(context, null);
    }

    public ImageViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        progressBar = new ProgressBar(context);
        progressBar.setId(View.generateViewId());
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        imageView = new MyImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setParent(this, progressBar.getId());
    }

    /**
     * Shows the file's picture; the wheel turns until the bitmap is there. Null clears it.
     */
    public void setFileInfo(FileInfo fileInfo) {
        progressBar.setVisibility(fileInfo == null ? GONE : VISIBLE);
        imageView.setFileInfo(fileInfo);
    }

    public void setResizeListener(ResizeListener listener) {
        resizeListener = listener;
    }

    public void removeResizeListener() {
        resizeListener = null;
    }

    /**
     * Called by the image view, from any thread, when it gets or loses its bitmap. With a size,
     * the listener is told the size that the bitmap takes when fitted into this layout, once the
     * layout has a size.
     */
    public void hasBitmap(boolean hasBitmap, Pair<Integer, Integer> bitmapSize) {
        post(() -> {
            progressBar.setVisibility(hasBitmap || imageView.getFileInfo() == null ? GONE : VISIBLE);
            ResizeListener listener = resizeListener;
            if (listener == null || !hasBitmap || bitmapSize == null || bitmapSize.first <= 0 || bitmapSize.second <= 0)
                return;
            int width = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : getWidth();
            int height = getLayoutParams() != null && getLayoutParams().height > 0 ? getLayoutParams().height : getHeight();
            if (width <= 0 || height <= 0)
                return;
            float scale = Math.min(width / (float) bitmapSize.first, height / (float) bitmapSize.second);
            listener.resize(Math.round(bitmapSize.first * scale), Math.round(bitmapSize.second * scale));
        });
    }
}
