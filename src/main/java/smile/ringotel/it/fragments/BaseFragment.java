package smile.ringotel.it.fragments;

import androidx.fragment.app.Fragment;

import smile.ringotel.it.MainActivity;

/**
 * A page of the main screen's pager.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Shows the page's data again.
     */
    public abstract void updateFragment();

    /**
     * The main screen that holds the page, or null while it is not attached.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
