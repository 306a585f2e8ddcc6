package smile.android.api.util.scrollrecyclerlistview;

import android.content.Context;
import android.util.AttributeSet;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

/**
 * A RecyclerView with a fast-scroll thumb and a popup of the current section's name, from the
 * recyclerview-fastscroll library. Its adapters implement the inherited
 * ObservableRecyclerView.SectionedAdapter, which names each position's section.
 */
public class ObservableRecyclerView extends FastScrollRecyclerView {

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
