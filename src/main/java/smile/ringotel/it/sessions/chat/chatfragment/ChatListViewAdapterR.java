/*
 * Backs the chat message list. Background refreshes read the session's messages or a filtered or
 * searched subset, sort them by time and build a newest-first row list with a date separator after
 * each day's messages. The UI thread then swaps that list into mValues and applies a DiffUtil
 * result or a full rebind. getItemViewType picks an incoming or outgoing layout from each
 * message's type, status and content, and onCreateViewHolder/onBindViewHolder turn that type into
 * a holder and a bind call. Three Handler loops tick once a second on visible rows: file-transfer
 * progress, self-destructing message countdowns, and audio playback state kept per file path. Link
 * previews are fetched on plain threads, cached, and pushed back to the matching row with
 * reloadHolder.
 */
package smile.ringotel.it.sessions.chat.chatfragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.smile.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientUtils;
import smile.android.api.client.Foreground;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.audiomessage.AudiomessageListener;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.android.api.util.viewers.movie.AdapterListener;
import smile.ringotel.it.sessions.chat.viewers.movie.fileviewer.MovieFileData;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.email.EmailBaseActivity;
import smile.ringotel.it.email.EmailFormActivity;
import smile.ringotel.it.email.EmailReplyActivity;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.sessions.chat.chatfragment.holders.AutoInformLabel;
import smile.ringotel.it.sessions.chat.chatfragment.holders.BaseHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.BotsViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.CallBacksHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.CallsHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.DateLabel;
import smile.ringotel.it.sessions.chat.chatfragment.holders.EmailViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.FileViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ImageViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.LinkViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.LocationViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.PlayerViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.TextViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;
import smile.ringotel.it.sessions.chat.details.RecordDetailsActivity;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;
import smile.ringotel.it.sessions.chat.utils.PlayingFile;

/**
 * Implements AdapterListener and AudiomessageListener so the audio player can report playback
 * through startPlaying, setCurrentPosition, stopPlaying, getCurrentPosition and reloadHolder.
 */
public class ChatListViewAdapterR extends RecyclerView.Adapter<ViewHolder> implements AdapterListener, AudiomessageListener {

    /**
     * Receives item clicks, avatar presses and play/stop requests. ClickListener only acts when
     * this is not null.
     */
    private final OnChatItemClickListener mClickListener;

    /**
     * Displayed rows, newest first, mixing messages and day separators. It is replaced only on the
     * UI thread inside refreshList, and every position-based lookup reads it.
     */
    private List mValues = new ArrayList<Object>();

    private ChatMessagesPaneFragmentR fragment;

    /**
     * Audio playback state keyed by the absolute path of the local file. Entries are created by
     * startPlaying and never removed here, so a file keeps its last position between plays.
     */
    private Hashtable<String, PlayingFile> playingFile = new Hashtable();

    private SessionInfo sessionInfo;

    /**
     * Diff from the most recent refreshList. It is null when there was nothing to compare, a
     * search was active or the calculation threw, and then the adapter falls back to a full
     * rebind.
     */
    private DiffUtil.DiffResult messagesDiffResult;


    // ЧУЖОЕ
    private final int VIEW_LEFT_TEXT_TYPE = 0; // §TEXTLEFT§
    private final int VIEW_LEFT_LOCATION_TYPE = 1; // §LOCATIONLEFT§
    private final int VIEW_LEFT_FILE_TYPE = 2; // §FILELEFT§
    private final int VIEW_LEFT_IMAGE_TYPE = 3; // §IMAGELEFT§
    private final int VIEW_LEFT_AUDIO_TYPE = 5; // §PLAYERLEFT§

    // СВОЕ
    private final int VIEW_RIGHT_TEXT_TYPE = 7; // §TEXTRIGHT§
    private final int VIEW_RIGHT_LOCATION_TYPE = 8; // §LOCATIONRIGHT§
    private final int VIEW_RIGHT_FILE_TYPE = 9; // §FILERIGHT§
    private final int VIEW_RIGHT_IMAGE_TYPE = 10;// §IMAGERIGHT§
    private final int VIEW_RIGHT_AUDIO_TYPE = 12;// §PLAYERRIGHT§

    /**
     * Each view type is an incoming (left) or outgoing (right) variant of a row kind, plus shared
     * kinds such as day, auto-inform, bots and callback. onCreateViewHolder and onBindViewHolder
     * dispatch on these values, so a new type needs a branch in both.
     */
    private final int VIEW_CALL_LEFT = 14; // §CALLLEFT§
    private final int VIEW_CALL_RIGHT = 15; // §CALLRIGHT§
    private final int VIEW_DAY_TYPE = 16; //§DAYVIEW§
    private final int WEB_VIEW_LEFT_TYPE = 17; // §WEBLINKLEFT§
    private final int WEB_VIEW_RIGHT_TYPE = 18; // §WEBLINKRIGHT§
    private final int TYPING_TYPE = 19;
    public static final int VIEW_BOTS_TYPE = 21;  //§BOTSMESSAGE§
    private final int VIEW_AUTOINFORM_TYPE = 20; //§AUTOINFORM§
    private final int VIEW_EMAIL_LEFT_TYPE = 22; //§EMAILLEFT§
    private final int VIEW_EMAIL_RIGHT_TYPE = 23; //§EMAILRIGHT§
    private final int VIEW_CALLBACK_TYPE = 24; //§CALLBACK§


    /**
     * Evaluates to 24 + 3 = 27 and is kept as one more than the highest type value (26) plus some
     * headroom.
     */
    private final int TYPE_COUNT = VIEW_CALLBACK_TYPE+3; // 27;

    /**
     * Adapter position of the row most recently removed by removeMessage. It starts at -1 before
     * any removal.
     */
    int fixedPosition = -1;

    /**
     * Only stores its arguments. The list stays empty until loadMessages or one of the reload
     * methods fills it.
     */
    public ChatListViewAdapterR(
            SessionInfo sessionInfo,
            OnChatItemClickListener mClickListener,
            ChatMessagesPaneFragmentR fragment) {

        this.mClickListener = mClickListener;
        this.sessionInfo = sessionInfo;
        this.fragment = fragment;
    }


    /**
     * Exposes the per-URL movie data table directly, so callers see later additions. onExit closes
     * every entry in it.
     */
    public Hashtable getMovieFileDataHashtable() {
        return movieFileDataHashtable;
    }

    public void putMovieFileData(String url, MovieFileData movieFileData) {

        // The first MovieFileData registered for a URL wins, and later ones for the same URL are
        // ignored.
        if(movieFileDataHashtable.containsKey(url)) return;
        movieFileDataHashtable.put(url, movieFileData);
    }

