/*
 * Keeps decoded images for a messaging client in two memory caches: a general one keyed by
 * message, file, group or resource strings, and one for rounded avatars keyed by session or user
 * id. It fills them from SVG resources and assets, local files, video thumbnails and GIFs. A miss
 * on content or avatars doesn't block; it broadcasts an intent asking a loader to fetch the file,
 * and when decoding finishes, setMediaImage caches the result and broadcasts repaint intents keyed
 * by message id. SVG rendering runs through renderToCanvas, which sizes the document to the target
 * bitmap, and most render paths cache under a key that encodes resource and size. The constructor
 * sets the static density and size fields that the sizing rules read, and the default-image
 * getters return null until setDefaultImages has run. The rest maps presence states and channel
 * types to icon resources and colors, and rounds, crops, resizes and serializes bitmaps.
 */
package smile.android.api.util.images;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;

import smile.android.api.R;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.Connectivity;
import smile.android.api.util.RemoveOldHashMap;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import smile.android.api.util.images.animatedgif.AnimatedGifDrawable;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.SessionInfo;

public class ImageCache {

    private Hashtable<String, String> galleryImages = new Hashtable<String, String>();
    /**
     * Animated emoji drawables keyed by file name; this class only adds to the map, through
     * getSpanEmoji, and never removes entries.
     */
    public Hashtable<String, AnimatedGifDrawable> spanEmoji = new Hashtable<String, AnimatedGifDrawable>();
    /**
     * Written by each constructor call and shared by all instances; dp-to-pixel scaling in the
     * render and rounding methods multiplies by it, so 24 dp at density 2.625 gives 63 px.
     */
    public static double density;
    public static double densityInDpi;
    /**
     * Avatar side in pixels. It starts at 84, but the constructor replaces it with the contact
     * avatar height dimension, and static helpers such as getDefaultUserImage and extractThumbnail
     * read whatever value is current.
     */
    public static int imageSideSize = 84;
    public static int singleSize = 150;
    /**
     * Largest side for decoded chat media. The constructor recomputes it from the screen size, and
     * setMediaImage uses it as the default bound.
     */
    public static int maxImageSize = 370;
    public static int doubleSize = 100;
    public static int profileImageSize = 200;
    /**
     * General cache for content images, rendered SVGs and raw group images; getBitmap and
     * putBitmap are its entry points.
     */
    private RemoveOldHashMap<String, Bitmap> mMemoryCache;
    /**
     * Holds only rounded avatars, because putAvatarBitmap rounds before storing; keys are session
     * ids or user ids.
     */
    private RemoveOldHashMap<String, Bitmap> mAvatarMemoryCache;
    /**
     * Default avatars rendered by setDefaultImages. They are static, so every instance shares the
     * most recently rendered set, and each stays null until that method assigns it.
     */
    public static Bitmap DEFAULT_IMAGE;
    public static Bitmap DEFAULT_PARKING_IMAGE;
    private static Bitmap DEFAULT_GROUP_IMAGE;
    public static Bitmap DEFAULT_USER_IMAGE;
    public static Bitmap DEFAULT_ADMIN_IMAGE;
    public static Bitmap DEFAULT_EXT_USER_IMAGE;
    public static Bitmap DEFAULT_PHONE_IMAGE;
    private String key;
    private Context appContext;
    /**
     * getRoundedBitmap(Bitmap) treats BIG_RADIUS as dp and scales it by density, while
     * getBottomRoundedBitmap uses SMALL_RADIUS as raw pixels.
     */
    public static int SMALL_RADIUS = 10;
    public static int BIG_RADIUS = 22;

