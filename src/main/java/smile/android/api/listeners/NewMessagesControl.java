package smile.android.api.listeners;

import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;

/**
 * Counts the unread messages of the sessions and broadcasts Constants.CHECK_NEW_MESSAGES with the
 * direct, group and external counts. Requests that come while one is pending join it.
 */
public class NewMessagesControl {

    public static final String SESSION_NEW_MESSAGES = "sessionNewMessages";
    public static final String GROUP_NEW_MESSAGES = "groupNewMessages";
    public static final String EXTERNAL_NEW_MESSAGES = "externalNewMessages";

    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "NewMessagesControl");
        thread.setDaemon(true);
        return thread;
    });
    private static ScheduledFuture<?> pending;

    public static synchronized void checkNewMessages(int delayMs) {
        if (pending != null && !pending.isDone())
            return;
        pending = timer.schedule(NewMessagesControl::countAndSend, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    /**
     * Group and public sessions count as group, SMS and call-history ones as external, the rest as
     * direct.
     */
    static int[] count(Iterator<SessionInfo> sessions) {
        int[] counts = new int[3];
        while (sessions.hasNext()) {
            SessionInfo session = sessions.next();
            int unread = Math.max(0, session.getNewMessagesCount());
            if (session.isGroup())
                counts[1] += unread;
            else if (session.isExternal())
                counts[2] += unread;
            else
                counts[0] += unread;
        }
        return counts;
    }

    private static void countAndSend() {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        if (connector == null || context == null)
            return;
        try {
            int[] counts = count(connector.getSessionInfos());
            Intent intent = new Intent(Constants.CHECK_NEW_MESSAGES)
                    .putExtra(SESSION_NEW_MESSAGES, counts[0])
                    .putExtra(GROUP_NEW_MESSAGES, counts[1])
                    .putExtra(EXTERNAL_NEW_MESSAGES, counts[2]);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
        }
    }
}