    public MovieFileData getMovieFileData(String url) {
        return movieFileDataHashtable.get(url);
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Both this and getRecyclerView go through the fragment on each call, so they return whatever
     * the fragment holds at that moment.
     */
    public RingotelChatActivity getContext() {
        return fragment.getContextActivity();
    }

    public RecyclerView getRecyclerView() {
        return fragment.getRecyclerView();
    }

    public String getSearchMask() {
        return fragment.getContextActivity().getSearchMask();
    }

    public List getValues() {
        return mValues;
    }

    /**
     * Does nothing while there is no client connector. Otherwise the fetch and the rebuild run on
     * the update thread pool, off the UI thread.
     */
    public void loadMessages() {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return;
        }

        UpdateThreadPoolManager.getInstance().execute(() -> {
            // When the session holds at most one message, history is pulled from the connector
            // first. The returned list is only logged here, because refreshList then reads
            // sessionInfo.getMessages().
            if ( sessionInfo.getMessages().size() <= 1) {

                    List<MessageInfo> list = ClientSingleton.getClassSingleton().getClientConnector().getMessages(sessionInfo);
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "getMessages sessionInfo=" + sessionInfo + " list=" + list.size()+" sessionInfo.getMessages()="+sessionInfo.getMessages().size());
            }
                // Runs whether or not a fetch happened, with an empty filter so every message
                // under the current category is shown and the list scrolls to the bottom.
                refreshList(true, "");

        });
    }

    public void reloadItems() {
        reloadItems(true);
    }

    /**
     * A non-empty text runs a search through the connector's findMessages. An empty string shows
     * the current category again.
     */
    public void findItems(String text) {
        UpdateThreadPoolManager.getInstance().execute(() -> {
            refreshList(true, text);
        });
    }

    public void reloadItems(boolean toBottom) {
        UpdateThreadPoolManager.getInstance().execute(() -> {
            refreshList(toBottom, "");
        });
    }


    /**
     * Must run on a background thread because it queries the connector and computes a DiffUtil
     * result. Only the final swap of mValues and the notify calls are posted to the UI thread.
     */
    private void refreshList( boolean toBottom, String filter) {

        List<MessageInfo> modifyList = new ArrayList<>();
        List<MessageInfo> messageInfos = new ArrayList<>();
        List<Object> oldList = new ArrayList<>();

        // Snapshot of the rows currently on screen. It serves as the diff base and is compared
        // later to detect a refresh that landed in between.
        if(mValues != null) oldList.addAll(mValues);

        // The token "#$reload#$" with the All category loads every session message like an empty
        // filter. Because the filter is not empty, the diff step is skipped and the result is a
        // full rebind.
        if( RingotelChatActivity.CURRENT_FILTER == RingotelChatActivity.FILTER_ALL &&
                (filter.isEmpty() || "#$reload#$".equals(filter))
        ) {
            // все
            messageInfos.addAll(sessionInfo.getMessages());

        } else { // по фильтрам или поиск

            // Query map for findMessages: "type" or "code" for a category, or "find" for text
            // search.
            Map<String, Object> findFilter = new HashMap<>();

            // Exactly one key is added for the Calls, Files, Star or Links category. Any other
            // category leaves the map empty.
            if( filter.isEmpty() ) {
                if (RingotelChatActivity.CURRENT_FILTER == RingotelChatActivity.FILTER_CALLS)
                    findFilter.put("type", MessageInfo.MESSAGE_TYPE_CALL); // call
                else if (RingotelChatActivity.CURRENT_FILTER == RingotelChatActivity.FILTER_FILES)
                    findFilter.put("type", MessageInfo.MESSAGE_TYPE_FILE); // file
                else if (RingotelChatActivity.CURRENT_FILTER == RingotelChatActivity.FILTER_STAR)
                    findFilter.put("code", MessageInfo.MESSAGE_ATTRIBUTE_MARK); // star
                else if (RingotelChatActivity.CURRENT_FILTER == RingotelChatActivity.FILTER_LINKS)
                    findFilter.put("code", MessageInfo.MESSAGE_ATTRIBUTE_LINK); // link
            } else {
                // Text search always runs across all categories: the activity filter is reset on
                // the UI thread, and the old snapshot is dropped so nothing is diffed against the
                // category view.
                if( RingotelChatActivity.CURRENT_FILTER != RingotelChatActivity.FILTER_ALL) {
                    fragment.getContextActivity().runOnUiThread(() -> fragment.getContextActivity().resetFilter());
                    oldList.clear();
                }

                findFilter.put("find", filter);
            }

            // A failing search is only printed, and the list then shows whatever was collected,
            // possibly nothing.
            try {
                messageInfos.addAll(ClientSingleton.getClassSingleton().getClientConnector().findMessages(sessionInfo, findFilter));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // разбиваем по датам
        // в порядке убывания
        Collections.sort(messageInfos, ChatListViewAdapterR::compareByTime);

        // Walks the time-sorted list from newest to oldest and adds a separator for a day once
        // that day's messages are complete. Example: t1 and t2 on day A, t3 on day B gives [t3,
        // Day B, t2, t1, Day A]. Typing notifications never become rows.
        String lastDay = "";
        for (int i = messageInfos.size() - 1; i >= 0; i--) {
            MessageInfo messageInfo = messageInfos.get(i);
            if (messageInfo.getType() != MessageInfo.MESSAGE_TYPE_TYPING) {
                try {

                    String day = MobileApplication.getInstance().getDateYMonthString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(messageInfo.getTime()));
                    if (lastDay != "") {
                        if (!lastDay.equals(day)) {
                            modifyList.add(new MessageInfoDay(lastDay));
                            lastDay = day;
                        }
                    } else {
                        lastDay = day;
                    }
                    modifyList.add(messageInfo);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Adds the separator for the oldest day, which the loop cannot emit because no older
        // message follows it. It is skipped when no dated message was added.
        if (lastDay.length() > 0 && modifyList.size() > 0)
            modifyList.add(modifyList.size(), new MessageInfoDay(lastDay));

        // проверяем на изменения
        if( !oldList.isEmpty() && (filter == null || filter.isEmpty())) {
            // A diff is computed only when there was a previous list and no search text. Any
            // exception from calculateDiff just degrades to a full notify.
            ObjectDiffUtilCallback cb = new ObjectDiffUtilCallback(oldList, modifyList);
            try {
                messagesDiffResult = DiffUtil.calculateDiff(cb);
            } catch (Exception e) {
                messagesDiffResult = null;
            }
        } else {
            messagesDiffResult = null;
        }

        // Copied into a final local so the UI-thread lambda uses this call's result even if
        // another refresh overwrites the field first.
        final DiffUtil.DiffResult diffResult = messagesDiffResult;
        // Checks whether mValues still equals the snapshot. If another refresh swapped the list in
        // between, this diff no longer describes what is on screen and notifyDataSetChanged is
        // used instead.
        fragment.getContextActivity().runOnUiThread(() -> {
            // a refresh shown since this one read the list makes its diff stale
            boolean stale = !oldList.isEmpty() && !oldList.equals(mValues);

            // Clears the recycled view pool before the swap so cached holders are not reused for
            // rows whose type may have changed.
            fragment.getRecyclerView().getRecycledViewPool().clear();
            mValues.clear();
            mValues.addAll(modifyList);

            // dispatchUpdatesTo animates only the changed rows. The full rebind is used after
            // searches, on the first load, on diff failures and for stale results.
            if(diffResult != null && !stale) {
                diffResult.dispatchUpdatesTo(ChatListViewAdapterR.this);
            } else {
                notifyDataSetChanged();
            }


            // Scroll target is the row count minus the activity's unread counter, which is then
            // reset. Example: 50 rows with 3 unread gives setToBottom(47), so the view stops where
            // the unread messages begin.
            if(toBottom) { // это всегда вниз

                int rowItem = mValues.size();
                if(RingotelChatActivity.unReadedMessages > 0) {
                    rowItem = rowItem - RingotelChatActivity.unReadedMessages;
                    RingotelChatActivity.unReadedMessages = 0;
                }

                fragment.setToBottom(rowItem);
                MobileApplication.toLog(getClass().getSimpleName(), "ChatListViewAdapterR rowItem=" + rowItem);

            }
        });
    }

    /**
     * Ascending comparison by message time. Equal times return 0, and Collections.sort is stable,
     * so messages with the same timestamp keep their original session order.
     */
    static int compareByTime(Object a, Object b) {
        long la = ((MessageInfo) a).getTime();
        long lb = ((MessageInfo) b).getTime();
        if (la== lb) {
            return 0;
        } else return la < lb ? -1 : 1;
    }


    public void onDeletedMessage(MessageInfo messageInfo) {
        reloadItems();
    }

    /**
     * Empties the list at once but posts the notify through mHandler, so the RecyclerView is told
     * on that handler's thread.
     */
    public void removeAllMessages() {
        mValues.clear();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The loop runs from the end down and overwrites on every match, so with duplicate ids the
     * match at the lowest position is returned. Example: matches at 2 and 7 return the row at 2.
     */
    private MessageInfo getMessageInfo(String id) {
        MessageInfo messageInfo = null;
        for (int i = mValues.size() - 1; i >= 0; i--) {
            MessageInfo mInfo = (MessageInfo) mValues.get(i);
            if (mInfo.getId() != null && mInfo.getId().equals(id)) {
                messageInfo = mInfo;
            }
        }
        return messageInfo;
    }

    /**
     * Finds the row whose downloaded file has the given absolute path. Only FileInfo rows with a
     * local file can match, and null means no such row is in the list.
     */
    private MessageInfo getMessageInfoByPath(String path) {
        for (int i = mValues.size() - 1; i >= 0; i--) {
            Object o = mValues.get(i);
            if (o instanceof FileInfo) {
                File file = FileLocation.getFile((FileInfo) o);
                if (file != null && path.equals(file.getAbsolutePath())) return (MessageInfo) o;
            }
        }
        return null;
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Shared mutable list returned as is by getMustRebind, so callers add and remove ids directly.
     */
    private ArrayList<String> mustRebind = new ArrayList<String>();

    public ArrayList<String> getMustRebind() {
        return mustRebind;
    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Each row, day separators included, is read through this cast, and the type and bind logic
     * all rely on it.
     */
    public MessageInfo getItem(int position) {
        return (MessageInfo)mValues.get(position);
    }

    // 1   §TEXTLEFT§   -> VIEW_LEFT_TEXT_TYPE     layout/chatmessagetextleft
    // 2   §TEXTRIGHT§  -> VIEW_RIGHT_TEXT_TYPE    layout/chatmessagetextright
    // 3   §LOCATIONLEFT§   -> VIEW_LEFT_LOCATION_TYPE    layout/chatmessagelocleft
    // 4   §LOCATIONRIGHT§  -> VIEW_RIGHT_LOCATION_TYPE   layout/chatmessagelocright
    // 5   §FILELEFT§   -> VIEW_LEFT_FILE_TYPE    layout/chatmessagetextleft
    // 6   §FILERIGHT§  -> VIEW_RIGHT_FILE_TYPE     layout/chatmessagetextright
    // 7   §IMAGELEFT§  -> VIEW_LEFT_IMAGE_TYPE     layout/chatmessageimgleft
    // 8   §IMAGERIGHT§ -> VIEW_RIGHT_IMAGE_TYPE     layout/chatmessageimgright
    // 9   §PLAYERLEFT§  -> VIEW_LEFT_AUDIO_TYPE     layout/chatmessageplleft
    // 10  §PLAYERRIGHT§ -> VIEW_RIGHT_AUDIO_TYPE    layout/chatmessageplright
    // 11  §CALLLEFT§   -> VIEW_CALL_LEFT     layout/chatcallsleft
    // 12  §CALLRIGHT§  -> VIEW_CALL_RIGHT    layout/chatcallsright
    // 13  §DAYVIEW§    -> VIEW_DAY_TYPE  layout/chatdateline
    // 14  §AUTOINFORM§ -> VIEW_AUTOINFORM_TYPE  layout/chatdateline
    // 15  §WEBLINKLEFT§ -> WEB_VIEW_LEFT_TYPE       layout/chatmessagelinkleft
    // 16  §WEBLINKRIGHT§-> WEB_VIEW_RIGHT_TYPE       layout/chatmessagelinkright
    // 17  §BOTSMESSAGE§ -> VIEW_BOTS_TYPE       layout/chatbots

    // 22  §EMAILLEFT§   -> VIEW_EMAIL_LEFT_TYPE       layout/chatemailleft
    // 23  §EMAILRIGHT§  -> VIEW_EMAIL_RIGHT_TYPE       layout/chatemailright

    // 24  §CALLBACK§    -> VIEW_CALLBACK_TYPE       layout/chatcallbacksleft


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates the layout for the view type and wraps it in the holder class that can bind it.
        // Text and file rows share layouts, as do day and auto-inform rows, and only the holder
        // class differs.
        View view;
        ViewHolder holder;

        // Any type without a branch here, such as TYPING_TYPE, reaches the final else and gets a
        // BaseHolder on the outgoing text layout.
        if (viewType == VIEW_CALLBACK_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatcallbacksleft, parent, false);
            holder = new CallBacksHolder(view, this);

        } else if (viewType == VIEW_CALL_LEFT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatcallsleft, parent, false);
            holder = new CallsHolder(view, this);

        } else if (viewType == VIEW_CALL_RIGHT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatcallsright, parent, false);
            holder = new CallsHolder(view, this);

        } else if (viewType == VIEW_BOTS_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatbots, parent, false);
            holder = new BotsViewHolder(view, this);


        } else if (viewType == VIEW_LEFT_TEXT_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagetextleft, parent, false);
            holder = new TextViewHolder(view, this);
        } else if (viewType == VIEW_RIGHT_TEXT_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagetextright, parent, false);
            holder = new TextViewHolder(view, this);
        } else if (viewType == VIEW_LEFT_LOCATION_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagelocleft, parent, false);
            holder = new LocationViewHolder(view, this);
        } else if (viewType == VIEW_RIGHT_LOCATION_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagelocright, parent, false);
            holder = new LocationViewHolder(view, this);


        } else if (viewType == VIEW_LEFT_IMAGE_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessageimgleft, parent, false);
            holder = new ImageViewHolder(view, this);
        } else if (viewType == VIEW_RIGHT_IMAGE_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessageimgright, parent, false);
            holder = new ImageViewHolder(view, this);

        } else if (viewType == VIEW_LEFT_AUDIO_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessageplleft, parent, false);
            holder = new PlayerViewHolder(view, this);
        } else if (viewType == VIEW_RIGHT_AUDIO_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessageplright, parent, false);
            holder = new PlayerViewHolder(view, this);

        } else if (viewType == VIEW_LEFT_FILE_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagetextleft, parent, false);
            holder = new FileViewHolder(view, this);
        } else if (viewType == VIEW_RIGHT_FILE_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagetextright, parent, false);
            holder = new FileViewHolder(view, this);

        } else if (viewType == WEB_VIEW_LEFT_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagelinkleft, parent, false);
            holder = new LinkViewHolder(view, this);
        } else if (viewType == WEB_VIEW_RIGHT_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagelinkright, parent, false);
            holder = new LinkViewHolder(view, this);
        } else if (viewType == VIEW_DAY_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatdateline, parent, false);
            holder = new DateLabel(view);
        } else if (viewType == VIEW_AUTOINFORM_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatdateline, parent, false);
            holder = new AutoInformLabel(view);


        } else if (viewType == VIEW_EMAIL_LEFT_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatemailleft, parent, false);
            holder = new EmailViewHolder(view, this);
        } else if (viewType == VIEW_EMAIL_RIGHT_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatemailright, parent, false);
            holder = new EmailViewHolder(view, this);

        } else {
            // тут этого быть не должно
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chatmessagetextright, parent, false);

            holder = new BaseHolder(view, this);

        }

        // Records the type on the holder so onBindViewHolder and the timers can dispatch on it
        // without calling getItemViewType again.
        holder.holderType = viewType;



        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Positional state is refreshed on every bind because recycled holders carry values from
        // their previous row.
        final MessageInfo currentMessage = getItem(position);

        holder.mItem = currentMessage;
        holder.position = position;
        holder.partiesSize = sessionInfo.getParties().size();

        // Neighbour flags let the holder decide whether to repeat the sender name and avatar.
        holder.isSamePreviousItem = isSamePreviousItem(position);
        holder.isSameNextItem = isSameNextItem(position);

        // Any message with a lifetime joins the countdown set when it is bound. Duplicates are
        // ignored by addHidenMessage.
        if(currentMessage.getLifetime() > 0 ) addHidenMessage(currentMessage);

        try {

            // Day and auto-inform holders bind from the message passed in. The other kinds read
            // mItem and the side flag set just before bind().
            if (holder.holderType == VIEW_DAY_TYPE) {
                ((DateLabel) holder).bind(holder.mItem);
            } else if (holder.holderType == VIEW_BOTS_TYPE) {
                holder.bind();
            } else if (holder.holderType == VIEW_CALLBACK_TYPE) {
                holder.bind();
            } else if (holder.holderType == VIEW_AUTOINFORM_TYPE) {
                ((AutoInformLabel) holder).bind(currentMessage);

            } else if (holder.holderType == VIEW_CALL_LEFT || holder.holderType == VIEW_CALL_RIGHT) {
                holder.isRightSide = holder.holderType == VIEW_CALL_RIGHT;
                holder.bind();

            } else if (holder.holderType == WEB_VIEW_LEFT_TYPE || holder.holderType == WEB_VIEW_RIGHT_TYPE) {
                holder.isRightSide = holder.holderType == WEB_VIEW_RIGHT_TYPE;

                // With no cached preview yet, a background fetch starts and the row binds with
                // null now. linkViews later caches the data and calls reloadHolder for this
                // message.
                final Object[] linkData = ClientUtils.getLinkMessage(currentMessage.getId());
                if(linkData == null) {
                    getLinkView(holder.mItem);
                }
                ((LinkViewHolder) holder).bind(linkData);

            } else if (holder.holderType == VIEW_LEFT_TEXT_TYPE || holder.holderType == VIEW_RIGHT_TEXT_TYPE) {
                holder.isRightSide = holder.holderType == VIEW_RIGHT_TEXT_TYPE;
                holder.bind();

            } else if (holder.holderType == VIEW_LEFT_LOCATION_TYPE || holder.holderType == VIEW_RIGHT_LOCATION_TYPE) {
                holder.isRightSide = holder.holderType == VIEW_RIGHT_LOCATION_TYPE;

                // A location text that ends with the localized chat_location string is asked for
                // its address, and the row is rebound once the fragment resolves it.
                if (ClientUtils.getLocationMessage(holder.mItem.getId()).endsWith(MobileApplication.getApplicationResources().getString(R.string.chat_location))) {
                    onLocationAddressRequest(holder.mItem);
                }
                holder.bind();

            } else if (holder.holderType == VIEW_LEFT_FILE_TYPE || holder.holderType == VIEW_RIGHT_FILE_TYPE) {
                holder.isRightSide = holder.holderType == VIEW_RIGHT_FILE_TYPE;
                holder.bind();

            } else if (holder.holderType == VIEW_LEFT_IMAGE_TYPE || holder.holderType == VIEW_RIGHT_IMAGE_TYPE) {
                holder.isRightSide = holder.holderType == VIEW_RIGHT_IMAGE_TYPE;
                holder.bind();


            } else if (holder.holderType == VIEW_EMAIL_LEFT_TYPE || holder.holderType == VIEW_EMAIL_RIGHT_TYPE) {
                ((EmailViewHolder)holder).isRightSide = false;
                holder.bind();


            } else  if (holder.holderType == VIEW_LEFT_AUDIO_TYPE || holder.holderType == VIEW_RIGHT_AUDIO_TYPE) {
                holder.isRightSide = (holder.holderType == VIEW_RIGHT_AUDIO_TYPE);

                // Resolves the local file so the player binds with that path's playback state.
                // Without a file it binds with null, showing no playback progress.
                FileInfo fileInfo = (FileInfo) holder.mItem;
                File file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
                if (file != null) {
                    ((PlayerViewHolder) holder).bind(getPlayingFile(file.getAbsolutePath()));
                } else {
                    ((PlayerViewHolder) holder).bind(null);
                }
            }

            // Email and bots holders handle their own taps, and day and auto-inform rows are not
            // clickable, so only the other kinds get the shared click and long-click listener.
            if (holder.holderType != VIEW_DAY_TYPE &&
                    holder.holderType != VIEW_AUTOINFORM_TYPE &&
                    !(holder instanceof EmailViewHolder) && !(holder instanceof BotsViewHolder)) {
                setOnClickListeners(holder);
            }

        } catch (Exception e) {
            // One failing bind is logged and skipped instead of breaking the whole list layout.
            ClientApplication.errorToLog(e);
        }

    }


    /**
     * Order of checks matters: calls, callbacks, typing, separators, menus and emails come first,
     * then fixed auto-inform texts. After that, status 1, 2 or 10 selects the incoming side and
     * everything else the outgoing side.
     */
    @Override
    public int getItemViewType(int position) {

        MessageInfo item = getItem(position);

        // Call statuses 12, 5 and 13 draw on the left, and every other call status draws on the
        // right.
        if (item.getType() == MessageInfo.MESSAGE_TYPE_CALL) { // call
            if (item.getStatus() == 12 ||
                    item.getStatus() == 5 ||
                    item.getStatus() == 13) {
                return VIEW_CALL_LEFT;
            } else {
                return VIEW_CALL_RIGHT;
            }

        } else if (item.getType() == MessageInfo.MESSAGE_TYPE_CALLBACK) {
            return VIEW_CALLBACK_TYPE;
        } else if (item.getType() == MessageInfo.MESSAGE_TYPE_TYPING) {
            return TYPING_TYPE;
        } else if (item.getType() == 1001) {
            return VIEW_DAY_TYPE;
        } else if (item.getType() == MessageInfo.MESSAGE_TYPE_MENU) {
            return VIEW_BOTS_TYPE;

        } else if (item.getType() == MessageInfo.MESSAGE_TYPE_EMAIL) {
            // Email status 0 selects the outgoing layout, and every other status the incoming one.
            return (item.getStatus() == 0) ? VIEW_EMAIL_RIGHT_TYPE : VIEW_EMAIL_LEFT_TYPE;

        } else if (item.getContent().equals("contact accepted") ||
                item.getContent().startsWith("I have added you") ||
                item.getContent().trim().startsWith("Hello! Please add me to your")) {

            // Rows whose content matches these fixed phrases are shown as centered info lines
            // instead of bubbles.
            return VIEW_AUTOINFORM_TYPE;

        } else if (getSessionInfo().getParties().size() == 1  &&
                (item.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD ||
                        item.getType() == MessageInfo.MESSAGE_TYPE_CONF_CHANGE ||
                        item.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE)) {
            // Conference add, change and remove notices become info lines only in a session with
            // exactly one party.
            return VIEW_AUTOINFORM_TYPE;

        } else if (item.getStatus() == 1 || item.getStatus() == 2 || item.getStatus() == 10) { // чужие
            // Location is tested before link, so a location message that contains a URL still
            // renders as a location.
            if (item.getType() == MessageInfo.MESSAGE_TYPE_LOCATION || item.getContent().contains(ClientSingleton.LOCATION_PREFIX)) {
                return VIEW_LEFT_LOCATION_TYPE; // location
            } else if (item.getType() == MessageInfo.MESSAGE_TYPE_FILE_LINK || isLink(item)) {
                return WEB_VIEW_LEFT_TYPE; // link

            } else if (item instanceof FileInfo) {
                // Images and videos share the image holder. Sound files get the player, and all
                // other files get the generic file row.
                if (((FileInfo) item).isImage()) {
                    return VIEW_LEFT_IMAGE_TYPE; // image
                }
                if (((FileInfo) item).isVideo()) {
                    return VIEW_LEFT_IMAGE_TYPE; // image
                }
                if (MobileApplication.fileIsSound( (FileInfo) item) ) {
                    return VIEW_LEFT_AUDIO_TYPE;
                }
                return VIEW_LEFT_FILE_TYPE;
            }
            return VIEW_LEFT_TEXT_TYPE; // text

        } else {
            if (item.getType() == MessageInfo.MESSAGE_TYPE_LOCATION || item.getContent().contains(ClientSingleton.LOCATION_PREFIX)) {
                return VIEW_RIGHT_LOCATION_TYPE; // location
            } else  if (item.getType() == MessageInfo.MESSAGE_TYPE_FILE_LINK || (item.getContent() != null && isLink(item))) {
                return WEB_VIEW_RIGHT_TYPE; // link
            } else if (item instanceof FileInfo) {
                if (((FileInfo) item).isImage()) {
                    return VIEW_RIGHT_IMAGE_TYPE; // image
                }
                if (((FileInfo) item).isVideo()) {
                    return VIEW_RIGHT_IMAGE_TYPE; // image
                }

                if (MobileApplication.fileIsSound( (FileInfo) item) ) {
                    return VIEW_RIGHT_AUDIO_TYPE;
                }

                return VIEW_RIGHT_FILE_TYPE;
            } else {
                return VIEW_RIGHT_TEXT_TYPE; // text
            }
        }
    }

    /**
     * SMS messages never get a link preview.
     */
    private boolean isLink(MessageInfo mItem) {

        if(mItem.getType() == MessageInfo.MESSAGE_TYPE_SMS) return false;

        String content = mItem.getContent();
        return !content.startsWith(ClientSingleton.LOCATION_PREFIX) &&
                (content.contains("http://") || content.contains("https://") || content.contains("www."));
    }

    /**
     * The avatar press goes to the listener only while the fragment's floating button is shown.
     */
    public void onAvatarImagePress(ContactInfo contactInfo) {
        if (fragment.isFabShown()) {
            mClickListener.onAvatarImagePress(contactInfo);
        }
    }

    public void onViewPost(String postId) {
        mClickListener.onViewPost(postId);
    }

    /**
     * One listener per bind is attached to every descendant view of the row, so a tap anywhere in
     * the bubble reaches ClickListener.
     */
    private void setOnClickListeners(ViewHolder holder) {
        ClickListener clickListener = new ClickListener(holder);

        // Listeners are attached only when getAllChildren returns a list.
        ArrayList<View> list = (ArrayList)(MobileApplication.getInstance().getAllChildren(holder.mView));

        if (list != null) {
            for (View view : list) {
                try {
                    // ivDesc and tvShowDetails keep their own click handlers, but they still get
                    // the long-click listener so long-pressing them selects the message.
                    if(view.getId() == R.id.ivDesc ||
                            view.getId() == R.id.tvShowDetails) { // не менять ивенты
                        // обрабатываем в другом месте
                    } else {
                        view.setOnClickListener(clickListener);
                    }
                    view.setOnLongClickListener(clickListener);
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
            }
        }
    }


    /**
     * адреса локации
     **/
    public void onLocationAddressRequest(MessageInfo messageInfo) {
        // The fragment performs the address lookup.
        fragment.onLocationAddressRequest(messageInfo);
    }

    /**
     * ================================================== функции для прогресса файла  ==================================================
     **/

    public PlayingFile getPlayingFile(String url) {
        // Returns null until startPlaying has run for that path.
        return playingFile.get(url);
    }

    /**
     * Returns 0 for a path that has never started playing.
     */
    @Override
    public int getCurrentPosition(String url) {
        PlayingFile pf = playingFile.get(url);
        if (pf != null) return pf.current;
        return 0;
    }

    @Override
    public void setCurrentPosition(String url, int position) {

        // Updates the stored position and rebinds the visible player row for that path. Progress
        // for a path with no entry is dropped.
        PlayingFile pf = playingFile.get(url);
        if (pf != null) {
            pf.current = position;
            playingFile(url);
        }
    }

    public void onResume() {
    }

    /**
     * On the first play of a path it creates an entry starting at 0. Later plays keep the old
     * position and only refresh the playing flag and duration.
     */
    @Override
    public void startPlaying(String url, int duration) {
        PlayingFile pf = playingFile.get(url);
        if (pf == null) {
            pf = new PlayingFile();
            pf.current = 0;
            playingFile.put(url, pf);
        }
        pf.playing = true;
        pf.duration = duration;
    }

    /**
     * Clears the flag and rebinds the visible row so its play control resets.
     */
    @Override
    public void stopPlaying(String url) {
        PlayingFile pf = playingFile.get(url);
        if (pf != null) {
            pf.playing = false;
            playingFile(url);
        }
    }

    /**
     * файл начал грузиться
     * @param fileId
     */
    public void transferStarted(String fileId) {
        // Rebinds all rows so the row being transferred can show its loading state, then starts
        // the once-a-second progress loop.
        notifyDataSetChanged();
        try {
            transferFile(); // по таймеру проверяем какие файлы в загрузке и обновляем их прогрес
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ответ в обратно загрузке файла
     * @param fileName
     * @param isReloadHolder
     */
    public void transferEnded(String fileName, boolean isReloadHolder) {

        // The notify is optional for the caller. Stopping the per-row loading indicator happens
        // either way.
        if (isReloadHolder) notifyDataSetChanged();
        stopTransfer(fileName);

        // The progress loop also stops itself on its next tick when the global loading list is
        // empty. Removing it here avoids that extra tick.
        if (Foreground.filesLoadingList.isEmpty()) {
            transferFileHandler.removeCallbacks(updateTransferFile);
        }
    }

    public void transferProgress(String messageId) {

    }

/**================================================== таймер для прогресса файла  ==================================================**/

    private Handler updateHiddenHandler = new Handler(); //таймер скрытых сообщений
    /**
     * Created with the no-argument Handler constructor, so these handlers run callbacks on the
     * looper of the thread that built the adapter.
     */
    private Handler transferFileHandler = new Handler(); //таймер для загрузки файлов

    /**
     * Movie data keyed by URL, filled through putMovieFileData and closed in bulk by onExit.
     */
    private Hashtable<String, MovieFileData> movieFileDataHashtable = new Hashtable<String, MovieFileData>();

    /**
     * Hash codes of bound messages that have a lifetime. The countdown loop keeps ticking while
     * this has entries.
     */
    List<Integer> hidenMessages = new ArrayList<Integer>();

    private Handler mHandler = new Handler();
    boolean paint = false;

    /**
     * Ticks every second while files are transferring and calls loadingFile on visible holders
     * whose message hash code is in Foreground.filesLoadingList.
     */
    private Runnable updateTransferFile = new Runnable() {
        @Override
        public void run() {
            try {
                // With nothing loading, it cancels pending ticks, resets loading indicators
                // through stopTransfer("1") and returns without reposting, which ends the loop.
                if (Foreground.filesLoadingList.isEmpty()) {
                    transferFileHandler.removeCallbacks(updateTransferFile);
                    stopTransfer("1");
                    return;
                } else {
                    if (fragment.getRecyclerView() == null) return;
                    // Visible adapter positions come from the layout manager, and the matching
                    // views are read by child index starting at 0.
                    LinearLayoutManager chatLayoutManager = ((LinearLayoutManager) fragment.getRecyclerView().getLayoutManager());
                    int firstItem = chatLayoutManager.findFirstVisibleItemPosition();
                    int lastItem = chatLayoutManager.findLastVisibleItemPosition();
                    int position = 0;

                    for (int i = firstItem; i <= lastItem; i++) {

                        View view = chatLayoutManager.getChildAt(position++);

                        if (view == null) continue;

                        if (fragment.getRecyclerView().getChildViewHolder(view) instanceof BaseHolder) {
                            BaseHolder holder = (BaseHolder) fragment.getRecyclerView().getChildViewHolder(view);
                            MessageInfo currentMessage = holder.mItem;
                            // Transfers are keyed by the message object's hash code, not by its
                            // id.
                            if (Foreground.filesLoadingList.containsKey(currentMessage.hashCode())) {
                                holder.loadingFile();
                            }
                        }
                    }
                }

            }catch (Exception ex) {
                ClientApplication.errorToLog(ex);
            }
            // Reached after a normal pass or a logged error, so one failing tick does not stop the
            // loop. The early return above when there is no RecyclerView skips it and ends the
            // loop.
            transferFileHandler.postDelayed(updateTransferFile, 1000);
        }
    };


    // добавляем сообщение в список
    public void addHidenMessage(MessageInfo messageInfo) {
        // Messages are identified by hashCode, so binding the same message again does not add it
        // twice or restart the timer.
        if(hidenMessages.contains(messageInfo.hashCode())) return;

        hidenMessages.add(messageInfo.hashCode());
        updateHidden();
    }

    public void  removeHidenMessage(String msgId, int code) {
        // Removes every occurrence of the code.
        for (int i = hidenMessages.size()-1; i >=0; i-- ) {

            if (hidenMessages.get(i) == code) {
                hidenMessages.remove(i);
            }
        }

        // Once no countdowns remain, the timer is cancelled and the visible rows are reset before
        // the row itself is removed.
        if(hidenMessages.isEmpty()) {
            updateHiddenHandler.removeCallbacks(updateHiddenMessages);
            stopTransfer("1");
        }
        removeMessage(msgId);
    }

    private int getItemHeight(View view) {
        return MobileApplication.getInstance().getItemHeight(view);
    }

    /**
     * Asks the listener to stop every path flagged as playing whose row and local file are still
     * found. The entries themselves are left for stopPlaying to update.
     */
    public void stopAllPlayingFiles() {

        if (!playingFile.isEmpty()) {
            Enumeration<String> keyList = playingFile.keys();


            while (keyList.hasMoreElements()) {
                String key = keyList.nextElement();
                PlayingFile f = playingFile.get(key);
                if (f != null && f.playing) {
                    MessageInfo mi = getMessageInfoByPath(key);
                    if (mi != null && (mi instanceof FileInfo)) {
                        File file = FileLocation.getFile(((FileInfo) mi));
                        if (file != null)
                            mClickListener.stopPlayFile(file);
                    }
                }
            }
        }
    }

    /**
     * Finds the visible row whose file path equals the given path and rebinds it with that path's
     * playback state. Rows that are off screen are updated later when they bind.
     */
    private void playingFile(String url) {

        if (fragment.getRecyclerView() == null) return;

        LinearLayoutManager chatLayoutManager = ((LinearLayoutManager) fragment.getRecyclerView().getLayoutManager());
        int firstItem = chatLayoutManager.findFirstVisibleItemPosition();
        int lastItem = chatLayoutManager.findLastVisibleItemPosition();
        int position = 0;

        for (int i = firstItem; i <= lastItem; i++) {

            final View v = chatLayoutManager.getChildAt(position++);
            if (v == null) continue;

            ViewHolder holder = (ViewHolder) fragment.getRecyclerView().getChildViewHolder(v);
            if (holder == null || !(holder instanceof BaseHolder)) {
                continue;
            }

            final BaseHolder viewHolder = (BaseHolder) fragment.getRecyclerView().getChildViewHolder(v);

            // Only file rows can match a playback path.
            if (!(viewHolder.mItem instanceof FileInfo)) continue;

            File file = FileLocation.getFile(((FileInfo) viewHolder.mItem));

            // The first matching row ends the search.
            if (file != null && url.equals(file.getAbsolutePath())) {

                if (viewHolder instanceof PlayerViewHolder) {
                    ((PlayerViewHolder) viewHolder).bind(getPlayingFile(file.getAbsolutePath()));
                } else {
                    ((PlayerViewHolder) viewHolder).bind(null);
                }

                break;
            }
        } // for
    }

    /**
     * Closes the movie data on a separate thread so the caller is not blocked. Playback, transfer
     * indicators and both timers are stopped on the calling thread.
     */
    public void onExit() {

        new Thread(new Runnable() {
            public void run() {
                for (Enumeration<MovieFileData> e = movieFileDataHashtable.elements(); e.hasMoreElements(); ) {
                    MovieFileData mfd = e.nextElement();
                    mfd.close();
                }
            }
        }).start();

        stopAllPlayingFiles();

        stopTransfer("1");
        updateHiddenHandler.removeCallbacks(updateHiddenMessages);
        transferFileHandler.removeCallbacks(updateTransferFile);


    }

    /**
     * Rebinds only the visible row with this message id, in the way that fits its holder.
     * Off-screen rows pick up the new status on their next bind.
     */
    public void updateMessageStatus(String msgId) {

        if (fragment.getRecyclerView() == null) return;

        if (msgId == null) return;

        LinearLayoutManager chatLayoutManager = ((LinearLayoutManager) fragment.getRecyclerView().getLayoutManager());
        int firstItem = chatLayoutManager.findFirstVisibleItemPosition();
        int lastItem = chatLayoutManager.findLastVisibleItemPosition();
        int position = 0;

        for (int i = firstItem; i <= lastItem; i++) {

            final View v = chatLayoutManager.getChildAt(position++);
            if (v == null) continue;
            if (fragment.getRecyclerView().getChildViewHolder(v) == null) continue;

            if (!(fragment.getRecyclerView().getChildViewHolder(v) instanceof ViewHolder)) {
                continue;
            }

            final ViewHolder viewHolder = (ViewHolder) fragment.getRecyclerView().getChildViewHolder(v);

            // Images reload their picture, players rebind with their playback state (or null if
            // the file lookup throws), and links rebind only when cached preview data exists.
            if (msgId.equals(viewHolder.mItem.getId())) {

                if (viewHolder instanceof ImageViewHolder) {
                    ((ImageViewHolder) viewHolder).updateImage();
                } else if (viewHolder instanceof PlayerViewHolder) {
                    FileInfo fileInfo = (FileInfo) viewHolder.mItem;
                    try
                    {
                        File file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
                        ((PlayerViewHolder) viewHolder).bind(getPlayingFile(file.getAbsolutePath()));
                    } catch (Exception ex) {
                        ((PlayerViewHolder) viewHolder).bind(null);
                        ex.printStackTrace();
                    }

                } else if (viewHolder instanceof LocationViewHolder) {
                    viewHolder.bind();

                } else if (viewHolder instanceof LinkViewHolder) {
                    final Object[] linkData = ClientUtils.getLinkMessage(viewHolder.mItem.getId());
                    if(linkData != null) {
                        ((LinkViewHolder) viewHolder).bind(linkData);
                    }
                } else if (viewHolder instanceof CallsHolder) {
                    viewHolder.bind();
                } else {
                    viewHolder.bind();
                }
            }
        } // for
    }

    /**
     * Rebinds every visible BaseHolder so star marks are redrawn without rebuilding the list.
     */
    public void setStarMessages() {
        if (fragment.getRecyclerView() == null) return;

        LinearLayoutManager chatLayoutManager = ((LinearLayoutManager) fragment.getRecyclerView().getLayoutManager());
        int firstItem = chatLayoutManager.findFirstVisibleItemPosition();
        int lastItem = chatLayoutManager.findLastVisibleItemPosition();
        int position = 0;

        for (int i = firstItem; i <= lastItem; i++) {

            final View v = chatLayoutManager.getChildAt(position++);
            if (v == null) continue;
            if (fragment.getRecyclerView().getChildViewHolder(v) == null) continue;

            if (!(fragment.getRecyclerView().getChildViewHolder(v) instanceof BaseHolder)) {
                continue;
            }

            final BaseHolder viewHolder = (BaseHolder) fragment.getRecyclerView().getChildViewHolder(v);

            if (viewHolder==null || viewHolder.mItem==null) continue;
            viewHolder.bind();
        }
    }

    /**
     * Called from the preview loader and the player. An id or a MessageInfo is accepted, and a
     * MessageInfo is reduced to its id.
     */
    @Override
    public void reloadHolder(Object msgId) {

        if( msgId instanceof  MessageInfo) msgId = ((MessageInfo)msgId).getId();

        if (fragment.getRecyclerView() == null) return;
        LinearLayoutManager chatLayoutManager = ((LinearLayoutManager) fragment.getRecyclerView().getLayoutManager());
        int firstItem = chatLayoutManager.findFirstVisibleItemPosition();
        int lastItem = chatLayoutManager.findLastVisibleItemPosition();
        int position = 0;

        outerloop:
        for (int i = firstItem; i <= lastItem; i++) {

            final View v = chatLayoutManager.getChildAt(position++);

            if (v != null) {
                final ViewHolder viewHolder = (ViewHolder) fragment.getRecyclerView().getChildViewHolder(v);
                if (viewHolder != null) {
                    // Holders outside BaseHolder only rebind when they are CallsHolder, and then
                    // on every call, whatever the id.
                    if (!(viewHolder instanceof BaseHolder)) {
                        if (viewHolder instanceof CallsHolder) {
                            viewHolder.bind();
                        }
                    } else {
                        // For the matching BaseHolder the rebind is posted through mHandler, so it
                        // runs on that handler's thread even when this method is called from a
                        // worker.
                        if (viewHolder.mItem.getId() != null  &&  msgId != null &&  viewHolder.mItem.getId().equals(msgId)) {

                            mHandler.post(() -> {
                                if (viewHolder instanceof ImageViewHolder) {

                                    ((ImageViewHolder) viewHolder).updateImage();

                                } else if (viewHolder instanceof PlayerViewHolder) {
                                    FileInfo fileInfo = (FileInfo) viewHolder.mItem;
                                    try {
                                        File file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
                                        ((PlayerViewHolder) viewHolder).bind(getPlayingFile(file.getAbsolutePath()));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                } else if (viewHolder instanceof LocationViewHolder) {
                                    viewHolder.bind();
                                } else if (viewHolder instanceof LinkViewHolder) {
                                    final Object[] linkData = ClientUtils.getLinkMessage(viewHolder.mItem.getId());
                                    if(linkData != null) {
                                        ((LinkViewHolder) viewHolder).bind(linkData);
                                    }
                                } else {
                                    viewHolder.bind();
                                }
                            });


                            // Ids are expected to be unique among visible rows, so scanning stops
                            // at the first match.
                            break outerloop;

                        }
                    }
                }
            }
        } // for
    }

    /**
     * Rebinds the first visible BaseHolder whose message status is 3 and stops there. If there is
     * none, the whole list is rebound through mHandler.
     */
    public void reloadHolder() {

        if (fragment.getRecyclerView() == null) return;
        LinearLayoutManager chatLayoutManager = ((LinearLayoutManager) fragment.getRecyclerView().getLayoutManager());
        int firstItem = chatLayoutManager.findFirstVisibleItemPosition();
        int lastItem = chatLayoutManager.findLastVisibleItemPosition();
        int position = 0;

        for (int i = firstItem; i <= lastItem; i++) {

            final View v = chatLayoutManager.getChildAt(position++);
            if (v == null) continue;

            if (fragment.getRecyclerView().getChildViewHolder(v) == null || !(fragment.getRecyclerView().getChildViewHolder(v) instanceof BaseHolder)) continue;

            BaseHolder viewHolder = (BaseHolder) fragment.getRecyclerView().getChildViewHolder(v);
            if (viewHolder != null && viewHolder.mItem != null && viewHolder.mItem.getStatus() == 3) {
                viewHolder.bind();
                return;
            }
        } // for

        mHandler.post(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Slides the view in from the left or out to the right over 300 ms, and applies the final
     * visibility only when the animation ends.
     */
    private void animateView(final View view, final boolean show) {
        Animation anim = AnimationUtils.loadAnimation(fragment.getActivity(), show
                ? android.R.anim.slide_in_left
                : android.R.anim.slide_out_right);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.invalidate();
        view.requestLayout();
        view.startAnimation(anim);
    }

    /**
     * Ignores the id and rebuilds the whole list, so the new message and any new day separator
     * come from the session data.
     */
    public void addMessage(String msgId) {
        try {
            reloadItems();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Finds the row by id. Nothing happens if no row matches, and otherwise the cached bitmap for
     * the id is dropped.
     */
    public void removeMessage(String msgId) {
        MessageInfo mi = null;
        int j;
        for (j = 0; j < getItemCount(); j++) {
            mi = getItem(j);
            if (mi.getId() != null && mi.getId().equals(msgId)) break;
            mi = null;
        }
        if (mi != null) {

            MobileApplication.getInstance().getImageCache().removeBitmap(mi.getId());
            final MessageInfo m = mi;
            // Converts the adapter position to a child index. Example: row 12 with the first
            // visible row at 9 gives child 3.
            int mPosition = j - ((LinearLayoutManager) fragment.getRecyclerView().getLayoutManager()).findFirstVisibleItemPosition();
            fixedPosition = j;
            final View view = fragment.getRecyclerView().getChildAt(mPosition);
            if (view != null) {
                try {
                    // Slides a visible row out over 500 ms, hiding it at the start and rebuilding
                    // the list on mHandler when the animation ends.
                    Animation anim = AnimationUtils.loadAnimation(fragment.getActivity(), android.R.anim.slide_out_right);
                    anim.setDuration(500);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (view != null) view.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (view != null) {
                                        try {
                                            onDeletedMessage(m);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    fragment.getRecyclerView().getChildAt(mPosition).startAnimation(anim);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If the animation setup throws, the view is made visible again and the list
                    // is rebuilt so the screen matches the data.
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                                try {
                                    reloadItems();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }
                    });
                }
            } else {
                // Rows that are not on screen skip the animation and go straight to a rebuild.
                reloadItems();
            }
        }
    }

    /**
     * Created per bind and holds the bound holder, so a tap acts on the message the row showed
     * when the listener was attached.
     */
    public class ClickListener implements View.OnClickListener, View.OnLongClickListener {
        private ViewHolder holder;

        public ClickListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null) {

                // While the activity is in message-selection mode, taps toggle selection instead
                // of opening or playing.
                if (RingotelChatActivity.isMessageSelectedMenuMode) {
                    fragment.holderSelected(holder);
                } else {

                    if (holder.mItem instanceof FileInfo && MobileApplication.fileIsSound((FileInfo) holder.mItem)) {

                        File file = FileLocation.getFile((FileInfo) holder.mItem);

                        // A sound file that is not downloaded yet shows loading, registers the
                        // activity for transfer events and starts the download. No playback starts
                        // on this tap.
                        if (file == null || !file.exists()) {
                            holder.loadingFile();

                            ((FileInfo) holder.mItem).addTransfrerListener(fragment.getContextActivity());

                            SendRequest.loadFile(fragment.getContextActivity(), (FileInfo)holder.mItem);
                        } else {

                            // The tapped file's own entry is excluded from the stop loop so its
                            // state can be toggled below.
                            PlayingFile pf = playingFile.get(file.getAbsolutePath());
                            if (!playingFile.isEmpty()) {
                                Enumeration keyList = playingFile.keys();
                                String key;
                                while (keyList.hasMoreElements()) {
                                    key = (String) keyList.nextElement();
                                    if (key.equals(file.getAbsolutePath()))
                                        continue;

                                    PlayingFile f = playingFile.get(key);
                                    if (f != null && f.playing) {
                                        MessageInfo mi = getMessageInfoByPath(key);
                                        if (mi != null && (mi instanceof FileInfo)) {
                                            try {
                                                File playing = MobileApplication.getInstance().getClientConnector().getFile(((FileInfo) mi));
                                                if (playing != null)
                                                    mClickListener.stopPlayFile(playing);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                            MobileApplication.toLog(getClass().getSimpleName(), "playingFile=" + pf);
                            // Flips the stored flag. A first tap on a file with no entry leaves pf
                            // null and falls through to play. A tap on a playing file flips it to
                            // false and stops it.
                            if (pf != null)
                                pf.playing = !pf.playing;

                            if (pf != null && !pf.playing) {
                                mClickListener.stopPlayFile(file);
                            } else {
                                mClickListener.playWavFile(file);
                            }
                        }

                    } else {
                        // Every non-sound row forwards the message to the listener.
                        mClickListener.onListFragmentInteraction(holder.mItem);
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {

            MobileApplication.toLog(this.getClass().getSimpleName(), "onLongClick");


            // Messages with a lifetime cannot be selected. Returning true consumes the long press
            // either way, so no click follows it.
            if (holder.mItem.getLifetime() <= 0) {
                fragment.addToSelectedHolders(holder);
            }

            return true;
        }


    }


    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {

        // Image rows reload their picture and other BaseHolder rows refresh the avatar whenever a
        // row comes on screen, which covers data that arrived while it was off screen.
        if (holder instanceof  ImageViewHolder) {
            ((ImageViewHolder)holder).updateImage();

        } else if ( holder instanceof BaseHolder) {
            ((BaseHolder)holder).updateAvatar();

        }

        super.onViewAttachedToWindow(holder);


    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Removes the listeners set in setOnClickListeners so a pooled view does not keep calling
        // back with its old holder.
        ArrayList<View> list = (ArrayList)(MobileApplication.getInstance().getAllChildren(holder.mView));

        if (list != null) {
            for (View view : list) {
                try {
                    view.setOnClickListener(null);
                    view.setOnLongClickListener(null);
                } catch (Exception ex) {
                }
            }
        }

        if( holder instanceof ImageViewHolder) {
            ((ImageViewHolder)holder).recycled();
        }

        super.onViewRecycled(holder);
    }

    /**
     * Every second, rewrites the time label of visible rows that have a lifetime with the
     * remaining time, expired minus now.
     */
    private Runnable updateHiddenMessages = new Runnable() {
        public void run() {

            try {
                if (fragment.getRecyclerView() == null) return;
                LinearLayoutManager chatLayoutManager = ((LinearLayoutManager) fragment.getRecyclerView().getLayoutManager());
                int firstItem = chatLayoutManager.findFirstVisibleItemPosition();
                int lastItem = chatLayoutManager.findLastVisibleItemPosition();
                int position = 0;

                for (int i = firstItem; i <= lastItem; i++) {

                    final View v = chatLayoutManager.getChildAt(position++);
                    if (v != null) {
                        final ViewHolder viewHolder = (ViewHolder) fragment.getRecyclerView().getChildViewHolder(v);
                        if (viewHolder == null || !(viewHolder instanceof BaseHolder)) continue;
                        BaseHolder holder = (BaseHolder) fragment.getRecyclerView().getChildViewHolder(v);

                        if (holder != null) {
                            if (holder.mItem.getLifetime() > 0) {
                                // Uses getExpired() against the current clock, so the label counts
                                // down on its own between binds.
                                holder.tvMessageTime.setText(ClientSingleton.getLifeTimeString(holder.mItem.getExpired() - System.currentTimeMillis()));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Reposts after every pass, errors included. Only removeCallbacks in updateHidden,
            // removeHidenMessage or onExit stops it. The early return when there is no
            // RecyclerView skips the repost.
            updateHiddenHandler.postDelayed(this, 1000);
        }
    };


    /**
     * Removes any pending tick before posting so repeated calls keep a single one-second loop.
     */
    private void updateHidden() {
        updateHiddenHandler.removeCallbacks(updateHiddenMessages);
        updateHiddenHandler.postDelayed(updateHiddenMessages, 1000);
    }


    /**
     * останавливаем сканирование загрузки файла
     *
     */
    private void stopTransfer(String fileName) {

        // Calls stopLoading on visible rows whose message id equals fileName, then reloads that
        // row. With "1", as the loops pass it, only a row whose id is "1" gets stopLoading and a
        // reload.
        LinearLayoutManager chatLayoutManager = ((LinearLayoutManager) fragment.getRecyclerView().getLayoutManager());
        int firstItem = chatLayoutManager.findFirstVisibleItemPosition();
        int lastItem = chatLayoutManager.findLastVisibleItemPosition();
        int position = 0;

        for (int i = firstItem; i <= lastItem; i++) {

            final View v = chatLayoutManager.getChildAt(position++);
            if (v == null) continue;
            if (fragment.getRecyclerView().getChildViewHolder(v) instanceof BaseHolder) {
                BaseHolder holder = (BaseHolder) fragment.getRecyclerView().getChildViewHolder(v);
                if (fileName.equals(holder.mItem.getId())) {
                    holder.stopLoading();
                }
            }
        }
        reloadHolder(fileName);
    }

    /**
     * скачивание файлов
     */
    private void transferFile() {
        // Schedules the first progress tick after 1000 ms, and updateTransferFile reposts from
        // there.
        transferFileHandler.postDelayed(updateTransferFile, 1000);
    }

    public void forwardEmail(MessageInfo mi) {
        email(mi, false);
    }

    public void replyEmail(MessageInfo mi) {
        email(mi, true);
    }

    /**
     * Opens the reply screen for the current session in reply or forward mode. It does nothing
     * without a session.
     */
    public void email(MessageInfo mi, boolean reply) {
        if (sessionInfo != null) {

            Intent intent = new Intent(fragment.getActivity(), EmailReplyActivity.class);
            intent.putExtra("sessionInfo", sessionInfo);
            intent.putExtra("emailInfo", mi);
            intent.putExtra(EmailBaseActivity.EMAIL_REPLY_MODE, reply ? EmailBaseActivity.EMAIL_REPLY : EmailBaseActivity.EMAIL_REPLY_FORWARD);
            fragment.getActivity().startActivity(intent);
        }
    }

    /**
     * The form opens in view mode with request code 48, so its result comes back through the
     * activity's onActivityResult with that code.
     */
    public void viewEmail(MessageInfo emailMessage) {

        try {
            Intent intent = new Intent(fragment.getActivity(), EmailFormActivity.class);
            intent.putExtra("emailInfo", emailMessage);
            intent.putExtra("sessionInfo", sessionInfo);
            intent.putExtra("view", true);
            intent.putExtra("isQueue", true);
            fragment.getActivity().startActivityForResult(intent, 48);

        } catch (Exception ex) {
            ClientApplication.errorToLog(ex);
        }
    }

    /**
     * Runs on the thread pool because accepting the chat request goes through the connector.
     */
    public void assignEmail(final MessageInfo email) {

        ThreadPoolManager.getInstance().execute(() -> {

            SessionInfo se = null;
            try {
                se = MobileApplication.getInstance().acceptChatRequest(email);
            } catch (Exception ex) {
                // If accepting throws, any session that already holds the email is used. If
                // listing sessions also throws, nothing opens.
                try {
                    for (SessionInfo s : ClientSingleton.getClassSingleton().getClientConnector().getSessions()) {
                        if (s.getMessage(email.getId()) != null) {
                            se = s;
                            break;
                        }
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    return;
                }
            }

            // The reply screen opens in assign mode only when a session was found.
            try {
                if (se != null) {
                    Intent intent = new Intent(fragment.getActivity(), EmailReplyActivity.class);
                    intent.putExtra("sessionInfo", se);
                    intent.putExtra("emailInfo", email);
                    intent.putExtra(EmailBaseActivity.EMAIL_REPLY_MODE, EmailBaseActivity.EMAIL_REPLY_ASSIGN);
                    fragment.getActivity().startActivity(intent);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        });
    }

    /**
     * The details dialog is built for this session and shown only when a session exists.
     */
    public void showCallDetails(MessageInfo mi) {
        if (sessionInfo != null) {
            RecordDetailsActivity rda = new RecordDetailsActivity(fragment.getContextActivity(), mi, sessionInfo);
            rda.show();
        }
    }


    /**
     * Compares the row with the one at position + 1, which is the older neighbour because the list
     * runs newest first. Separators and the last row always return false.
     */
    private boolean isSamePreviousItem (int position) { // отображать имя собеседника

        MessageInfo item = getItem(position);
        if (item instanceof  MessageInfoDay) return  false;

        if( (position+1) < mValues.size()) {

            if( getItem(position) instanceof MessageInfo && getItem(position+1) instanceof MessageInfo) {

                MessageInfo item1 = getItem(position);
                MessageInfo item2 = getItem(position+1);

                // An identical sender id decides at once. Otherwise the status pairs below decide,
                // and when one side has status 5 or 13 the other side's sender is compared with
                // the first party's user id.
                boolean result = item1.getSenderId().equals(item2.getSenderId());
                if(result) return true;

                if( (item2.getStatus() == 5 || item2.getStatus() == 13) &&
                        item1.getStatus() == 6) { // мои
                    return false;
                } else  if( (item1.getStatus() == 5 || item1.getStatus() == 13) &&
                        item2.getStatus() == 6 ) { // мои
                    return false;
                } else  if( (item1.getStatus() == 5 || item1.getStatus() == 13) ) { // мои
                    result = getSessionInfo().getParties().get(0).getUserID().equals(item2.getSenderId());
                } else  if( (item2.getStatus() == 5 || item2.getStatus() == 13) ) { // мои
                    result = getSessionInfo().getParties().get(0).getUserID().equals(item1.getSenderId());
                }
                return result;
            }
        }
        return false;

    }

    /**
     * Same rule as isSamePreviousItem against position - 1, the newer neighbour. The first row
     * always returns false.
     */
    private boolean isSameNextItem (int position) { // отображать имя собеседника

        MessageInfo item = getItem(position);
        if (item instanceof  MessageInfoDay) return  false;


        if( position > 0) {

            if( getItem(position) instanceof MessageInfo && getItem(position-1) instanceof MessageInfo) {

                MessageInfo item1 = getItem(position);
                MessageInfo item2 = getItem(position-1);

                boolean result = item1.getSenderId().equals(item2.getSenderId());
                if(result) return true;

                if( (item2.getStatus() == 5 || item2.getStatus() == 13) &&
                        item1.getStatus() == 6) { // мои
                    return false;
                } else  if( (item1.getStatus() == 5 || item1.getStatus() == 13) &&
                        item2.getStatus() == 6 ) { // мои
                    return false;
                } else  if( (item1.getStatus() == 5 || item1.getStatus() == 13) ) { // мои
                    result = getSessionInfo().getParties().get(0).getUserID().equals(item2.getSenderId());
                } else  if( (item2.getStatus() == 5 || item2.getStatus() == 13) ) { // мои
                    result = getSessionInfo().getParties().get(0).getUserID().equals(item1.getSenderId());
                }
                return result;
            }
        }
        return false;
    }




    /**
     * Sends the delete request and drops settings stored under the message id. The row itself
     * disappears when the list is reloaded.
     */
    public void deleteMessage(MessageInfo mInfo) {
        SendRequest.deleteMessage(fragment.getActivity(), sessionInfo, mInfo);
        ClientSettings.removeParameter(mInfo.getId());
    }

    public void displaySendView() {
        ((RingotelChatActivity) fragment.getActivity()).displayView(RingotelChatActivity.VIEW_SEND);
    }

    /**========   Thread для загрузки WEB страниц   ==========**/
    public static int WEB_TITLE = 0;
    /**
     * Slot indexes into the preview arrays built by getTitles and getYoutubeData, which always
     * have WEB_DATA_SIZE (3) entries.
     */
    public static int WEB_DESCRIPTION = 1;
    public static int WEB_IMAGE = 2;
    public static int WEB_DATA_SIZE = 3;


    /**
     * Runs the network fetch on a new thread so binding is not blocked. Each bind without cached
     * data starts another fetch.
     */
    private void getLinkView(MessageInfo content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                linkViews(content);
            }
        }).start();
    }

    /**
     * Builds link preview data for a message, caches its image and data, and then asks the visible
     * row to rebind. Any failure is swallowed, so the next bind tries again.
     */
    private void linkViews(MessageInfo messageInfo) {

        String[] linkData = null;
        try {

            // Strips one trailing space, tab, quote, comma, carriage return, apostrophe or closing
            // parenthesis that often follows a pasted URL.
            String content = messageInfo.getContent();
            if (content.length() > 0) {
                char ch = content.charAt(content.length() - 1);
                if ((ch == ' ') || (ch == '\t') || (ch == '"') || (ch == ',') || (ch == '\r') || (ch == '\'') || (ch == ')')) {
                    content = content.substring(0, content.length() - 1);
                }
            }

            String messageId = messageInfo.getId();

            // Content mentioning "youtu" tries the oEmbed lookup first. A null result falls back
            // to scraping the page.
            if (content.indexOf("youtu") != -1) {
                linkData = getYoutubeData(getUrl(content));
            }

            if(linkData == null) {
                String url = getUrl(content);

                linkData = getTitles(url);
            }

            if (linkData != null) {
                if (linkData[WEB_IMAGE] != null && linkData[WEB_IMAGE].length() != 0) {

                    Bitmap image = getImageBitmap(linkData[WEB_IMAGE]);
                    if(image != null) {
                        // A preview image larger than half of ImageCache.maxImageSize in either
                        // dimension is scaled to fit inside that half-size box before it is cached
                        // under the message id.
                        if (image.getWidth() > ImageCache.maxImageSize / 2 || image.getHeight() > ImageCache.maxImageSize / 2) {
                            image = ScalingUtilities.createScaledBitmap(image, ImageCache.maxImageSize / 2, ImageCache.maxImageSize / 2, ScalingUtilities.ScalingLogic.FIT);

                        }
                        MobileApplication.getInstance().getImageCache().putBitmap(messageId, image);
                    }
                }

                // Stored before the rebind so onBindViewHolder and reloadHolder find the data and
                // stop refetching.
                ClientUtils.setLinkMessage(messageId, linkData);

                // The rebind is posted after 300 ms on mHandler, so the row updates on that
                // handler's thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reloadHolder(messageInfo);

                        } catch (Exception ex) {
                            ClientApplication.errorToLog(ex);
                        }
                    }
                }, 300);
            }

        } catch (Exception ex1) {
        }
    }

    private String getUrl(String content) {

        int urlStart = content.indexOf("http://");
        int urlEnd = -1;
        if (urlStart == -1) {
            urlStart = content.indexOf("https://");
            if (urlStart == -1) {
                urlStart = content.indexOf("www.");
                if (urlStart == -1) return null;
            }
        }
        urlEnd = content.indexOf(" ", urlStart);
        if (urlStart != 0 || urlEnd != -1) {
            content = (urlEnd != -1) ? ((urlStart < urlEnd) ? content.substring(urlStart, urlEnd) : content.substring(urlEnd)) : content.substring(urlStart);
        }
        return ((content.indexOf("/www.") == -1) ? content.replace("www.", "http://") : content).trim();
    }

    /**
     * Fetches the page with Jsoup and fills the title, description and image slots. Returns null
     * if the fetch itself fails, and a partly filled array if parsing fails later.
     */
    private String[] getTitles(String url) {

        Object[] ret = null;
        try {

            Document doc = Jsoup.connect(url).get();

            Element head = doc.head();
            Elements elements = head.getElementsByAttribute("property");

            // Assigned to ret right after the fetch, so fields filled before a later exception are
            // still returned.
            String[] data = new String[WEB_DATA_SIZE];
            ret = data;


            data[WEB_TITLE] = doc.title();
            String desc = null;
            String image = null;
            // Scans head elements that carry a property attribute and reads the content value from
            // each element's HTML text.
            for (Element el : elements) {
                String att = el.getElementsByAttribute("property").toString(); // propType

                if ((att.indexOf("og:description") == -1)) {
                    if ((att.indexOf("og:image") != -1)) {
                        if (image == null) {
                            // Drops the trailing two characters and keeps the text after the last
                            // quote. Example: a meta tag ending content="X"> yields X. The first
                            // og:image is kept and the last og:description wins.
                            att = att.substring(0, att.length() - 2);
                            image = att.substring(att.lastIndexOf("\"") + 1);
                        }
                    }
                    continue;
                }
                att = att.substring(0, att.length() - 2);
                desc = att.substring(att.lastIndexOf("\"") + 1);
            }

            if (desc != null) {
                data[WEB_DESCRIPTION] = desc;

            } else { // <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
                Elements others = doc.select("meta");

                // Fallback for pages without og:description: the last meta tag whose name contains
                // "description" supplies the text.
                for (Element el : others) {
                    String str = el.attr("name");
                    if ((str.indexOf("description") != -1)) {
                        desc = el.attr("content");
                    }
                }
                data[WEB_DESCRIPTION] = desc;
            }

            if (image != null) {
                data[WEB_IMAGE] = image;

            } else { // <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
                Elements others = doc.select("meta");

                for (Element el : others) {
                    String str = el.attr("name");
                    if ((str.indexOf("image") != -1)) {
                        image = el.attr("content");
                    }
                }
                if (image != null) {
                    data[WEB_IMAGE] = image;
                } else {
                    // With no image meta at all, the first acceptable img element in the page is
                    // used.
                    image = getFirstImage(doc);
                    if (image != null) {
                        data[WEB_IMAGE] = image;
                    }
                }
            }

        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return (String[]) ret;
    }

    /**
     * Downloads and decodes an image. Returns null on any failure, including content that
     * BitmapFactory cannot decode.
     */
    private Bitmap getImageBitmap(String url) {
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (Exception ex) {
        }
        return bm;
    }

    /**
     * Width-to-height ratio. Example: a 400×200 bitmap gives 2.0.
     */
    private double getWidth(Bitmap bm) {
        int h = bm.getHeight();
        return (double) bm.getWidth() / h;
    }

    /**
     * Returns the absolute src of the first img whose URL contains none of the listed ad-related
     * substrings, or null.
     */
    private String getFirstImage(Document d) {

        String src = null;

        try {
            Elements images = d.getElementsByTag("img");

            for (Element link : images) {
                src = link.absUrl("src");
                // Plain substring tests, so any URL containing "ads", such as a path with
                // "uploads", is skipped too.
                if (src.contains("doubleclick.net") || src.contains("feedburner.com") || src.contains("feedsportal.com")
                        || src.contains("ads")) {
                    continue;
                } else {
                    System.out.println("src attribute is : " + src);
                    return src;
                }

            }
        } catch (Exception ex) {
            ClientApplication.errorToLog(ex);
        }
        return null;
    }


    /**
     * Queries YouTube's oEmbed endpoint and maps title, author name and thumbnail URL into the
     * title, description and image slots. Returns null when the request or JSON parsing fails.
     */
    public String[] getYoutubeData(String url) {
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        // The video URL is URI-encoded so it can travel as a query parameter of the oEmbed
        // request.
        HttpGet method = new HttpGet("http://www.youtube.com/oembed?url=" + Uri.encode(url) + "&format=json");

        String[] data = null;

        try {

            String response = EntityUtils.toString(client.execute(method).getEntity());
            JSONObject json = new JSONObject(response);

            data = new String[WEB_DATA_SIZE];

            data[WEB_TITLE] = json.getString("title");
            data[WEB_DESCRIPTION] = json.getString("author_name");
            data[WEB_IMAGE] = json.getString("thumbnail_url");

        } catch (Exception ex) {
            ClientApplication.errorToLog(ex);
        }

        // Each call creates its own client and shuts its connection manager down afterward,
        // success or failure.
        client.getConnectionManager().shutdown();

        return data;
    }


}
