/*
 * Static helpers for an Android chat client, sharing process-wide Hashtable caches. One group
 * registers received media in the device gallery. It also pairs finished file transfers with
 * content URIs remembered by file name, and keeps per-message link, location and map-image data.
 * Another group resolves file-type icons, MIME types and content URIs, caching them by extension
 * or path. Sent items must be recorded with sentImage before transferComplete for the same file
 * can return a bitmap. ClientSettings values keyed by file id or "keyNotifyRingtone" mark work
 * already done, so gallery saving and ringtone installation are skipped once they succeed.
 */
package smile.android.api.client;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Optional;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationHelper;
import smile.android.api.util.Connectivity;
import smile.android.api.util.SpinnerLocaleObject;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.ScalingUtilities;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.SessionInfo;

public class ClientUtils {
	
	
	/**
	 * The key is the last path segment only, so "/sdcard/a/IMG_1.jpg" and "/other/IMG_1.jpg" share
	 * the key "IMG_1.jpg"; the first URI stored for a name is kept until transferComplete consumes
	 * it.
	 */
	public static void sentImage(File from, String uri){
		int pos = from.getAbsolutePath().lastIndexOf("/") + 1;
		String content = from.getAbsolutePath().substring(pos );
		if(tmpImages.containsKey(content)){
			return;
		}
		tmpImages.put(content, uri);
		ClientSingleton.toLog("ClientUtils","sentImage tmpImages="+tmpImages);
	}
	
