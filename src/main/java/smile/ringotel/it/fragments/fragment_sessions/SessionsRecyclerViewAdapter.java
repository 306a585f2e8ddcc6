/*
 * Supplies the session rows for the sessions list and rebuilds them off the main thread.
 * updateSessionInfoList sets a busy flag and hands makeList to a thread pool. There, sessions from
 * the client connector are filtered, optionally matched against a search text, sorted newest
 * first, diffed against the shown list, and indexed by session and contact id. The result is
 * posted to a handler on the main looper, whose callback swaps in the new list, applies the diff
 * or a full refresh, scrolls to the top and clears the busy flag. Row taps are forwarded to the
 * listener, and partial rebinds use Integer event payloads.
 */
package smile.ringotel.it.fragments.fragment_sessions;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.diffutils.SessionsDiffUtilCallback;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.holder.ViewHolder;

public class SessionsRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder>
{

    /**
     * The list the RecyclerView shows. It is replaced only in the handler callback on the main
     * looper, and makeList reads it on the worker thread as the old side of the diff.
     */
    private List<SessionInfoObject> mValues = new ArrayList<>();

    private SessionsFragment.OnListFragmentInteractionListener mListener;

    private RecyclerView recyclerView;

    private Handler mHandler = new Handler();

    /**
     * Maps a session id to its row position. It is rebuilt from the new list in makeList before
     * that list is posted, so its positions refer to the list the handler is about to show.
     */
    private Map<String, Integer> sessions = new HashMap<>();
    /**
     * Maps a contact id to its row position, filled only for sessions with exactly one party. The
     * fragment's updateHolderState and updateHolderStatus use it.
     */
    private Map<String, Integer> contacts = new HashMap<>();

    private String TAG = getClass().getSimpleName();

    /**
     * Set by the last makeList and non-null only when a diff was computed. The handler uses
     * listDiffResult only while this is non-null and otherwise falls back to a full refresh.
     */
    private SessionsDiffUtilCallback objectDiffUtilCallback;
    private DiffUtil.DiffResult      listDiffResult;
    private SessionsFragment         sessionLayout;

    /**
     * Bound to the main looper from ClientSingleton, so makeList can run on a pool thread while
     * every list swap and notify call happens on that looper's thread.
     */
    private Handler mServiceHandler = new Handler(ClientSingleton.getClassSingleton().getMainLooper(), new RefreshHandlerCallback());

