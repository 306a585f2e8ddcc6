/*
 * Binds one contact row in the add-contacts-to-group picker: the contact's name, a presence-state
 * icon, the section header text, the avatar and a check mark. Selection state belongs to
 * GetSelectedContactsAdapter. The holder draws the mark from adapter.isChecked and, on a tap,
 * calls adapter.setChecked with the row position and the opposite value.
 */
package smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.holder;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.StringTokenizer;

import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.GetSelectedContactsAdapter;

public class ViewHolder extends RecyclerView.ViewHolder {

    public final View mView;
    public ContactInfo mItem;
    public final TextView mSectionName;
    public final MyImageView ivContactState;
    public final AvatarImageView ivAvatar;
    public final MyImageView cbSelectItem;
    public final TextView tvUserName;
    /**
     * Selection source for this row. It is read when the row is bound and again on each tap.
     */
    private GetSelectedContactsAdapter adapter;

    public ViewHolder(View view, GetSelectedContactsAdapter adapter) {
        super(view);
        mView = view;
        this.adapter = adapter;

        ivContactState = view.findViewById(R.id.ivContactState);
        tvUserName = view.findViewById(R.id.tvUserName);
        mSectionName = view.findViewById(R.id.section_title);
        cbSelectItem = view.findViewById(R.id.cbSelectItem);
        ivAvatar = view.findViewById(R.id.ivAvatar);

    }

    /**
     * The position argument is captured by the click listener. The header text is only shown when
     * isIndexVisible, and INVISIBLE keeps its space so rows without a header stay aligned with
     * rows that have one.
     */
    public void bind(ContactInfo item, String sectionName, boolean isIndexVisible, int position) {
        MobileApplication.getInstance().getImageCache();
        tvUserName.setText(item.toString());

        // state bitmap
        if (item.getState() == -1) {
            if (ivContactState.getVisibility() != View.INVISIBLE) {
                ivContactState.setVisibility(View.INVISIBLE);
            }
        } else {
            if (ivContactState.getVisibility() != View.VISIBLE) {
                ivContactState.setVisibility(View.VISIBLE);
            }
            ivContactState.setImageBitmap(MobileApplication.getImageCache().getResourceStateBitmap(item));
        }
        // contact avatar
        avatarOnAttach();

        String userMood = item.getDescription();
        if (MobileApplication.getContactStatus(item) == 0) {
            userMood = MobileApplication.getApplicationResources().getString(R.string.requestRejected);
        } else if (MobileApplication.getContactStatus(item) == 1) {
            userMood = MobileApplication.getApplicationResources().getString(R.string.requestAuth);
        } else if (MobileApplication.getContactStatus(item) == 2) {
            userMood = MobileApplication.getApplicationResources().getString(R.string.requestWaitingForAuth);
        }


        mSectionName.setText(sectionName);
        mSectionName.setVisibility(isIndexVisible ? View.VISIBLE : View.INVISIBLE);

        // Unchecked rows get a null bitmap, which clears the image. A recycled holder would
        // otherwise keep the check mark of the row it showed before.
        final boolean checked = adapter.isChecked(mItem);
        // If rendering the SVG fails, the stack trace is printed and the rest of the bind still
        // runs, leaving the row without a check mark.
        try {
            Bitmap bitmap = checked ? MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_addcontact_check) : null;
            cbSelectItem.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selection is read again at click time instead of using the captured value, so
                // each tap toggles the current state even if the row has not been rebound since.
                boolean checked = adapter.isChecked(mItem);
                Log.e(getClass().getSimpleName(), "mItem=" + (mItem) + " checked=" + checked);
                adapter.setChecked(mItem, position, !checked);
            }
        });
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Posting to the view's queue runs setObjectInfo on the UI thread after the current pass, and
     * it reads mItem when the runnable runs, not when it is posted.
     */
    public void avatarOnAttach() {
        ivAvatar.post(new Runnable() {
            public void run() {
                ivAvatar.setObjectInfo(mItem);
            }
        });
    }

    private String getContactChars(ContactInfo item) {
        String chars = "";

        StringTokenizer tokenizer = new StringTokenizer(item.toString(), " ");
        int i = 1;

        while (tokenizer.hasMoreTokens() && i <= 2) {
            String tok = tokenizer.nextToken();
            try {
                chars += tok.substring(0, 1).toUpperCase();
            } catch (Exception e) {

            }
            i++;
        }

        return chars;
    }
}