	/**
	 * Work is posted to the main looper 500 ms later, so this returns at once. A ClientSettings
	 * value under the file id marks the file as already saved. Videos are added as MediaStore rows
	 * pointing at the existing file, and other files are decoded and inserted as new gallery
	 * images. Any exception is logged, and the image-cache update is then skipped.
	 */
	public static void saveInImageGallery(FileInfo fileInfo){
		Handler mHandler = new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper());
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					ClientSingleton.toLog(this.toString(),"saveInImageGallery ClientSettings.getString(fileInfo.getId()="+ClientSettings.getString(fileInfo.getId()));
					if(ClientSettings.getString(fileInfo.getId()) != null){
						return;
					}				
					String path = null;
					if(FileUtils.isVideo(fileInfo.getContent())){
						// The connector's copy is preferred; FileLocation is only consulted when
						// the connector has none.
						File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
						if(file == null){
							file = FileLocation.getFile(fileInfo);
						}
						if(file == null || !file.exists()){
							return;
						}
						ContentValues values = new ContentValues();
					    values.put(MediaStore.Video.Media.TITLE, fileInfo.getContent());
					    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					    values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
					    Uri videoUri = ClientSingleton.getClassSingleton().getApplicationContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
					    path = videoUri.toString();
					    ClientSettings.setParameter(fileInfo.getId(), path);
					}else{
						ClientSingleton.toLog(this.toString(),"saveInImageGallery fileInfo.isLoaded()="+fileInfo.isLoaded());
						Bitmap bitmap = makeBitmap(fileInfo);
						ClientSingleton.toLog(this.toString(),"saveInImageGallery makeBitmap="+bitmap);
						// When decoding fails, path stays null and no marker is stored, so a later
						// call for the same id tries again.
						if(bitmap != null){
								path = MediaStore.Images.Media.insertImage(ClientSingleton.getClassSingleton().getApplicationContext().getContentResolver(), bitmap, 
										ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name), fileInfo.getContent());
								ClientSettings.setParameter(fileInfo.getId(), path);
						}
					}
					ClientSingleton.toLog(this.toString(),"saveInImageGallery path="+path);	
					ClientSingleton.getClassSingleton().getImageCache().putGalleryImage(fileInfo);
					mHandler.removeCallbacks(this);
				} catch (Exception e) {
					ClientApplication.errorToLog(e);
				}
			}
		}, 500);
	}

	/**
	 * Decodes at ImageCache.maxImageSize on both sides. When decoding fails for a non-video, the
	 * content name is forced to end in ".jpg". Matching is case-sensitive, so "clip" and "A.JPG"
	 * become "clip.jpg" and "A.JPG.jpg". A name already ending in ".jpg" gets a second suffix only
	 * when FileUtils.isImage returns null for the part before it.
	 */
	private static Bitmap makeBitmap (FileInfo fileInfo) throws Exception{
		File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
		Bitmap bm = ClientUtils.setMediaImage(fileInfo.getId(), file, ImageCache.maxImageSize, ImageCache.maxImageSize, 0);
		if(bm == null && !fileInfo.isVideo()){
			String content = fileInfo.getContent();
			int pos = content.lastIndexOf(".jpg");
			if(pos == -1){
				fileInfo.setContent(fileInfo.getContent() + ".jpg", fileInfo.getType());
			}else{
				content = content.substring(0, pos);
				if(FileUtils.isImage(content) == null){
					fileInfo.setContent(fileInfo.getContent() + ".jpg", fileInfo.getType());
				}				
			}
		}
		return bm;
	}
	
	/**
	 * Videos get a MINI_KIND thumbnail fitted into width by height. Other files go through
	 * ScalingUtilities.extractThumbnail. Any non-null result is cached under key. OutOfMemoryError
	 * and other failures, including a null iconFile, are logged and yield null.
	 */
	private static Bitmap setMediaImage(String key, File iconFile, int width, int height, int maxSize){
		Bitmap bitmap= null;
		try{
			  if(FileUtils.isVideo(iconFile.getAbsolutePath())){
					bitmap = ThumbnailUtils.createVideoThumbnail(iconFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
					if (bitmap != null) {
						bitmap = ScalingUtilities.createScaledBitmap(bitmap, width, height, ScalingUtilities.ScalingLogic.FIT);
					}
			  }else{
				  if(FileUtils.isGif(iconFile.getAbsolutePath())){
					  // makeBitmap passes ImageCache.maxImageSize, so this branch is taken for it
					  // only when maxImageSize is at least MAX_WIDTH; then -1 is passed for both
					  // sides instead of the requested size.
					  if(width == Math.max(ImageCache.maxImageSize, ScalingUtilities.MAX_WIDTH)){
						  bitmap = ScalingUtilities.extractThumbnail(iconFile.getAbsolutePath(), -1, -1, false);
					  }else{
						  bitmap = ScalingUtilities.extractThumbnail(iconFile.getAbsolutePath(), width, height, false);
					  }
				  }else{
					  bitmap = ScalingUtilities.extractThumbnail(iconFile.getAbsolutePath(), width, height, false);
				  }
			  }
			  if(bitmap != null){
				  ClientSingleton.getClassSingleton().getImageCache().putBitmap(key, bitmap);
			  }
		} catch(OutOfMemoryError e){ 
			ClientSingleton.toLog("IMAGE", "setMediaImage OutOfMemoryError");
		} catch(Exception e){
			ClientApplication.errorToLog(e);
		}
		return bitmap;
	}
	
	
	/**
	 * Arrays are kept per message id exactly as passed; a later call for the same id replaces the
	 * earlier array, and Hashtable rejects null keys or values with an exception.
	 */
	private static Hashtable<String, Object[]> linkMessages = new Hashtable<String, Object[]>();
	public static void setLinkMessage(String messageid, Object[] objects){
		linkMessages.put(messageid, objects);
	}
	
	public static Object[] getLinkMessage(String messageid){
		return linkMessages.get(messageid);
	}
	
	private static Hashtable<String, String> locationMessages = new Hashtable<String, String>();
	public static void setLocationMessage(String messageid, String url){
		locationMessages.put(messageid, url);
	}
	
	/**
	 * Messages without a stored URL get the localized chat_location text instead of null.
	 */
	public static String getLocationMessage(String messageid){
		int res = R.string.chat_location;
		return locationMessages.get(messageid) != null? locationMessages.get(messageid):
			ClientSingleton.getClassSingleton().getApplicationContext().getString(res);
	}
	
	/**
	 * Bitmaps are keyed by URL and nothing in this class removes them, so each stays referenced
	 * for the life of the process.
	 */
	private static Hashtable<String, Bitmap> locationImage = new Hashtable<String, Bitmap>();
	public static void setLocationImage(String url, Bitmap bitmap){
		locationImage.put(url, bitmap);
	}
	
	public static Bitmap getLocationImage(String url){
		return locationImage.get(url);
	}
	
	/**
	 * Maps a sent file name to the content URI recorded by sentImage; transferComplete removes an
	 * entry when it matches a finished transfer.
	 */
	private static Hashtable<String, String> tmpImages = new Hashtable<String, String>();
	/**
	 * Finds the name to look up first. Without an id, it is the last path segment of the local
	 * file; with an id, it is the content name. Null is returned when that name was never recorded
	 * or no key qualifies. Otherwise the first key that the full file name ends with, ignoring
	 * case, is consumed. For image or video content its URI is stored under the file id and the
	 * cache rebuilds the image from it.
	 */
	public static Bitmap transferComplete(FileInfo fileInfo){
		String content = null;
		if(fileInfo.getId() == null){
			File from = null;
			try {
				from = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
			} catch (Exception e) {
				// A connector failure is only printed, so the FileLocation fallback below still
				// gets its chance.
				e.printStackTrace();
			}
			if(from == null){
				from = FileLocation.getFile(fileInfo);
			}
			if(from == null){
				return null;
			}
			int pos = from.getAbsolutePath().lastIndexOf("/") + 1;
			content = from.getAbsolutePath().substring(pos );		
		}else{
			content = fileInfo.getContent();
		}
		
		ClientSingleton.toLog("ClientUtils","transferComplete content="+content+" tmpImages="+tmpImages);
		if(!tmpImages.containsKey(content)){
			return null;
		}
		Bitmap bitmap = null;
		String allName = fileInfo.getFileName();
		for (Enumeration<String> e = tmpImages.keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			ClientSingleton.toLog("ClientUtils","transferComplete key="+key);
			// For example, a file name "/data/in/IMG_1.JPG" matches the key "img_1.jpg" because
			// both sides are lower-cased before the suffix test.
			if(!allName.toLowerCase().endsWith(key.toLowerCase())){
				continue;
			}			
			// The entry is removed before the media-type check, so a matching key for a non-image,
			// non-video file is dropped and the scan moves on.
			String uri = tmpImages.remove(key);
			ClientSingleton.toLog("ClientUtils","transferComplete uri="+uri);
			if(FileUtils.isImage(fileInfo.getContent()) == null && !FileUtils.isVideo(fileInfo.getContent())){
				continue;
			}
			ClientSettings.setParameter(fileInfo.getId(), uri);
			try {
				bitmap = ClientSingleton.getClassSingleton().getImageCache().resetContentImage(key, uri, fileInfo);
			} catch (Exception e1) {
				ClientApplication.errorToLog(e1);
			}
			ClientSingleton.toLog("ClientUtils","transferComplete ClientSettings.getString uri="+ClientSettings.getString(fileInfo.getId()));
			break;
		}
		return bitmap;
	}
	
	
	
	/**
	 * Sets the list's height to the sum of every row's measured height plus the dividers between
	 * rows, so a list nested in a scrolling parent shows every row. Each row is built with a fresh
	 * view and measured with the list's current width as an upper bound. With a width of 0 before
	 * layout, rows are measured against a zero bound.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }

	    int totalHeight = 0;
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
	    for (int i = 0; i < listAdapter.getCount() ; i++) {
	        View listItem = listAdapter.getView(i, null, listView);
	        listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += listItem.getMeasuredHeight();
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // Dividers sit only between rows: three 40 px rows with a 2 px divider give 120 + 2 × 2 =
	    // 124 px.
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}
	
	/**
	 * Only a session with exactly one party can count as unregistered; sessions with two or more
	 * parties return false without checking anyone.
	 */
	public static boolean isUnregisteredContact(SessionInfo session){
		if(session.getParties().size() ==1){
			return isUnregisteredContact(session.getParties().get(0));
		}
		return false;
	}
	
	public static boolean isUnregisteredContact(ContactInfo contact){
		return contact.getState() == -1
				|| contact.getStatus() == 0
				|| contact.getStatus() == 1 
				|| contact.getStatus() == 2;
	}
	
	/**
	 * The first entry is always a SpinnerLocaleObject built with no locale. Locales follow in
	 * getAvailableLocales order, keeping only those whose country code and display country are
	 * both non-blank. Entries whose toString text repeats an earlier one are dropped, so the first
	 * locale with a given label wins.
	 */
	public static List<SpinnerLocaleObject> getLocales(){
        Locale[] locales = Locale.getAvailableLocales();
		List<SpinnerLocaleObject> localList = new ArrayList<SpinnerLocaleObject>();
		List<String> locaStrings = new ArrayList<String>();
		localList.add(new SpinnerLocaleObject());
        for (Locale loc : locales) {
        	if (loc.getCountry() == null || loc.getCountry().trim().length() == 0 || 
        			loc.getDisplayCountry() == null || loc.getDisplayCountry().trim().length() ==0){
        		continue;
        	}
        	SpinnerLocaleObject obj = new SpinnerLocaleObject(loc);
        	if(!locaStrings.contains(obj.toString())){
        		locaStrings.add(obj.toString());
        	    localList.add(obj);
        	}
        }
        locaStrings.clear();
        return localList;
	}
	
	/**
	 * Pairs a content URI with the MIME type the content resolver reported for it; getFileUri
	 * caches one per path and getFileType reuses its type.
	 */
	public static class FileExtensions{
		public Uri uri;
		public String type;
		
		public FileExtensions(Uri uri, String type){
			this.uri = uri;
			this.type = type;
		}
		
		@Override
		public String toString() {
			return type + " " + uri;
		}
	}
	
	/**
	 * fileTypes caches icon bitmaps per lookup key; fileExtensions caches FileExtensions per path
	 * string, and neither is ever cleared here.
	 */
	private static Hashtable<String, Bitmap> fileTypes = new Hashtable<String, Bitmap>(); 
	private static Hashtable<String, FileExtensions> fileExtensions = new Hashtable<String, FileExtensions>();   
	
	/**
	 * The key is passed unchanged to getDrawableByExt, which treats it as a MIME type. Only
	 * non-null bitmaps are cached, so a lookup that yields null is repeated on the next call.
	 */
	public static Bitmap getFileExtBitmap(Context context, String ext){
		if(ext == null){
			return null;
		}
		Bitmap rtnBitmap = null;				
		if(!fileTypes.containsKey(ext)){
			rtnBitmap = getDrawableByExt(context, ext);
			if(rtnBitmap != null){
				fileTypes.put(ext, rtnBitmap);
			}
		}else{
			if(fileTypes.containsKey(ext)){
				rtnBitmap = fileTypes.get(ext);
			}
		}
		return rtnBitmap;
	}
	
	/**
	 * A path cached by getFileUri returns the resolver's type for it, which may be null. Otherwise
	 * the text after the last dot is lower-cased and looked up in MimeTypeMap, so "Report.PDF" is
	 * looked up as "pdf". A name without a dot is looked up whole, because lastIndexOf gives -1
	 * and the substring starts at 0.
	 */
	public static String getFileType(String fileName){
		String type;
		FileExtensions ext = fileExtensions.get(fileName);
		if(ext != null){
			type = ext.type;
		}else{
			String extension = fileName.substring(fileName.lastIndexOf('.')+1);
			extension = extension.toLowerCase();
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}
	
	/**
	 * Asks the package manager which activities can view this MIME type and uses the icon of the
	 * first one that has an icon. Audio and video intents carry a sample internal media URI as
	 * well as the type, so apps whose filters need data as well as a type still match. A
	 * BitmapDrawable is scaled to 60×60, and other drawables are rendered and resized to 70×70. A
	 * null type, no match or any exception falls back to the generic files SVG icon.
	 */
	public static Bitmap getDrawableByExt(Context context, String mimeType){
		Bitmap iconBitmap = null;
		try {					
			Drawable iconDrawable;
	
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			if(mimeType == null){
				return ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.filter_files_dark);
			}
			
			if (mimeType.startsWith("audio")) {  
				intent.setDataAndType(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "1"), mimeType);
			}else if(mimeType.startsWith("video")){
				intent.setDataAndType(Uri.withAppendedPath(MediaStore.Video.Media.INTERNAL_CONTENT_URI, "1"), mimeType);
			}else{
				intent.setType(mimeType);
			}
			
			List<ResolveInfo> rList = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
			Iterator<ResolveInfo> it = rList.iterator();		
			while(it.hasNext()){
				ResolveInfo ri = it.next();
				ri.loadLabel(context.getPackageManager());
				Drawable appIcon = ri.activityInfo.loadIcon(context.getPackageManager());
				if (appIcon != null) {
					iconDrawable = appIcon;
					if(iconDrawable instanceof BitmapDrawable){
						iconBitmap = ((BitmapDrawable)iconDrawable).getBitmap();
						iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 60, 60, true);
					}else{
						iconBitmap = ImageCache.getResizedBitmap(getBitmapFromDrawable(iconDrawable), 70, 70);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(iconBitmap == null){
			iconBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.filter_files_dark);
		}
		return iconBitmap; 
	}
	
	/**
	 * Renders the drawable at its intrinsic size. Drawables reporting no intrinsic size (-1) make
	 * Bitmap.createBitmap throw, and getDrawableByExt catches that and uses its fallback icon.
	 */
	private static Bitmap getBitmapFromDrawable(Drawable iconDrawable){
		Bitmap bitmap = Bitmap.createBitmap(
				iconDrawable.getIntrinsicWidth(),
				iconDrawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888
				);
		Canvas canvas = new Canvas(bitmap);
		iconDrawable.setBounds(0,0,canvas.getWidth(), canvas.getHeight());	
		iconDrawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * The URI and MIME type are computed once per path string and then served from fileExtensions,
	 * so later changes to the file at that path are not reflected.
	 */
	public static Uri getFileUri(Context context, String path){
		FileExtensions ext = fileExtensions.get(path);
		if(ext != null){
			return ext.uri;
		}
		File myFile = new File(path);
		Uri myUri = ClientSingleton.getClassSingleton().getUriFromFile(myFile);
		String mimeType = context.getContentResolver().getType(myUri);
		ext = new FileExtensions(myUri, mimeType);
		fileExtensions.put(path, ext);
		return myUri;
	}
	
	private static char[] hextable = {'0',
		    	  '1',
		    	  '2',
		    	  '3',
		    	  '4',
		    	  '5',
		    	  '6',
		    	  '7',
		              '8',
		              '9',
		              'a',
		              'b',
		              'c',
		              'd',
		              'e',
		              'f'};
	
	/**
	 * Each byte becomes two lowercase hex digits, high nibble first; adding 256 and masking maps
	 * signed bytes to 0–255, so -1 gives "ff" and 10 gives "0a". An empty array gives "".
	 */
	public static String byteArrayToHex(byte[] b){
		String str = "";
	    for(int i = 0; i < b.length; ++i){
	      int c = ((int)b[i]+256) & 0xff;
	      str += hextable[(c >> 4) & 0x0f];
	      str += hextable[(c & 0x0f)];
	    }
	    return str;
	}
	
	/**
	 * Hashes the UTF-8 bytes of str and returns the hex text, so MD5's 16-byte digest becomes 32
	 * characters. If the algorithm name is unknown, the error is logged and str itself is returned
	 * unchanged, which callers cannot tell apart from a hash.
	 */
	public static String digest(String str, String alg){
		  MessageDigest messageDigest;
		  try{
		      messageDigest = MessageDigest.getInstance(alg);
		  }catch(Exception e){
		      ClientApplication.errorToLog(e);
		      return str;
		  }
		  try{
			  messageDigest.update(str.getBytes(StandardCharsets.UTF_8));
		  }catch(Exception e){
			  ClientApplication.errorToLog(e);
			  messageDigest.update(str.getBytes());
		  }		  
		  return byteArrayToHex(messageDigest.digest());
	}
	
	public static String md5(String str){
		return digest(str, "MD5");
	}
	
	/**
	 * Appends one multi-line block of OS, package, build, notification, battery and connectivity
	 * state to the log buffer, then one line per non-loopback IPv4 address. Any exception, such as
	 * toLowerCase on a missing system property, logs only its message and ends all further output.
	 */
	public static void getDeviceData() {
		try{
			ClientApplication.addToLogBuffer(ClientSingleton.TAG, "osname=" + System.getProperty("os.name").toLowerCase()+   
					"\nversion : " + System.getProperty("os.version").toLowerCase()+
					"\nPackageName : " + ClientSingleton.getClassSingleton().getApplicationContext().getPackageName()+
					"\nPackageName user.dir=" + System.getProperty("PackageName") +
					"\nuser.home=" +System.getProperty("user.home") +
					"\nuser.dir=" +System.getProperty("user.dir") +
					"\nuser.home.obj=" +System.getProperty("user.home.obj") +
					"\nBuild.MODEL=" + android.os.Build.MODEL +
					"\nBuild.MANUFACTURER=" + android.os.Build.MANUFACTURER +			
					"\nBuild.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT +
					"\nBuild.VERSION.RELEASE=" + android.os.Build.VERSION.RELEASE +
					"\nAreNotificationsEnabled=" + NotificationHelper.areNotificationsEnabled() +
					"\nLanguage : "+ Locale.getDefault().getLanguage() +
					"\nDisplayLanguage : "+ Locale.getDefault().getDisplayLanguage() +									
					"\nDozeState " + NotificationHelper.getDozeState() +
					"\nPowerSaveState " + NotificationHelper.getPowerSaveState() +
					"\nIsIgnoringBatteryOptimizations " + NotificationHelper.isIgnoringBatteryOptimizations() +
					"\nIsAppIsWhiteListed " + NotificationHelper.getIfAppIsWhiteListedFromBatteryOptimizations() +
					"\nisConnectedMobile=" + Connectivity.isConnectedMobile(ClientSingleton.getClassSingleton().getApplicationContext()) +
					"\nisConnectedWifi=" + Connectivity.isConnectedWifi(ClientSingleton.getClassSingleton().getApplicationContext()) +
					"\nisConnected3G_4G=" + Connectivity.isConnected3G_4G(ClientSingleton.getClassSingleton().getApplicationContext()) +
					"\nisMobileDataEnabled=" + ClientSingleton.isMobileDataEnabled());												
			Enumeration en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = (NetworkInterface)en.nextElement();
				Enumeration enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetADDR = (InetAddress)enumIpAddr.nextElement();
					if (!inetADDR.isLoopbackAddress() && inetADDR instanceof Inet4Address) {
						ClientApplication.addToLogBuffer(ClientSingleton.TAG, "getLocalIpAddress ipv4=" + inetADDR);
						continue;
					}
					if (!inetADDR.isLoopbackAddress() && (inetADDR instanceof Inet6Address));
				}
			}
		}catch (Exception err) {
			ClientApplication.addToLogBuffer(ClientSingleton.TAG, "Error getLocalIpAddress: " + err.getMessage());
		}
	}

	/**
	 * Installs the bundled ring-in sound as a MediaStore ringtone unless "keyNotifyRingtone"
	 * already holds a URI. The new URI is saved under that key only when the insert returns one,
	 * so a failed insert is retried on the next call.
	 */
	public static void checkRingInRingtone() {
		String uri = ClientSettings.getString("keyNotifyRingtone");
		ClientSingleton.toLog("ClientUtils", "RingIn uri" + uri);
		if(uri != null){
			return ;
		}
		File file =  FileUtils.getWavFileFromAssets("ringin.wav");
		if(file == null || !file.exists()){
			return;
		}
		 ContentValues values = new ContentValues();
         values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
         values.put(MediaStore.MediaColumns.TITLE, ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name) + " ringin");
         values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
         values.put(MediaStore.MediaColumns.SIZE, file.length());
         values.put(MediaStore.Audio.Media.ARTIST, ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name));
         values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
         values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
         values.put(MediaStore.Audio.Media.IS_ALARM, true);
         values.put(MediaStore.Audio.Media.IS_MUSIC, false);
         Uri uriFile = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
         // Rows already pointing at the same file path are deleted first, so repeated installs do
         // not leave duplicate ringtone entries.
         ClientSingleton.getClassSingleton().getContentResolver().delete(uriFile, 
        		 MediaStore.MediaColumns.DATA + "=\"" + file.getAbsolutePath() + "\"", null);        
         Optional<Uri> newUri = Optional.ofNullable(ClientSingleton.getClassSingleton().getContentResolver().insert(uriFile, values));
         ClientSingleton.toLog("ClientUtils", "RingIn new uri" + newUri);
         newUri.ifPresent(url -> ClientSettings.setParameter("keyNotifyRingtone", url.toString()));
	}	
}
