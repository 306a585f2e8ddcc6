/*
 * Wraps the mention list in a white PopupWindow whose width is ImageCache.maxImageSize and whose
 * height follows the number of matches. collectMentions filters by the typed text. When nothing
 * matches, it falls back to clear, which resets the filter to all staff, dismisses the popup and
 * resizes it for the next time it is shown.
 */
package smile.ringotel.it.sessions.chat.mention;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.util.images.ImageCache;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

public class MentionPopup extends PopupWindow {

    private MentionAdapter profileDataAdapter;
    private RingotelChatActivity context;

    public MentionPopup(RingotelChatActivity context) {
        super(context);

        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.mentions_list, null);

        setContentView(popupView);
        setWidth(ImageCache.maxImageSize);

        setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        RecyclerView mentionsList = popupView.findViewById(R.id.mentionsList);
        profileDataAdapter = new MentionAdapter(this.context);
        mentionsList.setLayoutManager(new LinearLayoutManager(this.context));
        mentionsList.setAdapter(profileDataAdapter);

        // Height depends on the adapter's item count, so it is computed only after the adapter is
        // in place.
        setHeight();
    }

    public void clear() {
        // Resetting to the full list before dismissing means the next showing starts with every
        // contact.
        profileDataAdapter.updateStaff("");
        this.dismiss();
        setHeight();
    }

    public void collectMentions(String text) {
        profileDataAdapter.updateStaff(text);
        // An empty result hides the popup rather than showing a blank list.
        if (profileDataAdapter.getItemCount() == 0) {
            this.clear();
        } else {
            setHeight();
        }
    }

    private void setHeight() {
        // Height is (matches + 2) rows of the scaled row dimension plus two half-paddings, capped
        // at half of maxImageSize. For example, 3 matches, a 40 px row dimension, density 2 and an
        // 8 px half-padding give 5 × 80 + 16 = 416. With maxImageSize 600 the cap is 300, so the
        // popup gets 300.
        int windowHeight = (profileDataAdapter.getItemCount() + 2)
                * (int)(context.getResources().getDimensionPixelSize(R.dimen.mentions_layout_height) * ImageCache.density)
                + context.getResources().getDimensionPixelSize(R.dimen.item_halfpadding) * 2;
        if (windowHeight > ImageCache.maxImageSize/2) {
            setHeight(ImageCache.maxImageSize/2);
        } else {
            setHeight(windowHeight);
        }
    }

}
