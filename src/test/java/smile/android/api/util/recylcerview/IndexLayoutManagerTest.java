package smile.android.api.util.recylcerview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;

/**
 * The letter index beside a contact list: a touch on a letter scrolls the list to the first
 * contact of that letter's section.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IndexLayoutManagerTest {

    /** Contacts by name, each in the section of its first letter, as the contact adapters do. */
    static class Names extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ObservableRecyclerView.SectionedAdapter {
        final List<String> names = new ArrayList<>();

        @Override
        public String getSectionName(int position) {
            return names.get(position).substring(0, 1);
        }

        @Override
        public int getItemCount() {
            return names.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    private static void touch(View view, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
    }

    @Test
    public void touchScrollsToTheSectionOfTheLetter() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        LinearLayoutManager layoutManager = new MyLinearLayoutManager(list);
        list.setLayoutManager(layoutManager);
        IndexLayoutManager index = new IndexLayoutManager(context);
        index.attach(list);
        index.layout(0, 0, 20, 300);

        // The adapter comes after attach, as some screens set it later; "bob" and "Bea" share B.
        Names names = new Names();
        names.names.addAll(Arrays.asList("Ann", "Alex", "bob", "Bea", "Carl", "Cid", "Dan"));
        list.setAdapter(names);
        touch(index, 10);
        assertEquals(0, index.positionAt(10));

        // four letters over 300 pixels: A 0-74, B 75-149, C 150-224, D 225-299
        touch(index, 160);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);
        assertEquals(4, layoutManager.findFirstVisibleItemPosition());
        assertEquals(2, index.positionAt(80));
        assertEquals(6, index.positionAt(299));

        // a new contact moves the sections that follow it
        names.names.add(0, "Abe");
        names.notifyItemInserted(0);
        assertEquals(5, index.positionAt(160));
    }
}
