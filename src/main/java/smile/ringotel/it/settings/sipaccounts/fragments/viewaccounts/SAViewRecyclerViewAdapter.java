/*
 * Shows SIP trunk maps as rows with a name, a status or balance line and an on/off switch.
 * updateItems first loads the "trunks" property of the user's contact info into the list. When
 * that contact info's state is nonzero, it also starts a background task that fetches SIP accounts
 * and a balance for each one, then replaces the list on the main thread. Switch toggles write the
 * new state into the row's own map and report it to the listener. Row clicks open editing only for
 * trunks whose "adm" value is 0. The owning fragment supplies activity strings and the progress
 * bar the task shows and hides.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.viewaccounts;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.Trunk;

/**
 * {@link RecyclerView.Adapter} that displays the SIP trunks of the current user.
 */
public class SAViewRecyclerViewAdapter extends RecyclerView.Adapter<SAViewRecyclerViewAdapter.ViewHolder> {

    /**
     * Holds the same map objects that rows edit, so a switch toggle changes the entry in this list
     * too.
     */
    private List<Map> mValues = new ArrayList<>();
    private final SipAccountViewFragment.OnAccountEnabledFragmentInteractionListener mListener;
    private SipAccountViewFragment sipAccountViewFragment;
    /**
     * Created with no looper argument, so it posts to the thread that built the adapter; the
     * fragment builds it in onCreateView, which is the main thread.
     */
    private Handler mHandler = new Handler();

    public SAViewRecyclerViewAdapter(SipAccountViewFragment.OnAccountEnabledFragmentInteractionListener listener, SipAccountViewFragment sipAccountViewFragment) {
        mListener = listener;
        this.sipAccountViewFragment = sipAccountViewFragment;
    }

    public void updateItems()  {
        try {
            new Exception("updateItems");
        } catch (Exception e){
            e.printStackTrace();
        }
        // Clearing first keeps repeated calls from piling up duplicate rows.
        mValues.clear();
        ContactInfo accountInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
        // If the property is absent, trunks is null and the list is left empty until the
        // background task returns.
        List<Map> trunks = (List<Map>) accountInfo.getProperty("trunks");
        if (trunks != null) {
            mValues.addAll(trunks);
        }
        MobileApplication.toLog(getClass().getSimpleName(), "SIPS trunks=" + trunks);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

        // A nonzero state starts a fresh task on each call, because an AsyncTask instance can be
        // executed only once.
        if (accountInfo.getState() != 0) {
            updateItems task = new updateItems();
            task.execute();
        }


    }

