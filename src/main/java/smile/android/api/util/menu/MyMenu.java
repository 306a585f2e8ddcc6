/*
 * Builds a popup menu dialog: setters collect item labels, a title, a click listener and an
 * optional extra label or view, then build lays them out in a MyMenuView and wraps it in an
 * AlertDialog whose custom title is a MyMenuTitle. The menu passes itself to the view as the
 * IClose, and close dismisses the dialog made by the last build.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.stream.IntStream;

import java.util.List;

import smile.android.api.R;

public class MyMenu implements IClose {
    private Context context;
    private String extraLabel;
    private View extraLabelView;
    private String menuTitleLabel;
    private View.OnClickListener onItemClickListener;
    private String[] itemLabels;
    private AlertDialog alertDialog;

    public MyMenu(Context context) {
        this.context = context;
    }

    public MyMenu addExtraLabel(View view) {
        this.extraLabelView = view;
        return this;
    }

    public MyMenu addExtraLabel(String label) {
        this.extraLabel = label;
        return this;
    }

    public MyMenu setItemTitles(String[] labels) {
        this.itemLabels = labels;
        return this;
    }

    public MyMenu setItemTitles(List list) {
        String[] labels = new String[list.size()];
        IntStream.range(0, list.size())
                .forEachOrdered(i -> labels[i] = list.get(i).toString());
        this.itemLabels = labels;
        return this;
    }


    public MyMenu setMenuTitleLabel(String label) {
        this.menuTitleLabel = label;
        return this;
    }

    public MyMenu setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public AlertDialog build() {
        return build(false);
    }

    public AlertDialog build(boolean isAddExtraLabelView) {
        MyMenuView myMenuView = new MyMenuView(context)
                .setItemLabels(itemLabels)
                .withBottom()
                .setOnItemClickListener(onItemClickListener);
        if (extraLabel != null) {
            myMenuView.addExtraLabel(extraLabel);
        }
        // Row order: the extra text label, then the extra view when the flag is false, then the
        // items, then the extra view when the flag is true, then the bottom row.
        if (extraLabelView != null && !isAddExtraLabelView)
            myMenuView.addExtraLabel(extraLabelView);

        if (isAddExtraLabelView)
            myMenuView.build(this, extraLabelView);
        else
            myMenuView.build(this);

        MyMenuTitle menuTitleLabel = new MyMenuTitle(context);
        menuTitleLabel.setText(this.menuTitleLabel);
        alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setCustomTitle(menuTitleLabel)
                .setView(myMenuView)
                .create();

        return alertDialog;
    }

    @Override
    public void close() {
        // build must have run first, since alertDialog is only assigned there.
        alertDialog.dismiss();
    }
}
