/*
 * Binds one chat bubble: its background, delivery and edit icons, star, quote line, sender name
 * and time. It also renders the message text with quote splitting and search highlighting, and
 * shows a file transfer progress panel. bind reads the current item's lifetime, status and code
 * flags. Left and right bubbles differ: only right ones get a delivery icon, only left ones look
 * up the sender. setContent fills the text. loadingFile lazily adds a progress view that
 * stopLoading removes again, and the view is reused until then.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class BaseHolder extends ViewHolder {
    private final LinearLayout llBackgraund;

    public final TextView tvOriginator;
    public final TextView tvMessageTime;
    private final TextView tvQuoteMessage;
    protected final LinearLayout llPlayer;
    private final LinearLayout llFileLoad;
    private final LinearLayout quote_line;
    /**
     * Inflated only on the first loadingFile call and set back to null by stopLoading; its child
     * views are cached in the fields below.
     */
    private View loadingView;
    private TextView tvFileLoaded;
    public final TextView tvMessage;
    private TextView tvFileLenght;
    private SeekBar seekBarFileLoad;
    private final MyImageView ivDelivered;
    private final MyImageView ivUpdated;

    public BaseHolder(View view, ChatListViewAdapterR chatListViewAdapterR) {
        super(view, chatListViewAdapterR);

        llBackgraund = view.findViewById(R.id.llBackground);
        // Every bubble is sized to the shared image width, so text and media bubbles line up.
        llBackgraund.getLayoutParams().width = ImageCache.maxImageSize;
        llBackgraund.invalidate();

        tvOriginator = view.findViewById(R.id.tvOriginator);
        tvMessageTime = view.findViewById(R.id.tvMessageTime);
        tvQuoteMessage = view.findViewById(R.id.tvQuoteMessage);
        llPlayer = view.findViewById(R.id.llPlayer);
        llFileLoad = view.findViewById(R.id.llFileLoading);
        quote_line = view.findViewById(R.id.quote_line);
        tvMessage = view.findViewById(R.id.tvMessage);

        LinearLayout ll = view.findViewById(R.id.llCMHeader);

        ivDelivered = view.findViewById(R.id.ivDelivered);
        ivUpdated = view.findViewById(R.id.ivUpdated);
    }

    public ChatListViewAdapterR getAdapter() {
        return chatListViewAdapter;
    }

    @Override
    public void bind() {
        super.bind();

        // Unless the bound item's hash code is a key in the global loading map, any progress panel
        // left from an earlier item is removed.
        if (Foreground.filesLoadingList.isEmpty() || !Foreground.filesLoadingList.containsKey(mItem.hashCode())) {
            stopLoading();
        }

        // A positive lifetime marks an expiring message, and it gets the hidden background on the
        // bubble, player and file panel alike; other right-side messages use chatreceiver.
        if (isRightSide) {
            if(mItem.getLifetime() > 0) {
                llBackgraund.setBackgroundResource(R.drawable.chatsendhidden);
                if(llPlayer != null) llPlayer.setBackgroundResource(R.drawable.chatsendhidden);
                if(llFileLoad != null) llFileLoad.setBackgroundResource(R.drawable.chatsendhidden);
            } else {
                llBackgraund.setBackgroundResource(R.drawable.chatreceiver);
                if(llPlayer != null) llPlayer.setBackgroundResource(R.drawable.chatreceiver);
                if(llFileLoad != null) llFileLoad.setBackgroundResource(R.drawable.chatreceiver);
            }

            // delivery icon: statuses 0 and 3 show "received", 4 shows "read", others show nothing
            int deliv = -1;
            if (mItem.getStatus() == 0) {
                deliv = R.raw.message_received;
            } else if(mItem.getStatus() == 4) {
                deliv = R.raw.message_read;
            } else if(mItem.getStatus() == 3) {
                deliv = R.raw.message_received;
            }
            // The icon view is optional in some layouts; a null bitmap clears an icon left from
            // the previous item.
            if(ivDelivered != null) {
                if (deliv == -1) {
                    ivDelivered.setImageBitmap(null);
                } else {
                    MobileApplication.setSvgToView(ivDelivered, deliv);
                }
            }
        } else {
            if(mItem.getLifetime() > 0) {
                llBackgraund.setBackgroundResource(R.drawable.chatsendhidden);
                if(llPlayer != null) llPlayer.setBackgroundResource(R.drawable.chatsendhidden);
                if(llFileLoad != null) llFileLoad.setBackgroundResource(R.drawable.chatsendhidden);
            } else {
                llBackgraund.setBackgroundResource(R.drawable.chatsender);
                if(llPlayer != null) llPlayer.setBackgroundResource(R.drawable.chatsender);
                if (llFileLoad != null) llFileLoad.setBackgroundResource(R.drawable.chatsender);
            }
            // When the sender is unknown, the first party of the session is tried; any failure
            // here is logged and the name line is left as it was.
            try {
                ContactInfo originator = MobileApplication.getInstance().getOriginator(mItem.getSenderId());
                if (originator == null && !chatListViewAdapter.getSessionInfo().getParties().isEmpty()) {
                    try {
                        originator = MobileApplication.getInstance().getOriginator(chatListViewAdapter.getSessionInfo().getParties().get(0).getUserID());
                    } catch (Exception ex) {
                    }
                }
                mItem.getRecepients();

                if (originator != null && tvOriginator != null) {
                    // With exactly one party in the session the originator line is blanked;
                    // otherwise the name is shown.
                    if (chatListViewAdapter.getSessionInfo().getParties().size() == 1) {
                        tvOriginator.setText("");
                    } else {
                        if (originator != null) {
                            // A name equal to the user ID means no real name is known, so the
                            // contact_noauth string is shown instead.
                            if (originator.getName().equals(ClientSingleton.getClassSingleton().getUserID(originator))) {
                                tvOriginator.setText(MobileApplication.getApplicationString(R.string.contact_noauth));
                            } else tvOriginator.setText(originator.getName());
                        }
                    }
                }

            } catch (Exception ex) {
                ClientApplication.errorToLog(ex);
            }
        }

        // The quote line appears only when the code is exactly 2, the same test setContent uses to
        // split a quote.
        if(quote_line != null) {
            quote_line.setVisibility(mItem.getCode() == 2 ? View.VISIBLE : View.GONE);
        }

        if (ivSelected != null) {
            MobileApplication.setSvgToView(ivSelected, R.raw.mess_menu_star);

            // Bit 0 of the code marks a starred message, so the star shows for any odd code.
            if ((mItem.getCode() & 1) == 1) {
                if (ivSelected.getVisibility() == View.GONE) {
                    ivSelected.setVisibility(View.VISIBLE);
                }
            } else {
               ivSelected.setVisibility(View.GONE);
            }
        }

        try {
            // Expiring messages are registered with the adapter and show the time left until
            // expiry; others show the send time in local time. A failure leaves the previous time
            // text.
            if (mItem.getLifetime() > 0) {
                chatListViewAdapter.addHidenMessage(mItem);
                tvMessageTime.setText(ClientSingleton.getDateHString(mItem.getExpired() - System.currentTimeMillis()));
            } else {
                tvMessageTime.setText(ClientSingleton.getDateHString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(mItem.getTime())));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(ivUpdated != null) {
            // Code 512 marks an edited message; the visibility checks skip reloading the icon when
            // it is already in the needed state.
            if(mItem.getCode() == 512) {
                if (ivUpdated.getVisibility() != View.VISIBLE) {
                    MobileApplication.setSvgToView(ivUpdated, R.raw.mess_menu_edit, 20);
                    ivUpdated.setVisibility(View.VISIBLE);
                }
            } else {
                if (ivUpdated.getVisibility() != View.GONE) {
                    ivUpdated.setImageBitmap(null);
                    ivUpdated.setVisibility(View.GONE);
                }
            }
        }

    }


    /**
     * Turns the "added:" and "removed:" markers into localized words followed by a space before
     * the text is shown.
     */
    public void setContent(String content) {
        if(content.indexOf("added:") > -1) {
            content = content.replace("added:", MobileApplication.getApplicationString(R.string.added) + " ");
        }
        if(content.indexOf("removed:") > -1) {
            content = content.replace("removed:", MobileApplication.getApplicationString(R.string.removed) + " ");
        }

        // Example: content ["Ann hi"]ok gives l = 8 and the prefix ["Ann hi; the first quote is at
        // 1, so the title becomes Ann hi and the reply ok. If the slice throws, the raw prefix is
        // kept as the title.
        if(tvQuoteMessage != null && mItem.getCode() == 2) {
            // quoted message: the quote ends at "], the reply follows it
            int l = content.lastIndexOf("\"]");
            if(l > -1) {
                String sTitle = content.substring(0, l);
                try {
                    sTitle = sTitle.substring(1, content.indexOf("\"")) + sTitle.substring(content.indexOf("\"") + 1);
                } catch (Exception e) {
                }
                String sMessage = content.substring(l + 2);
                tvQuoteMessage.setText(sTitle);
                setText(sMessage);
            } else {
                setText(content);
            }
        } else if(chatListViewAdapter.getSearchMask() != null &&
                !chatListViewAdapter.getSearchMask().isEmpty()) {
            // The search is case-insensitive and marks only the first match, with the new-messages
            // colour behind it and the title colour on it, over the length of the mask.
            int ind = content.toLowerCase().indexOf(chatListViewAdapter.getSearchMask().toLowerCase());
            if (ind == -1) {
                setText(content);
            } else {
                Spannable spanRange = new SpannableString(content);
                spanRange.setSpan(new BackgroundColorSpan(ContextCompat.getColor(chatListViewAdapter.getContext(), R.color.newMessagesColor)), ind, ind + chatListViewAdapter.getSearchMask().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanRange.setSpan(new ForegroundColorSpan(ContextCompat.getColor(chatListViewAdapter.getContext(), R.color.item_title)), ind, ind + chatListViewAdapter.getSearchMask().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tvMessage.setText(spanRange, TextView.BufferType.SPANNABLE);
            }
        } else {
            setText(content);
        }
    }

    private void setText(String message) {
        tvMessage.setText(message);
    }

    /**
     * Needs a FileInfo item; the panel background follows the same side and lifetime rules as
     * bind.
     */
    @Override
    public void loadingFile() {
        if(llFileLoad == null) return;
        if(loadingView == null) {
            loadingView = chatListViewAdapter.getContext().getLayoutInflater().inflate(R.layout.chat_file_loading, null);

            tvFileLoaded = loadingView.findViewById(R.id.tvFileLoaded);
            tvFileLenght = loadingView.findViewById(R.id.tvFileLenght);
            seekBarFileLoad = loadingView.findViewById(R.id.seekBarFileLoad);

            if (isRightSide) {
                if (mItem.getLifetime() > 0) {
                    loadingView.setBackgroundResource(R.drawable.chatsendhidden);
                } else {
                    loadingView.setBackgroundResource(R.drawable.chatreceiver);
                }
            } else {
                if (mItem.getLifetime() > 0) {
                    loadingView.setBackgroundResource(R.drawable.chatsendhidden);
                } else {
                    loadingView.setBackgroundResource(R.drawable.chatsender);
                }
            }
            llFileLoad.addView(loadingView);
        }

        FileInfo fileInfo = (FileInfo) mItem;

        // Byte counts are divided by 1.024E06 to give the megabyte values shown with " M".
        double dbFileLoaded = fileInfo.getLoadedBytes() / 1.024E06;
        double dbFileLenght = fileInfo.getFileLength() / 1.024E06;

        // While loaded is below the length the difference is negative and the loaded amount is
        // shown; only when loaded passes the length is the excess shown.
        double dbFileLoadedRest = dbFileLoaded - dbFileLenght;

        if(dbFileLoadedRest < 0) {
             dbFileLoadedRest = dbFileLoaded;
        }

        String fileLoaded = ClientSingleton.roundTwoDecimals(dbFileLoadedRest) + " M";
        String fileLenght = ClientSingleton.roundTwoDecimals(dbFileLenght) + " M";

        // small files are scaled up so the seek bar keeps a usable resolution
        if(dbFileLenght < 10) {
            dbFileLenght = 100 * dbFileLenght;
            dbFileLoaded = 100 * dbFileLoaded;
        }

        tvFileLenght.setText(fileLenght);

        // Example: a length of 2.0 and a loaded value of 1.0 are scaled to 200 and 100, so max is
        // 200 and progress 100, rather than max 2 and progress 1.
        seekBarFileLoad.setMax((int) dbFileLenght);
        seekBarFileLoad.setProgress((int) (dbFileLoaded - dbFileLenght < 0 ? dbFileLoaded : dbFileLoaded - dbFileLenght));

        tvFileLoaded.setText(fileLoaded);

    }

    /**
     * Clears the panel and drops the cached views, so the next loadingFile inflates a fresh one;
     * errors while removing are ignored.
     */
    public void stopLoading() {
        if(loadingView != null) {
            try {
                llFileLoad.removeAllViews();
                loadingView = null;
                tvFileLoaded = null;
                tvFileLenght = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Unlike bind, this shows the star only when the code is exactly 1 and uses the yellow star
     * icon; ivSelected must be present here.
     */
    public void checkStar() {
        MobileApplication.setSvgToView(ivSelected, R.raw.star_yellow);

        if (mItem.getCode() == 1) {
            if (ivSelected.getVisibility() == View.GONE) {
                ivSelected.setVisibility(View.VISIBLE);
            }
        } else {
            ivSelected.setVisibility(View.GONE);
        }

        mView.requestLayout();
    }
}
