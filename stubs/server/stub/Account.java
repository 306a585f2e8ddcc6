// Stand-in server for tests and local runs: sign-in, sign-up, the own profile and contacts.
package stub;

import static stub.StubServer.str;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.Model.*;
import stub.StubServer.Conn;
import stub.StubServer.Fail;

final class Account
{
	private Account() {}

	private static final Set<String> FIXED = Set.of("id", "username", "ext", "domain", "admin", "state", "status", "avatar", "password", "favorite", "custom");

	static JSONObject login(StubServer s, Conn c, JSONObject q) throws Exception
	{
		if (c.user != null) throw new Fail("Already signed in");
		String name = str(q, "user");
		User u = name == null ? null : s.users.get(name);
		if (u == null && name != null) for (User x : s.users.values()) if (name.equals(x.username)) u = x;
		if (u == null || !u.password.equals(str(q, "password"))) throw new Fail("Wrong user name or password");
		boolean first = u.conns.isEmpty();
		c.user = u;
		u.conns.add(c);
		u.device.put("terminal", str(q, "terminal")).put("device", str(q, "device"));
		if (first) s.pushContact(u);

		JSONArray sessions = new JSONArray();
		List<Msg> messages = new ArrayList<>();
		for (Sess ss : s.sessions.values())
		{
			if (!StubServer.visible(u, ss)) continue;
			sessions.put(s.session(u, ss));
			messages.addAll(Chat.visible(u, ss, 0, 50));
		}
		messages.sort((a, b) -> Long.compare(a.time, b.time));
		JSONArray msgs = new JSONArray();
		for (Msg m : messages) msgs.put(s.message(u, m));
		Set<String> tags = new TreeSet<>(u.tags);
		for (User x : s.users.values()) if (StubServer.lists(u, x)) tags.addAll(x.tags);
		JSONObject r = Settings.accountFields(u)
			.put("me", StubServer.contact(u, u)).put("time", s.now()).put("contacts", s.contacts(u)).put("sessions", sessions)
			.put("messages", msgs).put("options", u.options).put("emails", Settings.emails(u)).put("signatures", u.signatures)
			.put("tags", new JSONArray(tags)).put("subjects", new JSONArray().put(new JSONArray(s.subjects.get(0))).put(new JSONArray(s.subjects.get(1))))
			.put("record", s.record);
		return r;
	}

	static JSONObject signup(StubServer s, JSONObject q) throws Exception
	{
		JSONObject p = q.optJSONObject("params");
		String key = str(p, "phone");
		if (key == null || key.isBlank()) key = str(p, "email");
		if (key == null || key.isBlank()) return new JSONObject().put("code", 1).put("message", "A phone number or email is required");
		key = key.strip();
		String code = str(p, "code");
		if (code == null)
		{
			String made = s.randomDigits(4);
			s.codes.put("signup "+key, made);
			System.out.println("code for "+key+": "+made);
			System.out.flush();
			return new JSONObject().put("code", 0).put("message", "");
		}
		if (!code.strip().equals(s.codes.get("signup "+key))) return new JSONObject().put("code", 2).put("message", "InvalidCode");
		s.codes.remove("signup "+key);
		User u = s.users.get(key);
		boolean made = u == null;
		if (made)
		{
			u = new User();
			u.id = u.username = u.name = key;
			u.domain = "signup";
			if (key.contains("@")) u.email = key; else u.phone = key;
			s.users.put(key, u);
		}
		u.password = Long.toString(Math.abs(s.random.nextLong()), 36);
		if (made) s.pushContact(u);
		return new JSONObject().put("code", 0).put("message", "").put("user", u.id).put("password", u.password);
	}

	static JSONObject state(StubServer s, User u, JSONObject q) throws Exception
	{
		u.chosen = q.optInt("state", u.chosen);
		String text = str(q, "text");
		if (text != null) u.mood = text;
		s.pushMe(u);
		return new JSONObject();
	}

