package smile.android.api.util.recylcerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

/**
 * The letter index beside a list: it shows the first letter of each of the list's sections, top
 * to bottom, and touching or dragging over a letter scrolls the list to that section's first
 * item. The list's adapter names the sections (ObservableRecyclerView.SectionedAdapter).
 */
public class IndexLayoutManager extends View {

    private static final float MAX_TEXT_SP = 12f;

    private RecyclerView recyclerView;
    /** the adapter whose sections are shown, to notice a new adapter */
    private RecyclerView.Adapter<?> adapter;
    private final List<String> letters = new ArrayList<>();
    /** the first position of each letter's section */
    private final List<Integer> positions = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            rebuild();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            rebuild();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            rebuild();
        }
    };

    public IndexLayoutManager(Context context) {
        this(context, null);
    }

    public IndexLayoutManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Shows the sections of this list and scrolls it; the list may get its adapter later.
     */
    public void attach(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        checkAdapter();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /** Follows the list's current adapter. */
    private void checkAdapter() {
        RecyclerView.Adapter<?> current = recyclerView == null ? null : recyclerView.getAdapter();
        if (current != adapter) {
            if (adapter != null) {
                adapter.unregisterAdapterDataObserver(observer);
            }
            adapter = current;
            if (adapter != null) {
                adapter.registerAdapterDataObserver(observer);
            }
            rebuild();
        }
    }

    /**
     * Collects the sections' first letters in list order, each once, with the position where it
     * first appears.
     */
    void rebuild() {
        letters.clear();
        positions.clear();
        if (adapter instanceof FastScrollRecyclerView.SectionedAdapter) {
            FastScrollRecyclerView.SectionedAdapter sectioned = (FastScrollRecyclerView.SectionedAdapter) adapter;
            for (int i = 0; i < adapter.getItemCount(); i++) {
                String name = sectioned.getSectionName(i);
                if (name == null || name.isEmpty()) {
                    continue;
                }
                String letter = name.substring(0, 1).toUpperCase();
                if (!letters.contains(letter)) {
                    letters.add(letter);
                    positions.add(i);
                }
            }
        }
        invalidate();
    }

    /**
     * The position to scroll to for a touch at y, or -1 when there are no sections.
     */
    int positionAt(float y) {
        if (letters.isEmpty() || getHeight() == 0) {
            return -1;
        }
        int index = (int) (y * letters.size() / getHeight());
        return positions.get(Math.max(0, Math.min(letters.size() - 1, index)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        checkAdapter();
        if (letters.isEmpty()) {
            return;
        }
        float cell = (float) getHeight() / letters.size();
        float maxText = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MAX_TEXT_SP,
                getResources().getDisplayMetrics());
        paint.setTextSize(Math.min(cell * 0.8f, maxText));
        float x = getWidth() / 2f;
        for (int i = 0; i < letters.size(); i++) {
            // each letter centred in its cell
            float y = cell * i + cell / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(letters.get(i), x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                checkAdapter();
                int position = positionAt(event.getY());
                if (position >= 0 && recyclerView != null) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        // the section's first item at the top of the list
                        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
                    } else {
                        recyclerView.scrollToPosition(position);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
