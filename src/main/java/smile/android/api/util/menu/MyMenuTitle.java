/*
 * Dialog title row for MyMenu: an 18sp label whose colour follows the theme flag, one item line
 * tall and with the same side insets as the menu items.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;

public class MyMenuTitle extends MyMenuItemBase {
    public MyMenuTitle(Context context) {
        super(context);
        super.getTvLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Replaces the base class's CENTER gravity, so the title starts at the leading edge while
        // staying vertically centred.
        super.getTvLabel().setGravity(Gravity.CENTER_VERTICAL);
        // A light theme uses call_background_end and a dark theme menu_item_foreground; the flag
        // is read once, when the title is built.
        super.getTvLabel().setTextColor(ContextCompat.getColor(context, !ClientSingleton.IS_DARK_THEME ? R.color.call_background_end : R.color.menu_item_foreground));

        int rowHeight = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.item_line_height_dp);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, rowHeight, 1.0f);
        layoutParams.leftMargin = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
        layoutParams.rightMargin = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);

        super.getTvLabel().setLayoutParams(layoutParams);
        super.setVisibility(android.view.View.VISIBLE);
    }
}
