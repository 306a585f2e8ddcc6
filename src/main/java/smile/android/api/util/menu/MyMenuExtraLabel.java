/*
 * Header row for a menu's extra text: a bold 20sp label in the menu item colour, one menu item
 * tall and stretched across the width.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;

public class MyMenuExtraLabel extends MyMenuItemBase {
    public MyMenuExtraLabel(Context context) {
        super(context);
        super.getTvLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        super.getTvLabel().setTextColor(ContextCompat.getColor(context, R.color.menu_item_foreground));
        super.getTvLabel().setTypeface(super.getTvLabel().getTypeface(), Typeface.BOLD);

        int rowHeight = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_item_height);
        // TableRow.LayoutParams extends LinearLayout.LayoutParams, so it applies inside the
        // LinearLayout row holding the label; weight 1 fills the spare width.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, rowHeight, 1.0f);
        super.getTvLabel().setLayoutParams(layoutParams);
        super.setVisibility(android.view.View.VISIBLE);
    }
}
