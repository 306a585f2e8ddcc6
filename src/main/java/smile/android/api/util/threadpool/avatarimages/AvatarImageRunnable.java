/*
 * Keeps a weak reference to one avatar view and builds a Runnable that finds a bitmap for the
 * view's SessionInfo or ContactInfo. The Runnable looks in the image cache first, keyed by session
 * ID or user ID. If the cache has nothing, it reads the avatar file, makes a thumbnail and stores
 * it in the cache. It reports the result to the loader through handleState with numeric codes,
 * then removes itself through removeDownload. initializeDownloaderTask must run before any other
 * call, because the loader it stores is both the lock and the callback target.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.graphics.Bitmap;

import java.io.File;
import java.lang.ref.WeakReference;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImageRunnable {

	Thread mThreadThis;

	/**
	 * The thread running the download, read and written only while holding the loader's monitor.
	 */
	private Thread mCurrentThread;
	private String TAG = getClass().getSimpleName();
	private AvatarImagesPoolLoader avatarImagesPoolLoader;

	public Thread getCurrentThread() {
		// Synchronizing on a null loader throws NullPointerException, so initializeDownloaderTask
		// must have run first.
		synchronized (avatarImagesPoolLoader) {
			return mCurrentThread;
		}
	}

	public void setCurrentThread(Thread thread) {
		synchronized (avatarImagesPoolLoader) {
			mCurrentThread = thread;
		}
	}

	private WeakReference<AvatarImageViewStub> mImageWeakRef;

	/**
	 * The reference is replaced only when the new view's object ID differs from the current one.
	 * If the old view has been collected, the ID lookup throws, the exception is printed and the
	 * old reference stays.
	 */
	protected void initializeDownloaderTask(AvatarImageViewStub image, AvatarImagesPoolLoader avatarImagesPoolLoader) {
		this.avatarImagesPoolLoader = avatarImagesPoolLoader;
		if (mImageWeakRef != null) {
			try {
				if (!image.getObjectId().equals(mImageWeakRef.get().getObjectId()))
					mImageWeakRef = new WeakReference<AvatarImageViewStub>(image);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mImageWeakRef = new WeakReference<AvatarImageViewStub>(image);
		}

	}

	/**
	 * After this, getMyImageView returns null and a pending run reports state 0 and stops at once.
	 */
	protected void recycle() {
		if (mImageWeakRef != null) {
			mImageWeakRef.clear();
			mImageWeakRef = null;
		}
	}

	/**
	 * Needs a bound view that is still reachable, because neither the reference nor its target is
	 * checked for null.
	 */
	public Object getObjectInfo() {
		return mImageWeakRef.get().getObjectInfo();
	}

	/*
	 * Returns the view this task loads the avatar for
	 */
	public AvatarImageViewStub getMyImageView() {
		if (mImageWeakRef == null) {
			return null;
		}
		return mImageWeakRef.get();
	}

	public Runnable getAvatarDownloadRunnable() {

		Runnable avatarDownloadRunnable = () -> {
			setCurrentThread(Thread.currentThread());

			// The field is copied to a local so that a concurrent recycle cannot null it between
			// the check and the use.
			WeakReference<AvatarImageViewStub> imageRef = mImageWeakRef;
			AvatarImageViewStub imageView = imageRef == null ? null : imageRef.get();
			if (imageView == null) {
				avatarImagesPoolLoader.handleState(AvatarImageRunnable.this, 0);
				return;
			}
			String sessionID;
			String userID;
			Bitmap bitmap;
			Object objectInfo = imageView.getObjectInfo();
			// Sessions go cache, then avatar file, then the sole party's contact avatar, which is
			// used when the file is not an image or the session itself has no avatar.
			if (objectInfo instanceof SessionInfo) {
				SessionInfo sessivonInfo = (SessionInfo) objectInfo;
				sessionID = sessivonInfo.getSessionId();
				bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionID);
				if (bitmap == null) {
					try {
						if (sessivonInfo.hasAvatar()) {
							File fileOAvat = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(
									sessivonInfo);
							if (fileOAvat != null && fileOAvat.exists()) {
								if (FileUtils.isImage(fileOAvat.getAbsolutePath()) != null) {
									bitmap = ImageCache.extractThumbnail(fileOAvat.getAbsolutePath());
									// The bitmap returned by the cache replaces the freshly made
									// thumbnail.
									bitmap = ClientSingleton.getClassSingleton().getImageCache()
											.putAvatarBitmap(sessionID, bitmap);
								} else {
									bitmap = getContactAvatar(sessivonInfo);
								}
							} else {

								// Inside a lambda, this is the enclosing AvatarImageRunnable, so
								// this call passes the same object as the qualified calls.
								avatarImagesPoolLoader.handleState(this, 3);

							}
						} else {
							bitmap = getContactAvatar(sessivonInfo);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (bitmap != null) {
					avatarImagesPoolLoader.handleState(AvatarImageRunnable.this, 2);
				} else
					avatarImagesPoolLoader.handleState(AvatarImageRunnable.this, 0);
			} else if (null != objectInfo) {
				// Any non-null object that is not a SessionInfo is treated as a ContactInfo.
				ContactInfo contactInfo = (ContactInfo) objectInfo;
				userID = ClientSingleton.getClassSingleton().getUserID(contactInfo);
				bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(userID);
				if (bitmap == null) {
					// If no file exists, loadAvatar is asked to fetch it, and this run reports
					// state 0 because the bitmap is still null.
					File fileOAvat = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);

					if (fileOAvat != null && fileOAvat.exists()) {
						bitmap = ImageCache.extractThumbnail(fileOAvat.getAbsolutePath());
						bitmap = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(userID, bitmap);
					} else
						ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(contactInfo);
				}
				if (bitmap != null) {
					avatarImagesPoolLoader.handleState(AvatarImageRunnable.this, 2);
				} else
					avatarImagesPoolLoader.handleState(AvatarImageRunnable.this, 0);
			} else
				avatarImagesPoolLoader.handleState(AvatarImageRunnable.this, 0);
			// Reached on every path except the early return when the view is gone.
			AvatarImagesPoolLoader.removeDownload(AvatarImageRunnable.this);
		};

		return avatarDownloadRunnable;
	}

	/**
	 * Works only for sessions with exactly one party and returns null for any other count. It
	 * reports state 3 when that party has an avatar but no file is on disk. It returns null when
	 * the party has no avatar.
	 */
	private Bitmap getContactAvatar(SessionInfo sessionInfo) {
		Bitmap bitmap = null;
		Bitmap thumbBmp;
		String contactID;
		if (sessionInfo.getParties().size() == 1) {
			ContactInfo contactInfo = sessionInfo.getParties().get(0);
			if (contactInfo.hasAvatar()) {
				contactID = ClientSingleton.getClassSingleton().getUserID(contactInfo);
				bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactID);
				if (bitmap == null) {
					File file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
					if (file != null && file.exists()) {
						bitmap = ImageCache.extractThumbnail(file.getAbsolutePath());
						thumbBmp = ClientSingleton.getClassSingleton().getImageCache()
								.putAvatarBitmap(contactID, bitmap);
						return thumbBmp;
					} else {
						avatarImagesPoolLoader.handleState(AvatarImageRunnable.this, 3);
					}
				}
			}
		}else{
			return null;
		}
		return bitmap;

	}
}
