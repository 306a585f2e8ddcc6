/*
 * A call record held as a string-keyed map: the typed getters read from it, turning a missing
 * value into null for text and 0 for times, and the setters put values into it. A new record
 * stores its type and start time, and one built from a server map copies that map.
 */
package smile.cti.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One call (or call-related event) with a contact: direction, times, subject and comment.
 */
public class Activity implements Serializable
{
	static final long serialVersionUID = 1L;

	private final Map<String, Object> map;

	public Activity(String type)
	{
		map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("timestart", System.currentTimeMillis());
	}

	public Activity(Map map)
	{
		// A shallow copy, so later changes to the caller's map don't show here.
		this.map = new HashMap<String, Object>(map);
	}

	private String text(String key)
	{
		Object value = map.get(key);
		// Non-string values such as numeric ids come back as their toString.
		return value == null ? null : value.toString();
	}

	private long time(String key)
	{
		Object value = map.get(key);
		// A time stored as any Number, such as an Integer parsed from JSON, becomes a long; a
		// missing key or a non-number gives 0.
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public String getId() { return text("id"); }
	public String getType() { return text("type"); }
	public String getSessionId() { return text("sessionid"); }
	public String getSubject() { return text("subject"); }
	public String getComment() { return text("comment"); }
	public String getChannel() { return text("channel"); }
	public String getOwnerName() { return text("ownername"); }
	public long getTimestart() { return time("timestart"); }
	public long getTimestop() { return time("timestop"); }

	public void setSessionId(String id) { map.put("sessionid", id); }
	public void setUserId(String id) { map.put("userid", id); }
	public void setExtInfo(String info) { map.put("extinfo", info); }
	public void setSubject(String subject) { map.put("subject", subject); }
	public void setComment(String comment) { map.put("comment", comment); }
}
