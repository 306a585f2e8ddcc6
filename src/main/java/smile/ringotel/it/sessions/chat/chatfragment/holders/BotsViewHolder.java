/*
 * Shows a bot message: its title as the text, plus a grid of tappable menu buttons built from the
 * item's menu maps. Each button pairs an emoji, decoded from a "U+" code, with a label. A tap
 * sends the entry's text as a new message to the adapter's session. The grid is rebuilt on every
 * bind: all entries become views first, then they are placed row by row into a table with the
 * given number of columns and rows.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.emoji.widget.EmojiTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.MenuInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class BotsViewHolder extends BaseHolder {
    public final LinearLayout llMessage;
    public final LinearLayout llDesc;
    public final TableLayout llMenu;
    public final LinearLayout lbChatMessage;

    /**
     * The same adapter passed to the base constructor; the click listeners read the session from
     * it when a button is tapped.
     */
    public ChatListViewAdapterR chatListViewAdapter;


    public BotsViewHolder(View view, ChatListViewAdapterR chatListViewAdapterR) {
        super(view, chatListViewAdapterR);
        chatListViewAdapter = chatListViewAdapterR;

        llDesc = view.findViewById(R.id.llDesc);
        llMessage = view.findViewById(R.id.llMessage);
        llMenu = view.findViewById(R.id.llMenu);
        lbChatMessage = view.findViewById(R.id.lbChatMessage);
    }


    /**
     * Hides the description block and, with no menu, empties any grid kept from a previous item.
     */
    @Override
    public void bind() {
        super.bind();

        MenuInfo menuInfo = (MenuInfo) mItem;

        if (llDesc != null && llDesc.getVisibility() == View.VISIBLE) {
            llDesc.setVisibility(View.GONE);
        }
        String messText = menuInfo.getTitle();

        tvMessage.setText(messText);
        if (menuInfo.getMenu() != null) {
            addMenuItems();
        } else {
            if (llMenu.getChildCount() != 0) {
                llMenu.removeAllViews();
            }
        }
    }

    /**
     * Sets the extra line spacing to the target height in pixels minus the font's own line height,
     * so each line spans about heightInDp.
     */
    private void setLineHeight(TextView tv, int heightInDp) {
        int height = tv.getPaint().getFontMetricsInt(null);
        tv.setLineSpacing(dpToPixel(heightInDp) - height, 1.0f);
    }

    /**
     * Scales by densityDpi / 160; for example 10 dp at 320 dpi gives 20 px.
     */
    private int dpToPixel(float dpi) {
        return (int) (dpi * (MobileApplication.getInstance().getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Each map entry is read for "label", "text" and "image"; the image must be present, as its
     * "U+" prefix is stripped without a null check.
     */
    private void addMenuItems() {
        llMenu.removeAllViews();
        List<Map> bMenu = ((MenuInfo) mItem).getMenu();

        int columns = ((MenuInfo) mItem).getColumns();
        int rows = ((MenuInfo) mItem).getRows();
        int rowHeight = ((MenuInfo) mItem).getRowHeight();

        List<View> menuViews = new ArrayList<>();

        for (Map m : bMenu) {

            String tLabel = (String) m.get("label");
            String tText = ((String) m.get("text"));
            String tImage = ((String) m.get("image"));

            LinearLayout ll = new LinearLayout(mView.getContext());

            // Each cell gets the bubble width minus 6 px and 4 px of margin per column, split
            // evenly; for example 600 px and 2 columns give (600 - 6 - 8) / 2 = 293 px. columns
            // must be above zero.
            TableRow.LayoutParams params = new TableRow.LayoutParams((ImageCache.maxImageSize - 6 - columns * 2 * 2) / columns, TableRow.LayoutParams.WRAP_CONTENT);
            params.setMargins(2, 0, 2, 2);
            ll.setLayoutParams(params);

            ll.setOrientation(LinearLayout.HORIZONTAL);

            EmojiTextView etv = new EmojiTextView(mView.getContext());
            TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

            etv.setLayoutParams(params2);
            etv.setPadding(5, 5, 5, 0);

            // "U+XXXX" code point: four hex digits fit one char, longer ones need a surrogate pair
            String imageCode = tImage.replace("U+", "");
            if (imageCode.length() == 4)
                etv.setText(StringEscapeUtils.unescapeJava("\\u" + imageCode));
            else {
                etv.setText(MobileApplication.getSurrogatePair(imageCode));
            }

            ll.addView(etv);

            TextView labelView = new TextView(mView.getContext());

            // The label falls back to the text when no label is given, and the text stored as the
            // tag is what a tap sends.
            labelView.setText(tLabel == null ? tText : tLabel);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((MenuInfo) mItem).getFontSize());
            // The row is at least the rendered text size plus 20 px tall, even if the configured
            // row height is smaller.
            TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, (int) Math.max(rowHeight, labelView.getTextSize() + 20), 1);

            labelView.setLayoutParams(params1);
            labelView.setLines(3);
            ll.addView(labelView);
            labelView.setClickable(true);
            labelView.setFocusable(true);
            labelView.setTag(tText);
            labelView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String message = (String) v.getTag();
                    SendRequest.sendMessage(ClientSingleton.getClassSingleton().getApplicationContext(), message, chatListViewAdapter.getSessionInfo());
                }
            });

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                ll.setBackgroundDrawable(MobileApplication.getInstance().getResources().getDrawable(R.drawable.botsborder));
            } else {
                ll.setBackground(MobileApplication.getInstance().getResources().getDrawable(R.drawable.botsborder));
            }

            menuViews.add(ll);
        }

        int itemHeight = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.settings_height);

        int menuIndex = -1;
        // Cells fill row by row; for example 5 entries with 2 columns and 3 rows give rows of 2, 2
        // and 1. Entries beyond rows × columns are never added, and rows after the last entry are
        // still added empty.
        for (int row = 0; row < rows; row++) {
            TableRow tableRow = new TableRow(ClientSingleton.getClassSingleton().getApplicationContext());
            tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, itemHeight));

            for (int col = 0; col < columns; col++) {
                menuIndex++;
                if (menuIndex >= menuViews.size()) break;

                tableRow.addView(menuViews.get(menuIndex));
            }

            llMenu.addView(tableRow, row);
        }
    }
}
