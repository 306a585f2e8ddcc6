/*
 * Models one instant message: its id, sender, content, type code, status code, times, recipients
 * and the message it replies to. getMap turns the sendable fields into a map, update merges a
 * newer copy of the same message, and setLifetime sets an expiry time that a TimerTask stored with
 * the message can act on. Equality and hashing use only the id, while compareTo orders by the
 * message time. getActivity and getCallPartyNumber read call details out of JSON content.
 */
package smile.cti.client;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.smile.JSONObject;

/**
* This class represents a short (instant) message.
*/

public class MessageInfo implements Serializable, Comparable, Cloneable
{
	static final long serialVersionUID = 934587102512512453L;

	public static final int MESSAGE_TYPE_TEXT = 1;
	public static final int MESSAGE_TYPE_FILE = 2;
	public static final int MESSAGE_TYPE_CONF_ADD = 3;
	public static final int MESSAGE_TYPE_CONF_REMOVE = 4;
	public static final int MESSAGE_TYPE_EMAIL = 5;
	public static final int MESSAGE_TYPE_PHOTO = 6;
	public static final int MESSAGE_TYPE_FILE_LINK = 7;
	public static final int MESSAGE_TYPE_CALL = 8;
	public static final int MESSAGE_TYPE_PUSH = 9;
	public static final int MESSAGE_TYPE_CONTACT = 10;
	public static final int MESSAGE_TYPE_LOCATION = 11;
	public static final int MESSAGE_TYPE_CONF_CHANGE = 12;
	public static final int MESSAGE_TYPE_AUDIO = 13;
	public static final int MESSAGE_TYPE_TYPING = 14;
	public static final int MESSAGE_TYPE_COMMENT = 15;
	public static final int MESSAGE_TYPE_TTS = 16;
	public static final int MESSAGE_TYPE_MENU = 17;
	public static final int MESSAGE_TYPE_COMMAND = 18;
	public static final int MESSAGE_TYPE_AD = 19;
	public static final int MESSAGE_TYPE_SMS = 20;
	public static final int MESSAGE_TYPE_CALLBACK = 21;
	public static final int MESSAGE_TYPE_REMINDER = 22;

	/**
	 * Status codes; the negative values mark drafts, unsent messages and errors.
	 */
	public static final int MESSAGE_OUTGOING = 0;
	public static final int MESSAGE_INCOMING_NEW = 1;
	public static final int MESSAGE_INCOMING = 2;
	public static final int MESSAGE_OUTGOING_NEW = 3;
	public static final int MESSAGE_OUTGOING_READ = 4;
	public static final int MESSAGE_CALL_INCOMING = 5;
	public static final int MESSAGE_CALL_OUTGOING = 6;
	public static final int MESSAGE_CALL_MISSED_NEW = 12;
	public static final int MESSAGE_DELETED = 8;
	public static final int MESSAGE_CONF_EVENT = 10;
	public static final int MESSAGE_DRAFT = -2;
	public static final int MESSAGE_NOT_SENT = -1;
	public static final int MESSAGE_ERROR = -3;

	/**
	 * Used by canBeDeleted as the age limit, in milliseconds since localtime, for read outgoing
	 * messages.
	 */
	public static final int DELETE_TIMEOUT = 60*60*1000; // 1час

	/**
	 * Bit flags combined with bitwise OR, e.g. MARK|LIKE is 5; each is a distinct power of two.
	 */
	public static final int MESSAGE_ATTRIBUTE_MARK = 1;
	public static final int MESSAGE_ATTRIBUTE_QUOTE = 2;
	public static final int MESSAGE_ATTRIBUTE_LIKE = 4;
	public static final int MESSAGE_ATTRIBUTE_LINK = 8;
	public static final int MESSAGE_ATTRIBUTE_READONLY = 16;
	public static final int MESSAGE_ATTRIBUTE_TASK = 32;	
	public static final int MESSAGE_ATTRIBUTE_SPAM = 64;
	public static final int MESSAGE_ATTRIBUTE_ARC = 128;
	public static final int MESSAGE_ATTRIBUTE_UPDATED = 512;
	public static final int MESSAGE_ATTRIBUTE_HIDDEN = 256;
	public static final int MESSAGE_ATTRIBUTE_TRUNK_RELATED = 1048576;


