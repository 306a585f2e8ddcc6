package smile.cti.client;

import java.util.List;
import java.util.Map;

import org.json.smile.JSONObject;

/**
 * A bot's menu. Its content is JSON: title, menu (buttons with label, text and image), columns,
 * rows, rowheight and fontsize.
 */
public class MenuInfo extends MessageInfo
{
	static final long serialVersionUID = 1L;

	protected MenuInfo()
	{
	}

	private Object field(String key)
	{
		try { return new JSONObject(getContent()).getMap().get(key); }
		catch (Exception ex) { return null; }
	}

	private int number(String key, int none)
	{
		Object value = field(key);
		return value instanceof Number ? ((Number) value).intValue() : none;
	}

	public List<Map> getMenu() { return (List<Map>) field("menu"); }
	public String getTitle() { Object title = field("title"); return title == null ? null : title.toString(); }
	public int getColumns() { return number("columns", 1); }
	public int getRows() { return number("rows", 1); }
	public int getRowHeight() { return number("rowheight", 48); }
	public int getFontSize() { return number("fontsize", 14); }
}
