package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view that AvatarImageRunnable loads an avatar for. A subclass that shows avatars
 * (AvatarImageView) tells which contact or session it shows and takes the loaded bitmap; this
 * base shows none: no object, no id, and nothing to set or clear.
 */
public class AvatarImageViewStub extends AppCompatImageView {

	public AvatarImageViewStub(Context context) {
		super(context);
	}

	public AvatarImageViewStub(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AvatarImageViewStub(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The ContactInfo or SessionInfo whose avatar is shown, or null.
	 */
	public Object getObjectInfo() {
		return null;
	}

	/**
	 * Shows the avatar that has been loaded for the object.
	 */
	public void setBitmap() {
	}

	/**
	 * Forgets the shown avatar and stops its loading.
	 */
	public void clearBitmap() {
	}

	/**
	 * The id (user or session id) of the object whose avatar is shown, or null.
	 */
	public String getObjectId() throws Exception {
		return null;
	}
}
