/*
 * A vertical container for a menu's rows. Extra labels are added as soon as they are given, and
 * build then appends one MyMenuItem per label, an optional view and a MyMenuIBottom, so calls made
 * before build set what appears above the items.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MyMenuView extends LinearLayout {
    private Context context;
    private boolean isWithBottom = false;
    private OnClickListener onItemClickListener;
    /**
     * Starts empty, so build with no labels adds only the optional view and the bottom row.
     */
    private String[] itemLabels = new String[]{};

    public MyMenuView(Context context) {
        super(context);
        this.context = context;
        super.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.setOrientation(VERTICAL);
    }

    public MyMenuView addExtraLabel(View view) {
        super.addView(view);
        return this;
    }

    public MyMenuView addExtraLabel(String label) {
        MyMenuExtraLabel ivMyMenuExtraLabel = new MyMenuExtraLabel(context);
        ivMyMenuExtraLabel.setText(label);
        super.addView(ivMyMenuExtraLabel);
        return this;
    }

    public MyMenuView withBottom() {
        this.isWithBottom = true;
        return this;
    }

    public MyMenuView setItemLabels(String[] labels) {
        this.itemLabels = labels;
        return this;
    }

    public MyMenuView setOnItemClickListener(OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public MyMenuView build(IClose iClose) {
        return build(iClose, null);
    }

    public MyMenuView build(IClose iClose, View view) {
        for (int i = 0; i < itemLabels.length; i++) {
            String label = itemLabels[i];
            MyMenuItem menuItem = new MyMenuItem(context);
            // Each row's id is its index and its tag is its label, so the one shared listener can
            // tell rows apart by getId or getTag; {"Copy", "Delete"} gives ids 0 and 1.
            menuItem.setId(i);
            menuItem.setText(label);
            menuItem.setTag(label);
            super.addView(menuItem);
            if (onItemClickListener != null)
                menuItem.setOnClickListener(onItemClickListener);
        }
        if (view != null)
            super.addView(view);
        super.addView(new MyMenuIBottom(context, iClose));
        return this;
    }
}
