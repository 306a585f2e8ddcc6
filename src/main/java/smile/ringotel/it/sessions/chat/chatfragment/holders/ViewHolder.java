/*
 * Base RecyclerView holder for chat rows, holding the message, adapter and layout flags; mItem
 * must be set before bind. bind resolves the sender contact, falling back to the first session
 * party, and refreshes the avatar only for rows not on the right side. That contact then feeds
 * getContactId and the label in setToClip. The other methods act on a bound row: copying it to the
 * clipboard, tinting the selection background, and toggling the star flag through a server request
 * before refreshing the star icon.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;

import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class ViewHolder extends RecyclerView.ViewHolder {

    public View mView;
    public MessageInfo mItem;
    public ChatListViewAdapterR chatListViewAdapter;
    public boolean isSetListener;
    /**
     * Sender resolved by bind. It stays null before bind or when neither the sender nor the first
     * party resolves, and getContactId then returns null.
     */
    private ContactInfo contactInfo;
    public int position;
    public boolean isRightSide;
    public AvatarImageView ivAvatar;
    public MyImageView ivSelected;
    public LinearLayout container_body;
    public int partiesSize;
    public boolean isSameNextItem;
    public boolean isSamePreviousItem;
    public int holderType;

    /**
     * This form leaves the adapter and child views null, so bind and setToClip rely on the
     * two-argument constructor.
     */
    public ViewHolder(View v) {
        super(v);
    }

    public ViewHolder(View v, ChatListViewAdapterR itemsListViewAdapter) {
        super(v);
        this.chatListViewAdapter = itemsListViewAdapter;
        mView = v;

        ivAvatar = v.findViewById(R.id.ivAvatar);
        ivSelected = v.findViewById(R.id.ivSelected);
        container_body = v.findViewById(R.id.container_body);
    }

    public void bind() {
        // Falls back to the first session party when the sender is not known. A failure in that
        // fallback is swallowed and leaves contactInfo null.
        contactInfo = MobileApplication.getInstance().getOriginator(mItem.getSenderId());
        if (contactInfo == null) {
            if (!chatListViewAdapter.getSessionInfo().getParties().isEmpty()) {
                try {
                    contactInfo = MobileApplication.getInstance().getOriginator(
                            (chatListViewAdapter.getSessionInfo().getParties().get(0)).getUserID());
                } catch (Exception e) {
                }
            }
        }
        if (!isRightSide) {
            updateAvatar();
        }
    }

    public void loadingFile() {
    }

    public String getContactId() {
        return contactInfo != null ? ClientSingleton.getClassSingleton().getUserID(contactInfo) : null;
    }

    /**
     * Copies the message to the clipboard. A file (type 2) goes as a URI: at once if it is loaded,
     * otherwise after download. A call (type 8) uses the call string. Anything else becomes
     * [contact]:"content", and type 20 uses its JSON "text". A plain-text clip is written at the
     * end in every case except a loaded file whose URI clip was placed.
     */
    public void setToClip() {
        String text = "";
        String content = this.mItem.getContent();
        if (this.mItem.getType() == MessageInfo.MESSAGE_TYPE_FILE) {
            FileInfo fileInfo = (FileInfo) this.mItem;
            ClientSingleton.toLog(getClass().getSimpleName(), "setToClip fileInfo.isLoaded()=" + fileInfo.isLoaded());
            if (fileInfo.isLoaded()) {
                try {
                    File f = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
                    Log.e(getClass().getSimpleName(), "setToClip file=" + f + " file.exists()=" + f.exists());
                    if (f.exists()) {
                        Uri uri = ClientSingleton.getClassSingleton().getUriFromFile(f);
                        Log.e(getClass().getSimpleName(), "setToClip uri=" + uri);
                        if (uri != null) {
                            ClipboardManager clipboard = (ClipboardManager) chatListViewAdapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newUri(ClientSingleton.getClassSingleton().getApplicationContext().getContentResolver(),
                                    "Copied " + ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name),
                                    uri);
                            clipboard.setPrimaryClip(clip);
                            // Returning here keeps the URI clip from being replaced by the
                            // plain-text clip at the end.
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // An unloaded file is fetched first. The listener notifies the chat screen when
                // the transfer starts and places the URI clip once it ends.
                fileInfo.addTransfrerListener(new FileTransferListener() {
                    @Override
                    public void transferStarted(FileInfo fileInfo) {
                        chatListViewAdapter.getContext().startReceiveFile("");
                    }

                    @Override
                    public void transferProgress(FileInfo fileInfo) {
                    }

                    @Override
                    public void transferEnded(FileInfo fileInfo) {
                        // Removed on completion, so a later transfer of the same file does not
                        // copy it again.
                        fileInfo.removeTransfrerListener(this);
                        chatListViewAdapter.getContext().closeWaitDialog();
                        try {
                            File f = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
                            final Uri uri = ClientSingleton.getClassSingleton().getUriFromFile(f);
                            // The clipboard is written through runOnUiThread, so it is set on the
                            // UI thread whichever thread reports the end of the transfer.
                            chatListViewAdapter.getContext().runOnUiThread(() -> {
                                ClipboardManager clipboard = (ClipboardManager) chatListViewAdapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newUri(ClientSingleton.getClassSingleton().getApplicationContext().getContentResolver(),
                                        "Copied " + ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name),
                                        uri);
                                clipboard.setPrimaryClip(clip);
                            }
                            );
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
            }
            // In the meantime, a plain-text placeholder naming the sender and message ID is
            // copied; this also happens when a loaded file's URI could not be produced.
            text = "file:[" + contactInfo.toString() + "," + this.mItem.getId();
        } else if (this.mItem.getType() == MessageInfo.MESSAGE_TYPE_CALL) {
            try {
                // Call records use the client's call string; a JSON error leaves the text empty,
                // so an empty clip is still written.
                text = ClientSingleton.getClassSingleton().getCallString(this.mItem, chatListViewAdapter.getSessionInfo());
                ClientSingleton.toLog(getClass().getSimpleName(), "setToClip text=" + text);
            } catch (JSONException jsonException) {
            }
        } else {
            if (this.mItem.getType() == MessageInfo.MESSAGE_TYPE_SMS) {
                String json = this.mItem.getContent();
                if (json != null && !json.isEmpty()) {
                    if (json.contains("\"text\"")) {
                        try {
                            JSONObject object = new JSONObject(json);
                            content = object.getString("text");
                        } catch (JSONException jsonException) {
                        }
                    }
                }
            }
            // E.g. sender 'Support' and content 'hi' give [Support]:"hi"; an unresolved sender
            // gives []:"hi".
            text = "[" + (contactInfo != null ? contactInfo.toString() : "") + "]:\"" + content + "\"";
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) chatListViewAdapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied " + ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name), text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception ex) {
            ClientSingleton.errorToLog(ex);
        }
    }

    /**
     * The background switches between the selected color and the list color; holders whose layout
     * has no container_body are left as they are.
     */
    public void setBackground(boolean selected) {
        MobileApplication.toLog(getClass().getSimpleName(), "setBackground container_body=" + container_body);
        if (container_body == null) {
            return;
        }
        if (selected) {
            container_body.setBackgroundResource(R.color.selectedHolderColor);
        } else {
            container_body.setBackgroundResource(R.color.listsColor);
        }
    }

    public void makeStarMessage() {
        if (ivSelected == null) {
            return;
        }
        int newCode = mItem.getCode();
        // Bit 1 of the code is the star flag, and the request sends the toggled value: a code of 3
        // sends 0, and a code of 2 sends 1. Other bits are not carried over.
        newCode = (mItem.getCode() & 1) == 1 ? 0 : 1;
        MobileApplication.toLog(toString(), mItem.getContent() + " 4 code=" + mItem.getCode());

        SendRequest.markMessage(MobileApplication.getInstance().getActivity(),
                chatListViewAdapter.getSessionInfo(), mItem, newCode);
        // After 250 ms the icon is set from the message's code at that moment, so it shows the
        // star only if the code has been updated by then.
        new Handler().postDelayed(() -> {
            if ((mItem.getCode() & 1) == 1) {
                if (ivSelected.getVisibility() == View.GONE) {
                    ivSelected.setVisibility(View.VISIBLE);
                }
            } else {
                if (ivSelected.getVisibility() != View.GONE) {
                    ivSelected.setVisibility(View.GONE);
                }
            }
        }, 250);
    }

    public void updateAvatar() {
        if (ivAvatar != null) {
            // Posted to the avatar view, so the originator is looked up when the post runs, and
            // the avatar is replaced only when a contact is found.
            ivAvatar.post(() -> {
                        ContactInfo originator = MobileApplication.getInstance().getOriginator(mItem.getSenderId());
                        if (originator != null) {
                            ivAvatar.setObjectInfo(originator);
                        }
                    }
            );
        }
    }
}
