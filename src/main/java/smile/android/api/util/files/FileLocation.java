/*
 * Works out where the app keeps received files, images, audio, video, documents, profile images,
 * cache and temp data on Android, and maps a file name or FileInfo to a physical File. Each
 * directory getter works out its location once and stores it, either in the shared directories
 * table or in the storageDirectory or filesStorageDirectory field. Later calls return that same
 * File even if the storage state has changed since. getFile picks a base folder from the file
 * type, joins the name to it, and rejects any path whose canonical form falls outside that folder.
 * checkDirectories only tests that the folders exist, in a fixed order, while createDirs makes the
 * missing ones.
 */
package smile.android.api.util.files;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.secure.securedelete.Gutmann;
import smile.cti.client.FileInfo;

/**
 * All members except removeExternalStorage are static, so every caller shares the same cached
 * locations for the life of the process.
 */
public class FileLocation
{
    /**
     * Cached result of getFilesStorageDirectory; it stays null until the first call, and once it
     * is non-null it is returned without checking storage again.
     */
    public static File filesStorageDirectory;


    /**
     * Holds one cached folder per key: the literal "Profile Images", or the app name plus "
     * Images", " Audio", " Video" or " Documents". A getter fills its entry before the folder
     * exists on disk.
     */
    public static Hashtable<String, File> directories = new Hashtable<>(5);
    /**
     * Cached base folder for getStorageDirectory(Context); once set, the context argument and the
     * external storage state are no longer consulted.
     */
    public static File storageDirectory = null;


    /**
     * returns the physical file object, returns null if the file does not exist.
     */
    public static File getFile(FileInfo fi)
    {
        // Uses allowNull false and turns any exception into a printed stack trace and a null
        // result, so a caller cannot tell a missing file from a failed lookup.
        try
        {
            return getFile(fi, false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * returns the physical file object, if allowNull is false, it returns null if the file does not exists.
     * if allowNull is true it returns a physical file with the last know location for the above file,
     * the file may not exists at all.
     * @param allowNull return the expected location even if the file does not exist
     * @throws Exception
     */
    public static File getFile(FileInfo fi, boolean allowNull) throws Exception
    {
        // let's first see if the proposed location is valid:
        File locationFile = ClientSingleton.getClassSingleton().getClientConnector().getFile(fi);
        // The connector's proposed location wins only if it already exists on disk; otherwise the
        // FileInfo's content string is used as the file name for a type-based lookup.
        if(locationFile != null && locationFile.exists())
        {
            return locationFile;
        }
        return getFile(fi.getContent(), allowNull);
    }


    /**
     * Returns the location for this file name, chosen by its type; returns null if the file
     * does not exist and allowNull is false.
     */
    public static File getFile(String fileName, boolean allowNull)
    {
        // fileName must be non-null. The checks run in order: a case-insensitive ".wav" suffix
        // first, then image, audio, video, and finally the general files folder. So "Call.WAV"
        // goes to the audio folder whatever the FileUtils checks would say.
        File baseDir;
        if(fileName.toLowerCase().endsWith(".wav"))
        {
            baseDir = FileLocation.getAudioStoreDirectory();
        }
        else if(FileUtils.isImage(fileName)!= null)
        {
            baseDir = FileLocation.getImagesStoreDirectory();
        }
        else if(FileUtils.isAudio(fileName))
        {
            baseDir = FileLocation.getAudioStoreDirectory();
        }
        else if(FileUtils.isVideo(fileName))
        {
            baseDir = FileLocation.getVideoStoreDirectory();
        }
        else
        {
            baseDir = FileLocation.getFilesStorageDirectory();
        }
        // If baseDir is null, this File is relative to the working directory, and
        // isInsideDirectory then compares it against "." instead.
        File target = new File(baseDir, fileName);
        // Names that climb out of the folder are refused. For example, "../x.txt" under
        // /data/files canonicalizes to /data/x.txt, which lacks the "/data/files/" prefix, so the
        // result is null.
        if(!isInsideDirectory(baseDir, target))
        {
            return null;
        }
        // target is never null after the constructor, so only exists() or allowNull decides. With
        // allowNull true, the caller gets the expected path even if nothing is there yet.
        if(target!= null && (target.exists()|| allowNull))
        {
            return target;
        }
        else
        {
            return null;
        }
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The separator is added to
     * the base so that /data/files2/a is not taken as inside /data/files. A target equal to the
     * base itself, for example fileName ".", also gives false. An IOException is treated as
     * "outside".
     */
    private static boolean isInsideDirectory(File baseDir, File target)
    {
        try
        {
            String basePath = (baseDir != null ? baseDir : new File(".")).getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        }
        catch(IOException e)
        {
            return false;
        }
    }



    /**
     * the directory where user profile images are stored
     */
    public static File getProfileImagesStoreDirectory(Context context)
    {
        // The cache key has no app-name prefix, unlike the other media folders.
        if (directories.containsKey("Profile Images")) {
            return directories.get("Profile Images");
        }

        File storeDir;

        // The context parameter is used only below Android Q; from Q on, the singleton's
        // application context supplies an app-specific external Pictures folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // getExternalFilesDir can return null when shared storage is unavailable; new
            // File(null, name) then yields a bare relative path that is still cached.
            storeDir = ClientSingleton.getClassSingleton().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            storeDir = FileLocation.getStorageDirectory(context);
        }

        File mFolder = new File(storeDir , "Profile Images");
        // Only the path is cached here; nothing is created, so createDirs must run before the
        // folder can be written to.
        directories.put("Profile Images", mFolder);

        return mFolder;
    }



    /**
     * The directory where video files are saved
     * @return File
     */
    public static File getVideoStoreDirectory()
    {
        // The app_name string resource is part of both the cache key and the folder name, so this
        // getter and createDirs must build the key the same way.
        String APP_NAME = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name);

        if(directories.containsKey(APP_NAME + " Video"))
        {
            return directories.get(APP_NAME + " Video");
        }
        File storeDir;

        // From Q on, video lives in the app-specific external Movies folder; below Q it is nested
        // under the base storage folder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            storeDir = ClientSingleton.getClassSingleton().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        }
        else
        {
            storeDir = FileLocation.getStorageDirectory();
        }

        File mFolder = new File(storeDir, APP_NAME + " Video");
        directories.put(APP_NAME + " Video", mFolder);

        return mFolder;
    }



    /**
     * The directory where audio files are saved
     * @return File
     */
    public static File getAudioStoreDirectory()
    {
        // Same caching pattern as the video folder, keyed by the app name plus " Audio".
        String APP_NAME = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name);

        if(directories.containsKey(APP_NAME + " Audio"))
        {
            return directories.get(APP_NAME + " Audio");
        }
        File storeDir;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // From Q on, the app-specific external Music folder is the parent; below Q it is the
            // base storage folder.
            storeDir = ClientSingleton.getClassSingleton().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        }
        else
        {
            storeDir = FileLocation.getStorageDirectory();
        }
        File mFolder = new File(storeDir, APP_NAME + " Audio");
        directories.put(APP_NAME + " Audio", mFolder);

        return mFolder;
    }