    /**
     * Replaces the whole list with this single trunk rather than appending to it.
     */
    public void addTrunk(Map trunk) {
        mValues.clear();
        mValues.add(trunk);
        for (int i=0;i<mValues.size();i++) {
            Map trunk2 = mValues.get(i);
            Log.e(getClass().getSimpleName(), "addTrunk trunk=" + trunk2);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter what the adapter shows.
     */
    public List<Map> getValues() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.switchitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Map trunk = getItem(position);
        holder.position = position;
        holder.bind(trunk);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public Map getItem(int position) {
        return mValues.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final SwitchCompat swSwitch;
        public final TextView tvTrunkName;
        public final TextView tvStateItem;
        /**
         * Set in onBindViewHolder to the position of the last bind.
         */
        public int position;
        public Trunk mItem;
        public final LinearLayout layout_item;
        /**
         * Kept from the last bind so setState can read its balance.
         */
        private Map trunk;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            layout_item =  view.findViewById(R.id.layout_item);
            tvTrunkName = (TextView) view.findViewById(R.id.tvItemName);
            swSwitch = (SwitchCompat) view.findViewById(R.id.swSwitch);
            tvStateItem = (TextView) view.findViewById(R.id.tvSubject);
        }

        public void bind(final Map trunk) {
            this.trunk = trunk;
            tvTrunkName.setText((String) trunk.get("name"));
            // state: 1 = connected, 0 = disabled, -2 = error
            final int state =  (trunk.get("state") != null) ? (Integer) trunk.get("state") : 0 ;

            // Balance text wins over connection text: a balance map of {balance=12.5,
            // currency=USD} shows the sip_balance string followed by ": 12.5 USD". Any exception,
            // such as a detached fragment whose getActivity() is null, is logged and leaves the
            // previous text in place.
            try {
                if (trunk.get("balance")!=null) {
                    Map balance = (Map) trunk.get("balance");
                    if (balance.get("balance")!=null) {
                        tvStateItem.setText(sipAccountViewFragment.getActivity().getString(R.string.sip_balance)  +": " + balance.get("balance") + " " + balance.get("currency"));
                    } else {
                        tvStateItem.setText((state == 1) ? sipAccountViewFragment.getActivity().getString(R.string.sip_connected) : sipAccountViewFragment.getActivity().getString(R.string.sip_notconnected));
                    }
                } else {
                    tvStateItem.setText((state == 1) ? sipAccountViewFragment.getActivity().getString(R.string.sip_connected) : sipAccountViewFragment.getActivity().getString(R.string.sip_notconnected));
                }
            } catch (Exception e){
                MobileApplication.errorToLog(e);
            }

            // The previous bind's listener is removed and this runs before this bind attaches its
            // own, so no listener sees this initial check.
            swSwitch.setOnCheckedChangeListener(null);
            swSwitch.setChecked(state == 1);

            // The listener closes over this bind's trunk map, so a recycled holder reports the map
            // it was most recently bound to.
            swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A trunk in state -2 is only reset to 0 and the listener is not called, even
                    // though the switch stays where the user moved it.
                    if (trunk.get("state") != null && (Integer) trunk.get("state") == -2) {
                        trunk.put("state", 0);
                    } else {
                        // Writes into the shared map, so a later rebind shows the new state.
                        trunk.put("state", (isChecked) ? 1 : 0);
                        ClientSingleton.toLog(getClass().getSimpleName(), "swSwitch.isChecked()=" + swSwitch.isChecked() + " trunk=" +
                                String.valueOf(trunk));
                        // Passes this holder along with the map, so the receiver can update the
                        // row through setState.
                        mListener.onAccountEnabledFragmentInteractionListener(trunk, ViewHolder.this);
                    }

                }
            });
            layout_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobileApplication.toLog(getClass().getSimpleName(), "setOnClickListener trunk=" + String.valueOf(trunk));
                    // Clicks do nothing when "adm" is missing or has any value other than 0.
                    if (trunk.get("adm") != null && (Integer)trunk.get("adm") == 0) {
                        mListener.onAccountEditFragmentInteractionListener(trunk);
                    }
                }
            });


        }
        /**
         * Uses the same text rules as bind, but with the given state. If called before any bind,
         * trunk is null and the resulting exception is caught and logged.
         */
        public void setState(int state){
            try {
                if (trunk.get("balance")!=null) {
                    Map balance = (Map) trunk.get("balance");
                    if (balance.get("balance")!=null) {
                        tvStateItem.setText(sipAccountViewFragment.getActivity().getString(R.string.sip_balance)  +": " + balance.get("balance") + " " + balance.get("currency"));
                    } else {
                        tvStateItem.setText((state == 1) ? sipAccountViewFragment.getActivity().getString(R.string.sip_connected) : sipAccountViewFragment.getActivity().getString(R.string.sip_notconnected));
                    }
                } else {
                    tvStateItem.setText((state == 1) ? sipAccountViewFragment.getActivity().getString(R.string.sip_connected) : sipAccountViewFragment.getActivity().getString(R.string.sip_notconnected));
                }
            } catch (Exception e){
                MobileApplication.errorToLog(e);
            }

        }


        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * doInBackground runs off the main thread; onPreExecute and onPostExecute run on it, which is
     * where the progress bar is touched.
     */
    class updateItems extends AsyncTask<Void, Void, List> {

        @Override
        protected List doInBackground(Void... voids) {


            List mapAccounts = new ArrayList();

            try {
                // If the account request throws, the exception is printed and null is
                // returned.
                mapAccounts.addAll(ClientSingleton.getClassSingleton().getClientConnector().getSIPAccounts());

                MobileApplication.toLog(getClass().getSimpleName(), "SIPS request mapAccounts=" + mapAccounts);


                // Fetches one balance per account, one after another, before anything is returned
                // to the UI.
                for (int i=0; i<mapAccounts.size();i++){
                    Map trunk = (Map) mapAccounts.get(i);
                    String provider = (String) trunk.get("provider");
                    String userId = (String) trunk.get("phone");

                    // Accounts without a provider or phone stay in the result, but without a
                    // balance.
                    if (provider == null || userId == null) continue;

                    try {
                        Map balance = ClientSingleton.getClassSingleton().getClientConnector().getPhoneNumberBalance(provider, userId);
                        MobileApplication.toLog(getClass().getSimpleName(), "iterator userId=" + userId + " provider=" + provider + " balance =" + balance);
                        // Stored under "balance", the key bind and setState read.
                        if (balance != null) {
                            trunk.put("balance", balance);
                        }
                    } catch (Exception e) {
                        // a missing balance is not an error
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return mapAccounts;
        }

        /**
         * Runs on the main thread before the background work starts, so the spinner shows at once.
         */
        protected void onPreExecute(){
            sipAccountViewFragment.setSipProgressBar(View.VISIBLE);

        }

        @Override
        protected void onPostExecute(final List chList) {
            // An empty result leaves the list empty, dropping the trunks shown before; a null
            // result keeps them.
            if (chList != null) mValues.clear();
            if (chList != null && !chList.isEmpty()) {
                mValues.addAll(chList);
                for (int i = 0; i < mValues.size(); i++) {
                    Map trunk = mValues.get(i);
                    MobileApplication.toLog(getClass().getSimpleName(), "SIPS updateItems trunk (" + i + ")=" + trunk);
                }
            }
            // Hidden whether the request succeeded, returned nothing or failed.
            sipAccountViewFragment.setSipProgressBar(View.GONE);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        }
    }


}