	private List recipients;
  	private Collection mentions;
	private String senderid, content, id, sessionid, subjectid, extid;
	private MessageInfo replied;
	private int status, type;
	/**
	 * expired starts at Long.MAX_VALUE, meaning no expiry until setLifetime gets a positive value.
	 */
	private long lifetime, time, delivered, localtime, expired = Long.MAX_VALUE;
	private int code;
	/**
	 * Transient, so it is not serialized with the message.
	 */
	private transient TimerTask expiredTask;

	protected MessageInfo()
	{
		localtime = System.currentTimeMillis();
	}
  
	/**
	 * Unlike the no-argument constructor, this one leaves localtime at 0 until setTime is called.
	 */
	protected MessageInfo(String id, String senderid, String content, int type, int status, long time)
	{
		this.id = id;
		this.senderid = senderid;
		this.content = content;
		this.type = type;
		this.status = status;
		this.time = time;
	}

	protected Map getMap()
	{
		Map map = new HashMap();
		map.put("id", id);
		map.put("type", type);
		map.put("content", content);
		map.put("lifetime", lifetime);
		map.put("code", code);
		// mode is always 1; the optional keys appear only when set, and the replied message is
		// sent by id only.
		map.put("mode", 1);
		
		if (recipients != null) map.put("dest", recipients);
		if (mentions != null) map.put("mentions", mentions);
		if (sessionid != null) map.put("sessionid", sessionid);
		if (replied != null) map.put("replied", replied.getId());

		return map;
	}

	public boolean equals(Object obj)
	{
		// A message without an id equals nothing, not even itself, and hashes to 0.
		if (!(obj instanceof MessageInfo)) return false;
		else if (id == null) return false;
		else if (! id.equals(((MessageInfo) obj).id)) return false;
		else return true;
	}

	public int hashCode()
	{
		return id == null ? 0 : id.hashCode();
	}

	public int getCode() { return code; }
    public String getContent() { return content; }
	public long getDeliveryTime() { return delivered; }
	public long getExpired() { return expired; }
    public String getId() { return id; }
	public long getLifetime() { return lifetime; }
	public String getSenderId() { return senderid; }
	public int getStatus() { return status; }
	public long getTime() { return time; }
	public int getType() { return type; }

	public void setCode(int code)
	{
		this.code = code;
	}

	public void setContent(String content, int type)
	{
		this.content = content;
		this.type = type;
	}

	public List getRecepients() { return recipients; }
	protected void setRecepients(List recepients)
	{
		this.recipients = recepients;
	}

    public Collection getMentions() { return mentions; }
	protected void setMentions(Collection mentions)
	{
		this.mentions = mentions;
	}

	public void setDeliveryTime(long delivered)
	{
		this.delivered = delivered;
	}

	protected void setExpired(long expired)
	{
		this.expired = expired;
	}

	protected void setId(String id)
	{
		this.id = id;
	}

	protected void setType(int type)
	{
		this.type = type;
	}

	protected void setLifetime(long lifetime)
	{
		this.lifetime = lifetime;
		// Lifetime is in seconds: 30 sets expired to now plus 30000 ms. Zero or less leaves
		// expired as it was.
		if (lifetime > 0) expired = System.currentTimeMillis()+this.lifetime*1000;
	}

	protected void setSenderId(String senderid)
	{
		this.senderid = senderid;
	}

	protected void setStatus(int status)
	{
		this.status = status;
	}

	protected void setTime(long time)
	{
		this.time = time;
		this.localtime = System.currentTimeMillis();
	}

	public long getLocalTime()
	{
		return localtime;
	}

	protected void setSessionId(String sessionid)
	{
		this.sessionid = sessionid;
	}

	public String getSessionId()
	{
		return sessionid;
	}

	protected void setExpiredTask(TimerTask expiredTask)
	{
		this.expiredTask = expiredTask;
	}

	protected TimerTask getExpiredTask()
	{
		return expiredTask;
	}

