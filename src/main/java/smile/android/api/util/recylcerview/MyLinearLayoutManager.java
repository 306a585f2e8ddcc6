package smile.android.api.util.recylcerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager that also sets the over-scroll mode of its list.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    private RecyclerView recyclerView;
    /** the mode to give the list, or -1 to leave the list's own */
    private int overScrollMode = -1;

    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    public MyLinearLayoutManager(RecyclerView recyclerView) {
        super(recyclerView.getContext());
        this.recyclerView = recyclerView;
    }

    /**
     * Sets the over-scroll mode (View.OVER_SCROLL_*) of the list: at once when the list is known,
     * else when this manager is attached to it.
     */
    public void setOverScrollMode(int overScrollMode) {
        this.overScrollMode = overScrollMode;
        if (recyclerView != null) {
            recyclerView.setOverScrollMode(overScrollMode);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
        if (overScrollMode != -1) {
            view.setOverScrollMode(overScrollMode);
        }
    }
}
