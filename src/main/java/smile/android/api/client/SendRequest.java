/*
 * Queues client-connector requests for users, contacts, sessions, messages, files, presence and
 * location on the shared ThreadPoolManager, so that callers return at once. Most tasks fetch the
 * connector from ClientSingleton when they run. Because the caller has already returned, a failure
 * is reported by broadcasting a Constants.ALERT_MESSAGE intent with the exception text under
 * "alertMessage". sendInviteContact, sendFile, sendDeliveryReport and deleteMessageInfo instead
 * run on the caller's thread. Deleting a file message follows one pattern: drop the cached bitmap,
 * then, unless the message is outgoing, wipe the path stored in ClientSettings under the message
 * id, remove that setting and ask the connector to delete the local file. Deleting a session also
 * removes its "<sessionId>.keySessMessagesLifeTime" setting.
 */
package smile.android.api.client;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import smile.android.api.R;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.secure.securedelete.Gutmann;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactException;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SendRequest
{

  private static List<MessageInfo> newMessages = new ArrayList<MessageInfo>();

  /**
   * Removes the given device on a pool thread; any exception becomes an alert broadcast through
   * the given context.
   */
  public static void deleteDevice(final Context context, final String deviceId)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().deleteDevice(deviceId);
      }
      catch (Exception e)
      {
        // The task runs after deleteDevice has returned, so the error cannot be thrown to the
        // caller; its message, which may be null, is sent as the "alertMessage" extra for a
        // receiver to show.
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Asks the connector to delete the current user on a pool thread; failures are broadcast as
   * alerts.
   */
  public static void deleteUser(final Context context)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().deleteUser();
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Passes the raw map unchanged to the connector's updateUserInfo; its keys are whatever the
   * connector expects, and nothing here checks them.
   */
  public static void updateUserInfo(final Context context, final Map map)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().updateUserInfo(map);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Same queued pattern as updateUserInfo, forwarding the map to updateUserContact.
   */
  public static void updateUserContact(final Context context, final Map map)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().updateUserContact(map);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Same queued pattern, forwarding the map to addUserContact.
   */
  public static void addUserContact(final Context context, final Map map)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().addUserContact(map);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Hands the whole contact list to the connector's setContacts in one queued request.
   */
  public static void sendContacts(final Context context, final List<ContactInfo> contacts)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().setContacts(contacts);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Same queued pattern, forwarding the map to removeUserContact.
   */
  public static void removeUserContact(final Context context, final Map map)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().removeUserContact(map);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Uploads the user's own profile on a pool thread. Before the request starts, the contact's user
   * id is added to Foreground's image-uploading list, so the upload is tracked while it is in
   * progress.
   */
  public static void setUserInfo(final Context context, final ContactInfo contactInfo, final boolean isOneNickname)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        Foreground.addToImagesUploadingList(ClientSingleton.getClassSingleton().getUserID(contactInfo));
        ClientSingleton.getClassSingleton().getClientConnector().setUserInfo(contactInfo, isOneNickname);
      }
      catch (ContactException e)
      {
        // A ContactException is reported by the boolean extra "ContactException" with no message
        // text, so a receiver can tell it apart from other failures, which carry "alertMessage".
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("ContactException", true);
        context.sendBroadcast(intent);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Same flow as setUserInfo but for another contact's info. The general-failure branch also
   * writes the exception to the application log.
   */
  public static void setContactInfo(final Context context, final ContactInfo contactInfo, final boolean isOneNickname)
  {

    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        Foreground.addToImagesUploadingList(ClientSingleton.getClassSingleton().getUserID(contactInfo));
        ClientSingleton.getClassSingleton().getClientConnector().setContactInfo(contactInfo, isOneNickname);
      }
      catch (ContactException e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("ContactException", true);
        context.sendBroadcast(intent);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
        ClientApplication.errorToLog(e);
      }
    });
  }

  /**
   * Fire-and-forget status update. No Context is taken, and any failure is ignored without a
   * broadcast.
   */
  public static void updateContactStatus(final ContactInfo contact, final int status)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().updateContactStatus(contact, status);
      }
      catch (Exception e)
      {
        //do nothing
      }
    });
  }

  /**
   * Runs on the caller's thread and blocks until the connector returns the new session id. When
   * the invite throws, an alert is broadcast and -1 is returned, so callers must check for -1
   * before using the id.
   */
  public static int sendInviteContact(final Context context, final ContactInfo contactInfo, final String msg)
  {
    int sessID = -1;
    try
    {
      sessID = ClientSingleton.getClassSingleton().getClientConnector().inviteContact(contactInfo, msg);
    }
    catch (Exception e)
    {
      Intent intent = new Intent(Constants.ALERT_MESSAGE);
      intent.putExtra("alertMessage", e.getMessage());
      context.sendBroadcast(intent);
    }
    return sessID;
  }

  /**
   * The task sleeps for 3000 ms before sending the change, so a pool thread is held for at least
   * three seconds. An interrupt during the sleep lands in the catch and is broadcast like any
   * other failure.
   */
  public static void changePassword(final Context context, final String oldPass, final String newPass)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        Thread.sleep(3000);
        ClientSingleton.getClassSingleton().getClientConnector().changePassword(oldPass, newPass);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Queues a block of the contact; failures are broadcast as alerts.
   */
  public static void blockContact(final Context context, final ContactInfo contactInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().blockContact(contactInfo);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Deletes a contact in a fixed order on one pool thread. If the contact has a user id, any
   * existing session with it is deleted first, together with its message-lifetime setting. Then
   * the contact is deleted on the connector, and finally it is removed from the phone contact book
   * by number. An exception at any step skips the remaining steps, so a failed session deletion
   * leaves the contact in place.
   */
  public static void deleteContact(final Context context, final ContactInfo contactInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        if (ClientSingleton.getClassSingleton().getUserID(contactInfo) != null)
        {
          SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(ClientSingleton.getClassSingleton().getUserID(contactInfo));
          ClientSingleton.toLog("SendRequest", "deleteContact sessionInfo=" + sessionInfo);
          if (sessionInfo != null)
          {
            ClientSingleton.getClassSingleton().getClientConnector().deleteSession(sessionInfo);
            // The setting key is the session id followed by ".keySessMessagesLifeTime". For a
            // session id 42 the key is "42.keySessMessagesLifeTime".
            ClientSettings.removeParameter(sessionInfo.getSessionId() + ".keySessMessagesLifeTime");
          }
        }
        ClientSingleton.toLog("SendRequest", "deleteContact contactInfo=" + contactInfo);
        ClientSingleton.getClassSingleton().getClientConnector().deleteContact(contactInfo);

        // Removes the phone contact-book entry matched by the contact's number. This runs only
        // after the connector deletion succeeded.
        ContactBookPhones.deleteContact(context, contactInfo.getNumber());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Deletes a session and its first party. The party is read before deletion, and an empty parties
   * list throws and is broadcast.
   */
  public static void deleteSessionWithContact(final Context context, final SessionInfo sessionInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        // deleteSession queues its own task and returns immediately, so the session deletion and
        // the deleteContact call below can run in either order, depending on the pool.
        deleteSession(context, sessionInfo);
        ClientSingleton.getClassSingleton().getClientConnector().deleteContact(contactInfo);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Queues an unblock of the contact; failures are broadcast as alerts.
   */
  public static void unblockContact(final Context context, final ContactInfo contactInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().unblockContact(contactInfo);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Sends the presence state code and text to the connector unchanged.
   */
  public static void setState(final Context context, final int state, final String text)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().setState(state, text);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Rejects a contact request carried by a session. The session and its lifetime setting are
   * removed first, then the reject is sent to the first party's user id. If the session deletion
   * throws, no reject is sent.
   */
  public static void sendContactReject(final Context context, final SessionInfo sessionInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        ClientSingleton.getClassSingleton().getClientConnector().deleteSession(sessionInfo);
        ClientSettings.removeParameter(sessionInfo.getSessionId() + ".keySessMessagesLifeTime");
        ClientSingleton.getClassSingleton().getClientConnector().sendContactReject(ClientSingleton.getClassSingleton().getUserID(contactInfo));
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Accepts the contact's request, sending its user id and the reply text.
   */
  public static void sendContactAccept(final Context context, final ContactInfo contactInfo, final String text)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().sendContactAccept(ClientSingleton.getClassSingleton().getUserID(contactInfo), text);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * A null or empty text queues nothing and raises no alert, so attachments passed with empty text
   * are not sent either.
   */
  public static void sendMessage(final Context context, final String text, final SessionInfo sessInfo, final int lifeTime, final List attachments)
  {
    if (text != null && text.length() != 0)
    {
      ThreadPoolManager.getInstance().execute(() -> {
        try
        {
          ClientSingleton.getClassSingleton().getClientConnector().sendMessage(text, sessInfo, lifeTime, attachments);
        }
        catch (Exception e)
        {
          Intent intent = new Intent(Constants.ALERT_MESSAGE);
          intent.putExtra("alertMessage", e.getMessage());
          context.sendBroadcast(intent);
        }
      });
    }
  }

  /**
   * Replies to replayTo with lifeTime -1 and a new empty attachment list, delegating to the
   * six-argument overload below.
   */
  public static void sendMessage(final Context context, final String text, final SessionInfo sessInfo, final MessageInfo replayTo)
  {
    sendMessage(context, text, sessInfo, -1, new ArrayList(), replayTo);
  }

  /**
   * Same empty-text rule as the other overloads, but the connector call also carries the message
   * being replied to.
   */
  public static void sendMessage(final Context context, final String text, final SessionInfo sessInfo, final int lifeTime, final List attachments, final MessageInfo replayTo)
  {
    if (text != null && text.length() != 0)
    {
      ThreadPoolManager.getInstance().execute(() -> {
        try
        {
          ClientSingleton.getClassSingleton().getClientConnector().sendMessage(text, sessInfo, lifeTime, attachments, replayTo);
        }
        catch (Exception e)
        {
          Intent intent = new Intent(Constants.ALERT_MESSAGE);
          intent.putExtra("alertMessage", e.getMessage());
          context.sendBroadcast(intent);
        }
      });
    }
  }

  /**
   * Plain text send without lifetime, attachments or reply target. Empty or null text is dropped
   * silently.
   */
  public static void sendMessage(final Context context, final String text, final SessionInfo sessInfo)
  {

    if (text != null && text.length() != 0)
    {
      ThreadPoolManager.getInstance().execute(() -> {
        try
        {
          ClientSingleton.getClassSingleton().getClientConnector().sendMessage(text, sessInfo);
        }
        catch (Exception e)
        {
          Intent intent = new Intent(Constants.ALERT_MESSAGE);
          intent.putExtra("alertMessage", e.getMessage());
          context.sendBroadcast(intent);
        }
      });
    }
  }

  /**
   * Queues an update of an existing message in the session.
   */
  public static void updateMessage(final Context context, final SessionInfo sessInfo, final MessageInfo message)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().updateMessage(sessInfo, message);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Wraps the single message in a fixed-size list and reuses the list overload, so one connector
   * call marks it.
   */
  public static void markMessage(final Context context, final SessionInfo sessInfo, final MessageInfo message, final int status)
  {
    markMessage(context, sessInfo, Arrays.asList(message), status);
  }

  /**
   * Marks every message in the list with the same status code in one queued connector call.
   */
  public static void markMessage(final Context context, final SessionInfo sessInfo, final List<MessageInfo> messageList, final int status)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().markMessages(sessInfo, messageList, status);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Removes a message by its id only, without a session.
   */
  public static void removeMessageInfo(final Context context, final String messageId)
  {

    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().removeMessageInfo(messageId);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Runs deleteMessageInfo on a pool thread. That method has already broadcast any alert before
   * rethrowing, so the rethrown exception is dropped here.
   */
  public static void deleteMessage(final Context context, final SessionInfo sessInfo, final MessageInfo message)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        deleteMessageInfo(context, sessInfo, message);
      }
      catch (Exception e)
      {
        // do nothing
      }
    });
  }

  /**
   * Synchronous deletion of one message. The connector deletion comes first, so a failure there
   * leaves the local file untouched. For a file message, the cached bitmap is always removed. The
   * stored copy and the local file are wiped only when the status is not one of the three outgoing
   * states. On failure an alert is broadcast, and the error is rethrown as a plain Exception only
   * when it has a message; a failure with a null message is swallowed after the broadcast.
   */
  public static void deleteMessageInfo(final Context context, final SessionInfo sessInfo, final MessageInfo message) throws Exception
  {
    try
    {
      ClientSingleton.getClassSingleton().getClientConnector().deleteMessage(sessInfo, message);
      if (message.getType() == MessageInfo.MESSAGE_TYPE_FILE)
      {
        ClientSingleton.getClassSingleton().getImageCache().removeBitmap(message.getId());
        String uri = ClientSettings.getString(message.getId());
        // Outgoing messages keep their files. For example, a file message with status
        // MESSAGE_OUTGOING_READ loses only its cached bitmap, while an incoming one also has its
        // stored copy wiped.
        if (!(message.getStatus() == MessageInfo.MESSAGE_OUTGOING
                || message.getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW
                || message.getStatus() == MessageInfo.MESSAGE_OUTGOING_READ))
        {
          // The ClientSettings entry keyed by the message id holds a file path. It is wiped and
          // then forgotten so that the path is not tried again.
          if (uri != null)
          {
            deleteFile(context, uri);
            ClientSettings.removeParameter(message.getId());
          }
          // A file-type message is cast to FileInfo. A message that is not a FileInfo throws
          // ClassCastException and ends in the alert branch.
          File file = FileLocation.getFile((FileInfo) message);
          if (file != null)
            ClientSingleton.getClassSingleton().getClientConnector().deleteFile(file);
        }
      }
    }
    catch (Exception e)
    {
      Intent intent = new Intent(Constants.ALERT_MESSAGE);
      intent.putExtra("alertMessage", e.getMessage());
      context.sendBroadcast(intent);
      if (e.getMessage() != null)
        throw new Exception(e.getMessage());
    }
  }

  /**
   * Clears local file data for every message in the session before one connector call deletes all
   * of its messages. An exception part-way through the loop skips the remaining messages and the
   * connector deletion.
   */
  public static void deleteMessages(final Context context, final SessionInfo sessInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        for (MessageInfo message : sessInfo.getMessages())
        {
          if (message.getType() == MessageInfo.MESSAGE_TYPE_FILE)
          {
            ClientSingleton.getClassSingleton().getImageCache().removeBitmap(message.getId());
            String uri = ClientSettings.getString(message.getId());
            if (!(message.getStatus() == MessageInfo.MESSAGE_OUTGOING
                    || message.getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW
                    || message.getStatus() == MessageInfo.MESSAGE_OUTGOING_READ))
            {
              if (uri != null)
              {
                deleteFile(context, uri);
                ClientSettings.removeParameter(message.getId());
              }
              File file = FileLocation.getFile((FileInfo) message);
              // Unlike deleteMessageInfo, the connector is asked to delete the file only when it
              // still exists on disk.
              if (file != null && file.exists())
                ClientSingleton.getClassSingleton().getClientConnector().deleteFile(file);
            }
          }
        }
        ClientSingleton.getClassSingleton().getClientConnector().deleteMessages(sessInfo);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Same per-message file cleanup as the session-wide overload, but only for the given list,
   * followed by one removeMessages call for that list.
   */
  public static void deleteMessages(final Context context, final SessionInfo sessInfo, final List<MessageInfo> messageList)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        for (MessageInfo message : messageList)
        {
          if (message.getType() == MessageInfo.MESSAGE_TYPE_FILE)
          {
            ClientSingleton.getClassSingleton().getImageCache().removeBitmap(message.getId());
            String uri = ClientSettings.getString(message.getId());
            if (!(message.getStatus() == MessageInfo.MESSAGE_OUTGOING
                    || message.getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW
                    || message.getStatus() == MessageInfo.MESSAGE_OUTGOING_READ))
            {
              if (uri != null)
              {
                deleteFile(context, uri);
                ClientSettings.removeParameter(message.getId());
              }

              File file = FileLocation.getFile((FileInfo) message);
              if (file != null && file.exists())
                ClientSingleton.getClassSingleton().getClientConnector().deleteFile(file);
            }
          }
        }
        ClientSingleton.getClassSingleton().getClientConnector().removeMessages(sessInfo, messageList);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Queues the connector's deleteFiles request; failures are broadcast as alerts.
   */
  public static void deleteFiles(final Context context)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().deleteFiles();
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Starts an upload on the caller's thread. A transfer listener is attached to the session before
   * the connector's sendFile, so no early event is missed. The listener reports the start and end
   * of the transfer by broadcast and updates Foreground's loading list. It removes itself when the
   * transfer ends.
   */
  public static void sendFile(final Context context, final File file, final SessionInfo sessInfo, boolean isWakeUp)
  {
    ClientSingleton.toLog("SendRequest", "sendFile file= " + file + " file=" + file.exists());
    // One-element holder for the listener, so the catch block can unregister it if sendFile
    // throws.
    final FileTransferListener[] listener = new FileTransferListener[1];
    try
    {
      sessInfo.addFileTransferListener(listener[0] = new FileTransferListener()
      {
        // Ensures FILE_TRANSFER_STARTED is broadcast only on the first progress event of a
        // transfer. It is reset in transferEnded.
        private boolean isTransferStarted = false;

        @Override
        public void transferStarted(FileInfo fileInfo)
        {
          ClientSingleton.toLog("SendRequest", "transferStarted file=" + file);
          Foreground.addToFilesLoadingList(fileInfo);
        }

        @Override
        public void transferProgress(FileInfo fileInfo)
        {
          if (!isTransferStarted)
          {
            isTransferStarted = true;
            // A file without an id yet is reported under the messageId "outgoing".
            String msgId = fileInfo.getId() == null ? "outgoing" : fileInfo.getId();
            // If Foreground does not accept the entry, the start broadcast is skipped. The flag
            // stays true, so later progress events do not try again.
            if (!Foreground.addToFilesLoadingList(fileInfo))
              return;
            Intent intent = new Intent(IntentConstants.FILE_TRANSFER_STARTED);
            intent.putExtra("messageId", msgId);
            context.sendBroadcast(intent);
          }
          // Re-adds the entry on every progress event, including the first one right after the add
          // above.
          Foreground.addToFilesLoadingList(fileInfo);
        }

        @Override
        public void transferEnded(FileInfo fileInfo)
        {
          ClientSingleton.toLog("SendRequest", "transferEnded file=" + file);
          String msgId = fileInfo.getId() == null ? "outgoing" : fileInfo.getId();
          Intent intent = new Intent(IntentConstants.FILE_TRANSFER_ENDED);
          intent.putExtra("messageId", msgId);
          context.sendBroadcast(intent);
          isTransferStarted = false;
          Foreground.removeFromFilesLoadingList(fileInfo);
          // Unregisters itself so this listener serves only this one transfer.
          sessInfo.removeFileTransferListener(this);
        }
      });

      ClientSingleton.getClassSingleton().getClientConnector().sendFile(file, sessInfo);
    }
    catch (Exception e)
    {
      // On failure the listener is detached, so it does not receive events for later transfers in
      // the session.
      if (listener[0] != null && sessInfo != null)
        sessInfo.removeFileTransferListener(listener[0]);
      e.printStackTrace();
      Intent intent = new Intent(Constants.ALERT_MESSAGE);
      intent.putExtra("alertMessage", e.getMessage());
      context.sendBroadcast(intent);
    }
  }

  /**
   * Shares a contact card into the session with the given message lifetime.
   */
  public static void sendContact(final Context context, final ContactInfo contact, final SessionInfo sessionInfo, final int lifeTime)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().sendContact(contact, sessionInfo, lifeTime);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Sends the typing on/off flag for the session; failures are broadcast as alerts.
   */
  public static void sendTypingIndication(final Context context, final SessionInfo sessionInfo, final boolean typing)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().sendTypingIndication(sessionInfo, typing);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Waits 10 ms on the pool thread before asking the connector for earlier messages of the
   * session.
   */
  public static void loadPreviousMessages(final Context context, final SessionInfo sessionInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        Thread.sleep(10);
        ClientSingleton.getClassSingleton().getClientConnector().loadPreviousMessages(sessionInfo);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
        e.printStackTrace();
      }
    });
  }

  /**
   * Loads messages older than messageInfo's time. A null messageInfo throws inside the task and
   * ends as an alert broadcast.
   */
  public static void loadPreviousMessages(final Context context, final SessionInfo sessionInfo, final MessageInfo messageInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().loadPreviousMessages(sessionInfo, messageInfo.getTime());
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Queues a download of the file described by fileInfo.
   */
  public static void loadFile(final Context context, final FileInfo fileInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Queues a load of a local file, with progress delivered to the caller's listener rather than
   * one created here.
   */
  public static void loadFile(final Context context, final File file, final FileTransferListener listener)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().loadFile(file, listener);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Runs on the caller's thread with no try block, so an exception from sendRead reaches the
   * caller and no alert is broadcast. After the read report, NewMessagesControl re-checks new
   * messages with the argument 500.
   */
  public static void sendDeliveryReport(final Context context, final SessionInfo sessionInfo)
  {
    sessionInfo.getNewMessagesCount();
    ClientSingleton.getClassSingleton().getClientConnector().sendRead(sessionInfo);
    NewMessagesControl.checkNewMessages(500);
  }

  /**
   * Leaves a session in two steps on one pool thread. The connector's updateSession is called with
   * command 2 and a set holding only the current user's info. After a one-second pause the session
   * is deleted. If the update throws, the session is not deleted.
   */
  public static void leaveSession(final Context context, final SessionInfo sessionInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        Set<ContactInfo> set = new HashSet<ContactInfo>();
        set.add(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false));
        ClientSingleton.getClassSingleton().getClientConnector().updateSession(sessionInfo, 2, set, false);
        Thread.sleep(1000);
        ClientSingleton.getClassSingleton().getClientConnector().deleteSession(sessionInfo);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Queues a close of the session; unlike deleteSession, no settings are removed here.
   */
  public static void closeSession(final Context context, final SessionInfo sessionInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().closeSession(sessionInfo);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Deletes the session, removes its message-lifetime setting and re-checks new messages with the
   * argument 500. The later steps are skipped if the deletion throws.
   */
  public static void deleteSession(final Context context, final SessionInfo sessionInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().deleteSession(sessionInfo);
        ClientSettings.removeParameter(sessionInfo.getSessionId() + ".keySessMessagesLifeTime");
        NewMessagesControl.checkNewMessages(500);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Sends the session's current state through updateSession with command 0, no member set and no
   * image.
   */
  public static void changeSessionName(final Context context, final SessionInfo sessionInfo)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().updateSession(sessionInfo, 0, null, false);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Adds the session id to Foreground's image-uploading list before the update, matching how
   * setUserInfo tracks profile images.
   */
  public static void updateSession(final Context context, final SessionInfo sessionInfo, final int command, final Set<ContactInfo> set, boolean isWithImage)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        Foreground.addToImagesUploadingList(sessionInfo.getSessionId());
        ClientSingleton.getClassSingleton().getClientConnector().updateSession(sessionInfo, command, set, isWithImage);
      }
      catch (Exception e)
      {
        Intent intent = new Intent(Constants.ALERT_MESSAGE);
        intent.putExtra("alertMessage", e.getMessage());
        context.sendBroadcast(intent);
      }
    });
  }

  /**
   * Fire-and-forget location report; errors are ignored without a broadcast.
   */
  public static void setLocation(final double latitude, final double longitude)
  {
    ThreadPoolManager.getInstance().execute(() -> {
      try
      {
        ClientSingleton.getClassSingleton().getClientConnector().setLocation(latitude, longitude);
      }
      catch (Exception e)
      {
        //do nothing
      }
    });
  }

  /**
   * Treats the stored string as a filesystem path. A missing file is skipped without a log.
   * Deletion goes through Gutmann.deleteFile, whose boolean result decides whether the media scan
   * runs or a failure is logged.
   */
  private static void deleteFile(final Context context, final String uri)
  {
    ClientSingleton.toLog("ExternalStorage", "deleteFile uri=" + uri);

    if (uri != null)
    {
      File file = new File(uri);
      if (file.exists())
      {
        if (Gutmann.deleteFile(file))
        {
          // Only paths that contain the app's name string are rescanned, so the media index is
          // updated for the removed file. For example, a path containing a folder named after the
          // app is scanned, while a path without that name is not.
          if (uri.contains(ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name)))
            MediaScannerConnection.scanFile(context, new String[]{uri}, null, new MediaScannerConnection.OnScanCompletedListener()
            {
              @Override
              public void onScanCompleted(String path, Uri uri)
              {
                ClientSingleton.toLog("ExternalStorage", "Scanned " + path + ":");
                ClientSingleton.toLog("ExternalStorage", "-> uri=" + uri);
              }
            });
        }
        else
        {
          ClientSingleton.toLog("-->", "file not Deleted :" + uri);
        }
      }
    }
  }
}
