/*
 * Serves the same four tabs through the older FragmentPagerAdapter. getItem builds each tab's
 * fragment on first request and returns the cached instance afterwards, so each position maps to
 * one fragment for the adapter's lifetime.
 */
package smile.ringotel.it;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import smile.ringotel.it.fragments.fragment_calls.NumpadFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_menu.MenuFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {
	
	private Fragment[] childFragments;
	
	public ViewPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
		childFragments = new Fragment[4];
	}

	@Override
	public Fragment getItem(int position) {
		// Logs the cached fragment and its hash code, or null, which shows whether a new fragment
		// is about to be made.
		Log.d(getClass().getSimpleName(), "MenuDraiwerLayout gegetItem position ="+ position +" childFragments[position]="+ childFragments[position]+" "+((childFragments[position] != null) ? childFragments[position].hashCode(): "null"));
		if (childFragments[position] == null) {
			// The menu tab uses its factory and the other tabs use plain constructors; a position
			// that matches no constant stays null.
			switch (position) {
				case MainActivity.MENU_TAB:
					childFragments[position] = MenuFragment.newInstance();
					break;
				case MainActivity.CONTACTS_TAB:
					childFragments[position] = new ContactsFragment();
					break;
				case MainActivity.SESSIONS_TAB:
					childFragments[position] = new SessionsFragment();
					break;
				case MainActivity.NUMPAD_TAB:
					childFragments[position] = new NumpadFragment();
					break;
			}
		}
		return childFragments[position];
	}

	@Override
	public int getCount() {
		// Always four, from the array created in the constructor.
		return childFragments.length;
	}
}
