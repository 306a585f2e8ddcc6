/*
 * Wraps one map of named fields and reads each property through small typed helpers (text, number,
 * flag, group), so a missing or wrongly typed value yields null, a default or an empty group
 * instead of an error. Setters write back into the same map, and group stores an empty nested map
 * on its first read, so even reading custom or profile details can add keys. update swaps in a
 * whole new map and reports whether presence changed. Activities live apart from the map, under
 * their own lock, and are handed out as copies; equality, hashing and ordering come from the id
 * and from toString.
 */
package smile.cti.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A contact as the server describes it to this user: a user of the service, or an entry of the
 * user's own address book (status and state -1). Contacts are equal when their ids are.
 */
public class ContactInfo implements Serializable, Comparable<ContactInfo>, SmileContact
{
	static final long serialVersionUID = 1L;

	/**
	 * The fields the server sent (see ClientConnector); setters change them before a save.
	 */
	private Map<String, Object> map = new HashMap<String, Object>();
	/**
	 * Guarded by its own monitor in every method that touches it; it is not part of the map, so
	 * update leaves it as it was.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	/**
	 * Starts with an empty map, so every getter gives null, -1, false or an empty list until
	 * fields are set.
	 */
	public ContactInfo()
	{
	}

	/**
	 * Keeps the caller's map itself, not a copy, so later changes made through either reference
	 * are seen by both.
	 */
	ContactInfo(Map<String, Object> map)
	{
		this.map = map;
	}

	/**
	 * The live map, not a copy.
	 */
	Map<String, Object> getMap()
	{
		return map;
	}

	/**
	 * Takes the fields of a newer copy; true when presence changed.
	 */
	boolean update(Map<String, Object> fields)
	{
		// Read before the swap so old and new presence can be compared; e.g. 1 (online) then 2
		// (away) gives true, while maps with no numeric state on either side read -1 twice and
		// give false.
		int state = getState();
		map = fields;
		return state != getState();
	}

	/**
	 * A detail of a contact: a labelled phone number, e-mail address or profile field.
	 */
	public static class Detail implements Serializable
	{
		static final long serialVersionUID = 1L;

		private final String label;
		private final Object value;
		private final boolean primary, editable;

		Detail(String label, Object value, boolean primary, boolean editable)
		{
			this.label = label;
			this.value = value;
			this.primary = primary;
			this.editable = editable;
		}

		public String getLabel() { return label; }
		public Object getValue() { return value; }
		public boolean isPrimary() { return primary; }
		public boolean isEditable() { return editable; }
		public boolean isChecked() { return primary; }
		public String toString() { return String.valueOf(value); }
	}

