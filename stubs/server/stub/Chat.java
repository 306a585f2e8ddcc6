// Stand-in server for tests and local runs: sessions, messages, files and SMS.
package stub;

import static stub.StubServer.str;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.Model.*;
import stub.StubServer.Fail;

final class Chat
{
	private Chat() {}

	/** A session the user is a member of. */
	static Sess sess(StubServer s, User u, String id)
	{
		Sess ss = id == null ? null : s.sessions.get(id);
		if (ss == null || !ss.members.contains(u.id)) throw new Fail("No such session");
		return ss;
	}

	static boolean manages(User u, Sess ss)
	{
		return u.id.equals(ss.owner) || ss.admins.contains(u.id);
	}

	static boolean shared(Sess ss)
	{
		return ss.kind.equals("group") || ss.kind.equals("public");
	}

	/** The viewer's messages of a session older than before (0 = all), the last limit of them, oldest first. */
	static List<Msg> visible(User u, Sess ss, long before, int limit)
	{
		List<Msg> list = new ArrayList<>();
		for (Msg m : ss.msgs) if (!m.hiddenFor.contains(u.id) && (before <= 0 || m.time < before)) list.add(m);
		return list.subList(Math.max(0, list.size()-limit), list.size());
	}

	private static Sess make(StubServer s, String kind, String owner)
	{
		Sess ss = new Sess();
		ss.id = s.newId("s");
		ss.kind = kind;
		ss.owner = owner;
		ss.created = s.now();
		ss.members.add(owner);
		s.sessions.put(ss.id, ss);
		return ss;
	}

	/** The private session of two users, made (and pushed to both) when absent; shown again to a when hidden. */
	static Sess privateSession(StubServer s, String a, String b) throws Exception
	{
		for (Sess ss : s.sessions.values())
			if (ss.kind.equals("private") && ss.members.contains(a) && ss.members.contains(b))
			{
				if (ss.hidden.remove(a)) s.pushSession(ss, s.users.get(a));
				return ss;
			}
		Sess ss = make(s, "private", a);
		ss.members.add(b);
		s.pushSession(ss);
		return ss;
	}

	/** The user's "sms" or "calls" session with a number. */
	static Sess numberSession(StubServer s, User u, String kind, String number) throws Exception
	{
		if (number == null || number.isBlank()) throw new Fail("No number");
		for (Sess ss : s.sessions.values())
			if (ss.kind.equals(kind) && number.equals(ss.number) && ss.members.contains(u.id)) return ss;
		Sess ss = make(s, kind, u.id);
		ss.number = number;
		s.pushSession(ss);
		return ss;
	}

	static JSONObject privateSession(StubServer s, User u, String id) throws Exception
	{
		User other = s.user(id);
		if (other == u) throw new Fail("Not allowed");
		return new JSONObject().put("session", s.session(u, privateSession(s, u.id, other.id)));
	}

	static JSONObject create(StubServer s, User u, JSONObject q, String kind) throws Exception
	{
		Sess ss = make(s, kind, u.id);
		String name = str(q, "name");
		ss.name = name == null ? "" : name;
		String description = str(q, "description");
		if (description != null) ss.description = description;
		for (String id : StubServer.strings(q.optJSONArray("parties"))) if (s.users.containsKey(id) && !ss.members.contains(id)) ss.members.add(id);
		String avatar = str(q, "avatar");
		if (avatar != null && !avatar.isEmpty())
		{
			s.avatars.put(ss.id, Base64.getMimeDecoder().decode(avatar));
			ss.avatar = 1;
		}
		s.pushSession(ss);
		return new JSONObject().put("session", s.session(u, ss));
	}

	static JSONObject update(StubServer s, User u, JSONObject q) throws Exception
	{
		Sess ss = sess(s, u, str(q, "sessionid"));
		if (!shared(ss) || !manages(u, ss)) throw new Fail("Not allowed");
		int command = q.optInt("command", 0);
		List<String> parties = new ArrayList<>();
		for (String id : StubServer.strings(q.optJSONArray("parties"))) if (s.users.containsKey(id) && !parties.contains(id)) parties.add(id);
		List<String> removed = new ArrayList<>();
		String name = str(q, "name");
		switch (command)
		{
			case -1:
				if (name != null) ss.name = name;
				if (str(q, "description") != null) ss.description = str(q, "description");
				if (q.optJSONArray("admins") != null)
				{
					ss.admins.clear();
					for (String id : StubServer.strings(q.optJSONArray("admins"))) if (ss.members.contains(id) && !ss.admins.contains(id)) ss.admins.add(id);
				}
				break;
			case 0:
				if (name != null) ss.name = name;
				if (q.optJSONArray("parties") == null) break;
				// with a member set, 0 also gives the whole member list (the group settings' Save)
				for (String keep : List.of(ss.owner, u.id)) if (!parties.contains(keep) && s.users.containsKey(keep)) parties.add(0, keep);
				for (String id : ss.members) if (!parties.contains(id)) removed.add(id);
				ss.members.clear();
				ss.members.addAll(parties);
				ss.admins.retainAll(parties);
				break;
			case 1: // members to add (the chat's add-people picker), 2 those to invite again
			case 2:
				for (String id : parties) if (!ss.members.contains(id)) ss.members.add(id);
				break;
			default:
				throw new Fail("Unknown command "+command);
		}
		s.pushSession(ss);
		for (String id : removed) s.push(s.users.get(id), "sessionremoved", "id", ss.id);
		return new JSONObject();
	}

