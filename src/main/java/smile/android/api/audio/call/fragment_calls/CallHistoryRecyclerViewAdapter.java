/*
 * Backs a RecyclerView list of call-history sessions, rebuilt along two paths. setCallsItems
 * fetches sessions for a search key on a worker pool, drops repeated session ids, sorts newest
 * message first, diffs against the shown list and posts the swap to the main thread. collectInList
 * instead filters a cached snapshot on the caller's thread. Both share the isSessionsUpdating gate
 * and finish by sending a message. Its main-thread handler dispatches the diff or a full refresh
 * and reopens the gate. Binding uses integer payloads to update the avatar, last message or name
 * alone.
 */
package smile.android.api.audio.call.fragment_calls;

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
import java.util.List;
import java.util.Map;

import smile.android.api.R;
import smile.android.api.audio.call.fragment_calls.holder.ViewHolder;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.diffutils.SessionsDiffUtilCallback;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class CallHistoryRecyclerViewAdapter  extends RecyclerView.Adapter <ViewHolder> {
    /**
     * The list the adapter shows, replaced wholesale on each rebuild; getItems and getValues hand
     * out this same list.
     */
    private final List<SessionInfoObject> mValues = new ArrayList<>();
    /**
     * Snapshot of the unfiltered list that collectInList searches; when empty, the next search
     * copies mValues into it.
     */
    private final List<SessionInfoObject> mListValues = new ArrayList<>();
    private final OnCallHistoryClick mListener;
    /**
     * Diff from the last rebuild, read by the main-thread handler; null makes the handler do a
     * full notifyDataSetChanged.
     */
    private DiffUtil.DiffResult productDiffResult;
    private SessionsDiffUtilCallback objectDiffUtilCallback;
    /**
     * Set when a rebuild starts and cleared in handleMessage on the main thread, or when the rebuild
     * fails. Calls that arrive meanwhile are dropped, not queued.
     */
    volatile boolean isSessionsUpdating = false;


    public CallHistoryRecyclerViewAdapter(OnCallHistoryClick listener) {
        mListener = listener;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.calls_callhistory_fragment_item, parent, false);
        return new ViewHolder(view, mListener);
    }

    public List<SessionInfoObject> getItems() {
        return mValues;
    }


    public void setCallsItems(String key) {
        // Spaces and parentheses are stripped, so "(123) 45 6" becomes "123456"; null and empty
        // keys pass through unchanged.
        final String strippedKey = key != null && !key.isEmpty() ? key.replaceAll("\\s+|\\(|\\)","") :  key;
        UpdateThreadPoolManager.getInstance().execute(() -> {
            try {
                makeList(strippedKey);
            }catch (Exception e) {
                isSessionsUpdating = false;
                e.printStackTrace();
            }
        });
    }

    private void makeList(String key) throws Exception {
        // The flag is checked and set under the adapter's lock, so at most one rebuild runs at a
        // time across both paths.
        synchronized (this) {
            if(isSessionsUpdating)
                return;
            isSessionsUpdating = true;
        }
        List<SessionInfoObject> mutableList = new ArrayList<>();
        List<String> sessionIds = new ArrayList<>();


        // With no client connector the list is emptied and a full refresh is requested; the clear
        // is posted before the message, so the main looper runs it first.
        if(ClientSingleton.getClassSingleton().getClientConnector() == null){
            productDiffResult = null;
            mServiceHandler.post(mValues::clear);
            Message message = mServiceHandler.obtainMessage();
            message.obj = key;
            mServiceHandler.sendMessage(message);
            return;
        }
       // "onCreate" marks the first load and is sent as an empty filter; other keys, "notify"
       // included, go to getCalls as given.
       final List<SessionInfo> calls = ClientSingleton.getClassSingleton().getClientConnector().getCalls("onCreate".equals(key) ? "" : key);

        for (SessionInfo sessionInfo : calls) {
            // Only the first session seen with each id is kept.
            if(sessionIds.contains(sessionInfo.getSessionId()))
                continue;
            sessionIds.add(sessionInfo.getSessionId());
            mutableList.add(new SessionInfoObject(sessionInfo));

        }
        try {
            try {
               // Sessions with a last message come first, newest first by getLastMessageTimeL, and
               // sessions without one go last. Example: times 5, none and 9 sort as 9, 5, none.
               Collections.sort(mutableList, (sessionInfo1, sessionInfo2) -> {

                    if( sessionInfo1.getLastMessage() == null && sessionInfo2.getLastMessage() == null)
                       return 0;
                    if((sessionInfo1.getLastMessage() != null) && (sessionInfo2.getLastMessage() == null))
                        return -1;
                    if((sessionInfo1.getLastMessage() == null) && (sessionInfo2.getLastMessage() != null))
                        return 1;
                    if (sessionInfo1.getLastMessageTimeL() > sessionInfo2.getLastMessageTimeL())
                        return -1;
                    if (sessionInfo1.getLastMessageTimeL() < sessionInfo2.getLastMessageTimeL())
                        return 1;
                    else
                        return 0;
                });
           } catch (Exception e) {
               // A comparator error is logged and the rebuild goes on with the list as the sort
               // left it.
               ClientSingleton.errorToLog(e);
           }
            // An empty shown list or the "notify" key skips diffing, so the handler falls back to
            // a full refresh.
            if (!mValues.isEmpty() && !"notify".equals(key)) {
                objectDiffUtilCallback = new SessionsDiffUtilCallback(mValues, mutableList);
                productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
            } else {
                productDiffResult = null;
            }
            // Clearing mListValues makes the next collectInList take a fresh snapshot. The lists are
            // swapped on the main thread, before the message below is handled.
            mServiceHandler.post(() -> {
                mListValues.clear();
                mValues.clear();
                mValues.addAll(mutableList);
            });
        }catch(Exception e){
            e.printStackTrace();
        }
        // Sent after the swap was posted, so the handler runs once mValues holds the new list. It
        // is also reached when sorting or diffing failed, so the gate still reopens.
        Message message = mServiceHandler.obtainMessage();
        message.obj = key;
        mServiceHandler.sendMessage(message);
    }



    /**
     * Filters locally, with no call to the server. It skips sessions with no last message, group
     * sessions and sessions whose party count is not one. A session is kept if the key appears in
     * its lower-cased name, in its name with spaces and brackets removed, or in the first party's
     * phone details. The key must not be null, and an empty key keeps every eligible session.
     */
    public void collectInList(String key){
        synchronized (this) {
            if(isSessionsUpdating)
                return;
            isSessionsUpdating = true;
        }

        // Filled once after each server rebuild, so successive searches filter the full list
        // rather than the previous result.
        if(mListValues.isEmpty()){
            mListValues.addAll(mValues);
        }

        final List<SessionInfoObject> mutableList = new ArrayList<>();

        for (int i=0; i < mListValues.size(); i++) {
            SessionInfoObject sessionObject = mListValues.get(i);
            if(sessionObject.getLastMessage() == null)
              continue;

            final String lowerCaseName = sessionObject.toString().toLowerCase();
            if(sessionObject.getSessionInfo().isGroup() || sessionObject.getPartySize() != 1)
                continue;
            if(key.length() == 0){
                mutableList.add(sessionObject);
            } else {
                if(sessionObject.toString().toLowerCase().contains(key.toLowerCase())) {
                    mutableList.add(sessionObject);
                } else if(lowerCaseName.replaceAll("\\s+|\\(|\\)","").contains(key)) {
                    mutableList.add(sessionObject);
                } else  {
                    final ContactInfo contactInfo = sessionObject.getSessionInfo().getParties().get(0);
                    for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
                        String phone;
                        // A phone detail value is either a map holding the number under "value" or
                        // an object whose toString gives the number.
                        if(detail.getValue() instanceof Map){
                            phone = (String) ((Map) detail.getValue()).get("value");
                        } else {
                            phone = detail.getValue().toString();
                        }
                        if(phone != null && !phone.isEmpty()){
                            if (phone.replaceAll("\\s+|\\(|\\)","").toLowerCase().contains(key)){
                                mutableList.add(sessionObject);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Unlike makeList, the diff and the list swap happen on the caller's thread, before the
        // handler dispatches the updates.
        objectDiffUtilCallback = new SessionsDiffUtilCallback(mValues, mutableList);
        productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
        mValues.clear();
        mValues.addAll(mutableList);
        Message message = mServiceHandler.obtainMessage();
        message.obj = key;
        mServiceHandler.sendMessage(message);
    }


    /**
     * Bound to the application's main looper, so list swaps and UI notifications posted from
     * worker threads run on the main thread in post order. ClientSingleton must be ready when the
     * adapter is constructed.
     */
    private Handler mServiceHandler = new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper(), new RefreshHandlerCallback());

   class RefreshHandlerCallback  implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                final String key =(String) msg.obj;
                // A missing diff or the "onCreate" key both lead to a full refresh.
                if (productDiffResult != null && !("onCreate".equals(key))) {
                    productDiffResult.dispatchUpdatesTo(CallHistoryRecyclerViewAdapter.this);
                } else {
                    notifyDataSetChanged();
                }
            } catch (Exception e) {
                // If dispatching the diff fails, a full refresh still brings the view in line with
                // mValues.
                notifyDataSetChanged();
                e.printStackTrace();
            }
            // Cleared after the UI has the new list, which lets the next rebuild start.
            isSessionsUpdating = false;
            Log.d(getClass().getSimpleName(), "CONTROL 2 CallHistoryRecyclerViewAdapter setCallsItems  mValues=" + mValues.size());
           return true;
        }
    }

    public SessionInfoObject getItem(int position) {
        return mValues.get(position);
    }

    public List<SessionInfoObject> getValues() {
        return mValues;
    }



    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        try {
            holder.mItem = getItem(position);
            holder.bind();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
       // Empty payloads mean a full bind. Otherwise each payload is an integer code, only the
       // matching part of the row is updated, and unknown codes are ignored.
       if(payloads.isEmpty()){
          onBindViewHolder(holder, position);
       } else {
           holder.mItem = getItem(position);
           for (int payload : (List<Integer>)(List)payloads) {

               switch (payload){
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
    public void onViewAttachedToWindow(ViewHolder holder) {
        try {
            // The avatar is refreshed each time a row comes on screen, in addition to binding;
            // failures are printed and do not block attaching.
            holder.updateAvatar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }


}