	/** setuser replaces details and tags when given; updateuser (merge) merges details and keeps other fields in them. */
	static JSONObject setuser(StubServer s, User u, JSONObject f, boolean merge) throws Exception
	{
		if (f == null) throw new Fail("Nothing to change");
		for (String k : new ArrayList<>(f.keySet()))
		{
			Object v = f.isNull(k) ? null : f.opt(k);
			String text = v == null ? null : v.toString();
			switch (k)
			{
				case "name": if (text != null) u.name = text; break;
				case "email": u.email = text; break;
				case "phone": u.phone = text; break;
				case "mood": u.mood = text == null ? "" : text; break;
				case "tags": if (v instanceof JSONArray) u.tags = StubServer.strings((JSONArray) v); break;
				case "details":
					if (!(v instanceof JSONObject)) break;
					if (!merge) u.details = new JSONObject();
					for (String d : ((JSONObject) v).keySet()) u.details.put(d, ((JSONObject) v).opt(d));
					break;
				default: if (merge && !FIXED.contains(k)) u.details.put(k, v);
			}
		}
		s.pushMe(u);
		return new JSONObject();
	}

	static JSONObject password(User u, JSONObject q) throws Exception
	{
		String fresh = str(q, "new");
		if (!u.password.equals(str(q, "old"))) throw new Fail("Wrong password");
		if (fresh == null || fresh.isEmpty()) throw new Fail("The new password is empty");
		u.password = fresh;
		return new JSONObject();
	}

	static JSONObject deleteuser(StubServer s, Conn c) throws Exception
	{
		User u = c.user;
		Calls.leave(s, u.id);
		List<User> listing = new ArrayList<>();
		for (User v : s.users.values()) if (StubServer.lists(v, u)) listing.add(v);
		s.users.remove(u.id);
		for (User v : s.users.values())
		{
			v.rel.remove(u.id);
			v.blocked.remove(u.id);
			v.notes.remove(u.id);
		}
		for (User v : listing) s.push(v, "contactremoved", "id", u.id);
		for (Sess ss : new ArrayList<>(s.sessions.values()))
		{
			if (!ss.members.contains(u.id) || ss.kind.equals("private")) continue;
			ss.members.remove(u.id);
			ss.admins.remove(u.id);
			if (ss.members.isEmpty() || ss.number != null) s.sessions.remove(ss.id);
			else
			{
				if (u.id.equals(ss.owner)) ss.owner = ss.members.get(0);
				s.pushSession(ss);
			}
		}
		for (Conn other : new ArrayList<>(u.conns)) if (other != c) other.close();
		c.closeAfterReply = true;
		return new JSONObject();
	}

	static JSONObject device(User u, String op, JSONObject q) throws Exception
	{
		JSONObject stored = StubServer.copy(q);
		stored.remove("op");
		stored.remove("req");
		if (op.equals("deletedevice")) u.device.remove("device"); else u.device.put(op, stored);
		return new JSONObject();
	}

	// ---- contacts

	/** A directory user: the viewer's favorite/custom; otherwise a personal entry added or updated. */
	static JSONObject setcontact(StubServer s, User u, JSONObject map, String kind) throws Exception
	{
		if (map == null) throw new Fail("No contact");
		String id = str(map, "id");
		User other = id == null ? null : s.users.get(id);
		if (other != null && other != u)
		{
			JSONObject note = u.notes.computeIfAbsent(other.id, k -> new JSONObject());
			if (map.has("favorite")) note.put("favorite", map.optBoolean("favorite"));
			if (map.optJSONObject("custom") != null) note.put("custom", map.optJSONObject("custom"));
			if (StubServer.lists(u, other)) s.push(u, "contact", "contact", StubServer.contact(u, other));
			return new JSONObject();
		}
		if (other == u) throw new Fail("Not allowed");
		JSONObject e = id == null ? null : u.entries.get(id);
		if (e == null && kind != null)
		{
			String phone = bookKey(map);
			for (JSONObject x : u.entries.values())
				if (kind.equals(x.optString("kind")) && !phone.isEmpty() && phone.equals(bookKey(x))) e = x;
		}
		if (e == null)
		{
			e = new JSONObject().put("id", s.newId("p")).put("avatar", 0);
			u.entries.put(e.getString("id"), e);
		}
		for (String k : map.keySet()) if (!Set.of("id", "status", "state", "avatar").contains(k)) e.put(k, map.opt(k));
		if (kind != null) e.put("kind", kind);
		s.push(u, "contact", "contact", StubServer.entry(e));
		return new JSONObject();
	}

	/** An uploaded book entry's numbers: its phone, else the values of its details (the client sends them there). */
	private static String bookKey(JSONObject map) throws Exception
	{
		String phone = StubServer.entry(map).optString("phone");
		JSONObject details = map.optJSONObject("details");
		if (!phone.isEmpty() || details == null || details.length() == 0) return phone;
		Set<String> numbers = new TreeSet<>();
		for (String k : details.keySet()) numbers.add(details.optString(k));
		return numbers.toString();
	}