	static JSONObject prop(StubServer s, User u, JSONObject q) throws Exception
	{
		Sess ss = sess(s, u, str(q, "sessionid"));
		String key = str(q, "key");
		if (key == null) throw new Fail("No key");
		ss.props.computeIfAbsent(u.id, k -> new JSONObject()).put(key, q.opt("value"));
		s.pushSession(ss, u);
		return new JSONObject();
	}

	static JSONObject close(StubServer s, User u, JSONObject q) throws Exception
	{
		Sess ss = sess(s, u, str(q, "sessionid"));
		if (!shared(ss)) return delete(s, u, q);
		ss.members.remove(u.id);
		ss.admins.remove(u.id);
		s.push(u, "sessionremoved", "id", ss.id);
		if (ss.members.isEmpty()) s.sessions.remove(ss.id);
		else
		{
			if (u.id.equals(ss.owner)) ss.owner = ss.members.get(0);
			s.pushSession(ss);
		}
		return new JSONObject();
	}

	static JSONObject delete(StubServer s, User u, JSONObject q) throws Exception
	{
		Sess ss = sess(s, u, str(q, "sessionid"));
		if (shared(ss) && u.id.equals(ss.owner))
		{
			for (String id : ss.members) if (!ss.hidden.contains(id)) s.push(s.users.get(id), "sessionremoved", "id", ss.id);
			s.sessions.remove(ss.id);
		}
		else
		{
			ss.hidden.add(u.id);
			s.push(u, "sessionremoved", "id", ss.id);
		}
		return new JSONObject();
	}

	static JSONObject history(StubServer s, User u, JSONObject q) throws Exception
	{
		Sess ss = sess(s, u, str(q, "sessionid"));
		int limit = q.optInt("limit", 50);
		JSONArray a = new JSONArray();
		for (Msg m : visible(u, ss, q.optLong("before", 0), limit > 0 ? limit : 50)) a.put(s.message(u, m));
		return new JSONObject().put("messages", a);
	}

	static JSONObject publicmembers(StubServer s, User u, JSONObject q) throws Exception
	{
		Sess ss = sess(s, u, str(q, "sessionid"));
		JSONArray a = new JSONArray();
		for (String id : ss.members) if (s.users.containsKey(id)) a.put(StubServer.contact(u, s.users.get(id)));
		return new JSONObject().put("members", a);
	}

	// ---- messages

	static Msg add(StubServer s, Sess ss, String sender, int type, String content)
	{
		Msg m = new Msg();
		m.id = s.newId("m");
		m.sess = ss;
		m.sender = sender;
		m.type = type;
		m.content = content;
		m.time = s.now();
		ss.msgs.add(m);
		return m;
	}

	/** Shows the session again where hidden, pushes it (new unread counts) and the message to the members. */
	static void deliver(StubServer s, Msg m) throws Exception
	{
		Sess ss = m.sess;
		for (String id : ss.members)
		{
			boolean wasHidden = ss.hidden.remove(id);
			if (wasHidden || !id.equals(m.sender)) s.pushSession(ss, s.users.get(id));
		}
		s.pushMessage(m, "message");
		if (m.lifetime > 0) s.timer.schedule(() -> expire(s, m), m.lifetime, TimeUnit.SECONDS);
	}