    /**
     * Derives pixel sizes from resources and the screen, then builds both caches with the same
     * byte budget; each cache gets its own budget rather than sharing one.
     */
    public ImageCache(Context context) {
        this.appContext = context;

        imageSideSize = context.getResources().getDimensionPixelSize(R.dimen.contact_avattar_height);
        density = context.getResources().getDisplayMetrics().density;
        densityInDpi = context.getResources().getDisplayMetrics().densityDpi;

        // Example: on a 1080x2340 screen with a 40 px sender margin, maxImageSize = 1080 - 3*40 =
        // 960.
        maxImageSize = Math.min(ClientApplication.SCREEN_WIDTH, ClientApplication.SCREEN_HEIGHT) - 3 * context.getResources().getDimensionPixelSize(R.dimen.chat_sender_margin);

        // Get memory class of this device.
        final int memClass = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 4;
        ClientApplication.addToLogBuffer("ImageCache", "maxImageSize=" + maxImageSize + " cacheSize=" + cacheSize + " memClassBytes=" + (1024 * 1024 * memClass) + " densityInDpi=" + densityInDpi + " density=" + density);
        // With a memory class of 256 MB the budget is 1024*1024*256/4 = 67,108,864 bytes. Entries
        // are weighed in bytes, so one 960x960 ARGB_8888 bitmap (3,686,400 bytes) takes about 5.5%
        // of it.
        mMemoryCache = new RemoveOldHashMap<String, Bitmap>(cacheSize) {

            @Override
            protected void entryEvicted(String key, Bitmap oldValue) {
                remove(key);
            }

            // A recycled bitmap is reported as zero bytes, so an entry recycled elsewhere no
            // longer weighs against the budget.
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in bytes rather than number
                // of items.
                return !value.isRecycled() ? value.getByteCount() : 0;
            }
        };
        mAvatarMemoryCache = new RemoveOldHashMap<String, Bitmap>(cacheSize) {

            @Override
            protected void entryEvicted(String key, Bitmap oldValue) {
                remove(key);
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return !value.isRecycled() ? value.getByteCount() : 0;
            }
        };

    }

    /**
     * Evicts every entry from both caches and logs the sizes before and after. Bitmaps still
     * referenced through the DEFAULT_* statics or by callers stay alive; only images held by the
     * caches alone become collectable.
     */
    public void clearCacheOnLowMemory() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "clearCacheOnLowMemory mMemoryCache.size()= " + mMemoryCache.size());
        mMemoryCache.evictAll();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "clearCacheOnLowMemory mMemoryCache.size()= " + mMemoryCache.size());


        ClientSingleton.toLog(this.getClass().getSimpleName(), "clearCacheOnLowMemory mAvatarMemoryCache.size()= " + mAvatarMemoryCache.size());
        mAvatarMemoryCache.evictAll();

        ClientSingleton.toLog(this.getClass().getSimpleName(), "clearCacheOnLowMemory mAvatarMemoryCache.size()= " + mAvatarMemoryCache.size());
    }

    /**
     * Passing -1 for admin and phone leaves those two defaults untouched.
     */
    public void setDefaultImages(int groupImage, int userImage, int defaultImage) {
        setDefaultImages(groupImage, userImage, defaultImage, -1, -1);
    }

    /**
     * Renders each default as a square of the avatar_image_size dimension through
     * svgBitmapSmallLogo, so each image also lands in mMemoryCache under "id_size". The
     * external-user and parking images always come from fixed raw resources. A -1 for admin or
     * phone keeps the previous static value, which is null on first use.
     */
    public void setDefaultImages(int groupImage, int userImage, int defaultImage, int admin, int phone) {
        int size = appContext.getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
        DEFAULT_EXT_USER_IMAGE = svgBitmapSmallLogo(R.raw.ic_ava_user_phone, size);
        DEFAULT_GROUP_IMAGE = svgBitmapSmallLogo(groupImage, size);
        DEFAULT_USER_IMAGE = svgBitmapSmallLogo(userImage, size);
        DEFAULT_IMAGE = svgBitmapSmallLogo(defaultImage, size);
        DEFAULT_PARKING_IMAGE =  svgBitmapSmallLogo(R.raw.parking_ava, size);
        if (admin != -1) {
            DEFAULT_ADMIN_IMAGE = svgBitmapSmallLogo(admin, size);
        }
        if (phone != -1) {
            DEFAULT_PHONE_IMAGE = svgBitmapSmallLogo(phone, size);
        }
    }

    /**
     * Returns the static field assigned by setDefaultImages, or null if that method has not run.
     */
    public Bitmap getDefaultGroupImage() {
        return DEFAULT_GROUP_IMAGE;
    }

    public Bitmap getDefaultUserImage() {
        return DEFAULT_USER_IMAGE;
    }

    public Bitmap getDefaultImage() {
        return DEFAULT_IMAGE;
    }

    public Bitmap getAdminImage() {
        return DEFAULT_ADMIN_IMAGE;
    }

    public Bitmap getDefaultPhoneImage() {
        return DEFAULT_PHONE_IMAGE;
    }

    public Bitmap getDefaultExtPhoneImage() {
        return DEFAULT_EXT_USER_IMAGE;
    }

    /**
     * Cache-first lookup keyed by file id. On a miss it broadcasts ADD_FILE_TO_LOAD with the
     * FileInfo and still returns null at once. The caller shows a placeholder until a
     * REPAINT_CHAT_MESSAGE broadcast for that id follows a successful setMediaImage.
     */
    public Bitmap getContentImage(FileInfo f) {
        Bitmap contentImage = getBitmap(f.getId());
        if (contentImage == null || contentImage.isRecycled()) {
            Intent addFile = new Intent(Constants.ADD_FILE_TO_LOAD);
            addFile.putExtra("FileInfo", f);
            appContext.sendBroadcast(addFile);
        }
        return contentImage;
    }


    /**
     * Drops only the general-cache entry and does not recycle the bitmap, so views still holding
     * it keep drawing it.
     */
    public void removeContentImage(String id) {
        mMemoryCache.remove(id);
    }

    /**
     * Moves a cached image from oldId to the FileInfo's current id. If nothing was cached under
     * oldId, it starts a background decode through putGalleryImage(f) and returns null.
     */
    public Bitmap resetContentImage(String oldId, String newId, FileInfo f) {
        Bitmap imge = mMemoryCache.remove(oldId);
        if (imge != null) {
            putBitmap(f.getId(), imge);
        } else {
            putGalleryImage(f);
        }
        return imge;
    }

    /**
     * Cache-only lookup: unlike getSessionInfoAvatar, it never broadcasts a load request, so a
     * miss just yields null.
     */
    public Bitmap getSessionAvatarNotify(SessionInfo info) {
        Bitmap bmp = mAvatarMemoryCache.get(info.getSessionId());
        if (bmp == null || bmp.isRecycled()) {
            return null;
        } else {
            return bmp;
        }
    }

    /**
     * Same cache-only lookup for a contact, keyed by the user id that the singleton derives from
     * the ContactInfo.
     */
    public Bitmap getContactAvatarNotify(ContactInfo ci) {
        Bitmap image = mAvatarMemoryCache.get(ClientSingleton.getClassSingleton().getUserID(ci));
        if (image == null || image.isRecycled()) {
            return null;
        } else {
            return image;
        }

    }

    /**
     * Returns a cached avatar if it is still usable. Otherwise it clears the key and may request a
     * load, returning null until the avatar is stored later.
     */
    public Bitmap getSessionInfoAvatar(SessionInfo info) {
        Bitmap image = mAvatarMemoryCache.get(info.getSessionId());

        if (image == null || image.isRecycled()) {

            // Removing the key also drops an entry whose bitmap was recycled, so later lookups
            // don't keep finding it.
            mAvatarMemoryCache.remove(info.getSessionId());
            // Asks for a load only when there is something to fetch: the session's own avatar or,
            // for a one-party session, that party's avatar. Otherwise the caller gets null and
            // should draw a default image.
            if (info.hasAvatar() || (info.getParties().size() == 1 && info.getParties().get(0).hasAvatar())) {
                Intent addFile = new Intent(Constants.ADD_AVATAR_TO_LOAD);
                addFile.putExtra("FileInfo", info);
                appContext.sendBroadcast(addFile);
            }

            return image;
        } else {
            return image;
        }
    }

    /**
     * Null-safe variant that never triggers loading, so it can be called while a notification is
     * being built.
     */
    public Bitmap getContactInfoAvatarForNotification(ContactInfo ci) {
        if (ci == null) {
            return null;
        }

        Bitmap image = mAvatarMemoryCache.get(ClientSingleton.getClassSingleton().getUserID(ci));

        if (image == null || image.isRecycled()) {
            return null;
        }

        return image;
    }

    /**
     * For a contact with an avatar, a miss removes the stale key, broadcasts ADD_AVATAR_TO_LOAD
     * and returns null. A later call finds the image only after it has been stored under the same
     * user id.
     */
    public Bitmap getContactInfoAvatar(ContactInfo ci) {
        if (ci == null) {
            return null;
        }
        Bitmap image = mAvatarMemoryCache.get(ClientSingleton.getClassSingleton().getUserID(ci));
        if (image == null || image.isRecycled()) {
            if (ci.hasAvatar()) {

                mAvatarMemoryCache.remove(ClientSingleton.getClassSingleton().getUserID(ci));

                Intent addFile = new Intent(Constants.ADD_AVATAR_TO_LOAD);
                addFile.putExtra("FileInfo", ci);
                appContext.sendBroadcast(addFile);
                image = null;
            }

            return image;
        } else {
            return image;
        }
    }


    /**
     * Unlike getContactInfoAvatar, it removes the entry and broadcasts the load request without
     * checking the cache or hasAvatar.
     */
    public void getContactInfoAvatarChanged(ContactInfo ci) {
        mAvatarMemoryCache.remove(ClientSingleton.getClassSingleton().getUserID(ci));

        Intent addFile = new Intent(Constants.ADD_AVATAR_TO_LOAD);
        addFile.putExtra("FileInfo", ci);
        appContext.sendBroadcast(addFile);
    }

    /**
     * Session counterpart of getContactInfoAvatarChanged: it invalidates the session-id entry and
     * requests a reload unconditionally.
     */
    public void getSessionInfoAvatarChanged(SessionInfo info) {
        mAvatarMemoryCache.remove(info.getSessionId());

        Intent addFile = new Intent(Constants.ADD_AVATAR_TO_LOAD);
        addFile.putExtra("FileInfo", info);
        appContext.sendBroadcast(addFile);
    }

    /**
     * Renders at document size times density and wraps the result with the app's resources, so the
     * drawable is created against the app's display metrics.
     */
    public BitmapDrawable svgToBitmapDrawable(int resourceID) {
        Bitmap icon = svgToBitmap(resourceID, false);
        return new BitmapDrawable(appContext.getResources(), icon);
    }

    /**
     * Uncached render at document size times density: a 40x40 document at density 3.0 gives a
     * 120x120 bitmap. A parse failure is logged and yields null.
     */
    public android.graphics.Bitmap getCallLogo(int id) {
        try {
            SVG svg = SVG.getFromResource(appContext.getResources(), id);
            return renderToCanvas(svg, (int) (svg.getDocumentWidth() * density),
                    (int) (svg.getDocumentHeight() * density));
        } catch (SVGParseException ex) {
            ClientApplication.errorToLog(ex);
            return null;
        }
    }

    /**
     * Ids of zero or below return null before any lookup. For big, the result is an imageSideSize
     * square; otherwise it is document size times density. The render is not stored here;
     * getSvgBitmap(int, boolean) caches it under its own key.
     */
    public android.graphics.Bitmap svgToBitmap(int id, boolean big) {
        if (id <= 0) {
            return null;
        }
        try {
            // The lookup key joins id, an underscore and "_true" or "_false", giving for example
            // "123__true".
            Bitmap bm = getBitmap(id + "_" + (big ? "_true" : "_false"));
            if (bm != null) {
                return bm;
            }

            // A parse failure is logged and yields null. Other exceptions from resource lookup are
            // not caught and reach the caller.
            SVG svg = SVG.getFromResource(appContext.getResources(), id);
            int defaultWidth = imageSideSize;
            int defaultHeight = imageSideSize;
            if (!big) {
                defaultWidth = (int) (svg.getDocumentWidth() * density);
                defaultHeight = (int) (svg.getDocumentHeight() * density);
            }
            return renderToCanvas(svg, defaultWidth, defaultHeight);
        } catch (SVGParseException ex) {
            ClientApplication.errorToLog(ex);
            return null;
        }
    }

    /**
     * Static, uncached render at document size times density, for callers without an ImageCache
     * instance. A parse failure prints the stack trace and returns null.
     */
    public static android.graphics.Bitmap getSvgImage(int id) {
        android.graphics.Bitmap bitmap = null;
        try {
            // Density comes from the singleton's resources rather than the static field, so this
            // works before any ImageCache has been constructed.
            double density = ClientSingleton.getClassSingleton().getResources().getDisplayMetrics().density;
            SVG svg = SVG.getFromResource(ClientSingleton.getClassSingleton().getResources(), id);
            int defaultWidth = (int) (svg.getDocumentWidth() * density);
            int defaultHeight = (int) (svg.getDocumentHeight() * density);

            // Setting the document size to the bitmap size makes the SVG scale to fill the bitmap
            // exactly.
            svg.setDocumentHeight(defaultHeight);
            svg.setDocumentWidth(defaultWidth);

            bitmap = Bitmap.createBitmap(defaultWidth, defaultHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas bmcanvas = new android.graphics.Canvas(bitmap);

            int count = bmcanvas.saveLayer(new RectF(0, 0, defaultWidth,
                    defaultHeight), new android.graphics.Paint());
            svg.renderToCanvas(bmcanvas);
            bmcanvas.restoreToCount(count);

        } catch (SVGParseException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Renders an asset at its raw document size with no density scaling, so a 24-unit document
     * gives 24 px. The result is cached under the bare asset path, the same key
     * getSvgBitmap(String) reads.
     */
    public android.graphics.Bitmap svgToBitmapSized(String f) {
        try {
            Bitmap bm = getBitmap(f);
            if (bm != null) {
                return bm;
            }

            android.graphics.Bitmap output = null;
            SVG svg = SVG.getFromAsset(appContext.getAssets(), f);
            int defaultWidth = (int) svg.getDocumentWidth();
            int defaultHeight = (int) svg.getDocumentHeight();

            output = renderToCanvas(svg, defaultWidth, defaultHeight);
            if (output != null) putBitmap(f, output);
            return output;
        } catch (Exception ex) {
            ClientApplication.errorToLog(ex);
            return null;
        }
    }

    /**
     * Uses imageSideSize as both width and height.
     */
    public android.graphics.Bitmap svgToBitmap(String f) {
        return svgToBitmap(f, imageSideSize);
    }

    public android.graphics.Bitmap svgToBitmap(String f, int size) {
        return svgToBitmap(f, size, size);
    }

    public android.graphics.Bitmap svgToBitmap(String f, int defaultWidth,
                                               int defaultHeight) {
        try {
            // The key encodes path and size, such as "icons/a.svg_84x84", so one asset can be
            // cached at several sizes at once.
            String key = f + "_" + defaultWidth + "x" + defaultHeight;
            Bitmap bm = getBitmap(key);
            if (bm != null) {
                return bm;
            }

            android.graphics.Bitmap output = null;
            SVG svg = SVG.getFromAsset(appContext.getAssets(), f);

            output = renderToCanvas(svg, defaultWidth, defaultHeight);
            if (output != null) putBitmap(key, output);
            return output;
        } catch (Exception ex) {
            ClientApplication.errorToLog(ex);
            return null;
        }
    }

    /**
     * Ids of zero or below return null before any lookup. Renders are cached under "id_WxH", so
     * the same resource can be cached at several sizes.
     */
    public android.graphics.Bitmap svgToBitmap(int id,
                                               int defaultWidth, int defaultHeight) {
        if (id <= 0) {
            return null;
        }
        try {
            String key = id + "_" + defaultWidth + "x" + defaultHeight;
            Bitmap bm = getBitmap(key);
            if (bm != null) {
                return bm;
            }

            android.graphics.Bitmap output = null;
            SVG svg = SVG.getFromResource(appContext.getResources(), id);

            output = renderToCanvas(svg, defaultWidth, defaultHeight);
            if (output != null) putBitmap(key, output);
            return output;
        } catch (SVGParseException ex) {
            ClientApplication.errorToLog(ex);
            return null;
        }
    }

    /**
     * Uncached render at the raw document size, with no density scaling.
     */
    public android.graphics.Bitmap svgBitmapLogo(int id) {
        try {
            SVG svg = SVG.getFromResource(appContext.getResources(), id);
            int defaultWidth = (int) svg.getDocumentWidth();
            int defaultHeight = (int) svg.getDocumentHeight();

            android.graphics.Bitmap output = Bitmap.createBitmap(defaultWidth,
                    defaultHeight, Bitmap.Config.ARGB_8888);
            return renderToCanvas(svg, defaultWidth, defaultHeight);
        } catch (SVGParseException ex) {
            ClientApplication.errorToLog(ex);
            return null;
        }
    }

    /**
     * Cached square render keyed "id_size". A hit whose bitmap was recycled is rendered again.
     */
    public android.graphics.Bitmap svgBitmapSmallLogo(int id, int size) {
        String key = id + "_" + size;
        Bitmap bm = getBitmap(key);
        if (bm != null && !bm.isRecycled()) {
            return bm;
        }

        try {
            android.graphics.Bitmap output = null;
            SVG svg = SVG.getFromResource(appContext.getResources(), id);
            output = renderToCanvas(svg, size, size);
            if (output != null) putBitmap(key, output);
            return output;
        } catch (SVGParseException ex) {
            ClientApplication.errorToLog(ex);
            // On a parse failure it falls back to getSvgBitmap(id), which tries getSvgImage and
            // caches under "id_small"; that path also returns null if parsing fails again.
            return getSvgBitmap(id);
        }

    }

    /**
     * The "id_small" key is shared with getSvgBitmap(id, false), and both render at document size
     * times density, so whichever runs first fills the entry for both.
     */
    public android.graphics.Bitmap getSvgBitmap(int id) {
        String key = id + "_small";
        Bitmap bm = getBitmap(key);
        if (bm == null || bm.isRecycled()) {
            android.graphics.Bitmap images = getSvgImage(id);
            bm = images;
            if (images != null)
                putBitmap(key, images);
        }


        return bm;
    }

    /**
     * Renders through svgToBitmap(name), which yields an imageSideSize square and caches under its
     * own size key. This method also stores the result under the bare name unless the name starts
     * with "cloud/".
     */
    public android.graphics.Bitmap getSvgBitmap(String name) {
        Bitmap bm = getBitmap(name);
        if (bm == null || bm.isRecycled()) {
            android.graphics.Bitmap images = svgToBitmap(name);
            bm = images;
            if (images != null) {
                if (!name.startsWith("cloud/")) { //do not cache cloud resources
                    putBitmap(name, images);
                }
            }
        }

        return bm;
    }

    /**
     * Caches under "id_big" or "id_small"; big renders an imageSideSize square, small renders at
     * document size times density.
     */
    public android.graphics.Bitmap getSvgBitmap(int id, boolean big) {
        key = id + (big ? "_big" : "_small");
        Bitmap bm = getBitmap(key);
        if (bm == null || bm.isRecycled()) {
            android.graphics.Bitmap images = svgToBitmap(id, big);
            bm = images;
            if (images != null) {
                putBitmap(key, images);
            }
        }
        return bm;
    }

    /**
     * On a miss it decodes the group's image file, stores it under the group id and returns it
     * rounded with BIG_RADIUS. When nothing can be decoded it returns the default group image
     * unrounded, and that image can be null if setDefaultImages has not run.
     */
    public Bitmap getGroupAvatar(ContactGroup group) {
        Bitmap imge = getBitmap(group.getId());
        if (imge == null || imge.isRecycled()) {
            imge = (getAvatarBitmap(group.getImageFile()));
            if (imge == null) {
                return getDefaultGroupImage();
            } else {
                putBitmap(group.getId(), imge);
            }
            return getRoundedBitmap(imge);

        } else {
            return getRoundedBitmap(imge);
        }
    }

    /**
     * Returns a square thumbnail at the avatar_image_size dimension, or null when the file is null
     * or missing.
     */
    public Bitmap getAvatarBitmap(File file) {
        if (file != null && file.exists()) {
            int size = appContext.getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
            return ScalingUtilities.extractThumbnail(file.getAbsolutePath(), size, size, true);
        }

        return null;
    }

    /**
     * Like getAvatarBitmap, but with a caller-chosen target width and height.
     */
    public Bitmap getProfileAvatar(File file, int w, int h) {
        if (file != null && file.exists()) {
            return ScalingUtilities.extractThumbnail(file.getAbsolutePath(), w, h, true);
        }

        return null;
    }

    /**
     * Precondition: both sizes must be positive, because Bitmap.createBitmap rejects zero or
     * negative dimensions. The call changes the SVG object's document size, so the object keeps
     * the last size it was rendered at.
     */
    private android.graphics.Bitmap renderToCanvas(SVG svg, int defaultWidth,
                                                   int defaultHeight) {
        android.graphics.Bitmap output = Bitmap.createBitmap(defaultWidth,
                defaultHeight, Bitmap.Config.ARGB_8888);
        Canvas bmcanvas = new android.graphics.Canvas(output);

        int count = bmcanvas.saveLayer(new RectF(0, 0, defaultWidth,
                defaultHeight), new android.graphics.Paint());
        svg.setDocumentWidth(defaultWidth);
        svg.setDocumentHeight(defaultHeight);
        svg.renderToCanvas(bmcanvas);
        bmcanvas.restoreToCount(count);
        return output;
    }

    /**
     * Re-encodes the bitmap as PNG, reads its bounds, decodes again with a power-of-two sample
     * size and finally scales to exactly w by size. The caller's bitmap is only read, never
     * modified or recycled.
     */
    public android.graphics.Bitmap getResizedUserImage(android.graphics.Bitmap bitmap, int size) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
        byte[] byteArray = buffer.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        // The first decode reads dimensions only and returns no pixels; its result is discarded.
        options.inJustDecodeBounds = true;
        android.graphics.Bitmap decoded = BitmapFactory.decodeByteArray(byteArray, 0,
                byteArray.length, options);

        // The height is fixed at size, while the width is whatever
        // ScalingUtilities.calculateImageWidth derives from the decoded bounds.
        int w = ScalingUtilities.calculateImageWidth(options, size);
        int h = size;
        options.inSampleSize = ScalingUtilities.calculateInSampleSize(options,
                w, h);
        options.inJustDecodeBounds = false;
        decoded = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,
                options);

        android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(decoded, w, h, true);
        // Only the intermediate decode is recycled; the returned bitmap is the scaled copy.
        decoded.recycle();
        return scaled;
    }

    /**
     * Scales each axis independently, so aspect ratio is not kept: 200x100 to 100x100 gives
     * factors 0.5 and 1.0. The source bitmap is neither modified nor recycled.
     */
    public static android.graphics.Bitmap getResizedBitmap(android.graphics.Bitmap bm, int newWidth,
                                                           int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        android.graphics.Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width,
                height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Rounds with BIG_RADIUS in dp. Any exception is printed and the input is returned unchanged,
     * so the caller always gets a bitmap when it passed one in.
     */
    public android.graphics.Bitmap getRoundedBitmap(android.graphics.Bitmap bitmap) {
        try {
            return getRoundedBitmap(BIG_RADIUS, bitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
            return bitmap;
        }
    }

    /**
     * The radius is interpreted as dp.
     */
    public android.graphics.Bitmap getRoundedBitmap(int radius, android.graphics.Bitmap bitmap) throws Exception {
        return getRoundedBitmap(radius, true, bitmap);
    }

    /**
     * Returns null for a null or recycled input. Otherwise it returns a new square bitmap and
     * recycles the input, so the caller must not draw the passed bitmap afterwards.
     */
    public android.graphics.Bitmap getRoundedBitmap(int radius, boolean inDp, android.graphics.Bitmap bitmap) throws Exception {

        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        // The output side is the shorter edge, and the source is copied from its top-left corner,
        // so a 300x200 input keeps its region (0,0)-(200,200).
        int size = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (size > height) {
            size = height;
        }

        // The output is ARGB_8888 so the transparent corners outside the rounded rectangle keep
        // alpha.
        android.graphics.Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new android.graphics.Canvas(output);

        int count = canvas.saveLayer(0, 0, size, size, null, android.graphics.Canvas.ALL_SAVE_FLAG);

        final android.graphics.Paint paint = new android.graphics.Paint();
        final Rect rect = new Rect(0, 0, size, size);


        final RectF rectF = new RectF(rect);
        // With BIG_RADIUS 22 in dp and density 3.0, the corner radius is 66 px.
        float radiusPixels = (float) (inDp ? radius * density : radius);
        paint.setAntiAlias(true);

        // Clears the layer to transparent, then paints the opaque rounded mask that SRC_IN will
        // keep the image inside.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, radiusPixels, radiusPixels, paint);


        // Draw image in the middle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // The source is recycled only after its pixels have been drawn into the output layer.
        if (!bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, rect, rect, paint);

            canvas.restoreToCount(count);
            bitmap.recycle();
        }
        return output;
    }

    /**
     * Precondition: bitmap is non-null and not recycled, since it is read without checks. The
     * input is not recycled here, unlike in getRoundedBitmap.
     */
    public android.graphics.Bitmap getBottomRoundedBitmap(android.graphics.Bitmap bitmap) {

        int size = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (size > height) {
            size = height;
        }

        android.graphics.Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new android.graphics.Canvas(output);

        final android.graphics.Paint paint = new android.graphics.Paint();
        final Rect rect = new Rect(0, 0, size, size);
        final RectF rectF = new RectF(rect);
        // Square off the two top corners so only the bottom ones stay rounded
        final Rect topRightQuarter = new Rect(size / 2, 0, size, size / 2);
        final Rect topLeftQuarter = new Rect(0, 0, size / 2, size / 2);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, SMALL_RADIUS, SMALL_RADIUS, paint);

        // With size 100 the two filled squares are (50,0)-(100,50) and (0,0)-(50,50), which cover
        // both top arcs of the rounded rectangle.
        canvas.drawRect(topRightQuarter, paint);
        canvas.drawRect(topLeftQuarter, paint);
        // Draw image in the middle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Decodes an asset at full size with no caching. A missing or undecodable asset yields null,
     * and the error is swallowed.
     */
    public Bitmap getImageAsset(String f) {
        AssetManager assetManager = appContext.getAssets();

        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(f);
            bitmap = BitmapFactory.decodeStream(istr, null, null);
        } catch (Exception e) {

        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }

    /**
     * Decodes a drawable resource once and caches it under the resource id as a string; a recycled
     * hit is decoded again.
     */
    public Bitmap getImage(int r) {
        Bitmap bitmap = getBitmap(String.valueOf(r));
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = android.graphics.BitmapFactory.decodeResource(appContext.getResources(), r);
            putBitmap(String.valueOf(r), bitmap);
        }

        return bitmap;
    }

    /**
     * Starts a new thread per call, which resolves the path to a file and decodes it into the
     * cache under messageId. Decode errors are logged, and results are announced by
     * setMediaImage's broadcasts.
     */
    public void putGalleryImage(final String messageId, final String path) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    File file = getGalleryImage(path);
                    if (file != null) {
                        setMediaImage(messageId, file);
                    }
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Resolves a path first as a local file and then as a URI through FileUtils.loadFromDrive. It
     * returns null when neither works, including for a null path, because new File(null) throws.
     */
    public File getGalleryImage(String path) {
        File file = null;
        File origFile;
        try {
            origFile = new File(path);
        } catch (Exception ex) {
            return null;
        }
        try {
            if (origFile.exists()) {
                file = origFile;
            }
        } catch (Exception ex) {
            // If the existence check itself throws, the plain path is returned without further
            // checks.
            return origFile;
        }
        if (file == null) {
            try {
                // Reached for paths that are not existing files, such as content-scheme URIs; a
                // failure here leaves file null.
                Uri targetUri = Uri.parse(path);
                file = FileUtils.loadFromDrive(appContext, targetUri);
            } catch (Exception ex) {

            }
        }

        return file;
    }

    /**
     * Does nothing for a FileInfo with a null id, since that id is the cache key. Otherwise a
     * background thread finds the file and decodes it.
     */
    public void putGalleryImage(final FileInfo fileInfo) {
        if (fileInfo.getId() == null) {
            return;
        }
        Runnable r = new Runnable() {
            public void run() {
                File file = null;
                try {
                    // The connector's file is tried first; if that throws or returns null,
                    // FileLocation.getFile is the fallback.
                    file = ClientSingleton.getClassSingleton().getClientConnector().getFile(
                            fileInfo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (file == null) {
                    file = FileLocation.getFile(fileInfo);
                }

                if (file == null) {
                    return;
                }

                setMediaImage(fileInfo.getId(), file);
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Uses the file's absolute path as the cache key and message id.
     */
    public Bitmap setMediaImage(File file, boolean putInCache) {
        return setMediaImage(file.getAbsolutePath(), file, maxImageSize,
                maxImageSize, 0, putInCache);
    }

    public Bitmap setMediaImage(String messageId, File file) {
        return setMediaImage(messageId, file, maxImageSize, maxImageSize, 0, true);
    }

    public Bitmap setMediaImage(String messageId, File file, boolean putInCache) {
        return setMediaImage(messageId, file, maxImageSize, maxImageSize, 0, putInCache);
    }

    /**
     * Chooses the decoder by file type: a video gets a MINI_KIND frame fitted to w x h, a GIF gets
     * a still decode, and anything else is a square-bounded thumbnail of side w, with h ignored.
     * Decoding runs on the calling thread, which is why the gallery paths call this from a worker
     * thread.
     */
    public Bitmap setMediaImage(String messageId, File file, int w, int h, int angle, boolean putInCache) {
        if (file == null) {
            return null;
        }

        Bitmap bitmap = null;
        ClientSingleton.toLog("IMAGE", "setMediaImage id=" + messageId + "\n file=" + file + " size=" + w + "x" + h);
        try {
            if (FileUtils.isVideo(file.getAbsolutePath())) {
                bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                if (bitmap != null) {
                    bitmap = ScalingUtilities.createScaledBitmap(bitmap, w, h, ScalingUtilities.ScalingLogic.FIT);
                }
            } else if (FileUtils.isGif(file.getAbsolutePath())) {
                // A GIF counts as original size only when w equals the larger of maxImageSize and
                // ScalingUtilities.MAX_WIDTH; then it is decoded with -1 bounds, otherwise within
                // w x h.
                boolean originalSize = w == Math.max(ImageCache.maxImageSize, ScalingUtilities.MAX_WIDTH);
                bitmap = originalSize ? ScalingUtilities.extractThumbnail(file.getAbsolutePath(), -1, -1, false)
                        : ScalingUtilities.extractThumbnail(file.getAbsolutePath(), w, h, false);
            } else {
                bitmap = getBitmap(file, w);
            }

            ClientSingleton.toLog("IMAGE", "setMediaImage setMediaImage id=" + messageId + " bitmap=" + bitmap);
            // The image-viewer repaint is sent even when decoding produced null, so a viewer
            // waiting on this id is told either way.
            Intent i = new Intent(Constants.REPAINT_IMAGE_VIEWER);
            i.putExtra("messageId", messageId);
            appContext.sendBroadcast(i);

            // The chat repaint and FILE_TRANSFER_ENDED broadcasts go out only after the bitmap has
            // been cached, so receivers that look it up by messageId find it.
            if (bitmap != null && putInCache) {
                putBitmap(messageId, bitmap);
                i = new Intent(Constants.REPAINT_CHAT_MESSAGE);
                i.putExtra("messageId", messageId);
                appContext.sendBroadcast(i);

                i = new Intent(IntentConstants.FILE_TRANSFER_ENDED);
                i.putExtra("messageId", messageId);
                appContext.sendBroadcast(i);
            }
        } catch (OutOfMemoryError ex) {
            ClientSingleton.toLog("IMAGE", "setMediaImage OutOfMemoryError");
        } catch (Exception ex) {
            ClientApplication.errorToLog(ex);
        }

        return bitmap;
    }

    private android.graphics.Bitmap getBitmap(File file) {
        return getBitmap(file, maxImageSize);
    }

    /**
     * Bounds the decode to a size x size square.
     */
    public android.graphics.Bitmap getBitmap(File file, int size) {
        return ScalingUtilities.extractThumbnail(file.getAbsolutePath(),
                size, size, false);
    }

    /**
     * The radius is in pixels; the bitmap is wrapped, not copied or rounded into a new bitmap.
     */
    public RoundedBitmapDrawable geRoundedBitmapDrawable(int radius, Bitmap bm) {
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(appContext.getResources(), bm);
        roundedBitmapDrawable.setCornerRadius(radius);
        return roundedBitmapDrawable;

    }

    /**
     * The radius argument is used as the side of the square output, so the circle's diameter
     * equals it. Returns null for a null or recycled input.
     */
    public Bitmap getCircularBitmapWithBorder(Bitmap bitmap, int radius, int borderColor) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int size = radius;
        // The border scales with the source width: a 200 px wide source gives a 5 px ring.
        int borderWidth = bitmap.getWidth() / 40;

        android.graphics.Bitmap output = android.graphics.Bitmap.createBitmap(size,
                size, android.graphics.Bitmap.Config.ARGB_8888);

        // The CLAMP shader draws the source from the output's origin without scaling, so only its
        // top-left size x size region appears inside the circle.
        Shader shader = new android.graphics.BitmapShader(bitmap, android.graphics.Shader.TileMode.CLAMP,
                android.graphics.Shader.TileMode.CLAMP);

        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        // First draw the bitmap clipped to a circle.
        android.graphics.Canvas c = new android.graphics.Canvas(output);
        int count = c.saveLayer(0, 0, size, size, null, android.graphics.Canvas.ALL_SAVE_FLAG);

        float circleRadius = size / 2.0F;
        float center = size / 2;
        c.drawCircle(center, center, circleRadius, paint);

        // Then draw the border ring without the shader.
        paint.setShader(null);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderWidth);
        // Pulling the radius in by half the stroke keeps the ring inside the bitmap; with a 5 px
        // border the inset is 5/2 = 2 in integer division.
        c.drawCircle(center, center, circleRadius - borderWidth / 2, paint);

        c.restoreToCount(count);
        return output;
    }

    /**
     * Maps densityDpi to a density bucket name. Values not listed, such as 240, 213 or 280, fall
     * through to "hdpi".
     */
    public String getDeviceResolution() {
        int density = appContext.getResources().getDisplayMetrics().densityDpi;
        String resolution = "hdpi";
        switch (density) {

            case 120:
            case 160:
                resolution = "mdpi";
                break;
            case 320:
            case 360:
                resolution = "xhdpi";
                break;
            case 400:
            case 420:
            case 480:
                resolution = "xxhdpi";
                break;
            case 560:
            case 640:
                resolution = "xxxhdpi";
                break;
        }

        ClientSingleton.toLog("MobileApplication", "DeviceResolution density=" + density + " resolution=" + resolution);
        return resolution;
    }

    /**
     * Synchronized so concurrent callers for the same name share one drawable instead of each
     * creating and storing a new one.
     */
    public synchronized AnimatedGifDrawable getSpanEmoji(String fileName) {
        if (spanEmoji.get(fileName) != null) {
            return spanEmoji.get(fileName);
        } else {
            AnimatedGifDrawable emoji = new AnimatedGifDrawable(fileName);
            spanEmoji.put(fileName, emoji);

            return emoji;
        }
    }

    /**
     * Encodes as PNG, which is lossless, so the quality argument has no effect on the bytes.
     */
    public static byte[] bitmapToByteArray(android.graphics.Bitmap bitmap) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }

    /**
     * Stores into the general cache. Recycled bitmaps are not rejected here; getBitmap drops them
     * when they are next looked up.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }

    /**
     * Returns null for a null key. A hit whose bitmap was recycled is removed and reported as a
     * miss, so callers never receive a recycled bitmap from this method.
     */
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = null;
        if (key == null) {
            return null;
        }

        bitmap = mMemoryCache.get(key);
        if (bitmap != null && bitmap.isRecycled()) {
            mMemoryCache.remove(key);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Removes the entry without recycling its bitmap.
     */
    public void removeBitmap(String key) {
        mMemoryCache.remove(key);
    }

    public void removeAvatarBitmap(String key) {
        mAvatarMemoryCache.remove(key);
    }

    /**
     * Avatar-cache lookup that, like getBitmap, treats a recycled entry as a miss and removes it.
     */
    public Bitmap getAvatarFromBitmap(String key) {
        if (key == null) {
            return null;
        }

        Bitmap bitmap = mAvatarMemoryCache.get(key);

        if (mAvatarMemoryCache.get(key) != null && mAvatarMemoryCache.get(key).isRecycled()) {
            mAvatarMemoryCache.remove(key);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Rounds the bitmap before storing it, and rounding recycles the passed bitmap, so callers
     * must use the returned one. It returns null when either argument is null or rounding fails;
     * with a null key the rounded copy is not cached.
     */
    public Bitmap putAvatarBitmap(String key, Bitmap bitmap) {
        if (bitmap != null) {
            bitmap = getRoundedBitmap(bitmap);
            if (key != null && bitmap != null) {
                mAvatarMemoryCache.put(key, bitmap);
                return bitmap;
            }
        }

        return null;
    }

    /**
     * Static render of the user avatar SVG as an imageSideSize square. It uses 84 px until a
     * constructor has set the real size, and a parse failure is thrown to the caller.
     */
    public static Bitmap getDefaultUserImage(Context context) throws SVGParseException {
        SVG svg = SVG.getFromResource(context.getResources(), R.raw.ava_user);
        int defaultWidth = imageSideSize;
        int defaultHeight = imageSideSize;

        android.graphics.Bitmap output = Bitmap.createBitmap(defaultWidth,
                defaultHeight, Bitmap.Config.ARGB_8888);
        Canvas bmcanvas = new android.graphics.Canvas(output);

        int count = bmcanvas.saveLayer(new RectF(0, 0, imageSideSize,
                imageSideSize), new android.graphics.Paint(), android.graphics.Canvas.ALL_SAVE_FLAG);
        svg.setDocumentWidth(imageSideSize);
        svg.setDocumentHeight(imageSideSize);
        svg.renderToCanvas(bmcanvas);
        bmcanvas.restoreToCount(count);
        return output;

    }

    /**
     * Decodes at half resolution (inSampleSize 2) and then center-crops to an imageSideSize square
     * with ThumbnailUtils. IO errors and OutOfMemoryError are printed and yield null.
     */
    public static android.graphics.Bitmap extractThumbnail(String file) {
        android.graphics.Bitmap thumbnail = null;
        FileInputStream fs = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            try {
                fs = new FileInputStream(file);
                FileDescriptor fd = fs.getFD();
                if (fd != null) {
                    opt.inSampleSize = 2;
                    opt.inJustDecodeBounds = false;
                    opt.inDither = false;
                    opt.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
                    android.graphics.Bitmap decoded = BitmapFactory.decodeFileDescriptor(fd, null, opt);
                    if (decoded != null) {
                        thumbnail = ThumbnailUtils.extractThumbnail(decoded, imageSideSize,
                                imageSideSize);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            } finally {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return thumbnail;
    }

    /**
     * Picks a logo by the text before the first colon of channelType, e.g. the prefix of
     * "WebChat:42" is "WebChat". Unknown prefixes, or a value with no colon, keep the generic chat
     * logo.
     */
    public android.graphics.Bitmap getChannelBitmap(String channelType, boolean isChannelWebChat) {
        android.graphics.Bitmap logo = getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.ic_chat_white : R.raw.ic_chat_white);
        int index = channelType.indexOf(':');
        if (index != -1) {
            String channel = channelType.substring(0, index);
            if ("Viber".equals(channel)) {
                logo = getSvgBitmap(R.raw.ic_viber);
            } else if ("FacebookMessenger".equals(channel)) {
                logo = getSvgBitmap(R.raw.ic_messenger_night); //night
            } else if ("Facebook".equals(channel)) {
                logo = getSvgBitmap(R.raw.ic_facebook);
            } else if ("Twitter".equals(channel)) {
                logo = getSvgBitmap(R.raw.ic_twitter);
            } else if ("WebChat".equals(channel)) {
                logo = getSvgBitmap(R.raw.ic_chat_channel);
            }
        }
        // A web-chat channel without a colon prefix gets no logo at all.
        if (isChannelWebChat && index == -1) {
            logo = null;
        }
        return logo;
    }

    /**
     * Same prefix mapping as getChannelBitmap but returns the raw resource id, and it covers a
     * prefix that getChannelBitmap does not. It returns -1 when a web-chat channel has no prefix,
     * so callers must check before rendering.
     */
    public int getChannelBitmapInt(String channelType, boolean isChannelWebChat) {
        int iconResource = ClientSingleton.IS_DARK_THEME ? R.raw.ic_chat_white : R.raw.ic_chat_white;    //only white
        int index = channelType.indexOf(':');
        if (index != -1) {
            String channel = channelType.substring(0, index);
            if ("Viber".equals(channel)) {
                iconResource = ClientSingleton.IS_DARK_THEME ? R.raw.ic_viber_night : R.raw.ic_viber;
            } else if ("Telegram".equals(channel)) {
                iconResource = R.raw.ic_telegram_night;
            } else if ("FacebookMessenger".equals(channel)) {
                iconResource = R.raw.ic_messenger_night; //night
            } else if ("Facebook".equals(channel)) {
                iconResource = R.raw.ic_facebook;
            } else if ("Twitter".equals(channel)) {
                iconResource = R.raw.ic_twitter;
            } else if ("WebChat".equals(channel)) {
                iconResource = R.raw.ic_chat_channel;
            }
        }
        if (isChannelWebChat && index == -1) {
            iconResource = -1;
        }
        return iconResource;
    }

    /**
     * Casts the Object overload's result, which is a Bitmap or null whenever getBitmap is true.
     */
    public android.graphics.Bitmap getM1ResourceOnLineStateSvg(int state) {
        return (android.graphics.Bitmap) getM1ResourceOnLineStateSvg(state, true);
    }

    /**
     * Returns null without connectivity in both modes, so integer callers must handle null as well
     * as -1.
     */
    public Object getM1ResourceOnLineStateSvg(int state, boolean getBitmap) {
        int iconResource = -1;
        if (!Connectivity.isConnected(appContext)) {
            return null;
        }
        // States 1, 5, 6, 7 and 8 share the online icon; every other state leaves -1, which yields
        // a null bitmap or -1.
        switch (state) {
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
                iconResource = R.raw.ic_online;
                break;
        }
        if (getBitmap) {
            return iconResource == -1 ? null : getSvgBitmap(iconResource);
        } else {
            return iconResource;
        }
    }

    /**
     * Maps states 0–3 and 5–8 to menu icons; 4 and any unlisted state keep the offline icon.
     */
    public Object getResourceMenuStateIcon(int state) {
        int iconResource = R.raw.ic_status_offline;
        switch (state) {
            case 0:
                iconResource = R.raw.ic_status_offline;
                break;
            case 1:
                iconResource = R.raw.ic_status_online;
                break;
            case 2:
                iconResource = R.raw.ic_status_away;
                break;
            case 3:
                iconResource = R.raw.ic_status_busy;
                break;
            case 5:
                iconResource = R.raw.ic_status_busy;
                break;
            case 6:
                iconResource = R.raw.ic_status_busy;
                break;
            case 7:
                iconResource = R.raw.ic_status_busy;
                break;
            case 8:
                iconResource = R.raw.ic_status_busy;
                break;
        }
        return iconResource;
    }

    /**
     * Renders the menu-state icon at document size times density through svgToBitmap(int, false).
     */
    public Bitmap getResourceStateBitmap(int state) {
        int iconResource = getITResourceMenuStateIcon(state);
        return svgToBitmap(iconResource, false);
    }

    /**
     * Returns null only when getResourceStateRID yields -1.
     */
    public android.graphics.Bitmap getResourceStateBitmap(ContactInfo contactInfo) {
        int iconResource = getResourceStateRID(contactInfo);
        if (iconResource == -1) {
            return null;
        }
        return svgToBitmap(iconResource, false);
    }

    /**
     * The result always comes from getResourcePBXStateSvg.
     */
    public int getResourceStateRID(ContactInfo contactInfo) {
        int iconResource = ClientSingleton.IS_DARK_THEME ? R.raw.it_status_offline_night : R.raw.it_status_offline_night;

        iconResource = getResourcePBXStateSvg(contactInfo);

        return iconResource;
    }

    /**
     * States 3 and 5–8 all show busy, 4 maps to its own icon, and any unlisted state keeps
     * offline.
     */
    public int getITResourceMenuStateIcon(int state) {
        int iconResource = ClientSingleton.IS_DARK_THEME ? R.raw.it_status_offline_night : R.raw.it_status_offline_night;
        switch (state) {
            case 0:
                iconResource = ClientSingleton.IS_DARK_THEME ? R.raw.it_status_offline_night : R.raw.it_status_offline_night;
                break;
            case 1:
                iconResource = ClientSingleton.IS_DARK_THEME ? R.raw.it_status_online_night : R.raw.it_status_online_night;
                break;
            case 2:
                iconResource = ClientSingleton.IS_DARK_THEME ? R.raw.it_status_away_night : R.raw.it_status_away_night;
                break;
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
                iconResource = ClientSingleton.IS_DARK_THEME ? R.raw.it_status_busy_night : R.raw.it_status_busy_night;
                break;
            case 4:
                iconResource = R.raw.eq_online;
                break;
        }
        return iconResource;
    }

    /**
     * Unlike the menu mapping, 5 shows away, 6 and 7 get arrow icons, and unlisted states fall
     * back to away.
     */
    private int getResourcePBXStateSvg(ContactInfo contactInfo) {
        int iconResource = R.raw.it_status_offline_night;
        switch (contactInfo.getState()) {
            case -1:
            case 0:
                iconResource = R.raw.it_status_offline_night;
                break;
            case 1:
                iconResource = R.raw.it_status_online_night;
                break;
            case 2:
            case 5:
                iconResource = R.raw.it_status_away_night;
                break;
            case 3:
            case 8:
                iconResource = R.raw.it_status_busy_night;
                break;
            // State 4 depends on the status as well: status -1 or 4 shows the online variant, and
            // any other status shows offline.
            case 4:
                iconResource = contactInfo.getStatus() == -1 || contactInfo.getStatus() == 4 ?
                        R.raw.ic_eq_online : R.raw.it_status_offline_night;
                break;
            case 6:
                iconResource = R.raw.arrowup_blue;
                break;
            case 7:
                iconResource = R.raw.arrowdown_red;
                break;
            default:
                iconResource = R.raw.it_status_away_night;
                break;
        }
        return iconResource;
    }

    /**
     * Color counterpart of getResourcePBXStateSvg. It differs for 6 and 7, which use the busy
     * color here instead of arrows.
     */
    public int getResourcePBXStateColor(ContactInfo contactInfo) {
        int colorResId = R.color.away_state;
        switch (contactInfo.getState()) {
            case -1:
            case 0:
                colorResId = R.color.offline_state;
                break;
            case 1:
                colorResId = R.color.online_state;
                break;
            case 2:
            case 5:
                colorResId = R.color.away_state;
                break;
            case 3:
            case 6:
            case 7:
            case 8:
                colorResId = R.color.busy_state;
                break;
            case 4:
                colorResId = contactInfo.getStatus() == -1 || contactInfo.getStatus() == 4 ?
                        R.color.eq_online_state : R.color.offline_state;
                break;
            default:
                colorResId = R.color.away_state;
                break;
        }

        // The color is resolved against the singleton's current activity, so theme-dependent color
        // resources follow that activity's theme.
        return ContextCompat.getColor(ClientSingleton.getClassSingleton().getActivity(), colorResId);
    }

    /**
     * Removes a cached avatar without reloading it. Any argument that is not a ContactInfo is cast
     * to SessionInfo, so passing another type throws ClassCastException.
     */
    public void removeAvatar(Object c) throws Exception {
        if (c instanceof ContactInfo) {
            removeAvatarBitmap(((ContactInfo) c).getUserID());
        } else {
            SessionInfo info = (SessionInfo) c;
            if (info.hasAvatar()) {
                removeAvatarBitmap(info.getSessionId());
            } else if (info.getParties().size() == 1) {
                ContactInfo ci = info.getParties().get(0);
                if (ci.hasAvatar()) {
                    removeAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(ci));
                }
            }
        }
    }

    /**
     * Passes -1 as the position.
     */
    public void setSvgToMyView(MyImageView multiImageView, int resourceID) {
        setSvgToMyView(multiImageView, resourceID, -1);
    }

    public void setSvgToMyView(MyImageView currentView, int resourceID, int position) {
        if (currentView != null) {
            currentView.setImageBitmap(resourceID, position);
        }
    }

    /**
     * Returns the parking image rendered by setDefaultImages, or null before that call.
     */
    public Bitmap getDefaultParkingImage() {
        return DEFAULT_PARKING_IMAGE;
    }
}
