/*
 * Feeds a RecyclerView with a copy of DetailValue rows for one contact. Rows whose detail type is
 * -5 are drawn as dividers, and all other rows as label/value lines. For contact-type rows it
 * picks actions by key: a mail button for the three e-mail keys, or else a call button when the
 * contact can receive calls, plus a video button for the SIP key when video calls are allowed.
 * Clicks go to the CallInterface listener, which must also be the Context, and a trunk saved in
 * ClientSettings for the number is shown with a button to forget it.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.CallInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ViewHolder;

public class ProfileDetailAdapter extends RecyclerView.Adapter<ViewHolder> {
    private ViewHolder holder;
    private Context context;
    private CallInterface mListener;
    private ArrayList<DetailValue> details = new ArrayList<>();
    private ContactInfo contactInfo;
    private ImageCache imageCache;
    private int TYPE_COUNT=2;
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder inflates the empty layout
     * for DIVIDER_LINE and the data layout for anything else.
     */
    private int DIVIDER_LINE=0;
    private int DATA_LINE=1;
    public ProfileDetailAdapter(CallInterface mListener, List<DetailValue> list, ContactInfo contactInfo){
        this.contactInfo=contactInfo;
        // The listener is cast to Context, so it must be a Context such as an Activity, or this
        // cast throws ClassCastException.
        this.context=(Context)mListener;
        this.mListener=mListener;
        // Elements are copied into the adapter's own list, so later adds or removes on the
        // caller's list do not reach the adapter.
        details.addAll(list);
        imageCache= MobileApplication.getInstance().getImageCache();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout dataItem=new LinearLayout(context);
        View v;
        if(viewType==DIVIDER_LINE)
           v = (LayoutInflater.from(parent.getContext())).inflate(R.layout.profile_empty_item, parent, false);
        else
            v = (LayoutInflater.from(parent.getContext())).inflate(R.layout.profile_data_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // A detail type of -5 marks a divider, and any other value, including CONTACT_JOB and
        // CONTACT_ADDRESS, is drawn as a data line.
        if(((DetailValue)getItem(position)).getDetailType()==-5)
            return DIVIDER_LINE;
        else
            return DATA_LINE;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DetailValue detail = (DetailValue) getItem(position);
        // Divider rows need no binding, because their layout holds no label or value.
        if(getItemViewType(position)==DATA_LINE) {
            holder.tvType.setText(detail.getLabel());
            holder.tvValue.setText(detail.getValue());
            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Any failure while copying or showing the confirmation alert is swallowed, so
                    // the long press simply does nothing.
                    try {
                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("Copied Contact Shell", detail.getValue());
                        clipboardManager.setPrimaryClip(clipData);
                        ClientSingleton.showAlert(context, context.getString(R.string.value_copied), context.getString(R.string.warning_info));
                    }catch (Exception ignore){}
                    // Returning false leaves the long press unconsumed, so the view's own
                    // long-click handling can still run.
                    return false;
                }
            });


            // Holders are recycled, so both action views and the trunk row are reset on every bind
            // before the early return below.
            holder.ivAction.setVisibility(detail.getDetailType() == DetailValue.CONTACT_TYPE ? View.VISIBLE : View.GONE);
            holder.llSendSmsTo.setVisibility(View.GONE);
            holder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);

            // Job, address and other non-contact rows stop here and keep only the label, the value
            // and the copy gesture.
            if (detail.getDetailType() != DetailValue.CONTACT_TYPE)
                return;

            // E-mail entries get a send-mail action instead of call actions
            if ((detail.getKey().equals("Email") || detail.getKey().equals("BusinessEmail") || detail.getKey().equals("PrivateEmail"))) {
                if (holder.llSendSmsTo.getVisibility() == View.VISIBLE)
                    holder.llSendSmsTo.setVisibility(View.GONE);
                    Bitmap bitmap = imageCache.getSvgBitmap(R.raw.profile_email, false);
                    holder.ivAction.setImageBitmap(bitmap);
                    // The address travels through the view tag, so the click handler reads
                    // whatever value was last bound to this recycled view.
                    holder.ivAction.setTag(detail.getValue());
                    holder.ivAction.setOnClickListener(view -> {
                        String data = (String) view.getTag();
                        mListener.onSendEmail(data);
                    });
            } else {
                    // Contacts that cannot receive calls get no action icon at all on non-mail
                    // rows.
                    if (contactInfo.canReceiveCalls()) {
                        if (holder.ivAction.getVisibility() != View.VISIBLE)
                            holder.ivAction.setVisibility(View.VISIBLE);
                        Bitmap call_bitmap = imageCache.getSvgBitmap(R.raw.profile_custom_call, false);
                        holder.ivAction.setImageBitmap(call_bitmap);
                        holder.ivAction.setTag(detail.getValue());
                        holder.ivAction.setOnClickListener(view -> {
                                String data = (String) view.getTag();
                                mListener.onContactCall(data);
                        });
                    } else {
                        if (holder.ivAction.getVisibility() != View.GONE)
                            holder.ivAction.setVisibility(View.GONE);
                    }

                    // Video needs both the contact's video capability and the SIP key, so a
                    // video-capable contact still gets only the call button on any other key.
                    if (contactInfo.canReceiveVideoCalls() && detail.getKey().equals("SIP")) {
                        if (holder.llSendSmsTo.getVisibility() != View.VISIBLE)
                            holder.llSendSmsTo.setVisibility(View.VISIBLE);
                        Bitmap send_sms_bitmap = imageCache.getSvgBitmap(R.raw.profile_video_call, false);
                        holder.ivSendSmsTo.setImageBitmap(send_sms_bitmap);
                        holder.ivSendSmsTo.setTag(detail.getValue());
                        holder.ivSendSmsTo.setOnClickListener(view -> {
                            String data = (String) view.getTag();
                            mListener.onContactVideoCall(data);
                        });
                    } else {
                        if (holder.llSendSmsTo.getVisibility() != View.GONE)
                            holder.llSendSmsTo.setVisibility(View.GONE);
                    }
            }

            // Show the trunk saved for this number, if any
            String isTrunkSet = ClientSettings.getString("keySaveTrunk"+detail.getValue());
            if (isTrunkSet != null) {
                if (holder.mView.findViewById(R.id.llTrunk).getVisibility() != View.VISIBLE)
                    holder.mView.findViewById(R.id.llTrunk).setVisibility(View.VISIBLE);
                // Any "keySaveTrunk" text inside the saved string is removed before it is shown
                // after the call-action label.
                String btn_text = context.getString(R.string.action_call_action)+" : "+isTrunkSet.replace("keySaveTrunk", "");
                ((TextView) holder.mView.findViewById(R.id.tvTrunk)).setText(btn_text);
                // The close icon follows the current theme so it stays visible on dark
                // backgrounds.
                int resId = ClientSingleton.IS_DARK_THEME ? R.raw.chat_close_night : R.raw.chat_close;
                Bitmap close_btn_bitmap = imageCache.getSvgBitmap(resId, false);
                holder.ivDeleteTrunk.setImageBitmap(close_btn_bitmap);
                holder.ivDeleteTrunk.setTag(detail.getValue());
                holder.ivDeleteTrunk.setOnClickListener(view -> {
                    // Removes the saved trunk and hides the row at once without a rebind; this
                    // uses the captured detail rather than the view tag.
                    ClientSettings.removeParameter("keySaveTrunk"+detail.getValue());
                    if (holder.mView.findViewById(R.id.llTrunk).getVisibility() != View.GONE)
                        holder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);
                });
            } else {
                if (holder.mView.findViewById(R.id.llTrunk).getVisibility() != View.GONE)
                    holder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Every position returns 0, so ids cannot tell rows apart.
        return 0;
    }

    public Object getItem(int position) {
        // Returns the DetailValue typed as Object, so callers cast it, and a position outside the
        // list throws IndexOutOfBoundsException.
        return details.get(position);
    }


    @Override
    public int getItemCount() {
        return details.size();
    }
}
