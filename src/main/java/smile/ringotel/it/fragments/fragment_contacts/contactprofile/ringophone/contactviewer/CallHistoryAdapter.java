/*
 * Lists the call history with one contact. Each row shows whether a call was outgoing, incoming or
 * missed, its duration when known, and when it happened. The constructor queues makeList on the
 * shared event thread pool. makeList scans the connector's calls for one-to-one sessions with this
 * contact, gathers the messages of the matching stored sessions, and posts them to the main
 * thread, where they are appended and the list refreshed. ViewHolder.bind picks each row's label
 * and icon from the message status and from a duration read out of the message's JSON content.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.ViewHolder> {

    private List<MessageInfo> mValues = new ArrayList<>();
    /**
     * Static and shared by every adapter instance; because SimpleDateFormat is not thread-safe, it
     * is used only from bind on the main thread.
     */
    private static SimpleDateFormat S2FMT = new SimpleDateFormat("HH:mm dd/MM/yy");
    private SimpleDateFormat S4FMT = new SimpleDateFormat("mm:ss");
    /**
     * Reused by getLifeTimeString as a midnight-today base; there is one instance per adapter, so
     * each call mutates it.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * The list is built on a pool thread, so the adapter reports zero items until the refresh is
     * posted. Errors are printed and leave the list empty.
     */
    public CallHistoryAdapter( ContactInfo contactInfo) {
        EventThreadPoolManager.getInstance().execute(() -> {
            try{
                makeList(contactInfo);
            }catch (Exception ex){ex.printStackTrace();}

        });
    }

    private void makeList(ContactInfo contactInfo) throws Exception{
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        List<MessageInfo> collected = new ArrayList<>();
        // collect the messages of one-to-one calls with this contact
        for (SessionInfo sessionInfo: clientConnector.getCalls("")) {
            List parties = sessionInfo.getParties();
            if(parties.size() == 1 && ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(((ContactInfo) parties.get(0)).getUserID())){
                SessionInfo existingSession = ClientSingleton.getClassSingleton().getExistSession(sessionInfo.getSessionId());
                if(existingSession != null){
                    collected.addAll(existingSession.getMessages());
                }
            }
        }
        // mValues is touched only on the main thread; the worker builds a separate list and hands
        // it over here.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Appends to the initially empty list, then refreshes every row.
                mValues.addAll(collected);
                notifyDataSetChanged();
            }
        });
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.profile_call_data_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallHistoryAdapter.ViewHolder holder, int position) {
        MessageInfo messageInfo = getItem(position);
        if(messageInfo != null){
            holder.bind(messageInfo);
        }
    }

    public MessageInfo getItem(int position) {
        return mValues.get(position);
    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private MyImageView ivCallType;
        private TextView tvCallType;
        private TextView tvCallTime;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCallType = itemView.findViewById(R.id.tvCallType);
            tvCallTime =itemView.findViewById(R.id.tvCallTime);
            ivCallType = itemView.findViewById(R.id.ivCallType);
        }

        public void bind(MessageInfo messageInfo){
            Log.e(getClass().getSimpleName(), "messageInfo.getContent()=" +messageInfo.getContent());
            int duration = 0;
            Bitmap typeBitmap;
            try{
                // Content is parsed as JSON, and a duration field is read as a string and parsed
                // as an int of seconds, which is scaled to milliseconds below. Content that is not
                // valid JSON leaves the duration at 0.
                JSONObject jsonObject =  new JSONObject(messageInfo.getContent());
                if(jsonObject.has("duration")){
                    duration = Integer.parseInt(jsonObject.getString("duration"));
                }else{
                    duration = 0;
                }
            }catch (JSONException ex){/* Do nothing*/}
            String type = "";
            // A connected call needs a status other than 12 and a non-zero duration; statuses 6,
            // 0, 3 and 4 then count as outgoing and any other status as incoming. Otherwise,
            // status 6 gets the outgoing label with the missed-outgoing icon, and every other
            // status gets the missed label. For example, status 3 with a duration of 75 shows the
            // outgoing label followed by (01:15).
            if((messageInfo.getStatus() != 12) && (duration != 0)){
                if ((messageInfo.getStatus() == 6) || (messageInfo.getStatus() == 0) || (messageInfo.getStatus() == 3) || (messageInfo.getStatus() == 4)) {
                    type = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.outgoing);
                    typeBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.arrow_outgoing_night : R.raw.arrow_outgoing_call);
                } else {
                    type = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.incoming);
                    typeBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.arrow_incoming_call : R.raw.arrow_incoming_call);
                }
            }else{
                if(messageInfo.getStatus() == 6){
                    type = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.outgoing);
                    typeBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.arrow_missed_out_call);
                }else{
                    type = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.session_message3);
                    typeBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.arrow_missed_night : R.raw.arrow_missed_call);
                }
            }
            type += duration == 0 ? "" :   " (" + getLifeTimeString(duration * 1000L) + ")";
            tvCallType.setText(type);
            ivCallType.setImageBitmap(typeBitmap);
            tvCallTime.setText(S2FMT.format(messageInfo.getTime()));
        }

        /**
         * Adds the duration to midnight today and formats the result as mm:ss, so 75000 ms gives
         * 00:01:15, which prints as 01:15; only the minute and second fields appear.
         */
        private String getLifeTimeString( long timeInMillis ) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long newTime = calendar.getTimeInMillis();
            return S4FMT.format(new Date(newTime + timeInMillis));
        }
    }
}
