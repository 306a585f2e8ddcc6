/*
 * Keeps a conversation's server fields in a map, read through typed helpers and a nested "props"
 * map, beside its list of party contacts and a time-ordered list of messages. update replaces the
 * map and parties wholesale while the messages stay; putMessage, removeMessage and clearMessages
 * change the messages under that list's lock, and readers get copies. The last-message helpers
 * walk the list from its newest end, and compareTo uses them so sessions with the most recent
 * activity sort first. Equality and hashing go by the session id.
 */
package smile.cti.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A conversation: private (one other user), group, public channel, SMS or call history with a
 * number, with the messages that this client holds of it.
 */
public class SessionInfo implements Serializable, Comparable<SessionInfo>
{
	static final long serialVersionUID = 1L;

	/**
	 * Shared with whoever passed it in; setters and props() write into it directly.
	 */
	private Map<String, Object> map = new HashMap<String, Object>();
	/**
	 * Not copied: getParties returns this same list.
	 */
	private List<ContactInfo> parties = new ArrayList<ContactInfo>();
	/**
	 * Oldest first; guarded by itself.
	 */
	private final List<MessageInfo> messages = new ArrayList<MessageInfo>();
	/**
	 * Not serialized; created on the first add.
	 */
	private transient List<FileTransferListener> fileListeners;

	SessionInfo(Map<String, Object> map, List<ContactInfo> parties)
	{
		this.map = map;
		this.parties = parties;
	}

	/**
	 * The messages list is untouched, so held messages survive a refresh of the session's fields.
	 */
	void update(Map<String, Object> fields, List<ContactInfo> parties)
	{
		this.map = fields;
		this.parties = parties;
	}

	Map<String, Object> getMap()
	{
		return map;
	}

