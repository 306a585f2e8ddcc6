/*
 * Watches the system contacts table for as long as this service lives. onCreate registers an
 * observer, each change hands a phone-book upload to the event thread pool, and onDestroy
 * unregisters the observer. onStartCommand returns START_STICKY, so the system recreates the
 * service after killing it, and onBind returns no binder, so the service can only be started.
 */
package smile.android.api.services.contactobserver;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;

import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;

/**
 * Watches the device's address book and sends it to the server again when it changes.
 */
public class ContactWatchService extends Service {

    private ContentObserver observer;

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler on the main looper delivers onChange on the main thread, which is why the
        // upload itself is handed to the pool.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // off the main thread: the book is read and sent to the server
                EventThreadPoolManager.getInstance().execute(() -> {
                    try {
                        ContactBookPhones.uploadContactPhonesBook(getApplicationContext(), true);
                    } catch (Exception e) {
                        // A failed upload is only logged, so later changes still trigger new
                        // uploads.
                        ClientSingleton.toLog("ContactWatchService", "upload : " + e);
                    }
                });
            }
        };
        // With notifyForDescendants set to true, a change to any row under the contacts URI
        // triggers onChange, not just a change to the URI itself.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
