/*
 * One clickable menu entry: a 16sp label with the menu item colour and background drawable, one
 * menu item tall, inset on the sides by start_button_hheight and at top and bottom by
 * contat_empty. MyMenuView creates one per label and attaches the shared click listener to it.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;

public class MyMenuItem extends MyMenuItemBase {

    public MyMenuItem(Context context) {
        super(context);
        super.getTvLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        super.getTvLabel().setTextColor(ContextCompat.getColor(context, R.color.menu_item_foreground));

        int rowHeight = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_item_height);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, rowHeight, 1.0f);
        // The side margins reuse the bottom row's height dimension, so items are indented by that
        // amount.
        layoutParams.leftMargin = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
        layoutParams.rightMargin = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
        layoutParams.topMargin = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);
        layoutParams.bottomMargin = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);

        super.getTvLabel().setLayoutParams(layoutParams);

        Drawable myDrawable = ContextCompat.getDrawable(context, R.drawable.menu_item_background);

        // setBackground exists only from API 16 (JELLY_BEAN); older platforms need the deprecated
        // setBackgroundDrawable, which sets the same drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            super.getTvLabel().setBackgroundDrawable(myDrawable);
        else
            super.getTvLabel().setBackground(myDrawable);

        super.setVisibility(android.view.View.VISIBLE);
    }

}
