/*
 * Lists SIP providers in a RecyclerView, loading them from the client connector on a worker thread
 * and posting the result back to the main thread. updateItems starts the load only when the
 * connector's user state is non-zero, and the owning fragment's progress bar stays visible until
 * the rows are added. Each bound row with an id other than "-1" fetches its full offer in the
 * background and stores it on its header. A tap on any row hands its header to the listener.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.add_provider;

import android.os.Handler;
import android.os.Looper;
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
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.Provider;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;

public class CreateSipProviderAdapter extends RecyclerView.Adapter<CreateSipProviderAdapter.ViewHolder> {
    /**
     * Changed only on the main thread: the worker builds a separate list, and the posted runnable
     * appends that list here.
     */
    private List<ProviderHeader> mValues = new ArrayList<>();
    private final CreateSipProviderFragment.OnProviderClickListener mListener;
    private CreateSipProviderFragment sipAccountViewFragment;

    public CreateSipProviderAdapter(CreateSipProviderFragment.OnProviderClickListener listener, CreateSipProviderFragment sipAccountViewFragment) {
        mListener = listener;
        this.sipAccountViewFragment = sipAccountViewFragment;
    }

    /**
     * Each map returned by getProviders becomes one ProviderHeader, and one no-argument
     * ProviderHeader is appended after them even when the request throws. Example: three offers
     * give four rows, and a failed request gives one row.
     */
    private void collectProviders(){
        sipAccountViewFragment.setSipProgressBar(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ProviderHeader> providers = new ArrayList<>();
                try{
                    MobileApplication.toLog(getClass().getSimpleName(), "SIPS request mValues="+mValues);
                    List offers = ClientSingleton.getClassSingleton().getClientConnector().getProviders();
                    for (int i=0;i<offers.size();i++) {
                        Map offer = (Map) offers.get(i);
                        ProviderHeader providerHeader = new ProviderHeader(offer);
                        providers.add(providerHeader);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                providers.add(new ProviderHeader());
                // Adapter data and views may only change on the main thread, so adding the rows,
                // hiding the progress bar and notifyDataSetChanged run there, in that order.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Rows are appended to whatever mValues already holds rather than
                        // replacing it.
                        mValues.addAll(providers);
                        sipAccountViewFragment.setSipProgressBar(View.GONE);
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();


    }

    public void updateItems(){
        // With user state 0 nothing is loaded, the list stays empty and the progress bar is never
        // shown.
        if (ClientSingleton.getClassSingleton().getClientConnector().getUserState() != 0) {
            collectProviders();
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simpleitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ProviderHeader providerHeader = getItem(position);
        holder.position = position;
        holder.bind(providerHeader);


   }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public ProviderHeader getItem(int position){
        return mValues.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvTrunkName;
        public final LinearLayout layout_item;
        public int position;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            layout_item = view.findViewById(R.id.layout_item);
            tvTrunkName = mView.findViewById(R.id.tvItemName);
        }

        public void bind(ProviderHeader providerHeader){
            tvTrunkName.setText(providerHeader.toString());
            // Rows whose id is "-1" get the create-account title color and skip the offer fetch;
            // any other id uses the normal text color.
            if (!providerHeader.id.equals("-1")){
                tvTrunkName.setTextColor(sipAccountViewFragment.getContext().getResources().getColor(R.color.textColor));
                // The full offer is loaded only while the header has no Provider yet; setProvider
                // runs on the worker thread, and nothing redraws the row afterwards.
                if (providerHeader.provider == null){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                Map offer = ClientSingleton.getClassSingleton().getClientConnector().getOffer(providerHeader.id);
                                MobileApplication.toLog(getClass().getSimpleName(), "offer="+offer);
                                Provider provider = new Provider(offer);
                                providerHeader.setProvider(provider);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
            }else{
                tvTrunkName.setTextColor(sipAccountViewFragment.getContext().getResources().getColor(R.color.create_account_title_color));
            }

            layout_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Every row, including a "-1" row, forwards its header to the listener.
                    mListener.onProviderClickListener(providerHeader);
                }
            });
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
