package smile.cti.phone;

import java.util.Vector;

/**
 * What a view of a call line offers: actions and the menus of a line.
 */
public interface LinePane
{
	void fireAction(String action);

	void showActionMenu(int x, int y, Vector menuItems);

	void showAnswerActionMenu(int x, int y, Vector menuItems);
}