    /**
     * the directory where images are stored
     * @return File
     */
    public static File getImagesStoreDirectory()
    {
        // Same caching pattern, keyed by the app name plus " Images".
        String APP_NAME = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name);

        if(directories.containsKey(APP_NAME + " Images"))
        {
            return directories.get(APP_NAME + " Images");
        }
        File storeDir;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // On Q and later this shares the Pictures parent with the profile images folder, as a
            // sibling subfolder.
            storeDir = ClientSingleton.getClassSingleton().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        else
        {
            storeDir = FileLocation.getStorageDirectory();
        }
        File mFolder = new File(storeDir, APP_NAME + " Images");
        directories.put(APP_NAME+" Images", mFolder);

        return mFolder;
    }

    /**
     * The directory where documents are saved
     * @return File
     */
    public static File getDocumentsStoreDirectory()
    {
        // Same caching pattern, keyed by the app name plus " Documents".
        String APP_NAME = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name);

        if(directories.containsKey(APP_NAME + " Documents"))
        {
            return directories.get(APP_NAME + " Documents");
        }
        File storeDir;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // On Q and later this folder's parent is the same external Documents folder that
            // getFilesStorageDirectory returns, so documents sit in a subfolder of the
            // received-files folder.
            storeDir = ClientSingleton.getClassSingleton().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }
        else
        {
            storeDir = FileLocation.getStorageDirectory();
        }
        File mFolder = new File(storeDir , APP_NAME + " Documents");
        directories.put(APP_NAME + " Documents", mFolder);

        return mFolder;
    }



    /**
     * Controleren of alle directories voor de media opslag bestaan
     * @return boolean
     */
    public static boolean checkDirectories()
    {
        // The directories are checked in order: storage, profile images, images, audio, video,
        // documents, files. The first missing one returns false and nothing is created here;
        // createDirs does that.
        File mFolder = FileLocation.getStorageDirectory();
        ClientApplication.addToLogBuffer(" checkDirectories", "mFolder="+mFolder+" exists(): "+ mFolder.exists());
        // Even on Q and later, where the media folders no longer live under it, the base storage
        // folder must exist for the check to pass.
        if (!mFolder.exists())
        {
            return false;
        }

        // Profile Images Store Directory
        mFolder = FileLocation.getProfileImagesStoreDirectory();
        ClientApplication.addToLogBuffer(" checkDirectories", "mFolder="+mFolder+" exists(): "+ mFolder.exists());
        if (!mFolder.exists())
        {
            return false;
        }

        mFolder = FileLocation.getImagesStoreDirectory();
        ClientApplication.addToLogBuffer(" checkDirectories", "mFolder="+mFolder+" exists(): "+ mFolder.exists());
        if (!mFolder.exists())
        {
            return false;
        }

        // Audio Store Directory
        mFolder = FileLocation.getAudioStoreDirectory();
        ClientApplication.addToLogBuffer(" checkDirectories", "mFolder="+mFolder+" exists(): "+ mFolder.exists());
        if(!mFolder.exists())
        {
            return false;
        }

        // Video Store Directory
        mFolder = FileLocation.getVideoStoreDirectory();
        ClientApplication.addToLogBuffer(" checkDirectories", "mFolder="+ mFolder+" exists(): "+ mFolder.exists());
        if(!mFolder.exists())
        {
            return false;
        }

        // Documents Store Directory
        mFolder = FileLocation.getDocumentsStoreDirectory();
        ClientApplication.addToLogBuffer(" checkDirectories", "mFolder="+ mFolder+" exists(): "+ mFolder.exists());
        if(!mFolder.exists())
        {
            return false;
        }

        // Files Storage Directory
        mFolder = FileLocation.getFilesStorageDirectory();
        ClientApplication.addToLogBuffer(" checkDirectories", "mFolder="+ mFolder+" exists(): "+ mFolder.exists());

        // The received-files folder is the last check, so its existence decides the result once
        // every earlier folder is present.
        return mFolder.exists();
    }



    /**
     * Aanmaken van alle directories voor alle media opslag
     * @return boolean
     */
    public static boolean createDirs()
    {
        // Needed only to rebuild the cache keys after mkdirs; the getters below have already
        // stored the same File objects under these keys.
        String APP_NAME = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name);

        File mFolder;
        boolean result;

        // storage dir
        mFolder = FileLocation.getStorageDirectory();
        ClientSingleton.toLog(" FileUtils", "mFolder="+mFolder+" exists(): "+ mFolder.exists());
        // The base folder is created first because, below Q, every media folder is nested inside
        // it.
        if (!mFolder.exists())
        {
            // The mkdirs result is only logged and the method returns true regardless, so
            // checkDirectories is the way to confirm the folders were actually made.
            result = mFolder.mkdirs();
            ClientSingleton.toLog(" FileUtils", "mFolder.mkdirs(): "+ result);
        }


        // Profileimages  Store Directory
        mFolder = FileLocation.getProfileImagesStoreDirectory();
        ClientSingleton.toLog(" FileUtils", "AvatarStoreDirectory mFolder="+mFolder+" exists(): "+ mFolder.exists());
        if (!mFolder.exists())
        {
            result = mFolder.mkdirs();
            // Re-stores the same File the getter has just cached; the entry changes only if the
            // table was modified in between.
            directories.put("Profile Images",mFolder);
            ClientSingleton.toLog(" FileUtils", "AvatarStoreDirectory.mkdirs(): "+ result + " exists=" + mFolder.exists()+ " canRead=" + mFolder.canRead() + " canWrite=" + mFolder.canWrite());
        }


        // Images Store Directory
        mFolder = FileLocation.getImagesStoreDirectory();
        ClientSingleton.toLog(" FileUtils", "mFolder="+mFolder+" exists(): " + mFolder.exists());
        if (!mFolder.exists())
        {
            result = mFolder.mkdirs();
            directories.put(APP_NAME + " Images",mFolder);
            ClientSingleton.toLog(" FileUtils", "ImagesStoreDirectory.mkdirs(): "+ result + " exists=" + mFolder.exists()+ " canRead=" + mFolder.canRead() + " canWrite=" + mFolder.canWrite());
        }


        // Audio Store Directory
        mFolder = FileLocation.getAudioStoreDirectory();
        ClientSingleton.toLog(" FileUtils", "mFolder="+mFolder+" exists(): "+ mFolder.exists());
        if(!mFolder.exists())
        {
            result = mFolder.mkdirs();
            directories.put(APP_NAME + " Audio",mFolder);
            ClientSingleton.toLog(" FileUtils", "AudioStoreDirectory.mkdirs(): "+ result + " exists=" + mFolder.exists()+ " canRead=" + mFolder.canRead() + " canWrite=" + mFolder.canWrite());
        }


        // Video Store Directory
        mFolder = FileLocation.getVideoStoreDirectory();
        ClientSingleton.toLog(" FileUtils", "mFolder="+mFolder+" exists(): "+ mFolder.exists());
        if(!mFolder.exists())
        {
            result = mFolder.mkdirs();
            directories.put(APP_NAME + " Video",mFolder);
            ClientSingleton.toLog(" FileUtils", "MediaStoreDirectory.mkdirs(): "+ result + " exists=" + mFolder.exists()+ " canRead=" + mFolder.canRead() + " canWrite=" + mFolder.canWrite());
        }


        // Documents Store Directory
        mFolder = FileLocation.getDocumentsStoreDirectory();
        ClientSingleton.toLog(" FileUtils", "mFolder="+mFolder+" exists(): "+ mFolder.exists());
        if(!mFolder.exists())
        {
            result = mFolder.mkdirs();
            directories.put(APP_NAME + " Documents",mFolder);
            ClientSingleton.toLog(" FileUtils", "DocumentsStoreDirectory.mkdirs(): "+ result + " exists=" + mFolder.exists()+ " canRead=" + mFolder.canRead() + " canWrite=" + mFolder.canWrite());
        }


        // Files directory
        mFolder = FileLocation.getFilesStorageDirectory();
        ClientSingleton.toLog(" FileUtils", "getFilesStorageDirectory mFolder="+mFolder+" exists(): "+ mFolder.exists());
        // getFilesStorageDirectory returns its cached field, so the table entry put below is not
        // what later lookups of this folder read.
        if(!mFolder.exists())
        {
            result = mFolder.mkdirs();
            directories.put("getFilesStorageDirectory",mFolder);
            ClientSingleton.toLog(" FileUtils", "getFilesStorageDirectory.mkdirs(): "+ result + " exists=" + mFolder.exists()+ " canRead=" + mFolder.canRead() + " canWrite=" + mFolder.canWrite());
        }
        // Returns true whenever no exception is thrown, even if some mkdirs calls failed.
        return true;
    }




    /**
     * Alle locaties waar een cache directory kan staan.
     * @return File
     */
    public static File getCacheDirectory()
    {
        // The cache folder is not stored, so each call re-reads the storage state and can return a
        // different folder.
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();

        // We can read and write the media
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageWriteable = state.equals( Environment.MEDIA_MOUNTED );
        boolean mExternalStorageAvailable = mExternalStorageWriteable || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);


        File mFolder;
        // The external cache is chosen only when storage is mounted read-write and
        // SHARE_TO_EXTERNAL_STORE is set; a read-only mount falls through to the internal cache.
        if(mExternalStorageAvailable && mExternalStorageWriteable && smile.android.api.mainclasses.ClientApplication.SHARE_TO_EXTERNAL_STORE)
        {
            mFolder = context.getExternalCacheDir();
            // getExternalCacheDir may return null or a non-directory; both cases fall back to the
            // internal cache folder.
            if (mFolder != null && mFolder.isDirectory())
            {
                return mFolder;
            }
            else
            {
                return context.getCacheDir();
            }
        }
        return context.getCacheDir();
    }


    /**
     * opvragen van de temp directory
     * @return File
     */
    public static File getTempDirectory()
    {
        // altijd intern
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        // The temp folder is always a "temp" subfolder of the internal files folder and is created
        // on demand for every call.
        File file = context.getFilesDir();
        File tmpFile = new File(file, "temp");

        boolean exists= tmpFile.exists();
        ClientApplication.addToLogBuffer( "FileLocation", "TempDirectory tmpFile: "+tmpFile+" exists: "+exists);
        if(!exists)
        {
            exists= tmpFile.mkdirs();
        }
        // If mkdirs fails, the internal cache folder is used instead; the log line below then
        // shows exists false next to the cache path.
        if(!exists)
        {
            tmpFile = context.getCacheDir();
        }
        ClientApplication.addToLogBuffer( "FileLocation", "TempDirectory file: "+tmpFile.getAbsolutePath()+" exists: "+exists);

        return tmpFile;
    }


    /**
     * returns the correct Filestorage
     * @param fileName String
     * @return File
     */
    public static File getStorageDirectory(String fileName)
    {
        // Unlike getFile, there is no separate ".wav" check and video is tested before audio, so
        // ".wav" names rely on FileUtils.isAudio alone.
        if(FileUtils.isImage(fileName)!= null)
        {
            return FileLocation.getImagesStoreDirectory();
        }

        else if(FileUtils.isVideo(fileName))
        {
            return FileLocation.getVideoStoreDirectory();
        }

        else if(FileUtils.isAudio(fileName))
        {
            return FileLocation.getAudioStoreDirectory();
        }
        else
        {
            return FileLocation.getFilesStorageDirectory();
        }

    }

    /**
     * The base storage directory of the application
     * @return File
     */
    public static File getStorageDirectory()
    {
        // Delegates using the application context held by the client singleton.
        return FileLocation.getStorageDirectory( ClientSingleton.getClassSingleton().getApplicationContext());
    }

    public static File getProfileImagesStoreDirectory()
    {
        // Delegates using the application context held by the client singleton.
        return getProfileImagesStoreDirectory( ClientSingleton.getClassSingleton().getApplicationContext());
    }

    /**
     * The base storage directory of the application: a folder named after the app on
     * writable external storage when allowed, otherwise the internal files directory.
     * @return File
     */
    public static File getStorageDirectory(Context context)
    {
        // The first successful call fixes the base folder for the rest of the process; later
        // changes in mount state or settings have no effect.
        if (storageDirectory!=null)
        {
            return storageDirectory;
        }

        String APP_NAME = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name);
        // We can read and write the media
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageWriteable = state.equals( Environment.MEDIA_MOUNTED );
        boolean mExternalStorageAvailable = mExternalStorageWriteable || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        // External storage is used only when it is mounted read-write and
        // FileUtils.isSaveFileOnExternalStore accepts the SHARE_TO_EXTERNAL_STORE flag.
        if(mExternalStorageAvailable && mExternalStorageWriteable && FileUtils.isSaveFileOnExternalStore(smile.android.api.mainclasses.ClientApplication.SHARE_TO_EXTERNAL_STORE))
        {
            File mFolder = Environment.getExternalStorageDirectory();
            // If the external root is not a directory, control falls through to the internal files
            // folder below.
            if (mFolder.isDirectory())
            {
                // A folder named after the app under the external root; it is cached here but made
                // only by createDirs.
                storageDirectory = new File(mFolder, APP_NAME);
                return storageDirectory;
            }
        }
        // The external storage is not writable we use the internal if it is possible
        storageDirectory = context.getFilesDir();
        return storageDirectory;
    }


    /**
     *  The directory where the received files are saved
     * @return File
     */
    public static File getFilesStorageDirectory()
    {
        // If getExternalFilesDir returned null on an earlier call, the field is still null and the
        // lookup is retried.
        if(FileLocation.filesStorageDirectory != null)
        {
            return FileLocation.filesStorageDirectory;
        }
        else
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // On Q and later the result can be null if shared storage is unavailable, and in
                // that case null is returned to the caller.
                FileLocation.filesStorageDirectory = ClientSingleton.getClassSingleton().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            }
            else
            {
                Context context = ClientSingleton.getClassSingleton().getApplicationContext();
                // We can read and write the media
                String state = Environment.getExternalStorageState();
                boolean mExternalStorageWriteable = state.equals(Environment.MEDIA_MOUNTED);
                boolean mExternalStorageAvailable = mExternalStorageWriteable || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);

                // Below Q, the app-specific external files root is used only when storage is
                // mounted read-write and SHARE_TO_EXTERNAL_STORE is set; otherwise the internal
                // files folder is used.
                if (mExternalStorageAvailable && mExternalStorageWriteable && ClientApplication.SHARE_TO_EXTERNAL_STORE) {
                    FileLocation.filesStorageDirectory = context.getExternalFilesDir(null);
                } else {
                    FileLocation.filesStorageDirectory = context.getFilesDir();
                }
            }

            return FileLocation.filesStorageDirectory;
        }
    }


    /**
     * Securely deletes the app folder on external storage and recreates the directories.
     */
    public void removeExternalStorage()
    {
        // Unlike the other members, this is an instance method, yet it uses only static state.
        String APP_NAME = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name);

        // The path is rebuilt from the current external root and app name, not taken from the
        // cached storageDirectory, so it matches that cache only if the external branch was chosen
        // there.
        File mFolder = new File(Environment.getExternalStorageDirectory(), APP_NAME);

        // Nothing happens when the folder is absent. Otherwise it is passed to Gutmann.deleteFile,
        // and createDirs then remakes the folders at the cached paths, which the cache still holds
        // unchanged.
        if (mFolder.exists())
        {
            Gutmann.deleteFile(mFolder);
            createDirs();
        }
    }
}
