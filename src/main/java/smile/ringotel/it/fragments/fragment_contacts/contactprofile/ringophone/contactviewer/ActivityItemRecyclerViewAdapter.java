/*
 * Shows a contact's activity history in a RecyclerView, rendering each entry as a localized type
 * label with an icon, channel, owner, subject, and start date and time. The constructor hands the
 * given list to an AsyncTask that drops entries of type update off the main thread. Until
 * onPostExecute copies the result into mValues and refreshes, the adapter reports zero items.
 * onBindViewHolder then turns each raw type string into the label and icon shown.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.Activity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * {@link RecyclerView.Adapter} that displays a contact's {@link Activity} list, leaving out "update" entries.
 */
public class ActivityItemRecyclerViewAdapter extends RecyclerView.Adapter<ActivityItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Written only in onPostExecute on the main thread, which is also where RecyclerView reads it;
     * the caller's list is never stored.
     */
    private final List<Activity> mValues;

    public ActivityItemRecyclerViewAdapter( List<Activity> items ) {
        mValues = new ArrayList<>();
        // A null list leaves the adapter permanently empty.
        if(items != null){
            new AsyckTaskClass().execute(items);
        }
    }

    /**
     * doInBackground reads the caller's list on a worker thread, so that list should not change
     * while the task runs. If getType throws for an entry, for example because the type is null,
     * the loop stops and only the entries accepted so far are returned.
     */
    class AsyckTaskClass extends AsyncTask<List<Activity>, Void, List<Activity>> {
        @Override
        protected List<Activity> doInBackground(List<Activity>... lists) {
            List<Activity> listActivity = lists[0];

            List<Activity> result = new ArrayList<>();
            try {

                for (Activity act: listActivity) {
                   if(!act.getType().equals("update")){
                    result.add(act);
                   }
                }
            } catch (Exception ex) {
                /* Do Nothing*/
            }
            return result;
        }
        @Override
        protected void onPostExecute( List<Activity> activities ) {
            // Replaces rather than appends, so the rows shown are exactly the filtered result.
            mValues.clear();
            mValues.addAll(activities);
            notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_activity_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder( final ViewHolder holder, int position ) {
        // position indexes the filtered list, so it lines up with the count from getItemCount.
        holder.mItem = mValues.get(position);
        String type = holder.mItem.getType();
        String owner = holder.mItem.getOwnerName();
        long timestart = holder.mItem.getTimestart();
        long timestop = holder.mItem.getTimestop();
        String subject = holder.mItem.getSubject();
        String comment = holder.mItem.getComment();
        String channel = holder.mItem.getChannel();
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        // Default icon for any type without its own branch, including Skype, which gets a label
        // but keeps this icon.
        Bitmap bitmap = imageCache.getSvgBitmap(R.raw.profile_email);
        // Call entries get a duration suffix only when timestop is positive; timestop minus
        // timestart is cast to int before formatting, so a call with no stop time shows the bare
        // label.
        if (type.equals("inbound")) {
            type = MobileApplication.getApplicationString(R.string.session_message1);
            bitmap = imageCache.getSvgBitmap(R.raw.incoming_phone);
            if (timestop > 0) {
                type = type + "(" + ClientSingleton.getLifeTimeString((int) (timestop - timestart)) + ")";
            }
        } else if (type.equals("outbound")) {
            type = MobileApplication.getApplicationString(R.string.session_message2);
            bitmap = imageCache.getSvgBitmap(R.raw.outgoing_phone);
            if (timestop > 0) {
                type = type + "(" + ClientSingleton.getLifeTimeString((int) (timestop - timestart)) + ")";
            }

        } else if (type.equals("missed")) {
            type = MobileApplication.getApplicationString(R.string.session_message3);
            bitmap = imageCache.getSvgBitmap(R.raw.missed_phone);
        } else if (type.equals("comment") || type.equals("update")) {
            // shown with the raw type and the default icon
        } else if (type.equals("Email")) {
            type = MobileApplication.getApplicationString(R.string.email_incoming);
            bitmap = imageCache.getSvgBitmap(R.raw.profile_email);
        } else if (type.equals("EmailOut")) {
            type = MobileApplication.getApplicationString(R.string.email_outgoing);
            bitmap = imageCache.getSvgBitmap(R.raw.profile_email);
        } else if (type.equals("received") || type.equals("sent") || type.equals("mail")) {
            // shown with the raw type and the default icon
        } else if (type.equals("meeting")) {
            // shown with the raw type and the default icon
        } else if (type.equals("task")) {
            // shown with the raw type and the default icon
        } else if (type.equals("WebChat")) {
            // shown with the raw type and the default icon
        } else if (type.equals("FacebookMessenger")) {
            type = MobileApplication.getApplicationString(R.string.activity_messager);
            bitmap = imageCache.getSvgBitmap(R.raw.messenger);
        } else if (type.equals("Facebook")) {
            type = MobileApplication.getApplicationString(R.string.activity_facebook);
            bitmap = imageCache.getSvgBitmap(R.raw.ic_facebook);
        } else if (type.equals("Twitter")) {
            type = MobileApplication.getApplicationString(R.string.activity_twitter);
            bitmap = imageCache.getSvgBitmap(R.raw.ic_twitter);
        } else if (type.equals("Viber")) {
            type = MobileApplication.getApplicationString(R.string.activity_viber);
            bitmap = imageCache.getSvgBitmap(R.raw.ic_viber);
        } else if (type.equals("Skype")) {
            type = MobileApplication.getApplicationString(R.string.activity_skype);
        }
        // Types not matched above, and those whose branches are empty, are shown as the raw type
        // string.
        holder.ivDesc.setImageBitmap(bitmap);
        holder.tvType.setText(type);
        holder.tvChannel.setText(channel);
        holder.tvOwner.setText(owner);
        holder.tvSubject.setText(subject);
        // Date and time both come from timestart and are formatted with shared formats from
        // ClientSingleton.
        holder.tvActivityDate.setText(ClientSingleton.ACTIVITY_DATE_FORMAT.format(new Date(timestart)));
        holder.tvActivityTime.setText(ClientSingleton.ACTIVITY_TIME_FORMAT.format(new Date(timestart)));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row's views once per inflated layout; mItem is reassigned on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvType;
        public final TextView tvActivityDate;
        public final TextView tvActivityTime;
        public final TextView tvChannel;
        public final TextView tvSubject;
        public final TextView tvOwner;
        public MyImageView ivDesc;
        public Activity mItem;

        public ViewHolder( View view ) {
            super(view);
            mView = view;
            tvType = view.findViewById(R.id.tvType);
            tvActivityDate = view.findViewById(R.id.tvActivityDate);
            tvActivityTime = view.findViewById(R.id.tvActivityTime);
            tvChannel = view.findViewById(R.id.tvChannel);
            tvSubject = view.findViewById(R.id.tvSubject);
            tvOwner = view.findViewById(R.id.tvOwner);
            ivDesc = view.findViewById(R.id.ivDesc);
        }

    }
}
