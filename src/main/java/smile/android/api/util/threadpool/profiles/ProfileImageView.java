package smile.android.api.util.threadpool.profiles;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;

/**
 * A group's avatar while it is edited: the session's picture, or the image just picked, which it
 * keeps as a file to upload.
 */
public class ProfileImageView extends AppCompatImageView {
    private SessionInfo sessionInfo;
    private File picked;

    public ProfileImageView(Context context) {
        super(context);
    }

    public ProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * null for a new group, which has no picture yet.
     */
    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
        File file = getAvatarFile();
        if (file != null) {
            show(file);
        } else if (sessionInfo != null && sessionInfo.hasAvatar() && connector() != null) {
            connector().loadAvatar(sessionInfo);
        }
    }

    /**
     * Copies the picked image to a file of its own and shows it.
     */
    public void setUri(Uri uri) {
        File file = new File(FileLocation.getTempDirectory(), "group_avatar_" + System.currentTimeMillis() + ".png");
        try (InputStream in = getContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            picked = file;
            show(file);
        } catch (Exception e) {
            ClientSingleton.toLog("ProfileImageView", "setUri " + uri + ": " + e);
        }
    }

    /**
     * The picked image, else the session's picture when it is here, else null.
     */
    public File getAvatarFile() {
        if (picked != null) {
            return picked;
        }
        File file = sessionInfo == null || connector() == null ? null : connector().getAvatar(sessionInfo);
        return file != null && file.isFile() ? file : null;
    }

    private void show(File file) {
        setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
    }

    private static ClientConnector connector() {
        return ClientSingleton.getClassSingleton().getClientConnector();
    }
}