	/**
	 * Any stored value becomes its toString, so a number under "id" reads as its decimal text;
	 * null only when the key is absent or maps to null.
	 */
	private String text(String key)
	{
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Only Number values count: a string such as "3" gives none, and a fractional number is
	 * truncated by intValue.
	 */
	private int number(String key, int none)
	{
		Object value = map.get(key);
		return value instanceof Number ? ((Number) value).intValue() : none;
	}

	/**
	 * True only for a stored Boolean TRUE; the string "true" or an absent key is false.
	 */
	private boolean flag(String key)
	{
		return Boolean.TRUE.equals(map.get(key));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> group(String key)
	{
		Object value = map.get(key);
		// A missing or non-map value is replaced by a new empty map stored under the key, so puts
		// on the returned map land in the contact's own fields.
		if (!(value instanceof Map))
		{
			value = new HashMap<String, Object>();
			map.put(key, value);
		}
		return (Map<String, Object>) value;
	}

	/**
	 * One non-primary Detail per entry, the key as label, in the group map's own iteration order.
	 */
	private static List<Detail> details(Map<String, Object> group, boolean editable)
	{
		List<Detail> list = new ArrayList<Detail>();
		for (Map.Entry<String, Object> e : group.entrySet()) list.add(new Detail(e.getKey(), e.getValue(), false, editable));
		return list;
	}

	public String getUserID() { return text("id"); }
	public void setUserId(String id) { map.put("id", id); }
	public String getName() { return text("name"); }
	public void setName(String name) { map.put("name", name); }
	public String getUsername() { return text("username"); }
	/**
	 * The extension wins over the phone field; with neither, null.
	 */
	public String getNumber() { return text("ext") != null ? text("ext") : text("phone"); }
	public String getDescription() { return text("mood"); }
	public String getFullName() { return text("fullname") != null ? text("fullname") : getName(); }
	public String getGlobalId() { return text("globalid"); }
	public String getLocalId() { return text("localid"); }
	public Object getProperty(String key) { return map.get(key); }

	/**
	 * Presence: -1 none (address-book entry), 0 offline, 1 online, 2 away, 3 busy, 4 on a desk
	 * phone, 5 transferring, 6 calling out, 7 called, 8 talking.
	 */
	public int getState() { return number("state", -1); }

	/**
	 * Relationship: -1 address-book entry, 0 new, 1 asks this user, 2 asked by this user,
	 * 3 blocked, 4 colleague, 5 contact.
	 */
	public int getStatus() { return number("status", -1); }

	public boolean isAdmin() { return flag("admin"); }
	/**
	 * Address-book entries carry no numeric status, which reads as -1.
	 */
	public boolean isUser() { return getStatus() != -1; }
	public boolean isPhone() { return "phone".equals(map.get("kind")); }
	public boolean isSlot() { return "slot".equals(map.get("kind")); }
	public boolean isFavorite() { return flag("favorite"); }
	public void setFavorite(boolean favorite) { map.put("favorite", favorite); }
	/**
	 * Only a positive number counts; 0, absent or non-numeric means no avatar.
	 */
	public boolean hasAvatar() { return number("avatar", 0) > 0; }
	public boolean hasSMSNumber() { return text("phone") != null && text("phone").length() > 0; }
	/**
	 * Blocked (status 3) never takes calls; otherwise a user always can, and an address-book entry
	 * only when getNumber finds an ext or phone value.
	 */
	public boolean canReceiveCalls() { return getStatus() != 3 && (isUser() || getNumber() != null); }
	/**
	 * Only status 4 (colleague) and above.
	 */
	public boolean canReceiveMessages() { return isUser() && getStatus() >= 4; }
	public boolean canReceiveVideoCalls() { return isUser() && getStatus() >= 4; }

	public List<Detail> getPhoneDetails()
	{
		List<Detail> list = new ArrayList<Detail>();
		// Order is ext, then phone, then (for address-book entries) the profile details; primary
		// goes only to the first one added, because list.isEmpty() is checked at each add. E.g. an
		// address-book entry with a phone and no ext gets a primary, editable "mobile" detail
		// followed by its details as non-primary ones.
		if (text("ext") != null) list.add(new Detail("SIP", text("ext"), true, false));
		// The mobile number is editable only for address-book entries.
		if (hasSMSNumber()) list.add(new Detail("mobile", text("phone"), list.isEmpty(), !isUser()));
		// an address-book entry keeps its numbers in its details (ContactBookPhones puts them there)
		if (!isUser()) for (Detail d : getUserDetails()) list.add(new Detail(d.getLabel(), d.getValue(), list.isEmpty(), true));
		return list;
	}

	public List<Detail> getEmailDetails()
	{
		List<Detail> list = new ArrayList<Detail>();
		if (getPrimaryEmail() != null) list.add(new Detail("email", getPrimaryEmail(), true, !isUser()));
		return list;
	}

	/**
	 * Both go through group, so calling them on a contact without that group stores an empty map
	 * under "custom" or "details".
	 */
	public List<Detail> getCustomDetails() { return details(group("custom"), true); }
	public List<Detail> getUserDetails() { return details(group("details"), false); }

	/**
	 * The user's profile fields; the labels are the server's whatever the language.
	 */
	public List<Detail> getUserInfoDetails(String language)
	{
		List<Detail> list = getUserDetails();
		// Null rather than an empty list when there are no profile fields.
		return list.isEmpty() ? null : list;
	}

	public Detail getCustomDetail(String key)
	{
		// A lookup alone can create the empty "custom" group; a missing key gives null.
		Object value = group("custom").get(key);
		return value == null ? null : new Detail(key, value, false, true);
	}

	public Detail getUserDetail(String key)
	{
		Object value = group("details").get(key);
		return value == null ? null : new Detail(key, value, false, false);
	}

	public Detail getDescriptionDetail()
	{
		return getDescription() == null ? null : new Detail("mood", getDescription(), false, false);
	}

	/**
	 * Writes into the nested maps that getCustomDetails and getUserDetails read; the remove
	 * methods match by label only, whatever the value.
	 */
	public void setCustomDetail(String key, String value) { group("custom").put(key, value); }
	public void setUserDetail(String key, String value) { group("details").put(key, value); }
	public void addUserDetail(String key, String value) { group("details").put(key, value); }
	public void removeCustomDetail(Detail detail) { group("custom").remove(detail.getLabel()); }
	public void removeUserDetail(Detail detail) { group("details").remove(detail.getLabel()); }

	/**
	 * Keeps getPhoneDetails' order, so the first number is the one marked primary.
	 */
	public List<String> getPhoneNumbers()
	{
		List<String> list = new ArrayList<String>();
		for (Detail detail : getPhoneDetails()) list.add(detail.toString());
		return list;
	}

	public String getPrimaryPhoneNumber()
	{
		List<String> list = getPhoneNumbers();
		return list.isEmpty() ? null : list.get(0);
	}

	public String getPrimaryEmail() { return text("email"); }

	@SuppressWarnings("unchecked")
	public List<String> getTags()
	{
		Object value = map.get("tags");
		// Returns the stored list itself, so changes to it change the contact; without a list a
		// fresh empty one is returned but not stored.
		return value instanceof List ? (List<String>) value : new ArrayList<String>();
	}

	public void setTags(List<String> tags) { map.put("tags", tags); }

	public List<Activity> getActivities()
	{
		// A copy taken under the lock, so callers can iterate while other threads add activities.
		synchronized (activities) { return new ArrayList<Activity>(activities); }
	}

	/**
	 * Keeps one activity per id, the newest copy.
	 */
	public void addActivity(Activity activity)
	{
		synchronized (activities)
		{
			for (int i = 0; i < activities.size(); i++)
			{
				// Linear scan by id; an activity with a null id never matches and is always
				// appended, so such entries can repeat.
				if (activity.getId() != null && activity.getId().equals(activities.get(i).getId()))
				{
					activities.set(i, activity);
					return;
				}
			}
			activities.add(activity);
		}
	}

	void setActivities(List<Activity> list)
	{
		synchronized (activities)
		{
			// Clear and refill under one lock, so a reader never sees a half-replaced list.
			activities.clear();
			activities.addAll(list);
		}
	}

	/**
	 * The name, else the user name, number or id; never null.
	 */
	public String toString()
	{
		// Tried in this order, empty strings skipped; e.g. name "" and username "ann" gives "ann".
		String[] keys = { "name", "username", "ext", "phone", "id" };
		for (String key : keys)
		{
			String value = text(key);
			if (value != null && value.length() > 0) return value;
		}
		return "";
	}

	public int compareTo(ContactInfo other)
	{
		// Orders by displayed text ignoring case (e.g. "bob" before "Carol"), while equality goes
		// by id.
		return toString().compareToIgnoreCase(other.toString());
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof ContactInfo)) return false;
		String id = getUserID();
		// Without an id a contact equals only itself; with one, any contact of the same id
		// whatever its other fields.
		return id == null ? this == obj : id.equals(((ContactInfo) obj).getUserID());
	}

	public int hashCode()
	{
		String id = getUserID();
		// Follows equals: the id's hash, or identity when there is no id.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
