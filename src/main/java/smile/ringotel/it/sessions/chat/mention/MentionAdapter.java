/*
 * Filters a staff contact list by a typed name fragment and shows each match as an "@"-prefixed
 * row. Tapping a row hands that contact back to the chat activity through setMention. The staff
 * list is fetched once in the constructor. The displayed list is rebuilt from it on every
 * updateStaff call. Counting, lookup and binding all read the filtered list, not the full one.
 */
package smile.ringotel.it.sessions.chat.mention;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

public class MentionAdapter extends RecyclerView.Adapter<MentionAdapter.ViewHolder> {

    private RingotelChatActivity context;

    private List<ContactInfo> staff = new ArrayList<>();
    /**
     * mentions is the filtered subset actually shown; staff stays the unfiltered source it is
     * rebuilt from.
     */
    private List<ContactInfo> mentions = new ArrayList<>();


    public MentionAdapter(RingotelChatActivity context) {
        this.context = context;
        staff = ClientSingleton.getClassSingleton().getStaffContacts();
    }

    /**
     * An empty fragment shows every contact; otherwise a contact stays when its toString contains
     * the fragment, case-sensitively, so "An" matches "Anna" but not "anna". namePart must not be
     * null.
     */
    public void updateStaff(String namePart) {
        mentions.clear();
        if (namePart.isEmpty()) {
            mentions.addAll(staff);
        } else {
            for (ContactInfo contactInfo : staff) {
                if (contactInfo.toString().contains(namePart)) {
                    mentions.add(contactInfo);
                }
            }
        }
        // A full refresh is used because any number of rows may have appeared or vanished.
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mentions_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = getItem(position);
        holder.tvMentionsItem.setText("@"+holder.mItem.toString());
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        return mentions.size();
    }

    public ContactInfo getItem(int position) {
        return mentions.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public ContactInfo mItem;
        private TextView tvMentionsItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            tvMentionsItem = (TextView) mView.findViewById(R.id.tvMentionsItem);
            // The listener reads mItem at click time, so a recycled holder reports the contact it
            // was bound to last.
            tvMentionsItem.setOnClickListener(v -> context.setMention(mItem));
        }
    }

}
