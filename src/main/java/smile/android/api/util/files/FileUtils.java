/*
 * Resolves Android content and document Uris to local paths, or copies their bytes into app
 * storage, and classifies files as image, video, audio or GIF by suffix, MIME type or content. It
 * also rotates, moves and deletes stored files. sendFile is the main path: on a pool thread it
 * tries getPath, a direct File or loadFromDrive, rotates JPEG photos through rotatePhoto and
 * passes the result to SendRequest.sendFile. setSaveFileOnExternalStore captures the current
 * FileLocation directories, resets FileLocation's static state, rebuilds the directories, then
 * moves each old directory's files across and empties the old ones. File deletion goes through
 * Gutmann.deleteFile, and most failures are logged and turned into a null or false result rather
 * than thrown.
 */
package smile.android.api.util.files;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import smile.android.api.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientUtils;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.loaders.ContentLoaderQueue;
import smile.android.api.util.secure.securedelete.Gutmann;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class FileUtils {
    /**
     * getOutputMediaFile accepts only these two type codes; any other value makes it return null.
     */
    private static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_IMAGE = 1;
    // IMAGES
    private static String IMAGE_FILE_SUFFIXES[] = { "png","gif","jpg","jpeg","bmp","ico","cur","xbm", "heic" };
    /**
     * Thumbnails carry a double extension, so isThumbnailImage matches a name like
     * "photo.png.jpg". "heic" from the image list has no thumbnail entry here.
     */
    private static String THUMBNAILS_IMAGE_SUFFIXES[] = { "png.jpg","gif.jpg","jpg.jpg","jpeg.jpg","bmp.jpg","ico.jpg","cur.jpg","xbm.jpg" };
    // VIDEO
    private static String VIDEO_FILE_SUFFIXES[] = { "3gp","mp3","mp4","mkv","mov" };

    /**
     * Path segment names that isDocumentUri and getDocumentId compare with the entries of
     * Uri.getPathSegments.
     */
    private static final String PATH_DOCUMENT = "document";
    private static final String PATH_TREE = "tree";
    private static final String PATH_IMAGES = "images";
    public static final String PROVIDER_INTERFACE = "android.content.action.DOCUMENTS_PROVIDER";


    public static String getPath(Context context, Uri uri) {
        // Before KitKat, document Uris are not recognised, so only the plain content and file
        // scheme branches can produce a path.
        final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        String path = null;
        // DocumentProvider
        if (needToCheckUri && isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                // The id has the form volume:relative path. Splitting with a limit of 2 keeps any
                // further colons in the relative part. For "primary:DCIM/a.jpg" the result is the
                // external storage root plus "/DCIM/a.jpg". Any other volume leaves path null.
                final String docId = getDocumentId(uri);
                if(docId != null) {
                    final String[] split = docId.split(":", 2);
                    final String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                }
            // DownloadsProvider
            } else if (isDownloadsDocument(uri)) {
                final String id = getDocumentId(uri);
                if(id != null) {
                    // -1 marks an id that fails Long parsing. Such an id makes the original Uri
                    // itself be queried for its _data column.
                    long numericId =-1;
                    try{
                        numericId = Long.valueOf(id);
                    } catch (Exception e ) {}
                    if (numericId != -1) {
                        final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                        path = getDataColumn(context, contentUri, null, null);
                    } else {
                        path = getDataColumn(context, uri, null, null);
                    }
                }
                // MediaProvider
            } else if (isMediaDocument(uri)) {
                // Media documents carry a type:id pair, which the private overload turns into a
                // MediaStore query.
                path =  getFileNameFromMediaStore(uri);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A content Uri that is not in document form is asked directly for its _data column.
            path = getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }

        // No path found: decode the image and store it as a temporary file
        if(path == null && isImage(uri.getPath()) != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getApplicationContext().getContentResolver(), uri);
                if (bitmap != null) {
                    File tmpFile = FileUtils.getFileFromImage(context, File.createTempFile(String.valueOf(System.currentTimeMillis()), ".jpg", FileLocation.getCacheDirectory()), bitmap);
                    path = tmpFile.getPath();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    public static File loadFromDrive(final Context context, Uri uri) {
        ClientSingleton.toLog("loadFromDrive", "uri="+ uri);
        // The query, since it only applies to a single document, will only return
        // one row. There's no need to filter, sort, or select fields, since we want
        // all fields for one document.
        Cursor returnCursor =
                context.getContentResolver().query(uri, null, null, null, null);
        // Stay null and 0 when the resolver returns no cursor or no row. A null name skips the
        // copy, and the method returns null.
        String sFileName = null;
        long iFileSize = 0;
        if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            ClientSingleton.toLog("loadFromDrive", "returnCursor="+returnCursor);
            // Only the first row is read; a single-document query yields at most one.
            if (returnCursor.moveToFirst()) {
                sFileName = returnCursor.getString(nameIndex);
                iFileSize = returnCursor.getLong(sizeIndex);
            }
            returnCursor.close();
        }
        // Reduces the provider's display name to its last path component. "a/b/c.pdf" becomes
        // "c.pdf", so the copy cannot land outside the storage directory. An empty name, "." or
        // ".." becomes null.
        sFileName = baseFileName(sFileName);
        ClientSingleton.toLog("loadFromDrive", "fileName="+sFileName+" size="+iFileSize);
        try {
            if(sFileName != null) {
                // FileLocation.getStorageDirectory picks the target folder from the file name.
                File file = new File(FileLocation.getStorageDirectory(sFileName), sFileName);
                ClientSingleton.toLog("loadFromDrive", "file=" + file);
                // the app's own uri of this very file (sent on from a chat): a copy onto it would empty it
                if (file.exists() && uri.equals(ClientSingleton.getClassSingleton().getUriFromFile(file))) return file;
                InputStream is = null;
                try {
                    is = context.getContentResolver().openInputStream(uri);
                    ClientSingleton.toLog("loadFromDrive", "input=" + is.available());
                    // The output is opened only after the input stream opened, so an unreadable
                    // Uri never truncates an existing local file.
                    OutputStream os = new FileOutputStream(file);
                    try {
                        // Copies in 4 KB chunks until read returns -1.
                        byte[] buffer = new byte[4 * 1024]; // or other buffer size
                        int read;
                        while ((read = is.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                        }
                        os.flush();
                    } catch (Exception e) {
                        ClientApplication.errorToLog(e);
                        // A failed copy removes the partial file, and null is returned in place of
                        // a truncated file.
                        file.delete();
                        file = null;
                    } finally {
                        try {
                            os.close();
                        } catch (Exception e) {
                            ClientApplication.errorToLog(e);
                        }
                    }
                } catch (Exception e) {
                    // If openInputStream fails, nothing is written and the not-yet-created File is
                    // still returned.
                    e.printStackTrace();
                }
                // This close sits outside the inner try. If it throws, the outer catch logs the
                // error and the method returns null.
                if (is != null)
                    is.close();
                // The file is returned whenever a usable display name was found. A read error
                // during the copy deletes the partial file and gives null instead.
                return file;
            }
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }
        return null;
    }

    /**
     * Example: "../x.txt" gives "x.txt", and "dir/" gives "dir". A null, empty, "." or ".." base
     * gives null.
     */
    private static String baseFileName(String name) {
        if (name == null) return null;
        String base = new File(name).getName();
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) return null;
        return base;
    }

    /**
     * Queries only the _data column and returns the first row's value. A null cursor, no rows, a
     * missing column or any exception yields null, and the cursor is closed on every path.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = { column };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider lacks a _data column; the empty
                // catch turns that into null.
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } catch (Exception e) { }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Two shapes count as document Uris: /document/<id> with exactly two segments, and
     * /tree/<tree>/document/<id> with exactly four.
     */
    public static boolean isDocumentUri(Context context, Uri uri) {
        final List<String> paths = uri.getPathSegments();
        if (paths.size() == 2 && PATH_DOCUMENT.equals(paths.get(0))) {
            return true;
        } else if (paths.size() == 4 && PATH_TREE.equals(paths.get(0))) {
            if (PATH_DOCUMENT.equals(paths.get(2))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the fourth segment for /tree/<tree>/document/<id>. It also returns the fourth
     * segment for any path of four or more segments whose second segment is "images". For
     * /document/<id> it returns the second segment, and null otherwise. Example:
     * /document/image:12 gives "image:12".
     */
    public static String getDocumentId(Uri uri) {
        final List<String> paths = uri.getPathSegments();
        ClientSingleton.toLog("FileUtils", "getDocumentId paths="+paths);
        // The size check guarantees that get(3) exists in both branches below.
        if (paths.size() >= 4) {
            if(PATH_TREE.equals(paths.get(0)) && PATH_DOCUMENT.equals(paths.get(2))) {
                return paths.get(3);
            } else
            if(PATH_IMAGES.equals(paths.get(1))) {
                return paths.get(3);
            }
        } else if (paths.size() == 2 && PATH_DOCUMENT.equals(paths.get(0))) {
            return paths.get(1);
        }
        return null;
    }

    /**
     * The authority checks compare exact strings with the constant as receiver, so a Uri without
     * an authority gives false rather than throwing.
     */
    public static boolean isStorageDocument(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority());
    }

    /** @return Whether the Uri authority is ExternalStorageProvider. */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /** @return Whether the Uri authority is DownloadsProvider. */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /** @return Whether the Uri authority is MediaProvider. */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /** @return Whether the Uri authority is MyMediaProvider. */
    public static boolean isMyMediaDocument(Uri uri) {
        return "smile.m1project.images".equals(uri.getAuthority());
    }

    /**
     * Passes the new media File to ClientSingleton.getUriFromFile for conversion to a shareable
     * Uri.
     */
    public static Uri getOutputMediaFileUri(int type){
        return ClientSingleton.getClassSingleton().getUriFromFile(getOutputMediaFile(type));
    }
    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(final int  type) {
        String appName = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name);
        // Media goes into a subfolder named after the app's app_name string, inside the public
        // Pictures directory.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), appName);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // A folder that can't be created makes the whole call return null.
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Copies the whole source through one transferTo call from position 0. Opening dst with
     * FileOutputStream truncates any existing content, and both channels are closed in finally.
     */
    private static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try
        {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            Log.e("FileUtils", "+inChannel.size()="+inChannel.size() + " outChannel.size()="+outChannel.size());
        }
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Returns the path only when FileLocation.getFile gives an existing file, and null otherwise.
     */
    public static String getCheckFilePath(Context mActivity, String filename) {
        File file = FileLocation.getFile(filename, false);
        if (file != null && file.exists()) {
            return file.toString();
        }
        return null;
    }

    /**
     * Rotates synchronously, then starts a background thread to overwrite the newest MediaStore
     * image with the rotated bytes. The method returns the original tempphoto, not the rotated
     * file, and does not wait for that thread.
     */
    public static File rotateAndSavePhoto(final Context context, File tempphoto) throws Exception {
        // The File returned by rotatePhoto is the one the copy below reads.
        final File rotated = rotatePhoto(tempphoto);
        // Search file
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.MIME_TYPE};
                    // Newest first, so moveToFirst lands on the most recently taken image.
                    final String imageOrderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

                    String filePath = null;
                    // loadInBackground runs the query directly on this worker thread; no loader
                    // manager is involved.
                    CursorLoader cursorLoader = new CursorLoader(ClientSingleton.getClassSingleton().getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);
                    Cursor cursor = cursorLoader.loadInBackground();

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            int dateTakenColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
                            long dateTaken = cursor.getLong(dateTakenColumn);
                            long delta = System.currentTimeMillis() - dateTaken;
                            // Only the newest image, and only if it was taken within the last
                            // 15,000 ms, counts as the camera's own copy. That file is then
                            // overwritten with the rotated photo's bytes. An older newest image leaves
                            // filePath null and nothing is copied.
                            if (delta <= 15_000) {
                                filePath = cursor.getString(dataColumn);
                            }
                        }
                        cursor.close();
                    }
                    if (filePath != null) {
                        File dest = new File(filePath);
                        // The MediaStore row may outlive its file, so a missing target is
                        // recreated before the copy.
                        if (!dest.exists()) {
                            dest.createNewFile();
                        }
                        copyFile(rotated, dest);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return tempphoto;
    }

    /**
     * Deletes nothing: it only returns the absolute path of a recently modified file found in the
     * DCIM bucket folders, or null.
     */
    private static String deleteLastFromDCIM() {
        // return filepath for last image
        try {
            String pathImages;
            String pathBucket;
            File lastimgfile = null;
            File[] buckets;
            pathImages = Environment.getExternalStorageDirectory()
                    + File.separator + "DCIM";
            buckets = new File(pathImages).listFiles();
            for (File bucket : buckets) {
                pathBucket = pathImages + File.separator + bucket.getName();
                File[] filesFolder = new File(pathBucket).listFiles();
                if (filesFolder.length != 0) {
                    // Start with the first file
                    lastimgfile = filesFolder[0];

                    // Find the most recently modified file
                    for (int i = 1; i < filesFolder.length; i++) {
                        if (filesFolder[i].lastModified() >
                                lastimgfile.lastModified()) {
                            lastimgfile = filesFolder[i];
                        }
                    }
                }
            }
            // The file counts only if it was modified less than 60,000 ms ago. Example: modified
            // 70,000 ms ago gives null.
            if(lastimgfile != null && (System.currentTimeMillis()-lastimgfile.lastModified() < 60_000)) {
                return lastimgfile.getAbsolutePath();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A media rescan is triggered only when deleteFile reports success.
     */
    public void deleteImage(String filepath) {
        // First delete file
        File file = new File(filepath);
        if (file.exists()) {
            if (deleteFile(file)) {
                callBroadCast();
            }
        }
    }

    public void callBroadCast() {
        // API 14 and above scan the external storage root with an empty completion listener. Older
        // releases broadcast ACTION_MEDIA_MOUNTED for the same root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(ClientSingleton.getClassSingleton().getApplicationContext(), new String[]{Environment
                    .getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                 public void onScanCompleted(String path, Uri uri) {

                }
            });
        } else {
            ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }


    public static File getFileFromImage(Context context, String filepath, Bitmap bitmap) throws Exception {
        // Resolves the path through FileLocation.getFile with true as its flag, then writes
        // through the File overload.
        return getFileFromImage(context, FileLocation.getFile(filepath, true), bitmap);
    }

    public static File getFileFromImage(Context context, File file, Bitmap bitmap) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 has no effect. The whole encoded image is
        // held in memory before one write.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bytes);
        byte[] bitmapdata = bytes.toByteArray();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(bitmapdata);
        fos.flush();
        fos.close();
        return file;
    }

    public static File getFileFromByteArray(Context context, byte[] bytes, String fileName) {

        File file = null;
        try {
            file = FileLocation.getFile(fileName, false);
            if(file == null || !file.exists())
                file.createNewFile();
            // The file is registered for deletion when the VM exits; it is not deleted right away.
            file.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
            fos.close();
        }catch (Exception e){
            ClientApplication.errorToLog(e);
            // Any failure to resolve, create or write the file returns null.
            file = null;
        }
        return file;
    }

    public static File getWavFileFromAssets(String fileName) {
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        File file = null;
        if(fileName != null) {
            try {
                InputStream is = context.getAssets().open(fileName);
                ClientSingleton.toLog("ClientUtils", "RingIn fileName="+fileName);
                // Keeps only the part after the last "/", so "sounds/ring.wav" is stored as
                // "ring.wav" in the audio store directory.
                String filename = fileName.substring(fileName.lastIndexOf("/")+1);
                ClientSingleton.toLog("ClientUtils", "RingIn filename="+filename);
                file = new File(FileLocation.getAudioStoreDirectory(), filename);
                ClientSingleton.toLog("ClientUtils", "RingIn file="+file);
                file.deleteOnExit();
                OutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[4 * 1024]; // or other buffer size
                        int read;
                        while ((read = is.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                        }
                        os.flush();
                    } catch (Exception e) {
                        // A failed copy is only logged, and the possibly partial file is still
                        // returned. Only a failure to open the asset or an outer exception gives
                        // null.
                        ClientApplication.errorToLog(e);
                    } finally {
                        try {
                            os.close();
                        } catch (Exception e) {
                            ClientApplication.errorToLog(e);
                        }
                    }
                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                }
                if (is != null)
                    is.close();

            } catch (Exception e) {
                ClientApplication.errorToLog(e);
                file = null;
            }
        }
        return file;
    }

    /**
     * Builds a Uri from the stored file path through getUriFromFile and resolves it with the
     * private overload. Both overloads are static synchronized, so they share the class lock.
     */
    public static synchronized String getFileNameFromMediaStore(FileInfo fileInfo) {
        return getFileNameFromMediaStore(ClientSingleton.getClassSingleton().
                getUriFromFile(new File(fileInfo.getFilePath())));
    }

    private static synchronized String getFileNameFromMediaStore(Uri uri) {
        String filePath = null;
        String docId = getDocumentId(uri);
        ClientSingleton.toLog("FileUtils", "getFileNameFromMediaStore uri="+uri+" docId="+docId);
        if(docId != null) {
            // "image:12" splits into type "image" and id "12", and the id becomes the _id
            // selection argument.
            final String[] split = docId.split(":");
            final String type = split[0];

            Uri contentUri = null;
            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                // Any type other than image, video or audio is looked up in the Downloads
                // collection.
                contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            }

            final String selection = "_id=?";
            final String[] selectionArgs = new String[]{
                    split[1]
            };

            filePath = getDataColumn(ClientSingleton.getClassSingleton().getApplicationContext(), contentUri, selection, selectionArgs);
        }
        return filePath;
    }


    /**
     * The target sits under the "user.home" system property. An existing file there is returned
     * without copying again.
     */
    public static File getFileFromRaw(Context context, String fileName, int resId) {
        File wavFile = null;
        String userHome = System.getProperty("user.home");
        wavFile = new File(userHome +File.separator + fileName);
        if(wavFile.exists()) return wavFile;
        try {
            InputStream resource =context.getResources().openRawResource(resId);
            FileOutputStream out = new FileOutputStream(wavFile);
            final byte[] buffer = new byte[1024];
            int size;
            // Copies in 1 KB chunks; the loop stops when read returns 0 or -1.
            while ((size = resource.read(buffer)) > 0 ) {
                out.write(buffer, 0, size );
            }
            out.close();
            resource.close();
        }
        catch (IOException e) { }
        return wavFile;
    }

    /**
     * Returns the matching suffix (lowercase, no dot) or null, so callers can use it both as a
     * test and as the extension. Example: "A.JPG" gives "jpg", and "a.tiff" gives null.
     */
    public static String isImage(String url) {
        for(int i=0;i<IMAGE_FILE_SUFFIXES.length;i++)
            if(url.toLowerCase().endsWith("."+IMAGE_FILE_SUFFIXES[i]))
                return IMAGE_FILE_SUFFIXES[i];
        return null;
    }

    /**
     * Matches only the double "image suffix plus .jpg" endings, compared case-insensitively.
     */
    public static boolean isThumbnailImage(String filepath) {
        for(int i=0;i<THUMBNAILS_IMAGE_SUFFIXES.length;i++)
            if(filepath.toLowerCase().endsWith("."+THUMBNAILS_IMAGE_SUFFIXES[i]))
                return true;
        return false;
    }

    public static boolean isAudio(String url) {
        // Without a dot, lastIndexOf gives -1 and the whole string is used as the extension. The
        // result counts as audio when MimeTypeUtil's type contains "audio".
        final int i = url.lastIndexOf(".");
        String type = MimeTypeUtil.getType(url.substring(i+1));
        return type != null && type.indexOf("audio") != -1;
    }

    /**
     * Checks the name only; the File overload below inspects content.
     */
    public static boolean isGif(String url) {
        return url.toLowerCase().endsWith(".gif");
    }

    /**
     * Reads the whole file into memory and sniffs its leading bytes.
     * URLConnection.guessContentTypeFromStream needs a stream with mark support, which the
     * BufferedInputStream wrapper provides. An IOException gives false.
     */
    public static boolean isGif(File file) {
        try {
            FileInputStream is = new FileInputStream(file);
            ByteArrayOutputStream byteResult = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                byteResult.write(buffer, 0, len);
            }
            is.close();
            byte[] bytes = byteResult.toByteArray();
            InputStream inputStream = new BufferedInputStream(new ByteArrayInputStream(bytes));
            String type = URLConnection.guessContentTypeFromStream(inputStream);
            inputStream.close();
            return "image/gif".equals(type);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return false;
    }

    public static boolean isVideo(String url) {
        // Lowercases first, so "CLIP.MP4" and "clip.mp4" give the same extension lookup.
        String lowerCaseUrl = url.toLowerCase();
        final int i = lowerCaseUrl.lastIndexOf(".");
        String type = MimeTypeUtil.getType(lowerCaseUrl.substring(i+1));
        return type != null && type.contains("video");
    }

    private String getMimeType(Uri uri) {
        String mimeType = null;
        // Content Uris ask the resolver for their type; any other scheme falls back to the
        // extension in the Uri string.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = ClientSingleton.getClassSingleton().getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    public static void clearStoreDirectories() {
        // Runs on the shared thread pool, so callers return before the deletion finishes.
        ThreadPoolManager.getInstance().execute(() -> {

        String appName = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name);
        File storeDir = new File(Environment.getExternalStorageDirectory(), appName);
        if(storeDir.exists()) {
            try {
                // The app-named folder under the external storage root is emptied before
                // createDirs rebuilds the directory layout.
                trimGutDirectory(storeDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileLocation.createDirs();
        // Every file-type message in every session has its ClientSettings entry, keyed by message
        // id, removed.
        for(SessionInfo session : ClientSingleton.getClassSingleton().getClientConnector().getSessions()) {
            for(MessageInfo messageInfo : session.getMessages()) {
                if(messageInfo.getType() == MessageInfo.MESSAGE_TYPE_FILE) {
                    ClientSettings.removeParameter(messageInfo.getId());
                }
            }
        }
        });
    }

    public static boolean isSaveFileOnExternalStore(boolean defaulValue) {
        try {
            // True only when the static SHARE_TO_EXTERNAL_STORE flag is set and
            // WRITE_EXTERNAL_STORAGE is granted. Any exception gives false.
            if (ClientApplication.SHARE_TO_EXTERNAL_STORE &&
                    ContextCompat.checkSelfPermission(ClientSingleton.getClassSingleton().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setSaveFileOnExternalStore(boolean onExternal, String authority) {
        ClientSingleton.toLog("FileUtils", "setSaveFileOnExternalStore mode="+onExternal);
        new Thread(() -> {
                        // The old directories must be read before storageDirectory is reset,
                        // because afterwards the same getters return the new locations.
                        File oldProfileImagesFileDirectory = FileLocation.getProfileImagesStoreDirectory();
                        File oldImagesFileDirectory = FileLocation.getImagesStoreDirectory();
                        File oldAudioFileDirectory = FileLocation.getAudioStoreDirectory();
                        File oldVideoFileDirectory = FileLocation.getVideoStoreDirectory();
                        File oldDocumentsFileDirectory = FileLocation.getDocumentsStoreDirectory();
                        FileLocation.storageDirectory = null;

                        // A stored keySaveOnExternal property takes precedence over the static
                        // flag and is cast to boolean.
                        boolean shareFiles = ClientSingleton.getClassSingleton().getClientConnector().getProperty("keySaveOnExternal") != null ?
                                (boolean) ClientSingleton.getClassSingleton().getClientConnector().getProperty("keySaveOnExternal") : ClientApplication.SHARE_TO_EXTERNAL_STORE;
                        // If external saving is already on, external is requested again and
                        // checkDirectories passes, nothing is changed or moved.
                        if (shareFiles && onExternal &&
                                FileLocation.checkDirectories()) {
                            return;
                        }

                        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().setProperty("keySaveOnExternal", onExternal);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ClientApplication.SHARE_TO_EXTERNAL_STORE = onExternal;
                        ClientSingleton.getClassSingleton().refreshDirrectiries();
                        // The cached directories and filesStorageDirectory are cleared so that
                        // createDirs builds the new layout rather than reusing the old one.
                        FileLocation.directories.clear();

                        FileLocation.filesStorageDirectory = null;
                        FileLocation.createDirs();
                        // moveFiles moves the files one after another, so these calls return only
                        // once the copies finish.
                        moveFiles(oldProfileImagesFileDirectory, FileLocation.getProfileImagesStoreDirectory());
                        moveFiles(oldImagesFileDirectory, FileLocation.getImagesStoreDirectory());
                        moveFiles(oldAudioFileDirectory, FileLocation.getAudioStoreDirectory());
                        moveFiles(oldVideoFileDirectory, FileLocation.getVideoStoreDirectory());
                        moveFiles(oldDocumentsFileDirectory, FileLocation.getDocumentsStoreDirectory());

                        // After the moves, the old directories are emptied of whatever is still in
                        // them.
                        trimGutDirectory(oldProfileImagesFileDirectory);
                        trimGutDirectory(oldImagesFileDirectory);
                        trimGutDirectory(oldAudioFileDirectory);
                        trimGutDirectory(oldVideoFileDirectory);
                        trimGutDirectory(oldDocumentsFileDirectory);

                        // When switching to internal storage, the app-named folder on external
                        // storage is emptied as well.
                        if (!ClientApplication.SHARE_TO_EXTERNAL_STORE) {
                            String appName = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name);
                            File storeDir = new File(Environment.getExternalStorageDirectory(), appName);
                            if (storeDir.exists()) {
                                try {
                                    trimGutDirectory(storeDir);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Notifies observers of the documents provider's roots Uri for the
                            // given authority, so pickers see the new storage.
                            Uri rootsUri = DocumentsContract.buildRootsUri(authority);
                            context.getContentResolver().notifyChange(rootsUri, null);
                        }
                        ClientSingleton.getClassSingleton().setCreatedDirs();
                        ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(true);
        }).start();
    }

    private static void moveFiles(File oldFileDirectory, File newFileDirectory ) {
        // Each entry of the old directory is moved on the calling thread to the same name in the
        // new one. count records attempts, not successful moves.
        if(oldFileDirectory != null || newFileDirectory != null) {
            File[] files = oldFileDirectory.listFiles();
            if(files != null && files.length != 0) {
                int count = 0;
                for (int i = 0; i < files.length; i++) {
                    File newFile = new File(newFileDirectory, files[i].getName());
                    move(null, files[i], newFile);
                    count++;
                }
                ClientSingleton.toLog("FileUtils", "move " + count + " files to " + newFileDirectory.toString());
            }
        }
    }

    private static void checkForLoad(SessionInfo session) {
    }

    private static void moveFile(File src, File dst) {
        moveFile(null, src, dst);
    }
    /**
     * Runs move on a new thread and returns at once; callers get no completion signal, and fi is
     * updated from that thread.
     */
    private static void moveFile(FileInfo fi, File src, File dst) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                move(fi, src, dst);
            }
        }).start();
    }

    /**
     * Copies only when dst does not exist yet, so an existing dst keeps its contents. Whenever dst
     * exists afterwards, providers are notified, src is deleted and fi is pointed at the new path
     * with its type unchanged. If dst is still missing, src is left in place.
     */
    private static void move(FileInfo fi, File src, File dst) {
        ClientSingleton.toLog("FileLocation", "moveFile dst=" + dst);
        ClientSingleton.toLog("FileLocation", "moveFile src=" + src);
        if (dst == null) {
            try {
                dst.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dst != null && src != null) {
            ClientSingleton.toLog("FileLocation", "moveFile dst.exists()=" + dst.exists());
            if (!dst.exists()) {
                try {
                    copyFile(src, dst);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (dst != null && dst.exists()) {
            ClientSingleton.toLog("FileLocation", "moveFile dst.exists()=" + dst.exists() + " " + dst.length());
            ContentLoaderQueue.providerNotification(dst);
            Gutmann.deleteFile(src);
            if(fi != null) {
                fi.setContent(dst.getAbsolutePath(), fi.getType());
            }
        }
    }

    /**
     * Runs move on a one-task executor and blocks in future.get until it finishes. Calling
     * shutdown after submit lets the thread end after the task. A runtime exception from the task
     * comes back as an ExecutionException.
     */
    public static void moveTmpFile(File src, File dst) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> future = executor.submit(() -> {
                move(null, src, dst);
        });
        executor.shutdown();
        future.get();
        Log.e("FileUtils", "moveTmpFile done");
    }

    /**
     * Runs trimGutDirectory on the thread pool and returns before the deletion finishes.
     */
    public static void trimCache(File directory) {
        ThreadPoolManager.getInstance().execute(() -> {
            trimGutDirectory(directory);
        });
    }

    /**
     * Runs on the thread pool. Uris beginning with a particular photos content prefix are copied
     * from the resolver stream into a temp file. Other Uris try getPath, then the Uri string as a
     * path, then loadFromDrive.
     */
    public static void sendFile(Uri filePath, SessionInfo session) {
        ThreadPoolManager.getInstance().execute(() -> {
            File selectedFile = null;
            try {
                if(filePath.toString().startsWith("content://com.google.android.apps.photos.content")) {
                    try {
                        InputStream is = ClientSingleton.getClassSingleton().getContentResolver().openInputStream(filePath);
                        selectedFile = FileUtils.getFileFromInputStream(is);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Computed on every release, but from Q onward it is only logged, because
                    // loadFromDrive is used unconditionally there.
                    final String path = getPath(ClientSingleton.getClassSingleton().getApplicationContext(), filePath);
                    ClientSingleton.toLog("FileUtils", "sendFile path=" + path);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        File fromLoad = loadFromDrive(ClientSingleton.getClassSingleton().getApplicationContext(), filePath);
                        selectedFile = fromLoad;
                    } else {
                        if (path != null) {
                            File file = new File(path);
                            ClientSingleton.toLog("FileUtils", "sendFile file=" + file + " file.exists=" + file.exists());
                            if (file.exists()) {
                                selectedFile = file;
                            }
                        }
                        if (selectedFile == null) {
                            ClientSingleton.toLog("FileUtils", "sendFile uri=" + filePath);
                            // Treats the Uri's string form as a file path, which matches only when
                            // the Uri string is itself a path.
                            File file = new File(filePath.toString());
                            ClientSingleton.toLog("FileUtils", "sendFile file=" + file + " file.exists=" + file.exists());
                            if (file.exists()) {
                                selectedFile = file;
                            }
                        }
                        if (selectedFile == null) {
                            File fromLoad = loadFromDrive(ClientSingleton.getClassSingleton().getApplicationContext(), filePath);
                            selectedFile = fromLoad;
                        }
                    }
                }
            } catch (Exception e) {
                ClientApplication.errorToLog(e);
            }

            ClientSingleton.toLog("FileUtils", "sendFile file=" + selectedFile);
            // Nothing is sent unless a file was obtained and exists.
            if (selectedFile != null && selectedFile.exists()) {
                File file = selectedFile;
                // Images and videos first go to ClientUtils.sentImage with the original Uri
                // string. A failure there is logged, and the file is still sent.
                if (FileUtils.isImage(selectedFile.getAbsolutePath()) != null || isVideo(selectedFile.getAbsolutePath())) {
                    try {
                        ClientUtils.sentImage(file, filePath.toString());
                    } catch (Exception e) {
                        ClientApplication.errorToLog(e);
                    }
                    try {
                        // Only images are rotated. file becomes the rotated copy when EXIF reports
                        // a rotation, and the original otherwise.
                        if (FileUtils.isImage(selectedFile.getAbsolutePath()) != null) {
                            file = FileUtils.rotatePhoto(selectedFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SendRequest.sendFile(ClientSingleton.getClassSingleton().getApplicationContext(), file, session, false);
            }
        });
    }
    public static File rotatePhoto(File tempphoto) throws Exception {
        ExifInterface exif = null;
        int rotate = 0;
        String imagePath = tempphoto.getPath();
        // Only paths ending in "JPG", in any case, are read for EXIF, so ".jpeg" and ".png" files
        // keep a rotation of 0.
        if(imagePath.toUpperCase().endsWith("JPG")) {
            exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotations are handled. Flipped or transposed orientations, like
            // ORIENTATION_NORMAL, leave rotate at 0 and return the original.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        }
        ClientSingleton.toLog("IMAGE", "rotateAndSaveImage tempphoto="+tempphoto+ " rotate="+rotate);

        if(rotate != 0) {
            File imagesDir = FileLocation.getImagesStoreDirectory();
            File f = new File(imagesDir, tempphoto.getName());
            // The rotated copy goes into the images store under the source's name. If that file
            // can't be created, the original is returned.
            if (!f.exists() && !f.createNewFile()) {
                return tempphoto;
            }
            // decodeFile reads the source fully before the FileOutputStream truncates f, so this
            // still works when f is the source file itself.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
            try {
                FileOutputStream fos = null;
                fos = new FileOutputStream(f);
                // Bitmap.compress writes no EXIF data, so the output has no orientation tag and
                // won't be rotated again on a later call.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return f;
        }
        return tempphoto;
    }

    public static File getFileFromInputStream(InputStream is) {
        File f = null;
        try {
            // create a temporary file
            f = File.createTempFile("tmpfile", ".jpg", FileLocation.getStorageDirectory("tmp.jpg"));
            if(!f.exists() && !f.createNewFile()) {
                return null;
            }
            OutputStream os = null;
            try {
                os = new FileOutputStream(f);
                try {
                    byte[] buffer = new byte[4 * 1024]; // or other buffer size
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                    // Copy errors are logged, and the possibly partial file is still returned. A
                    // failure in createTempFile returns null.
                    os.flush();
                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                } finally {
                    try {
                        os.close();
                    } catch (Exception e) {
                        ClientApplication.errorToLog(e);
                    }
                }
            } catch (Exception e) {
                ClientApplication.errorToLog(e);
            }
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {}
        }catch (Exception ex){}
        return f;
    }

    public static void openFile(Context context, File file) throws IOException
    {
        ClientSingleton.toLog("CHAT", "openFile "+file.getAbsolutePath());
        String path = file.getAbsolutePath();
        // When the URL helper finds no extension, the text after the last dot is used, and "txt"
        // is used when there is no dot.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        if(ext == null || ext.length() == 0) {
            int i = path.lastIndexOf(".");
            if (i == -1) ext = "txt";
            else
                ext = path.substring(i + 1);
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        ClientSingleton.toLog("CHAT", "ext "+ext+ " type "+type);
        String strExtensionName="";
        if(type==null)
            strExtensionName= "*/*";
        else if(ext.equals("pdf"))
            strExtensionName=type.substring(0,type.indexOf("/"))+"/pdf";
        else
            strExtensionName=type.substring(0,type.indexOf("/"))+"/*";

        ClientSingleton.toLog("CHAT", "ext "+ext+ " type "+strExtensionName + " file="+file + " file.exists() = "+file.exists());
        ClientSingleton.toLog("CHAT", "Uri.fromFile(file) "+ClientSingleton.getClassSingleton().getUriFromFile(file));
        ClientSingleton.toLog("CHAT", "getTotalSpace "+file.getTotalSpace());

        Intent promptOpen =(new  Intent(Intent.ACTION_VIEW)).setDataAndType(ClientSingleton.getClassSingleton().getUriFromFile(file),
                strExtensionName);
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the Uri from getUriFromFile.
        // NO_HISTORY keeps the viewer off the back stack.
        promptOpen.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION );
        Intent promptOpenIntent = Intent.createChooser(promptOpen, "Open File");
        try
        {
            // Goes through a chooser titled "Open File"; if no app can handle the Intent, the
            // exception is only printed.
            context.startActivity(promptOpenIntent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static byte[] loadFileToArray(File file) {
        // The array is sized from file.length() cast to int and filled by one read call. On an
        // open or read error, the zero-filled array is still returned.
        byte[] bytearray = new byte[(int)file.length()];
        try  {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(bytearray, 0, bytearray.length);
            bis.close();
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytearray;
    }

    public static void trimGutDirectory(File dir ) {
        ClientSingleton.toLog("FileUtils", "DeleteGut trimDirectory dir = " + dir);
        deleteGutDir(dir);
    }
    /**
     * Recursively empties directories: files are deleted and subdirectories are emptied, but no
     * directory itself is removed. The result reflects only the last child handled. A null or
     * non-directory argument goes straight to deleteFile.
     */
    private static boolean deleteGutDir(File file ) {
        boolean res = false;
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                File child = new File(file, children[i]);
                if(child.isDirectory()) {
                    res = deleteGutDir(child);
                    ClientSingleton.toLog("FileUtils", "DeleteGut deleteDirectory file.isDirectory()="+child.isDirectory()+" file = "+child+" deleted "+res);
                } else {
                    res = deleteFile(child);
                    ClientSingleton.toLog("FileUtils", "DeleteGut delete file.isDirectory()="+child.isDirectory()+" file = "+child+" deleted "+res);
                }
            }
        } else {
            res = deleteFile(file);
            ClientSingleton.toLog("FileUtils", "DeleteGut delete file.isDirectory()=" + file.isDirectory() + " file = " + file + " deleted " + res);
        }
        return res;
    }

    /**
     * Every deletion in this class comes through here, and the result is whatever
     * Gutmann.deleteFile reports.
     */
    public static boolean deleteFile(File file) {
        return Gutmann.deleteFile(file);
    }
}
