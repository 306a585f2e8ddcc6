/*
 * Turns image files, content URIs and bitmaps into bitmaps of a requested size. The
 * extractThumbnail methods first read only the picture's bounds. They then pick a power-of-two
 * sample size, so the decode is already close to the target, and pass the result to scaleDown.
 * scaleDown draws through createScaledBitmap using the rectangles from srcRect and dstRect. With
 * FIT the output rectangle shrinks to keep the proportions, and with CROP the source rectangle is
 * cut to the target's proportions.
 */
package smile.android.api.util.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.InputStream;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Decoding pictures at about the size they are shown at, and scaling them.
 */
public class ScalingUtilities {

    /** The widest picture kept in memory, in pixels. */
    public static final int MAX_WIDTH = 1280;

    /**
     * FIT keeps the whole picture inside the target; CROP fills the target and cuts the rest.
     */
    public enum ScalingLogic {
        FIT, CROP
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
        // For FIT the output can be smaller than requested on one side, because dstRect keeps the
        // source's proportions.
        Rect srcRect = srcRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, logic);
        Rect dstRect = dstRect(src.getWidth(), src.getHeight(), dstWidth, dstHeight, logic);
        Bitmap scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        // FILTER_BITMAP_FLAG smooths the picture while scaling instead of picking the nearest
        // pixel.
        new Canvas(scaled).drawBitmap(src, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    public static Bitmap extractThumbnail(String path, int width, int height) {
        return extractThumbnail(path, width, height, true);
    }

    /**
     * (-1, -1) decodes the picture at its own size. Otherwise fit keeps it whole inside
     * width x height, and !fit fills that size and crops. Null when the file can't be decoded.
     */
    public static Bitmap extractThumbnail(String path, int width, int height, boolean fit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, options);
        // Zero or negative bounds mean the decoder could not read the file as a picture.
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        options.inJustDecodeBounds = false;
        if (width <= 0 || height <= 0)
            return BitmapFactory.decodeFile(path, options);
        ScalingLogic logic = fit ? ScalingLogic.FIT : ScalingLogic.CROP;
        options.inSampleSize = calculateInSampleSize(options, width, height);
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        return decoded == null ? null : scaleDown(decoded, width, height, logic);
    }

    public static Bitmap extractThumbnail(Uri uri, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is opened twice because the first decode consumes it, and
            // try-with-resources closes each opening.
            try (InputStream in = ClientSingleton.getClassSingleton().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return null;
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(options, width, height);
            Bitmap decoded;
            try (InputStream in = ClientSingleton.getClassSingleton().getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            // This variant always uses FIT, so the whole picture is kept.
            return decoded == null ? null : scaleDown(decoded, width, height, ScalingLogic.FIT);
        } catch (Exception e) {
            ClientSingleton.toLog("ScalingUtilities", "extractThumbnail " + uri + " : " + e);
            return null;
        }
    }

    private static Bitmap scaleDown(Bitmap decoded, int width, int height, ScalingLogic logic) {
        // Under FIT, a picture that already fits inside the box is returned as it is. CROP always
        // redraws, so its result has exactly the requested size.
        if (decoded.getWidth() <= width && decoded.getHeight() <= height && logic == ScalingLogic.FIT)
            return decoded;
        Bitmap scaled = createScaledBitmap(decoded, width, height, logic);
        // The decoded bitmap is recycled only after a new one has replaced it.
        decoded.recycle();
        return scaled;
    }

    /**
     * The width that keeps the picture's proportions at the given height.
     */
    public static int calculateImageWidth(BitmapFactory.Options options, int size) {
        if (options.outHeight <= 0)
            return size;
        // Example: a 4000 x 3000 picture at size 300 gives round(4000 * 300 / 3000) = 400. The
        // result is never below 1.
        return Math.max(1, Math.round(options.outWidth * (float) size / options.outHeight));
    }

    /**
     * The largest power of two that still leaves both sides at least the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;
        // Example: 4000 x 3000 for a 500 x 500 request: 2000 x 1500 passes, giving 2; 1000 x 750
        // passes, giving 4; 500 x 375 fails on height, so the decode is at 1000 x 750.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }

    private static Rect srcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
        if (logic == ScalingLogic.CROP) {
            float srcAspect = (float) srcWidth / srcHeight;
            float dstAspect = (float) dstWidth / dstHeight;
            // Example: a 400 x 200 source for a 100 x 100 target has srcAspect 2 > 1, so w = 200
            // and x = 100, and the middle 200 x 200 square is drawn.
            if (srcAspect > dstAspect) {
                int w = (int) (srcHeight * dstAspect);
                int x = (srcWidth - w) / 2;
                return new Rect(x, 0, x + w, srcHeight);
            }
            // A source that is proportionally taller keeps its full width, and its height is cut
            // around the centre.
            int h = (int) (srcWidth / dstAspect);
            int y = (srcHeight - h) / 2;
            return new Rect(0, y, srcWidth, y + h);
        }
        return new Rect(0, 0, srcWidth, srcHeight);
    }

    private static Rect dstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
        if (logic == ScalingLogic.FIT) {
            float srcAspect = (float) srcWidth / srcHeight;
            float dstAspect = (float) dstWidth / dstHeight;
            // Example: a 400 x 200 source fitted into 100 x 100 gives a 100 x 50 output. Math.max
            // stops a very thin side from becoming 0.
            if (srcAspect > dstAspect)
                return new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
            return new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
        }
        return new Rect(0, 0, dstWidth, dstHeight);
    }
}
