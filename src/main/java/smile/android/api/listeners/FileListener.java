package smile.android.api.listeners;

import android.content.Context;
import android.content.Intent;

import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;

/**
 * Watches one file's download for an image view: when it ends, it stops listening, takes the
 * file off Foreground's list of files loading and broadcasts Constants.FILE_LOADED (with "name" when the file came whole) so that the views
 * showing the message repaint.
 */
public class FileListener implements FileTransferListener {

    public FileListener() {
    }

    @Override
    public void transferStarted(FileInfo file) {
    }

    @Override
    public void transferProgress(FileInfo file) {
    }

    @Override
    public void transferEnded(FileInfo file) {
        file.removeTransfrerListener(this);
        Foreground.removeFromFilesLoadingList(file);
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        if (context == null)
            return;
        Intent intent = new Intent(Constants.FILE_LOADED)
                .putExtra("sessionId", file.getSessionId())
                .putExtra("messageId", file.getId());
        if (file.isLoaded())
            intent.putExtra("name", file.getFileName());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