	static JSONObject setcontacts(StubServer s, User u, JSONArray list, String kind) throws Exception
	{
		if (list == null) throw new Fail("No contacts");
		for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i) != null) setcontact(s, u, list.optJSONObject(i), kind);
		return new JSONObject();
	}

	static JSONObject deletecontact(StubServer s, User u, String id) throws Exception
	{
		if (id != null && u.entries.remove(id) != null)
		{
			s.avatars.remove(id);
			s.push(u, "contactremoved", "id", id);
			return new JSONObject();
		}
		User other = id == null ? null : s.users.get(id);
		if (other == null || other == u) throw new Fail("No such contact");
		u.rel.remove(other.id);
		other.rel.remove(u.id);
		s.pushRelation(u, other);
		s.pushRelation(other, u);
		return new JSONObject();
	}

	static JSONObject block(StubServer s, User u, String id, boolean on) throws Exception
	{
		User other = s.user(id);
		if (other == u) throw new Fail("Not allowed");
		if (on) u.blocked.add(other.id); else u.blocked.remove(other.id);
		s.pushRelation(u, other);
		return new JSONObject();
	}

	static JSONObject invite(StubServer s, User u, JSONObject q) throws Exception
	{
		String id = str(q, "id");
		User other = id == null ? null : s.users.get(id);
		if (other == null && id != null) for (User x : s.users.values()) if (id.equals(x.username)) other = x;
		if (other == null || other == u) return new JSONObject().put("code", -1);
		if (other.blocked.contains(u.id)) return new JSONObject().put("code", 0);
		Integer mine = u.rel.get(other.id);
		if (mine != null && mine == 1) { u.rel.put(other.id, 5); other.rel.put(u.id, 5); }
		else if (mine == null || mine != 5) { u.rel.put(other.id, 2); other.rel.put(u.id, 1); }
		s.pushRelation(u, other);
		s.pushRelation(other, u);
		return new JSONObject().put("code", mine != null && mine == 1 ? 1 : 2);
	}

	static JSONObject accept(StubServer s, User u, String id) throws Exception
	{
		User other = s.user(id);
		if (other == u) throw new Fail("Not allowed");
		u.rel.put(other.id, 5);
		other.rel.put(u.id, 5);
		s.pushRelation(u, other);
		s.pushRelation(other, u);
		return new JSONObject();
	}

	static JSONObject reject(StubServer s, User u, String id) throws Exception
	{
		return deletecontact(s, u, s.user(id).id);
	}

	static JSONObject contactstatus(StubServer s, User u, String id, int status, Object favorite) throws Exception
	{
		User other = s.user(id);
		if (other == u) throw new Fail("Not allowed");
		if (favorite instanceof Boolean) u.notes.computeIfAbsent(other.id, k -> new JSONObject()).put("favorite", favorite);
		if (status == 3) u.blocked.add(other.id);
		else
		{
			u.blocked.remove(other.id);
			u.rel.put(other.id, status);
		}
		s.pushRelation(u, other);
		return new JSONObject();
	}

	// ---- pictures

	static JSONObject avatar(StubServer s, User u, String id) throws Exception
	{
		byte[] data = id == null ? null : s.avatars.get(id);
		if (data == null) return new JSONObject();
		return new JSONObject().put("data", Base64.getEncoder().encodeToString(data));
	}

	static JSONObject setavatar(StubServer s, User u, String id, String data) throws Exception
	{
		byte[] bytes = data == null || data.isEmpty() ? null : Base64.getMimeDecoder().decode(data);
		if (u.id.equals(id)) u.avatar++;
		else if (id != null && u.entries.containsKey(id))
		{
			JSONObject e = u.entries.get(id);
			e.put("avatar", e.optInt("avatar")+1);
		}
		else
		{
			Sess ss = Chat.sess(s, u, id);
			if (!ss.kind.equals("group") && !ss.kind.equals("public") || !Chat.manages(u, ss)) throw new Fail("Not allowed");
			ss.avatar++;
		}
		if (bytes == null) s.avatars.remove(id); else s.avatars.put(id, bytes);
		if (u.id.equals(id)) s.pushMe(u);
		else if (u.entries.containsKey(id)) s.push(u, "contact", "contact", StubServer.entry(u.entries.get(id)));
		else s.pushSession(s.sessions.get(id));
		return new JSONObject();
	}
}
