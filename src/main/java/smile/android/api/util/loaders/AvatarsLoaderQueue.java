/*
 * Queues contact and session avatar loads and runs them one after another on background threads,
 * driven by broadcasts. An ADD_AVATAR_TO_LOAD intent enqueues an item, and getFile takes the head,
 * records it as in flight and starts a worker thread. Each worker checks the image cache, reads a
 * thumbnail from a stored avatar file or asks the connector to fetch one, caches any bitmap and
 * broadcasts IMAGE_LOAD. It then broadcasts ADD_AVATAR_NEXT, which comes back here as
 * transferEnded, clears the in-flight item and starts the next one.
 */
package smile.android.api.util.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import smile.android.api.client.Constants;
import smile.android.api.listeners.ClientListener;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarsLoaderQueue extends BroadcastReceiver {
    /**
     * The item whose load thread is running, or null when idle; addObjectToAvatarLoad starts a
     * load directly only while this is null.
     */
    private Object object;
    /**
     * Pending ContactInfo or SessionInfo items in arrival order; also the lock held while the
     * queue changes.
     */
    private ArrayList<Object> fileToLoad = new ArrayList<>();

    private String TAG = "FileLoader";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Constants.ADD_AVATAR_TO_LOAD.equals(action)) {
            Object file = intent.getSerializableExtra("FileInfo");
            addObjectToAvatarLoad(file);
        } else if (Constants.ADD_AVATAR_NEXT.equals(action)) {
            Object file = intent.getSerializableExtra("FileInfo");
            transferEnded(file);
        }
    }

    public AvatarsLoaderQueue() {
    }

    /**
     * Duplicates are rejected by equals(). A load starts at once only if the queue was empty
     * before this add, no load is running and the client reports itself initialised. Otherwise
     * the item waits for the next ADD_AVATAR_NEXT.
     */
    public void addObjectToAvatarLoad(final Object object) {
        if (fileToLoad.contains(object))
            return;
        // Example: while A is running, adding B finds object non-null, so B only waits; when A's
        // thread broadcasts ADD_AVATAR_NEXT, transferEnded clears object and getFile starts B.
        boolean needToRun = fileToLoad.isEmpty() && this.object == null;

        synchronized (fileToLoad) {
            fileToLoad.add(object);
            if (needToRun && ClientListener.isInitiatedOk)
                getFile();
        }
    }

    private void getFile() {
        if (fileToLoad.isEmpty())
            return;
        try {
            synchronized (fileToLoad) {
                // The item is removed before its load starts, so one that fails here is dropped,
                // not retried.
                this.object = fileToLoad.remove(0);
                // A null entry is dropped without a thread, so no ADD_AVATAR_NEXT follows from it.
                if (object == null)
                    return;
                if (object instanceof ContactInfo) {
                    loadContactAvatar((ContactInfo) object);
                } else
                    loadSessionAvatar((SessionInfo) object);
            }
        } catch (Exception ex) {
            // Clearing the in-flight item lets a later add to an empty queue start a load again.
            this.object = null;
            ex.printStackTrace();
        }
    }

    public void transferEnded(Object sender) {
        this.object = null;
        if (fileToLoad.isEmpty())
            return;
        getFile();
    }


    private void loadSessionAvatar(final SessionInfo sessionInfo) {
        final Runnable loadSessionRunnable = () -> {
            // Session bitmaps are cached under the session id; a hit skips all file work and goes
            // straight to caching and the IMAGE_LOAD broadcast.
            Bitmap b = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId());
            if (b == null) {
                ContactInfo remote = null;
                // Only a session with exactly one party falls back to that party's avatar.
                if (sessionInfo.getParties().size() == 1)
                    remote = sessionInfo.getParties().get(0);
                try {
                    // The session's own avatar is preferred over the party's; when its file is
                    // missing, loadAvatar is requested and b stays null, so this pass caches
                    // nothing.
                    if (sessionInfo.hasAvatar()) {
                        File currentAvatar = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(sessionInfo);

                        if (currentAvatar == null || !currentAvatar.exists()) {
                            ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(sessionInfo);
                        } else {
                            b = ImageCache.extractThumbnail(currentAvatar.getAbsolutePath());
                        }
                    } else if (remote != null && remote.hasAvatar()) {
                        // A party bitmap from the cache is kept only when no avatar file exists; a
                        // file on disk replaces it with a new thumbnail.
                        b = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(
                                ClientSingleton.getClassSingleton().getUserID(remote));
                        File currentAvatar = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(remote);

                        if (currentAvatar == null || !currentAvatar.exists()) {
                            ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(remote);
                        } else {
                            b = ImageCache.extractThumbnail(currentAvatar.getAbsolutePath());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (b != null) {
                // Cached under the session id, so the next request for this session is a hit;
                // IMAGE_LOAD carries "sessionId".
                ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(sessionInfo.getSessionId(), b);
                Intent intent = new Intent(Constants.IMAGE_LOAD);
                intent.putExtra("sessionId", sessionInfo.getSessionId());
                ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
            }
            // Sent after the try, so caught failures still move the queue on.
            Intent intent = new Intent(Constants.ADD_AVATAR_NEXT);
            intent.putExtra("FileInfo", sessionInfo);
            ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
        };

        new Thread(loadSessionRunnable).start();
    }


    private void loadContactAvatar(final ContactInfo contactInfo) {
        final Runnable loadImageRunnable = () -> {
            try {
                // Contact bitmaps are cached under the user ID from getUserID.
                Bitmap b = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(
                        ClientSingleton.getClassSingleton().getUserID(contactInfo));
                if (b == null) {

                    File currentAvatar = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);

                    if (currentAvatar == null || !currentAvatar.exists()) {
                        // With no file, the connector is asked to fetch it and b stays null, so
                        // nothing is cached or broadcast on this pass.
                        ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(contactInfo);
                    } else {
                        b = ImageCache.extractThumbnail(currentAvatar.getAbsolutePath());
                    }

                    if (b != null) {
                        ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(
                                ClientSingleton.getClassSingleton().getUserID(contactInfo), b);


                        // After a new contact bitmap is cached, each session with an id, a status
                        // other than 10, no avatar of its own and exactly one party is passed to
                        // getSessionInfoAvatar.
                        final Iterator sessions = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfos();
                        final ArrayList<String> s = new ArrayList<>();
                        while (sessions.hasNext()) {
                            SessionInfo sessionInfo = (SessionInfo) sessions.next();
                            if (sessionInfo.getSessionId() == null)
                                continue;
                            if (sessionInfo.getStatus() != 10 && !sessionInfo.hasAvatar()
                                    && sessionInfo.getParties().size() == 1) {
                                ClientSingleton.getClassSingleton().getImageCache().getSessionInfoAvatar(sessionInfo);
                            }
                        }
                        Intent intent = new Intent(Constants.IMAGE_LOAD);
                        intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                        ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The whole body above is inside the try, so this is sent after any caught exception
            // too.
            Intent intent = new Intent(Constants.ADD_AVATAR_NEXT);
            intent.putExtra("FileInfo", contactInfo);
            ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
        };

        new Thread(loadImageRunnable).start();
    }
}
