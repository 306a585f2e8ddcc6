/*
 * An empty closing row placed after the menu items; it shows no text and only adds
 * start_button_hheight of height at the bottom of the menu.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.widget.TableRow;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;

public class MyMenuIBottom extends MyMenuItemBase {
    public MyMenuIBottom(Context context, IClose iClose) {
        super(context);
        int rowHeight = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, rowHeight, 1.0f);
        super.getTvLabel().setLayoutParams(layoutParams);
    }
}
