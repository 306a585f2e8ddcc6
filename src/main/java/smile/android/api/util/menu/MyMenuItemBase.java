/*
 * Common base for menu rows: a horizontal LinearLayout holding one centred TextView that
 * subclasses style through getTvLabel.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyMenuItemBase extends LinearLayout {
    private TextView tvLabel;

    public MyMenuItemBase(Context context) {
        super(context);
        tvLabel = new TextView(context);
        tvLabel.setGravity(Gravity.CENTER);
        super.setGravity(Gravity.CENTER_VERTICAL);
        // Focusable and clickable so a listener set on the row itself fires; MyMenuView attaches
        // its click listener to the row, not to the label.
        super.setFocusable(true);
        super.setClickable(true);
        super.addView(tvLabel);
    }


    @Override
    public void setId(int id) {
        super.setId(id);
    }

    public TextView getTvLabel() {
        return tvLabel;
    }

    public void setText(String string) {
        getTvLabel().setText(string);
    }
}
