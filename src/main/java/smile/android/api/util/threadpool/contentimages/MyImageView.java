/*
 * Shows a square thumbnail for a FileInfo attachment and animates it when the file is a GIF.
 * Setting a FileInfo or attaching to a window first checks the image cache by file id. On a miss
 * it decodes the local file: the stored path for unsent or outgoing messages, otherwise the
 * connector's copy. If that file is missing or fails to decode, it requests a download when media
 * auto-loading is on. Every result, including GIF frames from the movie executor, passes through
 * setBitmap, which reports presence and size to the optional parent layout and posts the drawing
 * to the UI thread. Scroll and layout callbacks stop the GIF executor while the view is off-screen
 * and restart it when visible; detaching stops it and clears the view.
 */
package smile.android.api.util.threadpool.contentimages;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;

import smile.android.api.R;
import smile.android.api.client.Foreground;
import smile.android.api.listeners.FileListener;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.android.api.util.viewers.movie.MovieFileExecutor;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

public class MyImageView extends AppCompatImageView implements FrameListener, ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {

    /**
     * The attachment being shown; null means nothing to show, and every loading and visibility
     * path returns early or skips work in that case.
     */
    private FileInfo fileInfo;

    /**
     * Optional parent set only through setParent; setBitmap notifies it when non-null.
     */
    private ImageViewLayout imageViewLayout;
    /**
     * Filled from the hideShowSibling XML attribute or by setParent; stays -1 when neither
     * supplies one.
     */
    private int mHideShowResId = -1;
    /**
     * Width and height of the last bitmap passed to setBitmap, or null after a clear; handed to
     * the parent layout with each update.
     */
    private Pair<Integer,Integer> bitmapSize;

