package smile.android.api.util.scrollrecyclerlistview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Hides the screen's bars while the list scrolls down and shows them again when it scrolls up:
 * once the scrolling in one direction passes HIDE_THRESHOLD pixels, onHide or onShow is called
 * once. onStateIdle is called each time the list comes to rest.
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {

    static final int HIDE_THRESHOLD = 20;

    /** pixels scrolled since the bars last changed, towards changing them again */
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (controlsVisible && scrolledDistance > HIDE_THRESHOLD) {
            onHide();
            controlsVisible = false;
            scrolledDistance = 0;
        } else if (!controlsVisible && scrolledDistance < -HIDE_THRESHOLD) {
            onShow();
            controlsVisible = true;
            scrolledDistance = 0;
        }
        // Only scrolling towards a change counts; scrolling back the other way starts over.
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
            scrolledDistance += dy;
        } else {
            scrolledDistance = 0;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            onStateIdle();
        }
    }

    public abstract void onHide();

    public abstract void onShow();

    public abstract void onStateIdle();
}
