/*
 * Builds a one-time list of contacts from the client connector, keeping only contacts with a
 * non-empty primary email and only the first contact for each email, sorted case-insensitively by
 * their string form. updateAddresses copies the entries that match a filter into the displayed
 * list and refreshes the view, so nothing is shown until it is first called. Each row shows the
 * name in quotes followed by the email in angle brackets. Tapping a row passes that contact back
 * to the activity through setAddressesPopup.
 */
package smile.ringotel.it.email.emailaddresses;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.email.EmailReplyActivity;

public class AddressesAdapter extends RecyclerView.Adapter<AddressesAdapter.ViewHolder> {
    private EmailReplyActivity context;
    private List<ContactInfo> addresses = new ArrayList<>();
    private List<ContactInfo> allAddresses = new ArrayList<>();

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        private TextView tvMentionsItem;
        public ContactInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvMentionsItem = (TextView) view.findViewById(R.id.tvMentionsItem);

            // The listener reads mItem when the click happens, so it reports whichever contact was
            // most recently bound to this recycled holder.
            tvMentionsItem.setOnClickListener((v) -> context.setAddressesPopup(mItem));
        }
    }

    public AddressesAdapter(EmailReplyActivity context) {
        this.context = context;
        Iterator it = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos();
        List<String> emails = new ArrayList<>();
        while (it.hasNext()) {
            ContactInfo contactInfo  = (ContactInfo)it.next();
            // Duplicates are matched on the exact email string, so the first contact the iterator
            // yields for an address wins and later ones are dropped.
            if (contactInfo.getPrimaryEmail() == null || contactInfo.getPrimaryEmail().isEmpty() || emails.contains(contactInfo.getPrimaryEmail())) {
                continue;
            }
            emails.add(contactInfo.getPrimaryEmail());
            allAddresses.add(contactInfo);
        }
        Collections.sort(allAddresses, (o1, o2) -> o1.toString().compareToIgnoreCase(o2.toString()));
    }

    public void updateAddresses(String filter) {
        // A null filter behaves like an empty one, which keeps every contact; lower-casing both
        // sides makes matching case-insensitive.
        filter = (filter == null) ? "" : filter.toLowerCase();
        addresses.clear();
        for (ContactInfo contactInfo : allAddresses){
            // getPrimaryEmail cannot be null here because the constructor only admitted contacts
            // with a non-empty email.
            if (filter.isEmpty() || contactInfo.getPrimaryEmail().toLowerCase().contains(filter) ||
                    contactInfo.toString().toLowerCase().contains(filter)) {
                addresses.add(contactInfo);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public AddressesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mentions_item, parent, false);
        return new AddressesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AddressesAdapter.ViewHolder holder, int position) {
        holder.mItem = getItem(position);
        String dname = "'" + holder.mItem.toString().replace("\"","") + "'<" + holder.mItem.getPrimaryEmail() + ">";
        holder.tvMentionsItem.setText(dname);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public ContactInfo getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