    public MyImageView(Context context)
    {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getAttributes(attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        getAttributes(attrs);
    }

    private void getAttributes(AttributeSet attrs) {
        // The TypedArray must be recycled after reading, so the id is copied into the field first.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageDownloaderView);
        mHideShowResId = a.getResourceId(R.styleable.ImageDownloaderView_hideShowSibling, -1);
        a.recycle();
    }

    // the width spec is used for both dimensions, keeping the view square
    @Override
    public void onMeasure(int width, int height)
    {
        super.onMeasure(width, width);
    }

    private void clearImage()
    {
        setImageBitmap(null);
        setImageDrawable(null);
    }

    public void setParent(ImageViewLayout viewLayout, int hideShowResId) {
        mHideShowResId = hideShowResId;
        imageViewLayout = viewLayout;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Both listeners drive checkVisibility and are removed again in onDetachedFromWindow.
        getViewTreeObserver().addOnScrollChangedListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Re-attaching a view that still holds a FileInfo repaints it from the cache or reloads
        // it.
        paintBitmap();
    }

    /**
     * A cached bitmap is used only when it is not recycled. A recycled entry is evicted so
     * getBitmap decodes a fresh one rather than drawing a dead bitmap.
     */
    private void paintBitmap() {
        if (fileInfo != null) {
            Bitmap bmp = ClientSingleton.getClassSingleton().getImageCache().getBitmap(fileInfo.getId());
            if (bmp != null && !bmp.isRecycled()) {
                post(() -> setBitmap(bmp));
            } else {
                if (bmp != null) ClientSingleton.getClassSingleton().getImageCache().removeBitmap(fileInfo.getId());
                getBitmap();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Any RuntimeException from drawing, such as drawing a recycled bitmap, is printed instead
        // of propagating out of the draw pass.
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // A running GIF animation is stopped while fileInfo is still set.
        if (fileInfo != null) {
            try {
                // The file is resolved the same way getBitmap resolves it, so the executor started
                // for this view is found under the same file.
                File file = (fileInfo.getStatus() == MessageInfo.MESSAGE_NOT_SENT || fileInfo.getStatus() == MessageInfo.MESSAGE_OUTGOING)
                        ? new File(fileInfo.getFilePath())
                        : ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
                if (file != null && ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                    ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // onRecycled clears fileInfo before the listeners are removed, so a late scroll or layout
        // callback returns early in checkVisibility.
        onRecycled();
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

   /**
    * Clears the shown image and the FileInfo; setFileInfo(null) also resets bitmapSize and tells
    * the parent layout there is no bitmap.
    */
   public void onRecycled()
    {
        //clear bitmaps and drawables
        clearImage();

        //clear all other ImageView related fields you are storing
        setFileInfo(null);
        Drawable d = getDrawable();
        if (d != null) d.setCallback(null);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }
    /**
     * Size and parent notification happen right away, but the image itself is set through post, so
     * the view update runs on the UI thread whatever thread calls this.
     */
    private void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmapSize = new Pair<>(bitmap.getWidth(), bitmap.getHeight());
        } else {
            bitmapSize = null;
        }
        if (imageViewLayout != null) {
            imageViewLayout.hasBitmap(bitmap != null, bitmapSize);
        }
        post(() -> setImageBitmap(bitmap));
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * A non-null value starts painting at once through paintBitmap, which may hit the cache,
     * decode a file or request a download.
     */
    public void setFileInfo(FileInfo content) {
        this.fileInfo = content;
        if (fileInfo == null) {
            setBitmap(null);
        } else {
            paintBitmap();
        }
    }

    /**
     * Chooses the source by status: unsent or outgoing files come from the local path and do
     * nothing when the file is absent. Files not yet loaded trigger loadFile. For loaded files, a
     * missing connector file triggers loadFile and still calls setBitmap(null), which clears the
     * view.
     */
    private void getBitmap() {
        try {
            ClientSingleton.toLog(getClass().getSimpleName(), "getBitmap 1 fileInfo.getFileName()=" + fileInfo.getFileName());
            // A null or empty file name means there is nothing to decode or download.
            if (fileInfo.getFileName() == null || fileInfo.getFileName().isEmpty()) return;
            int status = fileInfo.getStatus();
            ClientSingleton.toLog(getClass().getSimpleName(), "getBitmap 1 fileInfo.isLoaded()=" + fileInfo.isLoaded() + " fileInfo.getStatus()=" + status);
            if (status == MessageInfo.MESSAGE_NOT_SENT || fileInfo.getStatus() == MessageInfo.MESSAGE_OUTGOING) {
                File outgoingFile = new File(fileInfo.getFilePath());
                ClientSingleton.toLog(getClass().getSimpleName(), "getBitmap 1 outgoing file.exists()=" + outgoingFile.exists());
                if (outgoingFile.exists()) {
                    Bitmap bitmap = makeBitmap(outgoingFile);
                    ClientSingleton.toLog(getClass().getSimpleName(), "setBitmap bitmap=" + bitmap);
                    setBitmap(bitmap);
                }
            } else if (!fileInfo.isLoaded()) {
                ClientSingleton.toLog(getClass().getSimpleName(), "getBitmap 1 !fileInfo.isLoaded() getFilename()=" + fileInfo.getFilename() + " fileInfo.getStatus()=" + status);
                loadFile();
            } else {
                File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
                Bitmap bitmap = null;
                if (file == null || !file.exists()) {
                    loadFile();
                } else {
                    bitmap = makeBitmap(file);
                }
                ClientSingleton.toLog(getClass().getSimpleName(), "setBitmap bitmap=" + bitmap);
                setBitmap(bitmap);
            }
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }
    }

    /**
     * A download is requested only when the autoloadmedia property is true and
     * Foreground.addToFilesLoadingList accepts the file. The transfer listener is attached before
     * the request.
     */
    private void loadFile() {
        ClientSingleton.toLog(getClass().getSimpleName(), "getBitmap loadFile fileInfo=" + fileInfo.getFilename() + " AUTOLOAD_MEDIA=" + ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia"));
        if (ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia") && Foreground.addToFilesLoadingList(fileInfo)) {
            fileInfo.addTransfrerListener(new FileListener());
            ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
        }
    }

    /**
     * Decodes the file into a cached bitmap. On failure, a non-video whose content lacks ".jpg"
     * gets it appended, for example "photo" becomes "photo.jpg". Content whose part before ".jpg"
     * is not recognised by FileUtils.isImage also gets ".jpg" appended. In both cases the file is
     * then requested again.
     */
    private Bitmap makeBitmap(File file) {
        Bitmap bitmap = setMediaImage(fileInfo.getId(), file, ImageCache.maxImageSize, ImageCache.maxImageSize,0);
        if (bitmap == null) {
            if (!fileInfo.isVideo()) {
                String name = fileInfo.getContent();
                int index = name.lastIndexOf(".jpg");
                if (index == -1) {
                    fileInfo.setContent(fileInfo.getContent() + ".jpg", fileInfo.getType());
                } else {
                    name = name.substring(0, index);
                    if (FileUtils.isImage(name) == null)
                        fileInfo.setContent(fileInfo.getContent() + ".jpg", fileInfo.getType());
                }
            }
            loadFile();
        } else {
            ClientSingleton.getClassSingleton().getImageCache().putBitmap(fileInfo.getId(),bitmap);
            // GIF animation starts only when the name is a GIF, the file passes the executor's
            // format check, and no executor is already running for this view.
            if (FileUtils.isGif(fileInfo.getFileName()) && MovieFileExecutor.checkGifFormat(file) && !ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                ClientSingleton.getClassSingleton().startMovieFileExecutor(file, this);
            }
        }
        return bitmap;
    }

    /**
     * Videos use a MINI_KIND platform thumbnail scaled to fit the bounds. GIFs are extracted
     * without bounds (-1, -1) only when maxWidth equals the larger of the cache and scaling
     * limits; other images use the given bounds. An OutOfMemoryError is logged and yields null, so
     * the caller treats it as a decode failure.
     */
    private Bitmap setMediaImage(String key, File file, int maxWidth, int maxHeight, int rotateDegree) {
        Bitmap bitmap = null;
        try {
            if (FileUtils.isVideo(file.getAbsolutePath())) {
                bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                if (bitmap != null) {
                    bitmap = ScalingUtilities.createScaledBitmap(bitmap, maxWidth, maxHeight, ScalingUtilities.ScalingLogic.FIT);
                }
            } else if (FileUtils.isGif(file.getAbsolutePath())) {
                if (maxWidth == Math.max(ImageCache.maxImageSize, ScalingUtilities.MAX_WIDTH)) {
                    bitmap = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), -1, -1, false);
                } else {
                    bitmap = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), maxWidth, maxHeight, false);
                }
            }  else {
                bitmap = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), maxWidth, maxHeight, false);
            }
            if (bitmap != null) ClientSingleton.getClassSingleton().getImageCache().putBitmap(key, bitmap);
        } catch (OutOfMemoryError e) {
            ClientSingleton.toLog("IMAGE", "setMediaImage OutOfMemoryError");
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }
        return bitmap;
    }

    /**
     * Tries up to five frames at 0, 33333, 66666, 99999 and 133332 microseconds, stopping at the
     * first that decodes. A failing frame is skipped, and the retriever is released on every path.
     */
    private Bitmap getVideoBitmap(String uri) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            // try the first few frames until one can be decoded
            for (int i = 0; i < 5; i++) {
                long timelapse = 33333 * i;
                try {
                    bitmap = retriever.getFrameAtTime(timelapse, MediaMetadataRetriever.OPTION_CLOSEST);
                } catch(Exception e) {}
                if (bitmap != null) break;
            }
            return bitmap;
        } catch (RuntimeException e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) { // release() throws IOException since API 29
            }
        }
        return bitmap;
    }

    @Override
    public void onFrameComplete(Bitmap bitmap) {
        setBitmap(bitmap);
    }


    @Override
    public void onGlobalLayout() {
        checkVisibility();
    }

    @Override
    public void onScrollChanged() {
        checkVisibility();
    }
    /**
     * Uses the view's top-left screen corner: it counts as visible only when x is in (5,
     * SCREEN_WIDTH - 50) and y is in (50, SCREEN_HEIGHT - 50). For example, with SCREEN_HEIGHT
     * 1920, y = 1880 is out of range and the GIF executor is stopped. This only applies to loaded
     * GIFs whose file exists.
     */
    private void checkVisibility() {
        if (fileInfo == null) return;
        int[] coordinates = new int[] {0, 0};
        getLocationOnScreen(coordinates);
        boolean visibleH = coordinates[0] > 5 && coordinates[0] <  ClientApplication.SCREEN_WIDTH - 50;
        boolean visibleV = coordinates[1] > 50 && coordinates[1] <  ClientApplication.SCREEN_HEIGHT - 50;
        try {
            if (fileInfo.getFileName() != null && FileUtils.isGif(fileInfo.getFileName()) && fileInfo.isLoaded()) {
                File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
                if (file != null && file.exists()) {
                    if (!visibleH || !visibleV) {
                        if (ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                            ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
                        }
                    } else {
                        if (MovieFileExecutor.checkGifFormat(file) && !ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                            ClientSingleton.getClassSingleton().startMovieFileExecutor(file, this);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
