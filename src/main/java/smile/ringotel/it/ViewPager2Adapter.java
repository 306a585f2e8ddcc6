/*
 * Supplies the four main tabs to a ViewPager2 and keeps the fragment last created for each
 * position, so other code can reach a tab's fragment and ask it to refresh. createFragment and
 * getCurrentItem share that array under the adapter's lock, while updateFragment reads it without
 * the lock.
 */
package smile.ringotel.it;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_calls.NumpadFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_menu.MenuFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;

public class ViewPager2Adapter extends FragmentStateAdapter {

    /**
     * Indexed by tab position, so the MainActivity tab constants must lie between 0 and 3.
     */
    private BaseFragment[] fragments = new BaseFragment[4];
    /**
     * Set only by the FragmentActivity constructor; the other constructors leave it null.
     */
    private FragmentActivity fragmentActivity;

    public ViewPager2Adapter(Fragment fragment) {
        super(fragment);
    }

    public ViewPager2Adapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.fragmentActivity = fragmentActivity;
    }

    public ViewPager2Adapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @Override
    public synchronized Fragment createFragment(int position) {
        BaseFragment fragment = null;
        switch (position) {
            case MainActivity.MENU_TAB:
                fragment = MenuFragment.newInstance();
                break;
            case MainActivity.CONTACTS_TAB:
                fragment = ContactsFragment.newInstance();
                break;
            case MainActivity.SESSIONS_TAB:
                fragment = SessionsFragment.newInstance();
                break;
            case MainActivity.NUMPAD_TAB:
                fragment = NumpadFragment.newInstance(false);
                break;
        }
        fragments[position] = fragment;
        return fragment;
    }

    /**
     * If nothing is cached, this creates a fragment outside the pager, and that fragment is not
     * attached to it. Synchronized with createFragment: a caller on another thread (ActionsThread)
     * must not put its own fragment over the one that the pager creates at the same time.
     */
    public synchronized BaseFragment getCurrentItem(int position) {
        if (fragments[position] == null)
            return (BaseFragment) createFragment(position);

        return fragments[position];
    }

    public void updateFragment(int position) {
        // Positions past the end, and tabs not yet created, are ignored.
        if(position < fragments.length && fragments[position] != null) {
            fragments[position].updateFragment();
        }
    }

    @Override
    public int getItemCount() {
        // Must match the size of the fragments array.
        return 4;
    }
}
