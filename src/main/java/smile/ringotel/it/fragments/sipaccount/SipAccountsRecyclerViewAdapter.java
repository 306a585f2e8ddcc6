/*
 * Shows a list of SIP accounts, each row with a fixed grey phone icon and its text styled by the
 * account's enabled and default flags. The adapter keeps the very list passed to its constructor,
 * so add and remove also change the caller's list, and each of them refreshes all rows. Taps and
 * long presses are forwarded to the listener together with the row's account.
 */
package smile.ringotel.it.fragments.sipaccount;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.util.ConnectionInfo;

public class SipAccountsRecyclerViewAdapter extends RecyclerView.Adapter<SipAccountsRecyclerViewAdapter.ViewHolder> {

    private List<ConnectionInfo> mValues = new ArrayList<>();
    private final SipAccountsFragment.OnListFragmentInteractionListener mListener;

    public SipAccountsRecyclerViewAdapter(List<ConnectionInfo> items, SipAccountsFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    public void addConnectionInfo(ConnectionInfo info){
        // Duplicates are detected with equals, and the full refresh runs even when nothing was
        // added.
        if(!mValues.contains(info)) mValues.add(info);
        notifyDataSetChanged();
    }

    public void removeConnectionInfo(ConnectionInfo info){
        // Unlike add, removal matches by getId. Scanning from the end removes only the last entry
        // with that id, and the list is unchanged if none matches.
        for (int i=mValues.size()-1; i>=0; i--){
            if(mValues.get(i).getId().equals(info.getId())) {
                mValues.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_sipaccounts_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(holder.mItem.toString());
        ImageCache ic = MobileApplication.getInstance().getImageCache();

        try {
            // The icon view is looked up on every bind. If the lookup or rendering throws, the
            // trace is printed and the row is still bound without the icon.
            MyImageView itemImageView = (MyImageView) holder.mView.findViewById(R.id.id);
            itemImageView.setImageBitmap(ic.getSvgBitmap(R.raw.phoneava_grey));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Enabled accounts use the medium font, in the primary colour when default and black
        // otherwise. Disabled ones use the medium font in the hint colour when default, otherwise
        // the regular font in trblack. For example, a disabled default account shows medium text
        // in the hint colour.
        if (holder.mItem.isEnabled()) {
            holder.mContentView.setTypeface(Typeface.create(MobileApplication.getApplicationResources().getString(R.string.font_medium), Typeface.NORMAL));
            holder.mContentView.setTextColor(MobileApplication.getApplicationResources().getColor(holder.mItem.isDefault() ? R.color.colorPrimary : R.color.black));
        }else{
            holder.mContentView.setTypeface(Typeface.create(holder.mItem.isDefault()
                            ? MobileApplication.getApplicationResources().getString(R.string.font_medium)
                            : MobileApplication.getApplicationResources().getString(R.string.font_regular)
                    , Typeface.NORMAL));
            holder.mContentView.setTextColor(MobileApplication.getApplicationResources().getColor(holder.mItem.isDefault()?R.color.hint:R.color.trblack));
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps are ignored.
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != mListener) {
                    mListener.onListLongPressed(holder.mItem);
                }
                // Returning true consumes the long press, so no click follows when the finger
                // lifts.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holds the row view, its text view and the account last bound to it, which the click
     * listeners read when they fire.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public ConnectionInfo mItem;
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.content);
        }

    }
}