    class RefreshHandlerCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(final Message message)
        {
            try
            {
                recyclerView.getRecycledViewPool().clear();
                // A message without obj keeps the current list and only refreshes the views.
                // makeList always sends a list, an empty one when there is no connector.
                if (message.obj != null) mValues = (ArrayList) message.obj;
                ClientSingleton.toLog(getClass().getSimpleName(), "collectSessionss mValues=" + mValues.size() + " listDiffResult=" + listDiffResult);
                // The diff is dispatched once and then cleared, so onResume does not apply it a
                // second time.
                if (objectDiffUtilCallback != null && listDiffResult != null)
                {
                    listDiffResult.dispatchUpdatesTo(SessionsRecyclerViewAdapter.this);
                    listDiffResult = null;
                }
                else
                {
                    notifyDataSetChanged();
                }
                // Posted so that the scroll to the top runs after the RecyclerView has handled the
                // change notifications.
                recyclerView.post(() -> {
                    recyclerView.clearFocus();
                    recyclerView.smoothScrollToPosition(0);
                });

               sessionLayout.setSessionProgressBarVisibility(View.GONE);
                if (mValues.size() > 0)
                {
                    sessionLayout.hideLogo();
                }
            }
            catch (Exception e)
            {
                MobileApplication.errorToLog(e);
            }
            // Released outside the try, so a failure inside the callback still lets the next
            // updateSessionInfoList run.
            isSessionsUpdating = false;
            return true;
        }
    }

    /**
     * Busy flag. While it is set, updateSessionInfoList returns at once, so calls during a build
     * are dropped, not queued. It is cleared by the handler callback, by a failing pool task or by
     * resetUpdating.
     */
    boolean isSessionsUpdating = false;

    public SessionsRecyclerViewAdapter(SessionsFragment.OnListFragmentInteractionListener listener, SessionsFragment sessionsFragment)
    {
        mListener = listener;
        // Read from the fragment, which must assign its RecyclerView before building the adapter;
        // onAttachedToRecyclerView sets it again later.
        recyclerView = sessionsFragment.getRecyclerView();
        sessionLayout = sessionsFragment;
    }

    /**
     * Clears the busy flag without waiting for a build to finish, so the next
     * updateSessionInfoList call is not dropped.
     */
    public void resetUpdating()
    {
        isSessionsUpdating = false;
    }

    public void updateSessionInfoList(final String search)
    {

        MobileApplication.toLog(TAG, "search updateSessionInfos=" + search + " isSessionsUpdating=" + isSessionsUpdating + " mValues.size()=" + mValues.size());
        if (isSessionsUpdating) return;
        isSessionsUpdating = true;

        // The progress bar is shown only while nothing is on screen yet; the handler hides it
        // again.
        if (mValues.size() == 0)
        {
            sessionLayout.setSessionProgressBarVisibility(View.VISIBLE);
        }

        final String receivedForm;
        if (search != null && !search.isEmpty())
        {
            // Strips whitespace and parentheses so a typed number matches stored ones: "+1 (555)
            // 0100" becomes "+15550100". Null and empty text pass through unchanged and mean no
            // filter.
            receivedForm = search.replaceAll("\\s+|\\(|\\)", "");
        }
        else
        {
            receivedForm = search;
        }

        UpdateThreadPoolManager.getInstance().execute(() -> {
            try
            {
                makeList(receivedForm);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Only the failure path releases the flag here; on success the handler releases it
                // once the list is shown.
                isSessionsUpdating = false;
            }
        });

    }

    private void makeList(final String search) throws Exception
    {
        MobileApplication.toLog(TAG, "makeList ClientSingleton.getClassSingleton().getClientConnector()=" + ClientSingleton.getClassSingleton().getClientConnector());
        // With no connector, an empty list is posted, so the handler empties the rows and releases
        // the flag.
        if (ClientSingleton.getClassSingleton().getClientConnector() == null)
        {
            objectDiffUtilCallback = null;
            Message emptyMsg = mServiceHandler.obtainMessage();
            emptyMsg.obj = new ArrayList<SessionInfoObject>();
            mServiceHandler.sendMessage(emptyMsg);
            return;
        }


            ArrayList<SessionInfoObject> fullSessions = new ArrayList<>();

            Iterator<SessionInfo> sessionInfos = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfos();

        List<String> addedSessions = new ArrayList<>();

            // Each session goes through the skip checks in order, and the first match drops it.
            // The order matters: sessions with null messages are dropped before the branch that
            // calls getMessages().isEmpty(). A session id seen before is dropped, so each session
            // appears at most once.
            while (sessionInfos.hasNext())
            {
                SessionInfo sessionInfo = sessionInfos.next();
                // skip sessions that must not be shown in the list
                if ((sessionInfo.getName() == null || sessionInfo.getName().isEmpty()) && (sessionInfo.toString() == null || sessionInfo.toString().isEmpty()))
                {

                    continue;
                }
                else if (sessionInfo.getLastChatMessage() == null)
                {
                    continue;
                }
                else if (sessionInfo.getSessionId() == null)
                {
                    continue;
                }
                else if (sessionInfo.getStatus() == 10)
                {
                    continue;
                }
                else if (sessionInfo.getMessages() == null)
                {
                    continue;
                }
                else if (addedSessions.contains(sessionInfo.getSessionId()))
                {
                    continue;
                }
                else if (!sessionInfo.isPublic() && sessionInfo.getStatus() != 3 &&
                        !ClientSingleton.getClassSingleton().getBooleanProperty(Constants.SHOW_ALL_CHATS) && sessionInfo.getMessages().isEmpty())
                {
                    continue;
                }
                else if (sessionInfo.getStatus() < 0 && sessionInfo.getLastMessage() == null)
                {
                    continue;
                }
                else if (sessionInfo.isChannel())
                {
                    continue;
                }
                else if (sessionInfo.getStatus() == 5 && sessionInfo.isPublic())
                {
                    continue;
                }

                // Recorded before the search test, so a session that fails the search still counts
                // as seen.
                addedSessions.add(sessionInfo.getSessionId());

                SessionInfoObject object = new SessionInfoObject(sessionInfo);

                // The text "notify" counts as no filter here; later it also skips the diff, so the
                // handler does a full refresh.
                if (search != null && !search.isEmpty() && !"notify".equals(search))
                {
                    String objectName = object.getSessionInfo().toString().toLowerCase();
                    // Names starting with "+" are normalized the same way as the search text, so
                    // numbers match despite spacing.
                    if (objectName.startsWith("+"))
                    {
                        objectName = objectName.replaceAll("\\s+|\\(|\\)", "");
                    }
                    if (objectName.contains(search.toLowerCase()) && !sessionInfo.toString().isEmpty())
                    {
                        fullSessions.add(object);
                    }
                    else if (object.getSessionInfo().getParties().size() == 1)
                    {
                        ContactInfo contactInfo = object.getSessionInfo().getParties().get(0);
                        for (ContactInfo.Detail detail : contactInfo.getPhoneDetails())
                        {
                            String number = null;
                            // A detail value may be a Map holding the number under "value", or any
                            // object whose toString gives the number.
                            if (detail.getValue() instanceof Map)
                            {
                                number = ((Map<String, String>) detail.getValue()).get("value");
                            }
                            else
                            {
                                number = detail.getValue().toString();
                            }
                            if (number != null && !number.isEmpty())
                            {
                                number = number.replaceAll("\\s+|\\(|\\)", "").toLowerCase();
                                // search is compared as given here, not lowercased, but it was
                                // already stripped of spaces and parentheses. For example, "5550"
                                // matches a detail "+1 (555) 0100" once that becomes "+15550100".
                                if (number.contains(search))
                                {
                                    fullSessions.add(object);
                                    break;
                                }
                            }
                        }
                    }
                }
                else
                {
                    fullSessions.add(object);
                }
            }

            try
            {
                // Puts sessions that have a last message before those without one, and among them
                // the later getTime first: times 200 and 100 put the 200 session on top. Ties keep
                // their relative order, since Collections.sort is stable.
                Collections.sort(fullSessions, (object, object1) -> {
                    SessionInfo sessionInfoOne = object.getSessionInfo();
                    SessionInfo sessionInfoTwo = object1.getSessionInfo();
                    if (sessionInfoOne.getLastMessage() == null && sessionInfoTwo.getLastMessage() == null)
                    {
                        return 0;
                    }
                    else if (sessionInfoOne.getLastMessage() != null && sessionInfoTwo.getLastMessage() == null)
                    {
                        return -1;
                    }
                    else if (sessionInfoOne.getLastMessage() == null && sessionInfoTwo.getLastMessage() != null)
                    {
                        return 1;
                    }
                    else if (sessionInfoOne.getLastMessage() != null && sessionInfoTwo.getLastMessage() != null)
                    {
                        if (sessionInfoOne.getLastMessage().getTime() > sessionInfoTwo.getLastMessage().getTime())
                        {
                            return -1;
                        }
                        else if (sessionInfoOne.getLastMessage().getTime() < sessionInfoTwo.getLastMessage().getTime())
                        {
                            return 1;
                        }
                        else
                        {
                            return 0;
                        }
                    }
                    return sessionInfoOne.compareTo(sessionInfoTwo);
                });
            }
            catch (Exception e)
            {
                // A failing sort is only logged; the list is still indexed and posted.
                ClientSingleton.errorToLog(e);
            }

        try
        {
            // A diff is computed only when both the shown list and the new list have rows and the
            // build is not a "notify" one. Otherwise the callback is cleared and the handler
            // redraws everything.
            if (!mValues.isEmpty() && !fullSessions.isEmpty() && !"notify".equals(search))
            {
                objectDiffUtilCallback = new SessionsDiffUtilCallback(mValues, fullSessions);
                listDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
            }
            else
            {
                objectDiffUtilCallback = null;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

            // Both maps are rebuilt from scratch, so ids of sessions that left the list return -1
            // from getPosition and getContactPosition.
            sessions.clear();
            contacts.clear();
            for (int i = 0; i < fullSessions.size(); i++)
            {
                SessionInfoObject sessionInfo = fullSessions.get(i);
                sessions.put(sessionInfo.getSessionId(), i);
                if (sessionInfo.getPartySize() == 1)
                {
                    contacts.put(sessionInfo.getContactId(), i);
                }
            }

        ClientSingleton.toLog(getClass().getSimpleName(), "collectSessionss sessns=" + fullSessions.size());

        // Hands the new list to the main looper, where the handler callback swaps it in.
        Message msg = mServiceHandler.obtainMessage();
        msg.obj = fullSessions;
        mServiceHandler.sendMessage(msg);

    }


    /**
     * Applies a diff that has been computed but not yet dispatched by the handler, and scrolls
     * back to the top.
     */
    public void onResume()
    {
        if(listDiffResult != null)
        {
            recyclerView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    recyclerView.clearFocus();
                    recyclerView.smoothScrollToPosition(0);
                }
            });
            listDiffResult.dispatchUpdatesTo(this);
            listDiffResult = null;
        }

    }

    @Override
    public long getItemId(int position)
    {
        // Uses the item's hashCode as its id; a null item gets the current time instead.
        SessionInfoObject object = getItem(position);
        if (object == null)
        {
            return System.currentTimeMillis();
        }
        else
        {
            return object.hashCode();
        }
    }

    public List<SessionInfoObject> getValues()
    {
        return mValues;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sessions_item, parent, false);
        return new ViewHolder(view);
    }



    /**
     * The listeners read holder.mItem when tapped, not when bound, so they act on whatever item
     * the holder shows at that moment. A row tap is forwarded only when ifContactWaitAuth returns
     * false. The long-press handler returns false, so it does not consume the event.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        holder.mItem = getItem(position);


        holder.tlAvatarCall.setOnClickListener(v -> {
            if (null != mListener)
            {
                mListener.onAvatarPressed(holder.mItem.getSessionInfo());
            }
        });

        holder.mView.setOnClickListener(v -> {
            if (null != mListener)
            {
                if (!MobileApplication.getInstance().ifContactWaitAuth(holder.mItem.getSessionInfo()))
                {
                    mListener.onListFragmentInteraction(holder.mItem.getSessionInfo());
                }
            }
        });

        holder.mView.setOnLongClickListener(v -> {
            if (null != mListener)
            {
                mListener.onListLongPressed(holder.mItem.getSessionInfo());
            }

            return false;
        });

        holder.bind();
    }

    /**
     * With no payloads the row is fully rebound. Otherwise each payload must be an Integer event
     * code, and only the named part of the row is refreshed, using the same mapping as the
     * fragment's updateHolder. Unknown codes are ignored.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads)
    {
        if (payloads.isEmpty())
        {
            onBindViewHolder(holder, position);
        }
        else
        {
            holder.mItem = getItem(position);
            // each payload is an event type selecting which part of the holder gets refreshed
            for (int eventType : (List<Integer>) (List) payloads)
            {
                switch (eventType)
                {
                    case Constants.UPDATE_AVATAR:
                    case Constants.LOAD_NEW_AVATAR:
                    {
                        holder.updateAvatar();
                        break;
                    }
                    case Constants.NEW_COUNT:
                    {
                        holder.setNewCount();
                        break;
                    }
                    case Constants.UPDATE_STATE:
                    {
                        holder.updateSessionState();
                        break;
                    }
                    case Constants.UPDATE_LAST_MESSAGE:
                    {
                        holder.updateLastMessage();
                        break;
                    }
                    case Constants.NAME_CHANGED:
                    {
                        holder.nameChanged();
                        break;
                    }
                    case Constants.NO_DISTURB:
                    {
                        holder.noDisturb();
                        break;
                    }
                }
            }
        }

    }

    @Override
    public int getItemCount()
    {
        // A null list and an empty list both count as zero rows.
        if (mValues != null && !mValues.isEmpty())
        {
            return mValues.size();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Returns -1 for an unknown session id; the try also turns any failure while reading the
     * position into -1.
     */
    public int getPosition(String sessionId)
    {
        if (sessions.get(sessionId) == null)
        {
            return -1;
        }
        else
        {
            int result = -1;
            try
            {
                result = sessions.get(sessionId).intValue();
            }
            catch (Exception e)
            {
                result = -1;
            }
            return result;
        }
    }

    /**
     * Returns -1 for an id that has no single-party session in the current list.
     */
    public int getContactPosition(String contactId)
    {
        if (contacts.get(contactId) == null)
        {
            return -1;
        }
        else
        {
            return contacts.get(contactId).intValue();
        }
    }

    public SessionInfoObject getItem(int position)
    {
        return mValues.get(position);
    }

    /**
     * Drops the row's click and long-click listeners before the view is pooled, and
     * onBindViewHolder sets them again. The avatar listener is left in place.
     */
    @Override
    public void onViewRecycled(ViewHolder holder)
    {
        holder.mView.setOnClickListener(null);
        holder.mView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        // Replaces the RecyclerView taken from the fragment in the constructor with the one this
        // adapter is attached to; the handler and onResume use this one.
        this.recyclerView = recyclerView;
        Log.e(getClass().getSimpleName(), "SessionsFragment onAttachedToRecyclerView sessionLayout=" + sessionLayout);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder)
    {
        // Refreshes the row's content each time it comes on screen, on top of the bind in
        // onBindViewHolder.
        holder.bind();
        super.onViewAttachedToWindow(holder);
    }

}