	private String text(String key)
	{
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Unlike ContactInfo, a missing or non-numeric value reads 0, not -1.
	 */
	private int number(String key)
	{
		Object value = map.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> props()
	{
		Object value = map.get("props");
		// A missing or non-map value is replaced by a new empty map stored under "props", so
		// setProperty persists into the session's fields.
		if (!(value instanceof Map))
		{
			value = new HashMap<String, Object>();
			map.put("props", value);
		}
		return (Map<String, Object>) value;
	}

	private String kind() { return text("kind"); }

	public String getSessionId() { return text("id"); }
	public String getName() { return text("name"); }
	public void setName(String name) { map.put("name", name); }
	public String getDescription() { return text("description"); }
	public long getCreated() { Object v = map.get("created"); return v instanceof Number ? ((Number) v).longValue() : 0; }
	/**
	 * The raw kind string, or null when the map has none.
	 */
	public Object getDialogType() { return kind(); }

	public List<ContactInfo> getParties() { return parties; }
	public void setParties(List<ContactInfo> parties) { this.parties = parties; }

	public ContactInfo getParty(String userId)
	{
		// userId must be non-null; a party without an id never matches, and the first match wins.
		for (ContactInfo contact : parties) if (userId.equals(contact.getUserID())) return contact;
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<String> getAdmins()
	{
		Object value = map.get("admins");
		// Stores an empty list when none is held, and returns the stored list, so adding to it
		// changes the session.
		if (!(value instanceof List))
		{
			value = new ArrayList<String>();
			map.put("admins", value);
		}
		return (List<String>) value;
	}

	public void setAdmins(List<String> admins) { map.put("admins", admins); }

	/**
	 * This user's place: 0 private, 2 member (or admin), 3 owner of a group or channel; -6 SMS,
	 * -3 call history with a number.
	 */
	public int getStatus() { return number("status"); }

	/**
	 * 2 when a call to the session is a conference of its members, else 0.
	 */
	public int getConferenceState() { return isGroup() ? 2 : 0; }

	/**
	 * The other party's presence in a private session, else -1.
	 */
	public int getPartyState() { return "private".equals(kind()) && parties.size() == 1 ? parties.get(0).getState() : -1; }

	/**
	 * A public session also counts as a group, and so gets conference state 2.
	 */
	public boolean isGroup() { return "group".equals(kind()) || isPublic(); }
	public boolean isPublic() { return "public".equals(kind()); }
	public boolean isChannel() { return "channel".equals(kind()); }
	public boolean isExternal() { return "sms".equals(kind()) || "calls".equals(kind()); }
	/**
	 * Notifications stay on unless props holds Boolean TRUE under "nodisturb".
	 */
	public boolean isNotificationEnabled() { return !Boolean.TRUE.equals(props().get("nodisturb")); }
	public boolean hasAvatar() { return number("avatar") > 0; }
	public boolean canChat() { return !"calls".equals(kind()); }
	/**
	 * Needs at least one party, and never for a public session.
	 */
	public boolean canMakeCall() { return !isPublic() && !parties.isEmpty(); }
	public boolean canMakeVideoCall() { return "private".equals(kind()); }

	public Object getProperty(String key) { return props().get(key); }
	public void setProperty(String key, Object value) { props().put(key, value); }

	public int getNewMessagesCount() { return number("unread"); }
	public int getMissedCallsCount() { return number("missed"); }

	public List<MessageInfo> getMessages()
	{
		synchronized (messages) { return new ArrayList<MessageInfo>(messages); }
	}

	public MessageInfo getMessage(String messageId)
	{
		synchronized (messages)
		{
			// messageId must be non-null; the first message with that id wins.
			for (MessageInfo message : messages) if (messageId.equals(message.getId())) return message;
		}
		return null;
	}

	/**
	 * Adds the message in time order, or merges it into the copy held; returns the one held.
	 */
	MessageInfo putMessage(MessageInfo message)
	{
		synchronized (messages)
		{
			// Matches through MessageInfo's equals.
			int i = messages.indexOf(message);
			if (i >= 0)
			{
				// The held instance stays in the list and takes in the new one through its update,
				// so references already handed out remain the ones listed.
				messages.get(i).update(message);
				return messages.get(i);
			}
			messages.add(message);
			// The whole list is re-sorted by MessageInfo's order after each new message, keeping
			// the oldest-first rule.
			Collections.sort(messages);
			return message;
		}
	}

	boolean removeMessage(MessageInfo message)
	{
		synchronized (messages) { return messages.remove(message); }
	}

	void clearMessages()
	{
		synchronized (messages) { messages.clear(); }
	}

	private MessageInfo last(boolean calls, boolean chats)
	{
		synchronized (messages)
		{
			for (int i = messages.size()-1; i >= 0; i--)
			{
				MessageInfo message = messages.get(i);
				// The message's type picks which flag applies: a call is returned when calls is
				// true, any other message when chats is true; e.g. last(false, true) skips
				// trailing calls back to the newest chat message, and null comes back when none
				// qualifies.
				if (message.getType() == MessageInfo.MESSAGE_TYPE_CALL ? calls : chats) return message;
			}
		}
		return null;
	}

	public MessageInfo getLastMessage() { return last(true, true); }
	public MessageInfo getLastCall() { return last(true, false); }
	public MessageInfo getLastChatMessage() { return last(false, true); }

	public synchronized void addFileTransferListener(FileTransferListener l)
	{
		if (fileListeners == null) fileListeners = new ArrayList<FileTransferListener>();
		if (!fileListeners.contains(l)) fileListeners.add(l);
	}

	public synchronized void removeFileTransferListener(FileTransferListener l)
	{
		if (fileListeners != null) fileListeners.remove(l);
	}

	synchronized List<FileTransferListener> getFileTransferListeners()
	{
		return fileListeners == null ? new ArrayList<FileTransferListener>() : new ArrayList<FileTransferListener>(fileListeners);
	}

	/**
	 * The name, else the parties' names joined by ", ".
	 */
	public String toString()
	{
		String name = getName();
		if (name != null && name.length() > 0) return name;
		StringBuilder sb = new StringBuilder();
		// Each party as its own toString; with no name and no parties the result is "".
		for (ContactInfo contact : parties) sb.append(sb.length() > 0 ? ", " : "").append(contact);
		return sb.toString();
	}

	/**
	 * Newest last message first, then newest session.
	 */
	public int compareTo(SessionInfo other)
	{
		MessageInfo a = getLastMessage(), b = other.getLastMessage();
		// A session without messages uses its creation time; e.g. a last message at 500 against
		// another session created at 900 puts the second first, since tb and ta are swapped for
		// newest first.
		long ta = a == null ? getCreated() : a.getTime(), tb = b == null ? other.getCreated() : b.getTime();
		return Long.compare(tb, ta);
	}

	public boolean equals(Object obj)
	{
		// String.valueOf turns a null id into "null", so two sessions without ids are equal to
		// each other.
		return obj instanceof SessionInfo && String.valueOf(getSessionId()).equals(((SessionInfo) obj).getSessionId());
	}

	public int hashCode()
	{
		// Hashes the same text equals compares, so a null id hashes as "null".
		return String.valueOf(getSessionId()).hashCode();
	}
}
