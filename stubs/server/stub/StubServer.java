// Stand-in server for tests and local runs: TLS listener, connections, request dispatch and the
// views of users, sessions and messages that the clients receive.
package stub;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.Model.*;

public final class StubServer
{
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Sess> sessions = new LinkedHashMap<>();
	final Map<String, Blob> files = new LinkedHashMap<>();
	final Map<String, byte[]> recordings = new LinkedHashMap<>(), avatars = new LinkedHashMap<>();
	/** Whether the PBX lets its users record calls (the sign-in reply's "record"); a test may turn it off. */
	public volatile boolean record = true;
	final Map<String, String> codes = new LinkedHashMap<>();
	final List<Call> calls = new ArrayList<>();
	final List<Rec> recs = new ArrayList<>();
	final Map<String, JSONObject> providers = new LinkedHashMap<>();
	/** Parking slots by number: kind "slot", state 8 while a call is parked there, else 0. */
	final Map<String, JSONObject> slots = new LinkedHashMap<>();
	/** The side of a call that waits, held, in a slot (by the slot's number). */
	final Map<String, Leg> parked = new LinkedHashMap<>();
	final List<List<String>> subjects = List.of(new ArrayList<>(), new ArrayList<>());
	final List<Conn> conns = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stub timer");
		t.setDaemon(true);
		return t;
	});
	private SSLServerSocket listener;
	private Registrar registrar;
	private int counter;
	private long lastTime;

	/** A request refused with a text the user can read. */
	static final class Fail extends RuntimeException
	{
		private static final long serialVersionUID = 1;

		Fail(String message) { super(message); }
	}

	final class Conn
	{
		final SSLSocket socket;
		Writer out;
		User user;
		boolean closeAfterReply;

		Conn(SSLSocket socket) { this.socket = socket; }

		void write(JSONObject o)
		{
			synchronized (this)
			{
				if (out == null) return;
				try
				{
					out.write(o.toString());
					out.write('\n');
					out.flush();
				}
				catch (IOException ex)
				{
					close();
				}
			}
		}

		void close()
		{
			try { socket.close(); } catch (IOException ex) {}
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		File file = new File(args.length > 1 ? args[1] : "stubs/server/users.txt");
		StubServer s = start(port, file);
		System.out.println("stub server listening on 127.0.0.1:"+s.getPort()+", SIP registrar on UDP 127.0.0.1:"+s.getSipPort());
		System.out.flush();
	}

	public static StubServer start(int port, File usersFile) throws Exception
	{
		StubServer s = new StubServer();
		s.registrar = new Registrar(s);
		s.load(usersFile);
		File p12 = new File(usersFile.getAbsoluteFile().getParentFile(), "server.p12");
		if (!p12.isFile()) p12 = new File("stubs/server/server.p12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) { ks.load(in, "stubpass".toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "stubpass".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		s.listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(s::accept, "stub accept");
		accept.setDaemon(false);
		accept.start();
		return s;
	}

	private boolean stopped;

	public int getPort() { return listener.getLocalPort(); }

	/** The diagnostic logs the users sent ("sendlog"): each the user's id, the note and the log's text. */
	public final List<String[]> logs = new java.util.concurrent.CopyOnWriteArrayList<>();

	/**
	 * A call parked in the domain's parking slot of that number (made when first used), or, with
	 * parked false, taken out of it; the domain's users get the slot with its state (8 or 0).
	 */
	public synchronized void park(String domain, String number, boolean parked) throws JSONException
	{
		JSONObject slot = slots.get(number);
		if (slot == null) slots.put(number, slot = new JSONObject().put("id", "slot"+number).put("globalid", "slot"+number).put("kind", "slot")
			.put("name", "Park "+number).put("ext", number).put("domain", domain).put("status", -1));
		slot.put("state", parked ? 8 : 0);
		for (User v : users.values()) if (domain.equals(v.domain)) push(v, "contact", "contact", copy(slot));
	}

	/**
	 * A message of another part of the server (a bot's menu, a callback request, an e-mail of a
	 * channel) from one user into that user's private chat with another, with the receiver's code
	 * (32: waiting in a queue to be taken); gives the message's id.
	 */
	public synchronized String post(String from, String to, int type, String content, int code) throws Exception
	{
		Sess ss = Chat.privateSession(this, from, to);
		Msg m = Chat.add(this, ss, from, type, content);
		if (code != 0) m.codes.put(to, code);
		Chat.deliver(this, m);
		return m.id;
	}

	/** The UDP port of the SIP registrar (on 127.0.0.1) that accounts can point at. */
	public int getSipPort() { return registrar.getPort(); }

	/** How many unexpired contacts that SIP user has registered there. */
	public int getSipBindings(String user) { return registrar.bindings(user); }

	/**
	 * A user's call options as the PBX keeps them; given ones (if any) are first set there, as an
	 * administrator sets them, and pushed to the user.
	 */
	public synchronized JSONObject options(String user, JSONObject given) throws JSONException
	{
		User u = users.get(user);
		if (given != null)
		{
			for (String k : given.keySet()) u.options.put(k, given.opt(k));
			push(u, "options", "options", u.options);
		}
		return copy(u.options);
	}

	/** What a user's device told the server: "terminal", "device" and the last "token" request (type, token, flag). */
	public synchronized JSONObject device(String user) throws JSONException { return copy(users.get(user).device); }

	public void stop()
	{
		List<Conn> all;
		synchronized (this) { stopped = true; all = new ArrayList<>(conns); }
		try { listener.close(); } catch (IOException ex) {}
		registrar.close();
		timer.shutdownNow();
		for (Conn c : all) c.close();
	}

	private void accept()
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				Conn c = new Conn((SSLSocket) socket);
				synchronized (this)
				{
					// a connection that comes in while the server stops is refused
					if (stopped) { c.close(); break; }
					conns.add(c);
				}
				Thread t = new Thread(() -> serve(c), "stub connection");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException ex)
			{
				if (!listener.isClosed()) System.err.println("stub accept: "+ex);
			}
		}
	}

	private void serve(Conn c)
	{
		try
		{
			c.socket.startHandshake();
			BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
			synchronized (c) { c.out = new BufferedWriter(new OutputStreamWriter(c.socket.getOutputStream(), StandardCharsets.UTF_8)); }
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.isBlank()) continue;
				handle(c, line);
				if (c.closeAfterReply) break;
			}
		}
		catch (IOException ex)
		{
			// the peer went away
		}
		finally
		{
			c.close();
			synchronized (this)
			{
				try { disconnect(c); }
				catch (Exception ex) { ex.printStackTrace(); }
			}
		}
	}

	private synchronized void handle(Conn c, String line)
	{
		JSONObject q;
		try { q = new JSONObject(line); }
		catch (JSONException ex) { return; }
		String op = str(q, "op");
		JSONObject reply;
		try
		{
			if (c.user == null && !"login".equals(op) && !"signup".equals(op)) throw new Fail("Not signed in");
			reply = dispatch(c, op == null ? "" : op, q);
		}
		catch (Fail ex)
		{
			reply = error(ex.getMessage());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			reply = error("Server error: "+ex);
		}
		try { reply.put("re", q.opt("req")); } catch (JSONException ex) {}
		c.write(reply);
	}

	private static JSONObject error(String text)
	{
		try { return new JSONObject().put("error", text); }
		catch (JSONException ex) { throw new IllegalStateException(ex); }
	}

	private JSONObject dispatch(Conn c, String op, JSONObject q) throws Exception
	{
		switch (op)
		{
			case "login": return Account.login(this, c, q);
			case "signup": return Account.signup(this, q);
			case "state": return Account.state(this, c.user, q);
			case "setuser": return Account.setuser(this, c.user, q.optJSONObject("user"), false);
			case "updateuser": return Account.setuser(this, c.user, q.optJSONObject("fields"), true);
			case "password": return Account.password(c.user, q);
			case "deleteuser": return Account.deleteuser(this, c);
			case "sendlog": logs.add(new String[] { c.user.id, str(q, "text"), str(q, "log") }); return new JSONObject();
			case "deletedevice": case "token": case "location": return Account.device(c.user, op, q);
			case "setcontact": return Account.setcontact(this, c.user, q.optJSONObject("contact"), null);
			case "setcontacts": return Account.setcontacts(this, c.user, q.optJSONArray("contacts"), null);
			case "addusercontact": case "updateusercontact": return Account.setcontact(this, c.user, q.optJSONObject("contact"), null);
			case "removeusercontact": return Account.deletecontact(this, c.user, str(q.optJSONObject("contact"), "id"));
			case "uploadcontacts": return Account.setcontacts(this, c.user, q.optJSONArray("contacts"), "phone");
			case "deletecontact": return Account.deletecontact(this, c.user, str(q, "id"));
			case "block": case "unblock": return Account.block(this, c.user, str(q, "id"), op.equals("block"));
			case "invite": return Account.invite(this, c.user, q);
			case "accept": return Account.accept(this, c.user, str(q, "id"));
			case "reject": return Account.reject(this, c.user, str(q, "id"));
			case "contactstatus": return Account.contactstatus(this, c.user, str(q, "id"), q.optInt("status"), q.opt("favorite"));
			case "activities": return Calls.activities(this, c.user, str(q, "id"));
			case "updateactivity": return Calls.updateactivity(this, c.user, q.optJSONObject("activity"));
			case "avatar": return Account.avatar(this, c.user, str(q, "id"));
			case "setavatar": return Account.setavatar(this, c.user, str(q, "id"), str(q, "data"));
			case "publicmembers": return Chat.publicmembers(this, c.user, q);
			case "session": return Chat.privateSession(this, c.user, str(q, "id"));
			case "createsession": return Chat.create(this, c.user, q, "group");
			case "createpublic": return Chat.create(this, c.user, q, "public");
			case "updatesession": return Chat.update(this, c.user, q);
			case "sessionprop": return Chat.prop(this, c.user, q);
			case "closesession": return Chat.close(this, c.user, q);
			case "deletesession": return Chat.delete(this, c.user, q);
			case "history": return Chat.history(this, c.user, q);
			case "send": return Chat.send(this, c.user, q.optJSONObject("message"));
			case "update": return Chat.updateMessage(this, c.user, q);
			case "delete": return Chat.deleteMessage(this, c.user, q);
			case "deleteall": case "removemessages": case "removecallhistory": return Chat.hideMessages(this, c.user, q, op);
			case "mark": return Chat.mark(this, c.user, q);
			case "read": return Chat.read(this, c.user, q);
			case "typing": return Chat.typing(this, c.user, str(q, "sessionid"), q.optBoolean("typing"));
			case "upload": return Chat.upload(this, c.user, q);
			case "download": return Chat.download(this, str(q, "id"));
			case "getrecord": return Chat.getrecord(this, str(q, "name"));
			case "sms": return Chat.sms(this, c.user, q);
			case "options": case "setoptions": return Settings.options(this, c.user, op, q);
			case "setemail": case "deleteemail": case "signature": return Settings.email(this, c.user, op, q);
			case "sipaccounts": case "setsipaccount": case "sipaccountstate": case "deletesipaccount": return Settings.accounts(this, c.user, op, q);
			case "providers": case "offer": case "phonenumber": case "balance": case "connectphone": return Settings.provider(this, c.user, op, q);
			case "call": return Calls.call(this, c, q);
			case "answer": case "drop": case "hold": case "transfer": case "conference": case "dtmf": case "media": case "recording": case "video": return Calls.control(this, c.user, op, q);
			default: throw new Fail("Unknown request "+op);
		}
	}

	/** A connection ended: the user goes offline when it was the last one, and the calls end. */
	private void disconnect(Conn c) throws Exception
	{
		if (!conns.remove(c)) return;
		User u = c.user;
		if (u == null) return;
		u.conns.remove(c);
		if (u.conns.isEmpty() && users.get(u.id) == u)
		{
			pushContact(u);
			Calls.leave(this, u.id);
		}
	}

	// ---- the users file

	private void load(File file) throws IOException
	{
		for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] w = line.split("\\s+");
			try
			{
				switch (w[0])
				{
					case "provider":
					{
						w = line.split("\\s+", 5);
						JSONObject p = new JSONObject().put("id", w[1]).put("provider", w[1]).put("domain", w[2]).put("country", w[3]).put("name", w[4])
							.put("numbers", new JSONArray()).put("packages", new JSONArray()).put("taken", new JSONObject());
						providers.put(w[1], p);
						break;
					}
					case "link":
						w = line.split("\\s+", 4);
						providers.get(w[1]).put(w[2], w[3]);
						break;
					case "numbers":
						for (int i = 2; i < w.length; i++) providers.get(w[1]).getJSONArray("numbers").put(w[i]);
						break;
					case "package":
						w = line.split("\\s+", 5);
						providers.get(w[1]).getJSONArray("packages").put(new JSONObject().put("package_id", w[2]).put("tariff", w[3]).put("package_name", w[4]));
						break;
					case "sip":
					{
						// an account at the registrar here: sip <user id> <sip user> <password>
						JSONObject a = new JSONObject().put("oid", newId("t")).put("name", w[2]).put("user", w[2]).put("auth", w[2])
							.put("domain", "127.0.0.1").put("port", getSipPort()).put("pass", w[3]).put("adm", 0).put("enabled", true).put("state", 1);
						user(w[1]).accounts.add(a);
						break;
					}
					case "slot":
						// the domain's parking slots: slot <domain> <number>...
						for (int i = 2; i < w.length; i++) park(w[1], w[i], false);
						break;
					case "subject":
						w = line.split("\\s+", 3);
						subjects.get(w[1].equals("number") ? 1 : 0).add(w[2]);
						break;
					default:
						w = line.split("\\s+", 6);
						User u = new User();
						u.id = u.username = w[0];
						u.password = w[1];
						u.ext = w[2].equals("-") ? null : w[2];
						u.domain = w[3];
						u.admin = w[4].equalsIgnoreCase("yes");
						u.name = w.length > 5 ? w[5] : w[0];
						users.put(u.id, u);
				}
			}
			catch (RuntimeException | JSONException ex)
			{
				throw new IOException(file+": bad line: "+line, ex);
			}
		}
	}

	// ---- small helpers

	synchronized String newId(String prefix) { return prefix+(++counter); }

	synchronized long now()
	{
		lastTime = Math.max(System.currentTimeMillis(), lastTime+1);
		return lastTime;
	}

	/** A text argument, or null when absent or JSON null. */
	static String str(JSONObject o, String key)
	{
		return o == null || o.isNull(key) ? null : o.optString(key);
	}

	static JSONObject copy(JSONObject o) throws JSONException
	{
		return o == null ? new JSONObject() : new JSONObject(o.toString());
	}

	static List<String> strings(JSONArray a)
	{
		List<String> list = new ArrayList<>();
		if (a != null) for (int i = 0; i < a.length(); i++) if (!a.isNull(i)) list.add(a.optString(i));
		return list;
	}

	User user(String id)
	{
		User u = id == null ? null : users.get(id);
		if (u == null) throw new Fail("No such user");
		return u;
	}

	/** A user by id, user name, extension (own domain first) or phone number; null if none. */
	User find(String key, User viewer)
	{
		if (key == null) return null;
		if (users.containsKey(key)) return users.get(key);
		for (User u : users.values()) if (key.equals(u.username)) return u;
		for (User u : users.values()) if (key.equals(u.ext) && Objects.equals(u.domain, viewer == null ? null : viewer.domain)) return u;
		for (User u : users.values()) if (key.equals(u.ext)) return u;
		for (User u : users.values()) if (key.equals(u.phone)) return u;
		return null;
	}

	String randomDigits(int n)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append(random.nextInt(10));
		return b.toString();
	}

	// ---- views for a viewer

	static int presence(User u) { return u.conns.isEmpty() ? 0 : u.chosen; }

	/** Whether the viewer has that user in the contact list. */
	static boolean lists(User v, User u)
	{
		return v != u && (Objects.equals(v.domain, u.domain) || v.rel.containsKey(u.id) || v.blocked.contains(u.id));
	}

	static int status(User v, User u)
	{
		if (v == u) return 5;
		if (v.blocked.contains(u.id)) return 3;
		Integer r = v.rel.get(u.id);
		if (r != null) return r;
		return Objects.equals(v.domain, u.domain) ? 4 : 0;
	}

	static JSONObject contact(User v, User u) throws JSONException
	{
		JSONObject note = v.notes.get(u.id);
		JSONObject custom = note == null ? null : note.optJSONObject("custom");
		return new JSONObject().put("id", u.id).put("globalid", u.id).put("username", u.username).put("name", u.name).put("ext", u.ext)
			.put("email", u.email).put("phone", u.phone).put("mood", u.mood).put("state", presence(u)).put("status", status(v, u))
			.put("admin", u.admin).put("avatar", u.avatar).put("favorite", note != null && note.optBoolean("favorite"))
			.put("custom", custom == null ? new JSONObject() : custom).put("details", u.details).put("tags", new JSONArray(u.tags));
	}

	/** A personal address-book or phone-book entry. */
	static JSONObject entry(JSONObject e) throws JSONException
	{
		JSONObject o = copy(e).put("status", -1).put("state", -1).put("globalid", e.opt("id"));
		Object phone = o.opt("phone");
		if (phone instanceof JSONArray) phone = ((JSONArray) phone).length() > 0 ? ((JSONArray) phone).opt(0) : null;
		if (phone instanceof JSONObject) phone = ((JSONObject) phone).opt("number");
		o.put("phone", phone == null || phone == JSONObject.NULL ? "" : phone.toString());
		return o;
	}

	JSONArray contacts(User v) throws JSONException
	{
		JSONArray a = new JSONArray();
		for (User u : users.values()) if (lists(v, u)) a.put(contact(v, u));
		for (JSONObject e : v.entries.values()) a.put(entry(e));
		for (JSONObject slot : slots.values()) if (slot.optString("domain").equals(v.domain)) a.put(copy(slot));
		return a;
	}

	static boolean visible(User v, Sess s)
	{
		return s.members.contains(v.id) && !s.hidden.contains(v.id);
	}

	JSONObject session(User v, Sess s) throws JSONException
	{
		JSONArray parties = new JSONArray();
		String name = s.name;
		if (s.number != null) { parties.put(s.number); if (name.isEmpty()) name = s.number; }
		else for (String m : s.members) if (!m.equals(v.id)) parties.put(m);
		if (s.kind.equals("private") && parties.length() > 0 && users.containsKey(parties.optString(0))) name = users.get(parties.optString(0)).name;
		int status = switch (s.kind) { case "private" -> 0; case "sms" -> -6; case "calls" -> -3; default -> v.id.equals(s.owner) ? 3 : 2; };
		JSONObject props = new JSONObject().put("nodisturb", false).put("isFavorite", false);
		JSONObject own = s.props.get(v.id);
		if (own != null) for (String k : own.keySet()) props.put(k, own.opt(k));
		int unread = 0, missed = 0;
		for (Msg m : s.msgs)
		{
			if (m.hiddenFor.contains(v.id) || m.readBy.contains(v.id)) continue;
			if (m.type == 8) { if (m.missedBy.contains(v.id)) missed++; }
			else if (!v.id.equals(m.sender)) unread++;
		}
		return new JSONObject().put("id", s.id).put("kind", s.kind).put("name", name).put("description", s.description)
			.put("owner", s.owner).put("parties", parties).put("admins", new JSONArray(s.admins)).put("status", status)
			.put("created", s.created).put("avatar", s.avatar).put("props", props).put("unread", unread).put("missed", missed);
	}

	static int status(User v, Msg m)
	{
		if (m.type == 8) return v.id.equals(m.sender) ? 6 : m.missedBy.contains(v.id) && !m.readBy.contains(v.id) ? 12 : 5;
		if (v.id.equals(m.sender))
		{
			for (String r : m.readBy) if (!r.equals(m.sender)) return 4;
			return 3;
		}
		return m.readBy.contains(v.id) ? 2 : 1;
	}

	JSONObject message(User v, Msg m) throws JSONException
	{
		return new JSONObject().put("id", m.id).put("sessionid", m.sess.id).put("sender", m.sender).put("type", m.type)
			.put("content", m.rec != null ? Calls.content(this, v, m.rec) : m.content).put("status", status(v, m)).put("time", m.time)
			.put("lifetime", m.lifetime).put("replied", m.replied).put("code", m.codes.getOrDefault(v.id, 0))
			.put("file", m.file).put("dest", m.dest).put("mentions", m.mentions);
	}

	// ---- pushes

	void push(User u, String event, String key, Object value) throws JSONException
	{
		if (u == null || u.conns.isEmpty()) return;
		JSONObject o = new JSONObject().put("ev", event).put(key, value);
		for (Conn c : new ArrayList<>(u.conns)) c.write(o);
	}

	void push(User u, JSONObject event)
	{
		if (u != null) for (Conn c : new ArrayList<>(u.conns)) c.write(event);
	}

	/** The user's view of themself to their own connections and the contact to everyone listing them. */
	void pushMe(User u) throws JSONException
	{
		push(u, "me", "user", contact(u, u));
		pushContact(u);
	}

	void pushContact(User u) throws JSONException
	{
		for (User v : users.values()) if (lists(v, u)) push(v, "contact", "contact", contact(v, u));
	}

	/** After a relation changed: the viewer gets the contact, or its removal when no longer listed. */
	void pushRelation(User v, User u) throws JSONException
	{
		if (lists(v, u)) push(v, "contact", "contact", contact(v, u));
		else push(v, "contactremoved", "id", u.id);
	}

	void pushSession(Sess s, User v) throws JSONException
	{
		if (v != null && visible(v, s)) push(v, "session", "session", session(v, s));
	}

	void pushSession(Sess s) throws JSONException
	{
		for (String m : s.members) pushSession(s, users.get(m));
	}

	void pushMessage(Msg m, String event) throws JSONException
	{
		for (String id : m.sess.members)
		{
			User u = users.get(id);
			if (u != null && !m.hiddenFor.contains(id) && visible(u, m.sess)) push(u, event, "message", message(u, m));
		}
	}

	void pushRemoved(Msg m, User only) throws JSONException
	{
		JSONObject o = new JSONObject().put("ev", "messageremoved").put("sessionid", m.sess.id).put("id", m.id);
		if (only != null) push(only, o);
		else for (String id : m.sess.members) push(users.get(id), o);
	}
}
