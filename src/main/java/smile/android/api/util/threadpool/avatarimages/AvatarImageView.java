/*
 * Shows the avatar of a bound ContactInfo or SessionInfo. setObjectInfo binds the object and takes
 * its bitmap from the image cache, and on a cache miss it queues a download through
 * AvatarImagesPoolLoader. Attaching registers scroll and layout listeners, and each of their
 * callbacks reruns the same cache check through onAttach. Detaching removes the pending download.
 * While no real bitmap is set, onDraw paints up to two initials taken from the object's text, and
 * setBitmap puts default images in place for slot contacts and some sessions.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

import java.util.StringTokenizer;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * Avatar view for a contact or a session; draws the initials while no
 * bitmap is available
 *
 */
public class AvatarImageView
		extends AvatarImageViewStub
		implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {

	// === private variables ===
	private int mHideShowResId = -1;

	/**
	 * True only when setBitmap received a non-null bitmap. A substituted default image leaves it
	 * false, so the initials are still drawn.
	 */
	private boolean hasBitmap;

	/**
	 * Either a ContactInfo or a SessionInfo. Several methods cast any non-contact object to
	 * SessionInfo.
	 */
	private Object objectInfo;

	/**
	 * Tasks
	 */
	private AvatarImageRunnable mDownloadThread;

	public AvatarImageView(Context context) {
		super(context);
		setDrawingCacheEnabled(false);
	}

	public AvatarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDrawingCacheEnabled(false);
	}

	public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDrawingCacheEnabled(false);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		getViewTreeObserver().addOnScrollChangedListener(this);
		getViewTreeObserver().addOnGlobalLayoutListener(this);
		onAttach();
	}

	/**
	 * A live cached bitmap is shown and the method returns. A recycled one is evicted from the
	 * cache and downloaded again, and a missing one triggers a download.
	 */
	private void onAttach() {
		if (objectInfo != null) {
			if (hasAvatar(objectInfo)) {
				Bitmap bitmap = getAvatar();
				if (bitmap != null) {
					if (!bitmap.isRecycled()) {
						setBitmap(bitmap);
						return;
					} else {
						try {
							ClientSingleton.getClassSingleton().getImageCache().removeAvatar(objectInfo);
						} catch (Exception e) {
							e.printStackTrace();
						}
						mDownloadThread = AvatarImagesPoolLoader.startDownload(this);

					}
				} else {
					setBitmap(null);
					mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
				}
			}
			// Reached whenever no live cached bitmap was shown, so a default image or the initials
			// stay visible until the download finishes.
			setBitmap(null);
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		// Runs before super so the queued download is dropped while the view is still attached.
		onRecycled();
		super.onDetachedFromWindow();
		getViewTreeObserver().removeOnGlobalLayoutListener(this);
		getViewTreeObserver().removeOnScrollChangedListener(this);
	}

	public void onRecycled() {

		clearBitmap();

		// Removes a view from the queue
		AvatarImagesPoolLoader.removeDownload(mDownloadThread);

		// Detaches the current drawable from this view
		Drawable current = getDrawable();
		if (current != null) {
			current.setCallback(null);
		}
	}

	private Paint paint;

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing errors are printed rather than passed on.
		try {
			if (objectInfo != null && !hasBitmap)
				drawCenter(canvas, getContactChars());
			super.onDraw(canvas);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The text's bounds are offset from the draw origin and the baseline, so r.left and r.bottom
	 * are subtracted. For a 100x100 clip and text bounds of width 40, left 2, height 20 and bottom
	 * 0: x = 50 - 20 - 2 = 28 and y = 50 + 10 - 0 = 60.
	 */
	private void drawCenter(Canvas canvas, String text) {
		// Create a paint object.
		paint = new Paint();
		paint.setColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(),
				R.color.avatar_text));
		paint.setTextSize(ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(
				R.dimen.item_title));
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		// Make a copy of the bounds. We will need this later for vertical
		// centering.
		canvas.getClipBounds(r);
		// The clip size is read here because getTextBounds overwrites the same shared Rect next.
		int cHeight = r.height();
		int cWidth = r.width();

		// Set up text alignment and fetch the bounding box of the text. This
		// bounding box will be used to center the text horisontally.
		paint.setTextAlign(Paint.Align.LEFT);
		paint.getTextBounds(text, 0, text.length(), r);

		float x = (cWidth / 2f) - r.width() / 2f - r.left;
		float y = (cHeight / 2f) + r.height() / 2f - r.bottom;
		canvas.drawText(text, x, y, paint);
	}

	public void setBitmap(Bitmap bitmap) {
		// Recorded before any default image is substituted, so a default never counts as a real
		// bitmap.
		hasBitmap = (bitmap != null);

		if (bitmap == null) {
			Object obj = objectInfo;
			if (obj instanceof ContactInfo && ((ContactInfo) obj).isSlot()) {
				bitmap = getDefaultAvatar();
			} else if (obj instanceof SessionInfo) {
				SessionInfo sessionInfo = (SessionInfo) obj;
				int sessionStatus = sessionInfo.getStatus();
				// Sessions with status -3 that have a last call show the external-phone image
				// instead of nothing.
				if (sessionStatus == -3 && sessionInfo.getLastCall() != null)
					bitmap = ClientSingleton.getClassSingleton().getImageCache().getDefaultExtPhoneImage();
			}
		}
		this.setImageBitmap(bitmap);
	}

	@Override
	public Object getObjectInfo() {
		return objectInfo;
	}

	public void setObjectInfo(Object objectInfo) {
		if (getVisibility() != VISIBLE)
			setVisibility(VISIBLE);
		// A null argument keeps the previously bound object and only resets the image.
		if (objectInfo == null) {
			setBitmap(null);
			return;
		}
		this.objectInfo = objectInfo;

		// Without an avatar, any queued download is removed and only a default image or the
		// initials are shown.
		if (!hasAvatar(objectInfo)) {
			clearBitmap();
			setBitmap(null);
			return;
		} else {
			setBitmap(getAvatar());

			if (!hasBitmap) {
				// The task is kept so that clearBitmap and onRecycled can remove it from the
				// loader.
				mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
			}
		}

	}

	@Override
	public void setBitmap() {
		setBitmap(getObjectAvatar());
	}

	@Override
	public void clearBitmap() {
		hasBitmap = false;
		AvatarImagesPoolLoader.removeDownload(mDownloadThread);
	}

	String ret = "";
	StringTokenizer tokenizer;

	/**
	 * Takes the uppercased first letter of at most two space-separated tokens, so "john smith jr"
	 * gives "JS". The ret and tokenizer fields are reused on every draw.
	 */
	private String getContactChars() {
		ret = "";
		tokenizer = new StringTokenizer(objectInfo.toString(), " ");
		for (int i = 1; tokenizer.hasMoreTokens() && i <= 2; i++) {
			try {
				ret += tokenizer.nextToken().substring(0, 1).toUpperCase();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	private Rect r = new Rect();

	@Override
	public String getObjectId() throws Exception {
		return getObjectId(objectInfo);
	}

	/**
	 * Contacts are keyed by user ID, and anything else is cast to SessionInfo and keyed by session
	 * ID.
	 */
	public String getObjectId(Object obj) throws Exception {
		if (obj instanceof ContactInfo) {
			return ClientSingleton.getClassSingleton().getUserID((ContactInfo) obj);
		}
		return ((SessionInfo) obj).getSessionId();
	}

	public Bitmap getAvatar() {
		if (objectInfo == null)
			return null;
		else
			return getObjectAvatar();
	}

	/**
	 * A session has an avatar if it has one itself or if its only party has one.
	 */
	public boolean hasAvatar(Object obj) {
		if (obj instanceof ContactInfo)
			return ((ContactInfo) obj).hasAvatar();
		else {
			SessionInfo sessionInfo = (SessionInfo) obj;
			if (sessionInfo.hasAvatar()) {
				return true;
			} else if (sessionInfo.getParties().size() == 1)
				return sessionInfo.getParties().get(0).hasAvatar();
			else
				return false;
		}

	}

	/**
	 * For a session, a cache miss falls back to the cached avatar of its single party, looked up
	 * by user ID. Callers go through getAvatar, which returns null when nothing is bound.
	 */
	public Bitmap getObjectAvatar() {
		Bitmap bitmap;
		Object obj = objectInfo;
		if (obj instanceof ContactInfo) {
			String contactID = ClientSingleton.getClassSingleton().getUserID((ContactInfo) objectInfo);
			bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactID);
			return bitmap;
		} else
		{
			SessionInfo sessionInfo = (SessionInfo) objectInfo;
			String sessionID = sessionInfo.getSessionId();
			bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionID);
			if (bitmap == null) {
				if (sessionInfo.getParties().size() == 1) {
					ContactInfo contactInfo = sessionInfo.getParties().get(0);
					String contactID = ClientSingleton.getClassSingleton().getUserID(contactInfo);
					bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactID);
				}
			}
		}
		return bitmap;

	}

	/**
	 * Slot contacts get the parking image and other contacts the user image. Sessions with one
	 * party and a status other than 2 or 3 get the user image, and all other sessions get the
	 * group image.
	 */
	private Bitmap getDefaultAvatar() {
		Object obj = objectInfo;
		if (obj == null)
			return null;
		if (obj instanceof ContactInfo) {
			if (((ContactInfo) obj).isSlot())
				return ClientSingleton.getClassSingleton().getImageCache().getDefaultParkingImage();
			else
				return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
		} else {
			SessionInfo sessionInfo = (SessionInfo) obj;
			int sessionStatus = sessionInfo.getStatus();

			if (sessionStatus != 3 && sessionStatus != 2 && sessionInfo.getParties().size() == 1)
				return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
			else
				return ClientSingleton.getClassSingleton().getImageCache().getDefaultGroupImage();
		}

	}

	@Override
	public void onGlobalLayout() {
		checkVisibility();

	}

	@Override
	public void onScrollChanged() {
		checkVisibility();

	}

	private void checkVisibility() {
		int[] location = new int[2];
		getLocationOnScreen(location);
		// True only when the view's screen position is more than 5 px from the left, more than 50
		// px from the top and more than 50 px inside the right and bottom edges.
		boolean doRender = location[0] > 5 &&
				(location[0] < ClientApplication.SCREEN_WIDTH - 50) &&
				location[1] > 50 &&
				(location[1] < ClientApplication.SCREEN_HEIGHT - 50);
		// Each layout or scroll callback reruns the attach check, which may evict a recycled
		// bitmap and queue a new download.
		onAttach();
	}
}
