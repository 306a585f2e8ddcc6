/*
 * A popup window that hosts the AddressesAdapter list at screen width minus a margin on each side,
 * on a white background. collectAddresses narrows the list to a token; when nothing matches, clear
 * resets the filter to show all contacts and dismisses the popup. After every list change the
 * height is recomputed from the row count, with a cap at half of ImageCache.maxImageSize.
 */
package smile.ringotel.it.email.emailaddresses;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.util.images.ImageCache;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.email.EmailReplyActivity;

public class AddressesPopup extends PopupWindow {
    private EmailReplyActivity context;
    private AddressesAdapter profileDataAdapter;

    public AddressesPopup(EmailReplyActivity context) {
        super(context);
        this.context = context;

        // Set the View
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.mentions_list, null);
        this.setContentView(popupView);
        int margin = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        setWidth(ClientApplication.SCREEN_WIDTH - 2*margin);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.mentionsList);
        profileDataAdapter = new AddressesAdapter(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(profileDataAdapter);
        setHeight();
    }

    public void clear(){
        // Resetting to "" fills the adapter with every contact, so the height computed afterwards,
        // for the next showing, is the full-list size, usually the cap.
        profileDataAdapter.updateAddresses("");
        dismiss();
        setHeight();
    }

    public void collectAddresses(String token) {
        profileDataAdapter.updateAddresses(token);
        // An empty result dismisses the popup instead of showing an empty box.
        if (profileDataAdapter.getItemCount() == 0) clear();
        else setHeight();
    }

    private void setHeight(){
        // Two rows are added beyond the matches. For example, 3 matches, a 40px row at density 2
        // and 8px padding give (int)(40*2)*5 + 2*8 = 416; if maxImageSize were 600, the cap of 300
        // would be used instead.
        int count = profileDataAdapter.getItemCount() + 2;
        int h = (int)(context.getResources().getDimensionPixelSize(R.dimen.mentions_layout_height) * ImageCache.density) * count
                + 2 * context.getResources().getDimensionPixelSize(R.dimen.item_halfpadding);
        if (h > ImageCache.maxImageSize/2)
            setHeight(ImageCache.maxImageSize/2);
        else
            setHeight(h);
    }
}
