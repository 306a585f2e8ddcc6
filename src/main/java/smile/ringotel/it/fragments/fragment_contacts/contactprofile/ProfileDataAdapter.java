/*
 * Binds the Detail rows built for a contact profile to a RecyclerView and sends row actions back
 * to the host through CallInterface. Rows with type -5 get the empty divider layout, and every
 * other row gets the data layout, whose label and value come from the row. Long-pressing a data
 * row copies its value to the clipboard. Phone rows (type 0) get an action icon that mails an
 * address containing '@' or calls a number. Non-admin numbers not starting with '*' or '#' also
 * get an SMS button, and any trunk saved in ClientSettings for the number is shown in a strip that
 * can be removed.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class ProfileDataAdapter extends RecyclerView.Adapter<ViewHolder> {
    /**
     * The adapter's own copy of the rows passed in; positions index straight into it.
     */
    private ArrayList<Detail> details = new ArrayList<Detail>();
    private CallInterface mListener;
    private ViewHolder holder;

    private Context context;
    private int TYPE_COUNT = 2;

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder and
     * onBindViewHolder.
     */
    private int DIVIDER_LINE = 0;
    private int DATA_LINE = 1;
    private ContactInfo contactInfo;
    private ImageCache imageCache;

    /**
     * The listener must also be a Context, such as the hosting activity, because it is cast to one
     * for strings, the clipboard service and alerts; any other implementation throws
     * ClassCastException here. The rows are copied into this adapter's own list, so later changes
     * to the caller's list do not change what is shown.
     */
    public ProfileDataAdapter(CallInterface listener, ArrayList<Detail> details) {
        context = (Context) listener;
        this.mListener = listener;
        this.details.addAll(details);
        imageCache = MobileApplication.getInstance().getImageCache();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "details=" + this.details.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        new LinearLayout(context);
        View v;
        if (type == DIVIDER_LINE)
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.profile_empty_item, viewGroup, false);
        else
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.profile_data_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        Detail object = (Detail) getItem(position);
        // Only -5 rows use the divider layout; -10 and -1 rows are bound as data rows, and a -10
        // row has an empty label and value.
        if (object.type == -5) return DIVIDER_LINE;
        return DATA_LINE;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Detail object = (Detail) getItem(position);
        int type = getItemViewType(position);
        if (type == DATA_LINE) {
            Log.e("DATA", "object.typeName=" + object.typeName + " object.value=" + object.value);
            holder.tvType.setText(object.typeName);
            holder.tvValue.setText(object.value);
            // A long press copies the row's value and shows a confirmation. Any failure there is
            // ignored, and returning false leaves the long click unconsumed.
            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Contact Shell", object.value);
                        clipboard.setPrimaryClip(clip);

                        ClientSingleton.showAlert(context, context.getString(R.string.value_copied), context
                                .getString(R.string.warning_info));
                    } catch (Exception e) {

                    }

                    return false;
                }
            });

            // callers
            holder.llSendSmsTo.setVisibility(View.GONE);
            // Holders are recycled, so the SMS button and trunk strip are hidden first and shown
            // again only when this row qualifies; otherwise a previous row's state would remain
            // visible.
            holder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);
            // Only phone-section rows (type 0) get an action icon; other data rows hide it in the
            // else branch.
            if (object.type == 0) {
                holder.ivAction.setVisibility(View.VISIBLE);

                // Any value containing '@' is treated as an e-mail address: the icon opens mail
                // and no SMS button is shown.
                if (object.value.contains("@")) { // это e-mail
                    if (holder.llSendSmsTo.getVisibility() == View.VISIBLE) holder.llSendSmsTo.setVisibility(View.GONE);

                    Bitmap mail = imageCache.getSvgBitmap(R.raw.profile_email, false);
                    holder.ivAction.setImageBitmap(mail);
                    // The value travels on the view's tag and is read back in the click, so the
                    // listener receives the value of the row the view is currently bound to.
                    holder.ivAction.setTag(object.value);
                    holder.ivAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String shell = (String) view.getTag();
                            mListener.onSendEmail(shell);
                        }
                    });
                } else {
                    // Admin rows never show the SMS button. Other values get it unless they begin
                    // with '*' or '#': '*72' gets only the call icon, while '1234' also gets SMS.
                    boolean isAdmin = object.isAdmin;
                    if (isAdmin) {
                        if (holder.llSendSmsTo.getVisibility() == View.VISIBLE) holder.llSendSmsTo.setVisibility(View.GONE);
                    } else {
                        if (!object.value.startsWith("*") && !object.value.startsWith("#")) {
                            holder.llSendSmsTo.setVisibility(View.VISIBLE);

                            Bitmap message = imageCache.getSvgBitmap(R.raw.profile_sms, false);
                            holder.ivSendSmsTo.setImageBitmap(message);
                            holder.ivSendSmsTo.setTag(object.value);
                            holder.ivSendSmsTo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String shell = (String) view.getTag();
                                    mListener.onSendSms(shell);
                                }
                            });
                        }
                    }

                    Bitmap call = imageCache.getSvgBitmap(R.raw.profile_custom_call, false);
                    holder.ivAction.setImageBitmap(call);
                    holder.ivAction.setTag(object.value);
                    holder.ivAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String shell = (String) view.getTag();
                            mListener.onContactCall(shell);
                        }
                    });

                    // A trunk chosen for this number is stored under the key keySaveTrunk plus the
                    // value, and a null result means none is saved, so the strip stays hidden.
                    String trunk_name = ClientSettings.getString("keySaveTrunk" + object.value);
                    Log.e(this.getClass().getSimpleName(), "trunk="+trunk_name);
                    // The strip reads the call action label, then " : ", then the stored name with
                    // any keySaveTrunk text removed.
                    if (trunk_name != null) {
                        if (holder.mView.findViewById(R.id.llTrunk).getVisibility() != View.VISIBLE)
                            holder.mView.findViewById(R.id.llTrunk).setVisibility(View.VISIBLE);
                        ((TextView)holder.mView.findViewById(R.id.tvTrunk))
                                .setText(context.getString(R.string.action_call_action)+" : "+trunk_name.replace("keySaveTrunk", ""));
                        // The close icon follows the current light or dark theme.
                        int res = ClientSingleton.IS_DARK_THEME ? R.raw.chat_close_night : R.raw.chat_close;
                        Bitmap close = imageCache.getSvgBitmap(res, false);
                        holder.ivDeleteTrunk.setImageBitmap(close);
                        holder.ivDeleteTrunk.setTag(object.value);
                        // Tapping the close icon deletes the saved setting and hides the strip at
                        // once, without rebinding the row.
                        holder.ivDeleteTrunk.setOnClickListener(v-> {
                            ClientSettings.removeParameter("keySaveTrunk" + object.value);
                            if (holder.mView.findViewById(R.id.llTrunk).getVisibility() != View.GONE)
                                holder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);
                        });
                    } else {
                        if (holder.mView.findViewById(R.id.llTrunk).getVisibility() != View.GONE)
                            holder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);
                    }
                }
            } else {
                // Non-phone rows (jobs, addresses and fixed rows) show text only.
                holder.ivAction.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    /**
     * Returns Object, so callers cast to Detail; an out-of-range position throws from
     * ArrayList.get.
     */
    public Object getItem(int position) {
        return details.get(position);
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

}