	protected boolean update(MessageInfo mi)
	{
		// Null content always counts as a change; recipients are copied over but not compared.
		// Returns false with no copying when nothing differs.
		boolean res = status != mi.status || delivered != mi.delivered || code != mi.code || type != mi.type || content == null || !content.equals(mi.content);
		if (!res) return false;
		else
		{
			status = mi.status;
			content = mi.content;
			delivered = mi.delivered;
			code = mi.code;
			type = mi.type;
			recipients = mi.recipients;
		}

		return true;
	}

	protected long getAcceptedTime()
	{
		// The later of the message time and the delivery time.
		return Math.max(time, delivered);
	}

	public String toString()
	{
		return ServiceManager.DATETIME_FORMAT.format(time)+" ("+status+"): "+id;
	}

	public int compareTo(Object obj)
	{
		// Orders by message time, oldest first; a non-MessageInfo argument fails the cast with
		// ClassCastException.
		long other = ((MessageInfo) obj).time;
		return time > other ? 1 : (time < other ? -1 : 0);
	}

	public boolean canBeDeleted()
	{
		// && binds tighter than ||, so the one-hour limit applies only to read outgoing messages:
		// an unsent message of any age can be deleted, a read one received two hours ago cannot.
		return status == MESSAGE_NOT_SENT || status == MESSAGE_OUTGOING || status == MESSAGE_OUTGOING_NEW || status == MESSAGE_OUTGOING_READ && System.currentTimeMillis()-localtime < DELETE_TIMEOUT;
	}
  
	public Activity getActivity()
	{
		Map map = new HashMap();
		if (type == MESSAGE_TYPE_FILE)
		{
			map.put("type", status == MESSAGE_INCOMING_NEW || status == MESSAGE_INCOMING ? "received" : "sent");
		}
       	else if (type == MESSAGE_TYPE_CALL)
        {
			// If the content is not valid JSON the map stays empty and only type and timestart are
			// filled in.
			try { map = new JSONObject(content).getMap(); } catch (Exception ex) {}
			map.put("type", status == MESSAGE_CALL_OUTGOING ? "outbound" : "inbound");
        }
		else if (type == MESSAGE_TYPE_CALLBACK)
		{
			try { map = new JSONObject(content).getMap(); } catch (Exception ex) {}
			map.put("type", "callback");
		}
        else { try { map = new JSONObject(content).getMap(); } catch (Exception ex) {} map.put("type", "comment"); }
		// A timestart from the content wins over the message time.
		if (!map.containsKey("timestart")) map.put("timestart", time);
		return new Activity(map);
	}

	protected void setSubjectId(String subjectid)
	{
		this.subjectid = subjectid;
	}

	public String getSubjectId()
	{
		return subjectid;
	}

	protected void setChannel(String extid)
	{
		this.extid = extid;
	}

	public String getChannel()
	{
		return extid;
	}

	protected void setRepliedMessage(MessageInfo message)
	{
		this.replied = message;
	}
	
	public MessageInfo getRepliedMessage()
	{
		return replied;
	}

	public String getCallPartyNumber()
	{
		if (status == MESSAGE_CALL_INCOMING)
		{
			// Finds the literal "caller":" text; adding 10 skips exactly those 10 characters.
			// Content {"caller":"1001"} gives "1001". A space after the colon means no match and
			// null.
			int pos = content.indexOf("\"caller\":\"");
			if (pos != -1)
			{
				pos += 10;
				int end = content.indexOf("\"", pos);
				return content.substring(pos, end);
			}
		}
		else if (status == MESSAGE_CALL_OUTGOING)
		{
			int pos = content.indexOf("\"called\":\"");
			if (pos != -1)
			{
				pos += 10;
				int end = content.indexOf("\"", pos);
				return content.substring(pos, end);
			}
		}
		// Null for statuses other than call incoming or outgoing, or when the key is absent.
		return null;
	}
	
	public MessageInfo clone() throws CloneNotSupportedException
	{
      	// A shallow copy: recipients, mentions, the replied message and the expiry task are shared
      	// with the original.
      	return (MessageInfo) super.clone();
	}
	
}
