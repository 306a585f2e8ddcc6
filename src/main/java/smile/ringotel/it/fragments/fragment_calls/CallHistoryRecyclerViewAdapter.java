/*
 * Builds the session list for a RecyclerView on a worker thread and applies it on the main thread.
 * setCallsItems queues makeList, which collects and filters sessions from the client connector,
 * sorts them so the newest last message comes first, and may compute a DiffUtil diff against the
 * current list before posting the result to mServiceHandler. collectInList runs an in-memory
 * search over a snapshot of the current list and posts its result the same way.
 * RefreshHandlerCallback swaps in the posted list and then dispatches either the diff or a full
 * refresh. isSessionsUpdating lets only one build or search run at a time, and the handler
 * releases it.
 */
package smile.ringotel.it.fragments.fragment_calls;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.diffutils.SessionsDiffUtilCallback;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_calls.holder.ViewHolder;

public class CallHistoryRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * The handler replaces this list on the main thread rather than filling it, and getItems and
     * getValues hand out whichever list object is current at the time of the call.
     */
    private List<SessionInfoObject> mValues = new ArrayList<>();
    private final OnCallHistoryClick mListener;
    /**
     * This is a copy of mValues taken when a search starts. The handler clears it each time it
     * applies a rebuilt list, but not when it applies a search result.
     */
    private final List<SessionInfoObject> mListValues = new ArrayList<>();

    /**
     * Bound to the application's main looper so that list swaps and notify calls happen on the UI
     * thread.
     */
    private Handler mServiceHandler = new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
    /**
     * Written by the worker or search thread and read by the handler; null tells the handler to do
     * a full refresh.
     */
    private DiffUtil.DiffResult listDiffResult;
    private SessionsDiffUtilCallback objectDiffUtilCallback;
    private boolean isCallsFragment;

    /**
     * Set under synchronized(this) by makeList and collectInList, and cleared by the handler or by
     * the catch in setCallsItems; a request made while it is set is dropped, not queued.
     */
    volatile boolean isSessionsUpdating = false;

    public CallHistoryRecyclerViewAdapter(OnCallHistoryClick listener, boolean isCallsFragment) {
        mListener = listener;
        this.isCallsFragment = isCallsFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.numpad_callhistory_fragment_item, parent, false);
        return new ViewHolder(view, mListener, isCallsFragment);
    }

    public List<SessionInfoObject> getItems() {
        return mValues;
    }

    public void setCallsItems(String filter) {
        // The spinner appears only when nothing is listed yet, and the handler hides it once a
        // list arrives.
        if (mValues.size() == 0) {
            mListener.setProgressBarVisibility(View.VISIBLE);
        }
        if (filter != null && !filter.isEmpty()) {
            // Whitespace and parentheses are stripped so phone-style input matches, e.g. "(555)
            // 123 45" becomes "55512345".
            filter = filter.replaceAll("\\s+|\\(|\\)","");
        }

        final String finalFilter = filter;
        UpdateThreadPoolManager.getInstance().execute(() -> {
            try {
                makeList(finalFilter);
            } catch (Exception e) {
                isSessionsUpdating = false;
                e.printStackTrace();
            }
        });
    }


    private void makeList(String newFilter) throws Exception {
        synchronized (this) {
            if (isSessionsUpdating) return;
            isSessionsUpdating = true;
        }
        List<SessionInfoObject> sessionInfoObjects = new ArrayList<>();
        List<String> sessionIds = new ArrayList<>();
        ClientConnector clientConntctor = ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConntctor != null) {
            // "onCreate" is a marker rather than search text: getCalls receives "", and arg1=1
            // later forces a full refresh.
            List<SessionInfo> sessionInfos = ClientSingleton.getClassSingleton().getClientConnector().
                    getCalls("onCreate".equals(newFilter) ? "" : newFilter);

            for (SessionInfo sessionInfo : sessionInfos) {
                boolean addSession = true;
                // A session is dropped only when both its name and its string form are null or
                // empty.
                if (sessionInfo.getName() == null || sessionInfo.getName().isEmpty()) {
                    if (sessionInfo.toString() == null || sessionInfo.toString().isEmpty()) addSession = false;
                }
                if (addSession) {
                    // Sessions are de-duplicated by id, and the first occurrence is kept.
                    if (!sessionIds.contains(sessionInfo.getSessionId())) {
                        if (sessionInfo.getParties().size() == 1) {
                            ContactInfo contactInfo = sessionInfo.getParties().get(0);
                            // The id is not recorded for a skipped session, so a later entry with
                            // the same id is checked again.
                            if (MobileApplication.getContactStatus(contactInfo) == -1 && contactInfo.getState() == -1) {
                                continue;
                            }
                        }
                        sessionIds.add(sessionInfo.getSessionId());

                        if (!isCallsFragment) {
                            if (ClientSingleton.getClassSingleton().isWithChannels()) {
                                // In the chats view with channels, sessions with status 0 or
                                // higher are kept only if they are channels.
                                if (sessionInfo.getStatus() >= 0 && !sessionInfo.isChannel()) continue;
                                sessionInfoObjects.add(new SessionInfoObject(sessionInfo));
                            } else {
                                sessionInfoObjects.add(new SessionInfoObject(sessionInfo));
                            }
                        } else {
                            sessionInfoObjects.add(new SessionInfoObject(sessionInfo));
                        }
                    }
                }
            }

            // This second pass, over every session the connector holds, runs only for the chats
            // view with channels, and it adds sessions that getCalls did not return.
            if (!isCallsFragment && ClientSingleton.getClassSingleton().isWithChannels()) {
                Iterator it = clientConntctor.getSessionInfos();
                while (it.hasNext()) {
                    SessionInfo sessionInfo = (SessionInfo) it.next();
                    // status 10 marks a session that is not listed
                    if (!sessionIds.contains(sessionInfo.getSessionId())
                        && sessionInfo.getStatus() != 10) {
                        // The id is recorded before the checks below, so a session skipped here is
                        // still treated as seen.
                        sessionIds.add(sessionInfo.getSessionId());
                        if (!ClientSingleton.getClassSingleton().getBooleanProperty(Constants.SHOW_ALL_CHATS)) {
                            if (sessionInfo.getMessages() == null || sessionInfo.getMessages().isEmpty()) continue;
                        }
                        if (sessionInfo.getStatus() >= 0 && !sessionInfo.isChannel()) continue;
                        // Whatever SHOW_ALL_CHATS says, this loop never adds a session that has no
                        // messages.
                        if (sessionInfo.getMessages() == null || sessionInfo.getMessages().isEmpty()) continue;
                        sessionInfoObjects.add(new SessionInfoObject(sessionInfo));
                    }
                }
            }

            try {
                try {
                    // A failed sort is logged and the list is still posted in its current order.
                    Collections.sort(sessionInfoObjects, CallHistoryRecyclerViewAdapter::compareByLastMessageTime);
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                }

                // A diff is computed only against a non-empty previous list, and not for "notify".
                // Otherwise listDiffResult is null and the handler refreshes everything.
                if (!mValues.isEmpty() && !"notify".equals(newFilter)) {
                    // mValues is the old list and is read here on the worker thread; the new list
                    // becomes the target of the diff.
                    objectDiffUtilCallback = new SessionsDiffUtilCallback(mValues, sessionInfoObjects);
                    listDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                } else listDiffResult = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The list is posted even when the connector is null, so an empty result clears the view.
        Handler handler = mServiceHandler;
        Message msg = handler.obtainMessage();
        msg.obj = sessionInfoObjects;
        // arg2 stays 0, which tells the handler this is a rebuilt list and makes it discard the
        // search snapshot.
        msg.arg1 = ("onCreate".equals(newFilter)) ? 1 : 0;
        handler.sendMessage(msg);
    }

    /**
     * Sessions with a last message come before those without, and among those a later time comes
     * first, e.g. 200 and 100 give -1, putting 200 first; two sessions without a message compare
     * as 0.
     */
    static int compareByLastMessageTime(SessionInfoObject sessionInfoObject1, SessionInfoObject sessionInfoObject2) {
        if (sessionInfoObject1.getLastMessage() == null && sessionInfoObject2.getLastMessage() == null) return 0;
        if (sessionInfoObject1.getLastMessage() != null && sessionInfoObject2.getLastMessage() == null) return -1;
        if (sessionInfoObject1.getLastMessage() == null && sessionInfoObject2.getLastMessage() != null) return 1;

        if (sessionInfoObject1.getLastMessageTimeL() > sessionInfoObject2.getLastMessageTimeL()) return -1;
        if (sessionInfoObject1.getLastMessageTimeL() < sessionInfoObject2.getLastMessageTimeL()) return 1;
        return 0;
    }

    /**
     * Runs on the calling thread. The token is compared as given against lower-cased text with
     * spaces and parentheses removed, so it has to be in that form already to match.
     */
    public void collectInList(String token) {
        synchronized (this) {
            if (isSessionsUpdating) return;
            isSessionsUpdating = true;
        }

        // The snapshot is taken once per search session, so each new token filters the full list
        // again rather than the previous result, and a broader query brings items back.
        if (mListValues.isEmpty()) {
            mListValues.addAll(mValues);
        }
        List<SessionInfoObject> sessionInfoObjects = new ArrayList<>();
        for (int i = 0; i < mListValues.size(); i++) {
            SessionInfoObject item = mListValues.get(i);
            if (item == null) continue;
            if (item.getLastMessage() == null) continue;
            String fullName = item.toString().toLowerCase();
            // Only one-to-one, non-group sessions that have a last message are candidates, and an
            // empty token returns all of them.
            if (item.getSessionInfo().isGroup() || item.getPartySize() != 1) continue;
            if (token.length() == 0) {
                sessionInfoObjects.add(item);
                continue;
            }

            if (fullName.replaceAll("\\s+|\\(|\\)", "").contains(token)) {
                sessionInfoObjects.add(item);
                continue;
            }
            // Phone values come from the "value" key of a Map detail or from toString otherwise,
            // and are stripped like the filter, e.g. "+1 (555) 0100" becomes "+15550100", which
            // contains "5550100".
            ContactInfo contactInfo = item.getSessionInfo().getParties().get(0);
            Iterator it = contactInfo.getPhoneDetails().iterator();
            while (it.hasNext()) {
                ContactInfo.Detail detail = (ContactInfo.Detail) it.next();
                String phoneStr = "";
                if (detail.getValue() instanceof Map) {
                    Map<String, String> mapValues = (Map<String, String>) detail.getValue();
                    phoneStr = mapValues.get("value");
                } else {
                    phoneStr = detail.getValue().toString();
                }
                if (phoneStr == null || phoneStr.isEmpty()) continue;
                phoneStr = phoneStr.replaceAll("\\s+|\\(|\\)", "");
                if (phoneStr.toLowerCase().contains(token)) {
                    sessionInfoObjects.add(item);
                    break;
                }
            }
        }
        // Unlike makeList, this always diffs against the current mValues, even when it is empty.
        listDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback = new SessionsDiffUtilCallback(mValues, sessionInfoObjects));

        MobileApplication.toLog(getClass().getSimpleName(), "search mValues=" + sessionInfoObjects.size());
        Handler handler = mServiceHandler;
        Message msg = handler.obtainMessage();
        msg.obj = sessionInfoObjects;
        msg.arg1 = ("onCreate".equals(token)) ? 1 : 0;
        // arg2=1 marks a search result so the handler keeps mListValues for the next keystroke.
        msg.arg2 = 1;
        handler.sendMessage(msg);
    }

    public SessionInfoObject getItem(int position) {
        return mValues.get(position);
    }

    public List<SessionInfoObject> getValues() {
        return mValues;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            holder.mItem = getItem(position);
            holder.bind();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With no payloads the whole row is rebound; otherwise each payload code refreshes one
        // part, and codes not listed below are ignored.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.mItem = getItem(position);
            for (int payload : (List<Integer>) (List<?>) payloads) {
                switch (payload) {
                    case Constants.UPDATE_AVATAR:
                    case Constants.LOAD_NEW_AVATAR:
                        holder.updateAvatar();
                        break;
                    case Constants.UPDATE_LAST_MESSAGE:
                    case Constants.UPDATE_STATE:
                        holder.updateLastMessage();
                        break;
                    case Constants.NAME_CHANGED:
                        holder.nameChanged();
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        try {
            // The avatar is refreshed each time a row attaches, and errors are swallowed so
            // attachment still completes.
            holder.updateAvatar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    class RefreshHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            mListener.setProgressBarVisibility(View.GONE);
            try {
                // A rebuilt list (arg2 0) discards the search snapshot, so the next search takes a
                // fresh one.
                if (msg.arg2 == 0) mListValues.clear();
                mValues.clear();
                if (msg.obj != null) {
                    // A null obj leaves the just-cleared list in place, so the view shows nothing.
                    mValues = (ArrayList<SessionInfoObject>) msg.obj;
                }
                int onCreate = msg.arg1;
                // The precomputed diff is used only when one exists and this is not an onCreate
                // load; any exception falls back to a full refresh.
                if (listDiffResult != null && onCreate == 0) {
                    listDiffResult.dispatchUpdatesTo(CallHistoryRecyclerViewAdapter.this);
                } else {
                    notifyDataSetChanged();
                }
            } catch (Exception e) {
                notifyDataSetChanged();
                e.printStackTrace();
            }

            // Cleared only after the new list is in place, which lets the next build or search
            // begin.
            isSessionsUpdating = false;
            Log.d(getClass().getSimpleName(),"CONTROL 2 CallHistoryRecyclerViewAdapter setCallsItems  mValues=" +  mValues.size());
            return true;
        }
    }

}
