package smile.cti.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.smile.JSONObject;

/**
 * An e-mail of one of the user's e-mail channels. Its content is JSON: from, to, cc, subject,
 * text, html and the names of its attachments.
 */
public class EmailInfo extends FileInfo
{
	static final long serialVersionUID = 1L;

	protected EmailInfo()
	{
	}

	private Map fields()
	{
		try { return new JSONObject(getContent()).getMap(); }
		catch (Exception ex) { return new java.util.HashMap(); }
	}

	private String field(String key)
	{
		Object value = fields().get(key);
		return value == null ? null : value.toString();
	}

	public String getSubject() { return field("subject"); }
	public String getText() { return field("text"); }
	public String getHtml() { return field("html"); }
	public String getFrom() { return field("from"); }
	public String getTo() { return field("to"); }
	public String getCc() { return field("cc"); }

	public List<File> getAttachments()
	{
		List<File> files = new ArrayList<File>();
		Object names = fields().get("attachments");
		File dir = getFilePath() == null ? null : new File(getFilePath()).getParentFile();
		if (names instanceof List) for (Object name : (List) names) files.add(new File(dir, name.toString()));
		return files;
	}
}
