package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view that the avatar loader fills. A plain one has no object to load for; a
 * subclass names what its picture belongs to and shows the bitmap once it is loaded.
 */
public class AvatarImageViewStub extends AppCompatImageView {

    public AvatarImageViewStub(Context context) {
        super(context);
    }

    public AvatarImageViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarImageViewStub(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The contact or session whose picture this shows; none here.
     */
    public Object getObjectInfo() {
        return null;
    }

    /**
     * The id under which the picture is cached.
     */
    public String getObjectId() throws Exception {
        throw new Exception("no object for " + this);
    }

    /**
     * Called on the UI thread when the picture is ready.
     */
    public void setBitmap() {
    }

    public void clearBitmap() {
        setImageDrawable(null);
    }
}
