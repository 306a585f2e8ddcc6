/*
 * Shows a fixed two-row list of settings headers and reports which row was tapped. The constructor
 * fills three parallel lists (titles, summaries and raw icon resource ids) at matching indices.
 * onBindViewHolder reads all three by position, draws the icon as an SVG bitmap from the
 * application image cache and sets the title. A tap passes the row position to the listener.
 */
package smile.ringotel.it.settings.headers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class MyItemRecyclerViewAdapter extends RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder> {

    /**
     * The three lists are parallel, so index i of each describes row i. getItemCount counts only
     * mValues, so mSummaries and mIcons must stay at least as long or binding a row throws
     * IndexOutOfBoundsException.
     */
    private List<String> mValues = new ArrayList<>();
    private List<String> mSummaries = new ArrayList<>();
    private List<Integer> mIcons = new ArrayList<>();
    /**
     * May be null; taps are then ignored.
     */
    private final HeadesFragment.OnListFragmentInteractionListener mListener;

    public MyItemRecyclerViewAdapter(HeadesFragment.OnListFragmentInteractionListener listener) {

        mValues.add(MobileApplication.getApplicationString(R.string.other_properties));
        mValues.add(MobileApplication.getApplicationString(R.string.privacy_policy));

        mSummaries.add("");
        mSummaries.add("");

        mIcons.add(R.raw.menu_settings);
        mIcons.add(R.raw.chat_gallery);

        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.setting_header_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final String str = mValues.get(position);
        final String username = mSummaries.get(position);
        final int resId = mIcons.get(position);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        // Icons are raw SVG resources; the shared cache turns the resource id into a Bitmap.
        holder.ivAvattar.setImageBitmap(imageCache.getSvgBitmap(resId));

        holder.tvUserName.setText(str);
        // The position is captured when the row is bound, so a tap reports 0 for the first row
        // added in the constructor and 1 for the second.
        holder.card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mListener) {
                    mListener.onListFragmentInteraction(position);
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
        public final MyImageView ivAvattar;
        public final TextView tvUserName;
        public final LinearLayout card_view;

        public ViewHolder(View view) {
            super(view);
            mView = view;


            ivAvattar = (MyImageView)view.findViewById(R.id.ivAvattar);
            tvUserName = (TextView)view.findViewById(R.id.tvUserName);
            card_view = (LinearLayout) view.findViewById(R.id.card_view);


        }
    }
}