	private static void expire(StubServer s, Msg m)
	{
		synchronized (s)
		{
			try { if (m.sess.msgs.remove(m)) s.pushRemoved(m, null); }
			catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	private static void checkBlocked(StubServer s, User u, Sess ss)
	{
		if (!ss.kind.equals("private")) return;
		for (String id : ss.members)
		{
			User other = s.users.get(id);
			if (other != null && other != u && other.blocked.contains(u.id)) throw new Fail("Blocked");
		}
	}

	static JSONObject send(StubServer s, User u, JSONObject map) throws Exception
	{
		if (map == null) throw new Fail("No message");
		Sess ss = sess(s, u, str(map, "sessionid"));
		int type = map.optInt("type", 1);
		if (type == 14) return typing(s, u, ss.id, true);
		checkBlocked(s, u, ss);
		Msg m = add(s, ss, u.id, type, str(map, "content"));
		m.lifetime = Math.max(0, map.optInt("lifetime", 0));
		m.replied = str(map, "replied");
		m.dest = map.optJSONArray("dest");
		m.mentions = map.optJSONArray("mentions");
		deliver(s, m);
		return new JSONObject().put("message", s.message(u, m));
	}

	private static Msg msg(Sess ss, String id)
	{
		for (Msg m : ss.msgs) if (m.id.equals(id)) return m;
		throw new Fail("No such message");
	}

	static JSONObject updateMessage(StubServer s, User u, JSONObject q) throws Exception
	{
		Msg m = msg(sess(s, u, str(q, "sessionid")), str(q, "id"));
		if (!u.id.equals(m.sender) || m.rec != null) throw new Fail("Not allowed");
		m.content = str(q, "content");
		s.pushMessage(m, "messageupdated");
		return new JSONObject();
	}

	static JSONObject deleteMessage(StubServer s, User u, JSONObject q) throws Exception
	{
		Sess ss = sess(s, u, str(q, "sessionid"));
		Msg m = msg(ss, str(q, "id"));
		if (!u.id.equals(m.sender)) throw new Fail("Not allowed");
		ss.msgs.remove(m);
		s.pushRemoved(m, null);
		return new JSONObject();
	}

	static JSONObject hideMessages(StubServer s, User u, JSONObject q, String op) throws Exception
	{
		Sess ss = sess(s, u, str(q, "sessionid"));
		List<String> ids = StubServer.strings(q.optJSONArray("ids"));
		for (Msg m : ss.msgs)
		{
			boolean chosen = switch (op) { case "deleteall" -> true; case "removecallhistory" -> m.type == 8; default -> ids.contains(m.id); };
			if (!chosen || !m.hiddenFor.add(u.id)) continue;
			s.pushRemoved(m, u);
		}
		s.pushSession(ss, u);
		return new JSONObject();
	}

	static JSONObject mark(StubServer s, User u, JSONObject q) throws Exception
	{
		Sess ss = sess(s, u, str(q, "sessionid"));
		List<String> ids = StubServer.strings(q.optJSONArray("ids"));
		int code = q.optInt("code");
		for (Msg m : ss.msgs)
		{
			if (!ids.contains(m.id) || m.hiddenFor.contains(u.id)) continue;
			m.codes.put(u.id, code);
			s.push(u, "messageupdated", "message", s.message(u, m));
		}
		return new JSONObject();
	}

	static JSONObject read(StubServer s, User u, JSONObject q) throws Exception
	{
		Sess ss = sess(s, u, str(q, "sessionid"));
		long time = s.now();
		for (Msg m : ss.msgs) if (!u.id.equals(m.sender)) m.readBy.add(u.id);
		JSONObject event = new JSONObject().put("ev", "read").put("sessionid", ss.id).put("user", u.id).put("time", time);
		for (String id : ss.members) if (!ss.hidden.contains(id)) s.push(s.users.get(id), event);
		s.pushSession(ss, u);
		return new JSONObject();
	}

	static JSONObject typing(StubServer s, User u, String sessionid, boolean typing) throws Exception
	{
		Sess ss = sess(s, u, sessionid);
		JSONObject event = new JSONObject().put("ev", "typing").put("sessionid", ss.id).put("user", u.id).put("typing", typing);
		for (String id : ss.members) if (!id.equals(u.id) && !ss.hidden.contains(id)) s.push(s.users.get(id), event);
		return new JSONObject();
	}

	// ---- files and SMS

	static JSONObject upload(StubServer s, User u, JSONObject q) throws Exception
	{
		Sess ss = sess(s, u, str(q, "sessionid"));
		String data = str(q, "data");
		if (data == null) throw new Fail("No data");
		checkBlocked(s, u, ss);
		int type = q.optInt("type", 2);
		if (type != 6 && type != 13) type = 2;
		Blob b = new Blob();
		b.id = s.newId("f");
		b.name = str(q, "name") == null ? b.id : str(q, "name");
		b.data = Base64.getMimeDecoder().decode(data);
		s.files.put(b.id, b);
		Msg m = add(s, ss, u.id, type, b.name);
		m.file = new JSONObject().put("id", b.id).put("name", b.name).put("size", b.data.length).put("duration", q.optLong("duration", 0));
		deliver(s, m);
		return new JSONObject().put("message", s.message(u, m));
	}

	static JSONObject download(StubServer s, String id) throws Exception
	{
		Blob b = id == null ? null : s.files.get(id);
		if (b == null) throw new Fail("File not found");
		return new JSONObject().put("data", Base64.getEncoder().encodeToString(b.data));
	}

	static JSONObject getrecord(StubServer s, String name) throws Exception
	{
		byte[] data = name == null ? null : s.recordings.get(name);
		if (data == null) throw new Fail("File not found");
		return new JSONObject().put("data", Base64.getEncoder().encodeToString(data));
	}

	static JSONObject sms(StubServer s, User u, JSONObject q) throws Exception
	{
		Sess ss = numberSession(s, u, "sms", str(q, "number"));
		String text = str(q, "text");
		Msg m = add(s, ss, u.id, 20, text == null ? "" : text);
		deliver(s, m);
		return new JSONObject().put("session", s.session(u, ss));
	}
}
