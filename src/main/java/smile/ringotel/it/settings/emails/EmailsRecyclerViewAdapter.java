/*
 * Shows the user's email channels, each a Map, as rows of a RecyclerView. updateEmails starts an
 * AsyncTask that loads the channel list from the client connector on a background thread, then
 * replaces mValues on the main thread and redraws the whole list. onBindViewHolder reads "name",
 * "profileid" and "private" from each map and forwards row taps to the listener with the row's
 * map.
 */
package smile.ringotel.it.settings.emails;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * {@link RecyclerView.Adapter} that displays the email channels (as {@link Map}) and makes a call to the
 * specified {@link smile.ringotel.it.settings.emails.EmailListFragment.OnListFragmentInteractionListener}.
 */

public class EmailsRecyclerViewAdapter extends RecyclerView.Adapter<EmailsRecyclerViewAdapter.ViewHolder> {

    /**
     * Changed only in onPostExecute, which runs on the main thread where the RecyclerView also
     * reads it.
     */
    private List<Map> mValues = new ArrayList<>();
    private final EmailListFragment.OnListFragmentInteractionListener mListener;

    public EmailsRecyclerViewAdapter(EmailListFragment.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    public void updateEmails(String query) {

        // Each call starts a separate task, so overlapping calls replace the list in the order
        // their loads finish.
        new MyAsyncTask().execute(query);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.emails_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Заполним запись

        holder.mItem = mValues.get(position);

        final String name = (String)holder.mItem.get("name");
        final String profileid = (String)holder.mItem.get("profileid");
        // Unboxed straight from the map, so every channel map must contain a non-null "private"
        // entry.
        final boolean pub = (Boolean)holder.mItem.get("private");

        holder.tvUserName.setText(name);

        // Скрываем адрес, если он совпадает с именем

        holder.tvSummary.setVisibility(name.equals(profileid) ? View.GONE : View.VISIBLE);
        // The text is set even when hidden. For example, name "Sales" with profileid "Sales" hides
        // the summary line.
        holder.tvSummary.setText(profileid);

        // Установим аватар

        holder.ivAvatar.setImageBitmap(
                MobileApplication.getInstance().getImageCache()
                        .getSvgBitmap(pub ? R.raw.profile_folder : R.raw.profile_email));

        // Определим обработчик нажатия на элемент списка

        holder.card_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener may be null, in which case taps do nothing.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onEditEmailSettings(holder.mItem);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final MyImageView ivAvatar;
        public final TextView tvUserName, tvSummary;
        public final LinearLayout card_view;
        /**
         * Replaced on every bind, and the click listener reads it at click time, so a recycled
         * holder reports the map it currently shows.
         */
        public Map mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            ivAvatar = (MyImageView) view.findViewById(R.id.ivAvatar);
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            tvSummary = (TextView) view.findViewById(R.id.tvSummary);
            card_view = (LinearLayout) view.findViewById(R.id.card_view);

            // Поумолчанию выведем обычное представление

            tvSummary.setVisibility(View.VISIBLE);
        }

    }

    class MyAsyncTask extends AsyncTask<String, Void, List> {

        @Override
        protected List doInBackground(String... params) {

            List list = new ArrayList();
            // The connector's channels are copied into a new list, so mValues never holds the
            // connector's own list object.
            list.addAll(ClientSingleton.getClassSingleton().getClientConnector().getEmailChannels());

            Log.e(getClass().getSimpleName(),"Email items=" + list);

            return list;

        }

        @Override
        protected void onPostExecute(List list) {

            super.onPostExecute(list);

            if (list == null) return;

            // The contents are swapped in place and notifyDataSetChanged redraws every row, since
            // no per-item change is computed.
            mValues.clear();
            mValues.addAll(list);
            notifyDataSetChanged();
        }
    }

}
