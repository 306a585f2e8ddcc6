/*
 * Renders a call-log chat item: direction label and icon, number, duration, subject, a favourite
 * star, a call-back button and a call-recording marker. bind() takes the number and duration from
 * JsonMessageParser. It then picks the texts, icons and bubble background from isRightSide and
 * from whether the duration is zero. It also parses the content a second time only to check for a
 * "file" entry. The details link hands the item to the adapter's showCallDetails. The call-back
 * icon is shown only for zero-duration calls in a session that can make calls, and it re-checks
 * the session before asking the context to perform action 22. As a FileTransferListener it acts
 * only when a transfer ends: it closes the wait dialog and opens the finished file.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class CallsHolder extends ViewHolder implements FileTransferListener {

    /**
     * Supplies the session info, the context used for dialogs and actions, and showCallDetails.
     */
    private ChatListViewAdapterR chatListViewAdapter;
    public final View mView;
    public final TextView tvCallType;
    public final TextView tvCallNumber;
    public final TextView tvCallTime;
    public final TextView tvSubject;
    public final TextView tvMessageTime;
    public final LinearLayout llSubject;
    public final LinearLayout llDesc;
    public final LinearLayout llShowDetails;
    public final MyImageView ivCallResult;
    public final MyImageView ivDesc;
    public final LinearLayout llBackground;
    public final LinearLayout llCallRecord;
    public final MyImageView ivCallRecord;
    public final MyImageView ivSelected;
    public TextView tvShowDetails;
    /**
     * The spinner shown by initWaitDialog; it is null when none is open.
     */
    private ProgressDialog waitDialog;




    public CallsHolder(View v, ChatListViewAdapterR chatListViewAdapter) {
        super(v, chatListViewAdapter);
        this.chatListViewAdapter = chatListViewAdapter;

        mView = v;
        tvCallType = (TextView) v.findViewById(R.id.tvCallType);
        tvCallNumber = (TextView) v.findViewById(R.id.tvCallNumber);
        tvCallTime = (TextView) v.findViewById(R.id.tvCallTime);
        tvSubject = (TextView) v.findViewById(R.id.tvSubject);
        llDesc = (LinearLayout) v.findViewById(R.id.llDesc);
        llSubject = (LinearLayout) v.findViewById(R.id.llSubject);
        llShowDetails = (LinearLayout) v.findViewById(R.id.llShowDetails);
        tvShowDetails = (TextView) v.findViewById(R.id.tvShowDetails);
        tvShowDetails.setPaintFlags(tvShowDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvMessageTime = (TextView) v.findViewById(R.id.tvMessageTime);
        ivCallResult = (MyImageView) v.findViewById(R.id.ivCallResult);
        ivSelected = (MyImageView) v.findViewById(R.id.ivSelected);
        ivDesc = (MyImageView) v.findViewById(R.id.ivDesc);
        llBackground = (LinearLayout) v.findViewById(R.id.llBackground);
        Resources resources = MobileApplication.getApplicationResources();
        int margin = resources.getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        // Uses the same width rule as the other bubbles, maxImageSize minus three margins: 600 − 3
        // × 10 = 570 px.
        llBackground.getLayoutParams().width = ImageCache.maxImageSize - margin * 3;
        llCallRecord = (LinearLayout) v.findViewById(R.id.llCallRecord);
        ivCallRecord = (MyImageView) v.findViewById(R.id.ivCallRecord);

    }

    @Override
    public void bind() {
        MobileApplication.setSvgToView(this.ivSelected, R.raw.star_yellow);
        MobileApplication.setSvgToView(this.ivDesc, R.raw.ic_callback);
        // Reassigned on every bind; onClick reads mItem when clicked, so it always acts on the
        // item currently bound.
        this.tvShowDetails.setOnClickListener((View view) -> onClick(view));

        try {
            String time = ClientSingleton.getDateHString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(mItem.getTime()));
            this.tvMessageTime.setText(time);
        } catch(Exception e){}

        try {
            // The parser returns a pair: the phone number as first and the integer call duration
            // as second.
            Pair message = JsonMessageParser.getMessageString(mItem.getContent(), mItem.getStatus(), false);
            String phoneNumber = (String) message.first;
            int durationTime = (Integer) message.second;

            // The call-back button appears only when the session status is non-negative, the call
            // had zero duration and the session allows calls; otherwise it is hidden and its
            // listener cleared, so a recycled view cannot start a call.
            if ((chatListViewAdapter.getSessionInfo().getStatus() >=0) && (durationTime==0) && (chatListViewAdapter.getSessionInfo().canMakeCall())) {
                if(this.llDesc.getVisibility() == View.GONE) {
                    this.llDesc.setVisibility(View.VISIBLE);
                }
                this.ivDesc.setOnClickListener((View view) -> {
                    // Conditions are checked again when clicked because the session may have
                    // changed since bind. The status must be neither 2 nor 3, the session must not
                    // be a group, the first party must pass the audio-record permission check, and
                    // calls must still be allowed.
                    SessionInfo session = chatListViewAdapter.getContext().getSessionInfo();
                    if ((session.getStatus() != 3) &&
                            (session.getStatus() != 2) &&
                            (!session.isGroup()) &&
                            (chatListViewAdapter.getContext().checkAudioRecordPermission(chatListViewAdapter.getSessionInfo().getParties().get(0))) &&
                            (chatListViewAdapter.getSessionInfo().canMakeCall())) {
                        chatListViewAdapter.getContext().makeAction(22);
                    }

                });
            } else {
                if(this.llDesc.getVisibility() == View.VISIBLE) {
                    this.llDesc.setVisibility(View.GONE);
                }
                this.ivDesc.setOnClickListener(null);
            }
            // Only a null subject hides the row; an empty string still shows it.
            String subject = mItem.getActivity().getSubject();
            if (subject!= null) {
                this.tvSubject.setText(subject);
                if(this.llSubject.getVisibility() == View.GONE) {
                    this.llSubject.setVisibility(View.VISIBLE);
                }
            } else {
                if(this.llSubject.getVisibility() == View.VISIBLE) {
                    this.llSubject.setVisibility(View.GONE);
                }
            }

            // ----------------------Sender-------------------------------------------------------------
            if (!chatListViewAdapter.getSessionInfo().getParties().isEmpty()) {
                MobileApplication.getInstance().getOriginator(chatListViewAdapter.getSessionInfo().getParties().get(0).getUserID());
            }


            String callInfo = "";
            int iconResource;
            // On the left side, duration 0 gets the session_message3 label and the hidden-style
            // background, and any other duration gets session_message1 and the sender background.
            // Both use the incoming arrow chosen by theme.
            if (!this.isRightSide) {
                if (durationTime == 0) {
                    callInfo = MobileApplication.getApplicationResources().getString(R.string.session_message3);
                    iconResource = !ClientSingleton.IS_DARK_THEME ? (R.raw.arrow_incoming_call) : (R.raw.arrow_incoming_night);
                    this.llBackground.setBackgroundResource(R.drawable.chatsendhidden);
                } else {
                    callInfo = MobileApplication.getApplicationResources().getString(R.string.session_message1);
                    iconResource = !ClientSingleton.IS_DARK_THEME ? (R.raw.arrow_incoming_call) : (R.raw.arrow_incoming_night);
                    this.llBackground.setBackgroundResource(R.drawable.chatsender);
                }

                MobileApplication.setSvgToView(this.ivCallResult, iconResource);

                // The duration is shown in parentheses after the type: 65 becomes
                // getLifeTimeString(65000) inside " (…)". A zero or negative value gives empty
                // text.
                if (durationTime > 0) {
                    this.tvCallTime.setText(durationTime != 0 ? (" (" + ClientSingleton.getLifeTimeString(durationTime * 1000L) + ")") : "");
                } else {
                    this.tvCallTime.setText("");
                }

            } else {
                // The right side always uses session_message2 and the receiver background.
                // Duration 0 picks the missed-outgoing arrow for both themes; otherwise it picks
                // the outgoing arrow for the current theme.
                callInfo = MobileApplication.getApplicationResources().getString(R.string.session_message2);
                iconResource = (durationTime==0)
                        ? R.raw.arrow_missed_out_call
                        : (!ClientSingleton.IS_DARK_THEME ? (R.raw.arrow_outgoing_call) : (R.raw.arrow_outgoing_night));

                MobileApplication.setSvgToView(this.ivCallResult, iconResource);
                this.llBackground.setBackgroundResource(R.drawable.chatreceiver);
                this.tvCallTime.setText(durationTime != 0 ? (" (" + ClientSingleton.getLifeTimeString(durationTime * 1000L) + ")") : "");
            }
            this.tvCallType.setText(callInfo);
            // replace swaps every "**" pair, not only the leading one: "**12" becomes "*12" and
            // "**1**2" becomes "*1*2".
            if (phoneNumber.startsWith("**")) {
                phoneNumber = phoneNumber.replace("**", "*");
            }
            // "Unknown" and "0" from the content are both shown as the localized unknown-number
            // text.
            if ("Unknown".equals(phoneNumber) || "0".equals(phoneNumber)) {
                phoneNumber = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.unknown_number);
            }
            this.tvCallNumber.setText(phoneNumber);

            // The details link is offered only for calls with a positive duration.
            if (durationTime > 0) {
                if(this.llShowDetails.getVisibility() == View.GONE) {
                    this.llShowDetails.setVisibility(View.VISIBLE);
                }
            } else {
                if(this.llShowDetails.getVisibility() == View.VISIBLE) {
                    this.llShowDetails.setVisibility(View.GONE);
                }
            }

        } catch (JSONException e) {
            // On a parse error the rows after the failing step keep whatever the previous bind
            // left in them.
            e.printStackTrace();
        }

        // Bit 0 of the item code controls the star: code 5 (binary 101) shows it, code 4 (binary
        // 100) hides it.
        if ((mItem.getCode() & 1) == 1) {
            if(this.ivSelected.getVisibility() == View.GONE) {
                this.ivSelected.setVisibility(View.VISIBLE);
            }
        } else {
            if(this.ivSelected.getVisibility() == View.VISIBLE) {
                this.ivSelected.setVisibility(View.GONE);
            }
        }

        // The content is parsed again only for the "file" key; a missing key, an empty value or a
        // parse error all hide the recording row.
        String file = null;
        try {
            JSONObject jsonObject = new JSONObject(mItem.getContent());
            if (jsonObject.has("file")) {
                file = jsonObject.getString("file");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MobileApplication.setSvgToView(this.ivCallRecord, R.raw.call_recording);
        this.llCallRecord.setVisibility(file!=null && file.length()!= 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * Builds the spinner, titled with the application name, and shows it at once; it is kept in
     * waitDialog so closeWaitDialog can dismiss it.
     */
    private void initWaitDialog() {
        this.waitDialog = new ProgressDialog(chatListViewAdapter.getContext(), R.style.AppCompatAlertDialogStyle);
        this.waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
        this.waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.waitDialog.setMessage(chatListViewAdapter.getContext().getString(R.string.wait_loadfile));
        this.waitDialog.show();
    }

    /**
     * Does nothing when no dialog is open; clearing the field means a second call also does
     * nothing.
     */
    private void closeWaitDialog() {
        if (this.waitDialog != null) {
            this.waitDialog.dismiss();
            this.waitDialog = null;
        }

    }



    /**
     * Logs the bound item and passes it to the adapter to show its call details.
     */
    private void  onClick (View v) {
        Log.e(getClass().getSimpleName(), "onClick=" + mItem);
        chatListViewAdapter.showCallDetails(mItem);
    }

    /**
     * Progress and start events are ignored; only transferEnded acts.
     */
    @Override
    public void transferProgress(FileInfo file) {

    }

    @Override
    public void transferStarted(FileInfo file) {

    }

    /**
     * Closes the spinner and unregisters this holder before resolving the finished file through
     * the client connector and opening it. Failures while opening are only printed, and the dialog
     * stays closed.
     */
    @Override
    public void transferEnded(FileInfo file) {
        closeWaitDialog();
        file.removeTransfrerListener(this);
        try {
            File f = ClientSingleton.getClassSingleton().getClientConnector().getFile(file);
            FileUtils.openFile(chatListViewAdapter.getContext(), f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
