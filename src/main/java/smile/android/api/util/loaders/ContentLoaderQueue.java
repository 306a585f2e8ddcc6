/*
 * Fetches and decodes chat media files one queue entry at a time, and acts as the transfer
 * listener for downloads it starts. ADD_FILE_TO_LOAD broadcasts enqueue a FileInfo; getFile
 * removes the head, and loadContent checks the image cache on a worker thread, then asks for a
 * repaint on a hit, decodes a file already on disk, or registers this object and asks the
 * connector to download it. ADD_FILE_NEXT, sent both by the worker thread and by transferEnded,
 * starts the next entry. Video entries are never queued.
 */
package smile.android.api.util.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.ClientListener;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;

public class ContentLoaderQueue extends BroadcastReceiver implements FileTransferListener {
    /**
     * Pending FileInfo items in arrival order; also the lock held while the queue changes.
     */
    private ArrayList<FileInfo> fileToLoad = new ArrayList<>();

    private String TAG = "FileLoader";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Constants.ADD_FILE_TO_LOAD.equals(action)) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("FileInfo");
            addFileInfoToLoad(fileInfo);
        } else if (Constants.ADD_FILE_NEXT.equals(action)) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("FileInfo");
            fileTransferEnded();
        }
    }

    public ContentLoaderQueue() {
    }

    private void addFileInfoToLoad(final FileInfo fileInfo) {
        if (fileToLoad.contains(fileInfo) || fileInfo.isVideo())
            return;
        // No in-flight item is tracked: a load starts directly whenever the list was empty before
        // this add, even while an earlier load thread is running.
        boolean needToRun = fileToLoad.isEmpty();

        synchronized (fileToLoad) {
            fileToLoad.add(fileInfo);
            if (needToRun && ClientListener.isInitiatedOk)
                getFile();
        }
    }

    private void getFile() {
        if (fileToLoad.isEmpty())
            return;
        synchronized (fileToLoad) {
            // Removed before loading, so a failed entry is not retried from this queue.
            FileInfo fileInfo = fileToLoad.remove(0);
            if (fileInfo == null)
                return;
            loadContent(fileInfo);
        }
    }

    public void fileTransferEnded() {
        // Starts the next entry without waiting for a download begun by the previous one.
        if (fileToLoad.isEmpty())
            return;
        getFile();
    }

    private void loadContent(final FileInfo fileInfo) {
        final Runnable loadContentRunnable = () -> {
            String messageId = fileInfo.getId();
            try {
                // Keyed by the FileInfo id, used as the message id; a cached bitmap only triggers
                // a REPAINT_CHAT_MESSAGE.
                if (ClientSingleton.getClassSingleton().getImageCache().getBitmap(messageId) == null) {
                    File currentFile = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
                    if (currentFile != null && currentFile.exists()) {
                        Bitmap b = ClientSingleton.getClassSingleton().getImageCache().setMediaImage(messageId, currentFile);
                        // A file on disk that does not decode to a bitmap is downloaded again
                        // through loadFile.
                        if (b == null) {
                            if (!fileInfo.isVideo()&&!ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia")) {
                                String sFile = fileInfo.getContent();
                                // Example: content "photo" has no ".jpg" and becomes "photo.jpg";
                                // for "photo.jpg" the part before it, "photo", goes to
                                // FileUtils.isImage, and ".jpg" is appended again only when that
                                // returns null.
                                int ind = sFile.lastIndexOf(".jpg");
                                if (ind == -1)
                                    fileInfo.setContent(fileInfo.getContent() + ".jpg", fileInfo.getType());
                                else {
                                    String check = sFile.substring(0, ind);
                                    if (FileUtils.isImage(check) == null)
                                        fileInfo.setContent(fileInfo.getContent() + ".jpg", fileInfo.getType());
                                }

                                ClientSingleton.toLog(getClass().getSimpleName(), "fileInfo ContentLoad  5 autoLoad getContent " + fileInfo.getContent());
                            }
                            // Registered before loadFile so this transfer's start and end reach
                            // the callbacks below.
                            fileInfo.addTransfrerListener(this);
                            ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
                        }
                    } else {
                        fileInfo.addTransfrerListener(this);
                        ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
                    }
                } else {
                    Intent intent = new Intent(Constants.REPAINT_CHAT_MESSAGE);
                    intent.putExtra("messageId", messageId);
                    ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
                }
            } catch (Exception ex) {
                ClientApplication.errorToLog(ex);
            }
            // Sent whether the file was cached, decoded, sent for download or failed with a caught
            // exception.
            Intent intent = new Intent(Constants.ADD_FILE_NEXT);
            intent.putExtra("FileInfo", fileInfo);
            ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
        };

        new Thread(loadContentRunnable).start();
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {
        Intent intent = new Intent(IntentConstants.FILE_TRANSFER_STARTED);
        intent.putExtra("messageId", fileInfo.getId());
        ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        // Unregistered first so this object gets no further callbacks for this FileInfo.
        fileInfo.removeTransfrerListener(this);

        Intent intent = new Intent(IntentConstants.FILE_TRANSFER_ENDED);
        intent.putExtra("messageId", fileInfo.getId());
        try {
            // The finished file is decoded into the image cache before FILE_TRANSFER_ENDED goes
            // out, so its receivers can look the bitmap up by message id.
            File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
            ClientSingleton.getClassSingleton().getImageCache().setMediaImage(fileInfo.getId(), file);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
        // A second ADD_FILE_NEXT for this entry; fileTransferEnded starts another queued entry
        // each time one arrives.
        intent = new Intent(Constants.ADD_FILE_NEXT);
        intent.putExtra("FileInfo", fileInfo);
        ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
    }

    public static void providerNotification(final File file) {
        // Read and write permission are granted to the owner before the scan; the return values
        // are not checked.
        file.setReadable(true);
        file.setWritable(true);
        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        MediaScannerConnection.scanFile(ClientSingleton.getClassSingleton().getApplicationContext(),
                new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
    }
}
