/*
 * Holds the views of one profile row, looked up by id once when the row is inflated so each bind
 * can reuse them.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.R;

public class ViewHolder extends RecyclerView.ViewHolder {
    public View mView;
    public TextView tvType;
    public TextView tvValue;
    public MyImageView ivAction;
    public LinearLayout llSendSmsTo;
    public MyImageView ivSendSmsTo;
    public MyImageView ivDeleteTrunk;

    /**
     * Views are found by id inside v. If the inflated layout lacks an id, findViewById returns
     * null and that field stays null, so callers must touch only fields the layout has.
     */
    public ViewHolder(View v) {
        super(v);
        mView = v;
        tvType = (TextView) mView.findViewById(R.id.tvType);
        tvValue = (TextView) mView.findViewById(R.id.tvValue);
        ivAction = (MyImageView) mView.findViewById(R.id.ivAction);
        llSendSmsTo = (LinearLayout) mView.findViewById(R.id.llSendSmsTo);
        ivSendSmsTo = (MyImageView) mView.findViewById(R.id.ivSendSmsTo);
        ivDeleteTrunk = (MyImageView) mView.findViewById(R.id.ivDeleteTrunk);
    }

}
