/*
 * Keeps one connection per package name. connect opens the TLS socket and starts a reader thread;
 * post numbers each request and parks a future in pending until dispatch matches the reply by that
 * number, and lost fails every parked future when its socket ends. Pushed events update the
 * contact, session and message maps through putContact, putSession and putMessage, which choose
 * between added and changed notifications. Line changes, media and listener calls run in order on
 * the single events thread, while blocking requests such as uploads, avatars and SIP registration
 * run on the work pool. Requests made before connect fail with "Not connected".
 */
package smile.cti.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.smile.JSONObject;

import com.smile.security.TrustManager;
import com.smile.telephony.sip.Registration;
import com.smile.telephony.sip.SipEndpoint;

import smile.cti.phone.PhoneDevice;
import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;

/**
 * The client's link to its server and the state it keeps from it: the own user, contacts with
 * presence, sessions with their messages, files, call lines, settings, e-mail channels and SIP
 * accounts. One instance per package name.
 *
 * Protocol (the stub server in stubs/server speaks the same): TLS, UTF-8, one JSON object a line.
 * A request is {"op":name,"req":n,...arguments}; its reply {"re":n,...} or {"re":n,"error":text};
 * the server pushes {"ev":name,...} whenever something changes for this user (contact, me,
 * session, message, read, typing, line, ...), and pushes what a request changed before it
 * replies, so the state here is current when a reply arrives. Replies and state changes are
 * handled on the reading thread; listeners and call lines are told on one event thread.
 */
public class ClientConnector extends ServiceManager
{
	/**
	 * Guarded by its own monitor in getInstance.
	 */
	private static final Map<String, ClientConnector> instances = new HashMap<String, ClientConnector>();
	/**
	 * Four lines, named "line1" to "line4" by the constructor.
	 */
	private static final int LINES = 4;
	/**
	 * How long request waits for a reply before it throws IOException "The server does not
	 * answer".
	 */
	private static final long TIMEOUT = 30000;

	private final String packageName;
	private final Map<String, Object> properties;
	private final List<LineInfo> lines = new ArrayList<LineInfo>();
	/**
	 * Server call id to the line that carries the call; freeLine skips a line held here even when
	 * its state is 0.
	 */
	private final Map<String, LineInfo> calls = new ConcurrentHashMap<String, LineInfo>();
	/**
	 * One thread, so listener callbacks, line events and the line endings after a lost connection
	 * run one at a time in the order they were queued.
	 */
	private final ExecutorService events = Executors.newSingleThreadExecutor(ClientConnector::daemon);
	/**
	 * For work that blocks on request. It must stay off the reading thread, which is the only
	 * thread that delivers replies; a request made there would wait until TIMEOUT.
	 */
	private final ExecutorService work = Executors.newCachedThreadPool(ClientConnector::daemon);
	private volatile ClientEventListener listener;
	private String serverAddress, terminalId, deviceInfo, soundsDir;
	private File documentsDir, cacheDir, tempDir, imagesDir, audioDir, videoDir, avatarsDir, filesDir;

	/**
	 * Guards socket, out and nextRequest. Each request line is written under it, so two requests
	 * never interleave on the wire.
	 */
	private final Object wire = new Object();
	private SSLSocket socket;
	private Writer out;
	private int nextRequest;
	/**
	 * Reply futures by request number; ops keeps each number's op name, so dispatch can tell a
	 * login reply apart.
	 */
	private final Map<Integer, CompletableFuture<Map<String, Object>>> pending = new ConcurrentHashMap<Integer, CompletableFuture<Map<String, Object>>>();
	private final Map<Integer, String> ops = new ConcurrentHashMap<Integer, String>();

	/**
	 * Starts as an entry with state 0 and no id, so getUserID is null until a login reply arrives.
	 */
	private volatile ContactInfo me = offline();
	/**
	 * Local time minus server time at login. Example: local 1000500 against server 1000000 gives
	 * 500, so getLocalTime(2000000) returns 2000500.
	 */
	private volatile long clockOffset;
	private final Map<String, ContactInfo> contacts = new ConcurrentHashMap<String, ContactInfo>();
	private final Map<String, SessionInfo> sessions = new ConcurrentHashMap<String, SessionInfo>();
	private Map<String, Object> options = new HashMap<String, Object>();
	private List<Map<String, String>> emails = new ArrayList<Map<String, String>>();
	private Map<String, Object> signatures = new HashMap<String, Object>();
	private List<String> trunks = new ArrayList<String>(), smsTrunks = new ArrayList<String>(), tags = new ArrayList<String>();
	private List<List<String>> subjects = new ArrayList<List<String>>();
	private boolean record, capturing, mute, audioSession;
	private LineInfo autoconnect;
	private String tone;
	private SipEndpoint sip;
	private volatile AudioSystem audio;
	private volatile InetAddress localAddress;
	/**
	 * One PhoneDevice per call id, opened when the call connects; registrations holds one
	 * Registration per account oid.
	 */
	private final Map<String, PhoneDevice> media = new ConcurrentHashMap<String, PhoneDevice>();
	private final Map<String, Registration> registrations = new ConcurrentHashMap<String, Registration>();

	private ClientConnector(String packageName)
	{
		this.packageName = packageName;
		this.properties = loadProperties();
		for (int i = 1; i <= LINES; i++) lines.add(new LineInfo("line"+i));
	}

	private static Thread daemon(Runnable task)
	{
		Thread thread = new Thread(task, "ClientConnector");
		// Daemon threads, so neither pool keeps the process alive.
		thread.setDaemon(true);
		return thread;
	}

	public static ClientConnector getInstance(String packageName)
	{
		synchronized (instances)
		{
			ClientConnector connector = instances.get(packageName);
			// Created once per package name; every later call with that name gets the same
			// instance.
			if (connector == null) instances.put(packageName, connector = new ClientConnector(packageName));
			return connector;
		}
	}

	// ---- settings kept on this device

	private static ContactInfo offline()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("state", 0);
		return new ContactInfo(map);
	}

	private File propertiesFile()
	{
		// A file named after the package in the user's home folder.
		return new File(System.getProperty("user.home"), packageName+".client");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> loadProperties()
	{
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(propertiesFile())))
		{
			return (Map<String, Object>) in.readObject();
		}
		catch (Exception ex)
		{
			// A missing or unreadable file gives an empty map, so a first start begins with no
			// settings.
			return new HashMap<String, Object>();
		}
	}

	private void saveProperties()
	{
		synchronized (properties)
		{
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(propertiesFile())))
			{
				// A copy is written inside the lock, so the map cannot change while it is
				// serialized.
				out.writeObject(new HashMap<String, Object>(properties));
			}
			catch (IOException ex)
			{
				ResourceStore.error("ClientConnector saveProperties", ex);
			}
		}
	}

	/**
	 * A setting kept on this device (Boolean, Integer, String or char[]), null when unset.
	 */
	public Object getProperty(String key)
	{
		synchronized (properties) { return properties.get(key); }
	}

	public void setProperty(String key, Object value)
	{
		synchronized (properties) { properties.put(key, value); }
		// Each change rewrites the whole file.
		saveProperties();
	}

	public void setClientEventListener(ClientEventListener listener) { this.listener = listener; }
	public void setServerAddress(String hostPort) { this.serverAddress = hostPort; }
	public void setTerminalId(String terminalId) { this.terminalId = terminalId; }
	public void setDeviceInfo(String deviceInfo) { this.deviceInfo = deviceInfo; }
	public void setSystemSoundsDir(String dir) { this.soundsDir = dir; }
	public void setDocumentsDir(File dir) { documentsDir = dir; }
	public void setCacheDir(File dir) { cacheDir = dir; }
	public void setTempDir(File dir) { tempDir = dir; }
	/**
	 * Setting the images, audio or files folder repoints the file messages already held, through
	 * relocate.
	 */
	public void setImagesDir(File dir) { imagesDir = dir; relocate(); }
	public void setAudioDir(File dir) { audioDir = dir; relocate(); }
	public void setVideoDir(File dir) { videoDir = dir; }
	public void setAvatarsDir(File dir) { avatarsDir = dir; }
	public void setFilesDir(File dir) { filesDir = dir; relocate(); }
	public String getApplicationName() { return packageName; }

	// ---- the connection

	private void connect(String address, String proxyPort) throws Exception
	{
		// Any earlier connection is closed first, which fails its pending requests through lost.
		close();
		if (address == null) throw new IOException("No server address");
		int colon = address.lastIndexOf(':');
		String host = colon < 0 ? address : address.substring(0, colon);
		// proxyPort wins; otherwise the digits after the last colon; otherwise 443. Example:
		// "host:5061" gives 5061, or 8443 when proxyPort is "8443".
		int port = proxyPort != null ? Integer.parseInt(proxyPort) : colon < 0 ? 443 : Integer.parseInt(address.substring(colon+1));

		InetAddress inet = InetAddress.getByName(host);
		SSLContext context = SSLContext.getInstance("TLS");
		// The TrustManager made for the resolved address decides whether the server's certificate
		// is accepted.
		context.init(null, new javax.net.ssl.TrustManager[] { new TrustManager(inet) }, null);
		SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(inet, port);
		// Handshaking here makes a TLS failure surface as an IOException from connect, with the
		// socket closed.
		try { s.startHandshake(); }
		catch (IOException ex)
		{
			try { s.close(); } catch (IOException closing) {}
			throw ex;
		}
		// Kept as the local address that device uses for a call's media.
		localAddress = s.getLocalAddress();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		// socket and out are published together, so isConnected and post see either both or
		// neither.
		synchronized (wire)
		{
			socket = s;
			out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		}
		// The reader gets its own socket, so lost can tell whether that socket is still the
		// current one.
		Thread reader = new Thread(() -> read(s, in), "ClientConnector "+packageName);
		reader.setDaemon(true);
		reader.start();
	}

	private void close()
	{
		SSLSocket s;
		synchronized (wire) { s = socket; }
		if (s == null) return;
		// Closing ends the reader's readLine as well; close and the reader both call lost, and
		// whichever comes second finds the socket already replaced and returns.
		try { s.close(); } catch (IOException ex) {}
		lost(s);
	}

	private boolean isConnected()
	{
		synchronized (wire) { return out != null; }
	}

	private void read(SSLSocket s, BufferedReader in)
	{
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				// A line that fails to parse or dispatch is logged and skipped, and reading goes
				// on.
				try { dispatch(new JSONObject(line).getMap()); }
				catch (Exception ex) { ResourceStore.error("ClientConnector "+line, ex); }
			}
		}
		catch (IOException ex)
		{
			ResourceStore.toLog("ClientConnector connection closed: "+ex);
		}
		// Reached both at end of stream and after a read error.
		lost(s);
	}

	/**
	 * The connection ended: its requests fail, the own state is 0 and calls end. A connection
	 * already replaced changes nothing.
	 */
	private void lost(SSLSocket s)
	{
		synchronized (wire)
		{
			// A reader of an older socket arriving late changes nothing here.
			if (socket != s) return;
			socket = null;
			out = null;
		}
		// Iterates a copy of the keys because the loop removes entries.
		for (Integer req : new ArrayList<Integer>(pending.keySet()))
		{
			CompletableFuture<Map<String, Object>> reply = pending.remove(req);
			ops.remove(req);
			if (reply != null) reply.completeExceptionally(new IOException("Connection lost"));
		}
		// The state is changed inside the existing map of me, and listeners are told 0.
		me.getMap().put("state", 0);
		tell(l -> l.clientStateChanged(0));
		// Lines end on the events thread, after any line events already queued for it.
		events.execute(() -> {
			for (LineInfo line : lines) end(line, "Connection lost");
			calls.clear();
			for (PhoneDevice device : media.values()) device.close();
			media.clear();
		});
	}

	private CompletableFuture<Map<String, Object>> post(String op, Object... args)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("op", op);
		// args must come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < args.length; i += 2) map.put((String) args[i], args[i+1]);
		CompletableFuture<Map<String, Object>> reply = new CompletableFuture<Map<String, Object>>();
		synchronized (wire)
		{
			if (out == null)
			{
				reply.completeExceptionally(new IOException("Not connected"));
				return reply;
			}
			// Numbers start at 1 and keep rising across reconnections for the life of the
			// instance.
			int req = ++nextRequest;
			map.put("req", req);
			// The future is registered before the line is written, so even an immediate reply
			// finds it.
			pending.put(req, reply);
			ops.put(req, op);
			try
			{
				out.write(new org.json.JSONObject(map).toString());
				out.write('\n');
				out.flush();
			}
			catch (IOException ex)
			{
				pending.remove(req);
				reply.completeExceptionally(ex);
			}
		}
		return reply;
	}

	/**
	 * Sends a request and waits for its reply; the server's error text becomes the exception's
	 * message, a broken connection an IOException.
	 */
	private Map<String, Object> request(String op, Object... args) throws Exception
	{
		// A server error comes out as an Exception with the server's text, a lost connection as
		// IOException "Connection lost", and no answer within TIMEOUT as IOException.
		try { return post(op, args).get(TIMEOUT, TimeUnit.MILLISECONDS); }
		catch (ExecutionException ex) { throw (Exception) ex.getCause(); }
		catch (TimeoutException ex) { throw new IOException("The server does not answer"); }
	}

	/**
	 * Sends a request without waiting; a failure is logged.
	 */
	private void send(String op, Object... args)
	{
		// Does not wait; the caller learns nothing of the outcome.
		post(op, args).whenComplete((reply, error) -> {
			if (error != null) ResourceStore.toLog("ClientConnector "+op+": "+error.getMessage());
		});
	}

	private void tell(Consumer<ClientEventListener> call)
	{
		// The listener is read once, so a change during the call has no effect; with none set
		// nothing is queued, and a listener's exception is logged so the events thread survives
		// it.
		ClientEventListener l = listener;
		if (l != null) events.execute(() -> {
			try { call.accept(l); }
			catch (Exception ex) { ResourceStore.error("ClientConnector listener", ex); }
		});
	}

	// ---- sign-in

	/**
	 * Connects and signs in; save keeps the password on this device for init().
	 * A refused sign-in throws an exception whose message begins with "Forbidden".
	 */
	public void signIn(String user, char[] password, String proxyPort, boolean save) throws Exception
	{
		try
		{
			connect(serverAddress, proxyPort);
			// An IOException (network, lost connection, timeout) passes through unchanged, and any
			// server error becomes "Forbidden: <text>"; init tells the two apart by type.
			try { request("login", "user", user, "password", new String(password), "terminal", terminalId, "device", deviceInfo); }
			catch (IOException ex) { throw ex; }
			catch (Exception ex) { throw new Exception("Forbidden: "+ex.getMessage()); }
		}
		catch (Exception ex)
		{
			// On any failure the connection is closed, listeners get initCompleted(false) and the
			// exception is rethrown.
			close();
			tell(l -> l.initCompleted(false, ex.getMessage()));
			throw ex;
		}
		// Kept only after a successful login; the password is stored only when save is true and
		// removed otherwise.
		synchronized (properties)
		{
			properties.put("server", serverAddress);
			properties.put("login", user);
			properties.put("savepass", save);
			if (save) properties.put("password", password); else properties.remove("password");
		}
		saveProperties();
		// dispatch has already applied the login reply before request returned, so listeners see
		// the new contacts and sessions.
		tell(l -> l.initCompleted(true, null));
	}

	/**
	 * Signs in again with the user and password kept on this device (after signUp).
	 */
	public boolean signIn() throws Exception
	{
		String user = (String) getProperty("login");
		char[] password = (char[]) getProperty("password");
		// Needs both a stored login and a stored password; otherwise returns false without
		// connecting.
		if (user == null || password == null) return false;
		if (serverAddress == null) serverAddress = (String) getProperty("server");
		signIn(user, password, null, true);
		return true;
	}

	/**
	 * One step of signing up by phone or e-mail; a last step that the server accepts gives the
	 * user and password that signIn() then uses.
	 */
	public Map<String, Object> signUp(Map<String, String> params) throws Exception
	{
		if (serverAddress == null) serverAddress = (String) getProperty("server");
		// Sign-up can happen before any sign-in, so it connects only when not connected yet.
		if (!isConnected()) connect(serverAddress, null);
		Map<String, Object> reply = request("signup", "params", params);
		// Only the last step carries a user and password; they are stored for signIn().
		if (reply.get("user") != null && reply.get("password") != null)
		{
			synchronized (properties)
			{
				properties.put("server", serverAddress);
				properties.put("login", reply.get("user"));
				properties.put("password", reply.get("password").toString().toCharArray());
			}
			saveProperties();
		}
		return reply;
	}

	/**
	 * Signs in with what this device keeps. Returns 1 when there is nothing to sign in with or
	 * the server refuses it, 3 when the server cannot be reached, 2 when signed in.
	 */
	public int init(boolean force) throws Exception
	{
		// Already connected and signed in: returns 2 without touching the network, unless forced.
		if (!force && isConnected() && me.getUserID() != null) return 2;
		String user = (String) getProperty("login");
		char[] password = (char[]) getProperty("password");
		if (user == null || password == null) return 1;
		if (serverAddress == null) serverAddress = (String) getProperty("server");
		try
		{
			// Signs in with save true, so the stored password is kept.
			signIn(user, password, null, true);
			return 2;
		}
		catch (IOException ex)
		{
			// IOException means the server could not be reached or answer; any other exception is
			// a refusal and gives 1.
			return 3;
		}
		catch (Exception ex)
		{
			return 1;
		}
	}

	/**
	 * The network changed: connect and sign in again.
	 */
	public void reconnect()
	{
		// Runs on the work pool so the caller is not blocked; the old connection is closed before
		// signing in again.
		work.execute(() -> {
			close();
			try { init(true); }
			catch (Exception ex) { ResourceStore.error("ClientConnector reconnect", ex); }
		});
	}

	/**
	 * Ends the SIP registrations and the connection.
	 */
	public void onExit()
	{
		// Iterates a copy because unregister removes each entry.
		for (String oid : new ArrayList<String>(registrations.keySet())) unregister(oid);
		close();
	}

	public void onExit(boolean unregister)
	{
		// The flag makes no difference; this is onExit().
		onExit();
	}

	@SuppressWarnings("unchecked")
	private void applyLogin(Map<String, Object> reply)
	{
		// Offset between local and server time, taken from the login reply's "time".
		clockOffset = System.currentTimeMillis()-((Number) reply.get("time")).longValue();
		// Cleared, so a new login keeps nothing from the previous one; each session is then
		// reported again through sessionCreated.
		contacts.clear();
		sessions.clear();
		me = new ContactInfo((Map<String, Object>) reply.get("me"));
		for (Map<String, Object> c : (List<Map<String, Object>>) reply.get("contacts")) contacts.put((String) c.get("id"), new ContactInfo(c));
		// Sessions before messages, since putMessage drops a message whose session is not held.
		for (Map<String, Object> s : (List<Map<String, Object>>) reply.get("sessions")) putSession(s);
		for (Map<String, Object> m : (List<Map<String, Object>>) reply.get("messages")) putMessage(m);
		options = (Map<String, Object>) reply.get("options");
		emails = (List<Map<String, String>>) reply.get("emails");
		signatures = (Map<String, Object>) reply.get("signatures");
		// Accounts are applied first, because register finds each account in me's "trunks".
		applyAccounts(reply);
		for (Map<String, Object> account : (List<Map<String, Object>>) reply.get("accounts"))
			work.execute(() -> {
				try { register(account.get("oid"), null); }
				catch (Exception ex) { ResourceStore.error("ClientConnector register", ex); }
			});
		tags = (List<String>) reply.get("tags");
		subjects = (List<List<String>>) reply.get("subjects");
		record = Boolean.TRUE.equals(reply.get("record"));
		// Told once everything from the reply is in place.
		tell(l -> l.clientStateChanged(me.getState()));
	}

	@SuppressWarnings("unchecked")
	private void applyAccounts(Map<String, Object> map)
	{
		trunks = (List<String>) map.get("trunks");
		smsTrunks = (List<String>) map.get("smstrunks");
		// The account list lives in me's map under "trunks"; pushed "me" events carry it over.
		me.getMap().put("trunks", map.get("accounts"));
	}

	// ---- what the server pushes

	private void dispatch(Map<String, Object> map)
	{
		Object re = map.get("re");
		if (re == null)
		{
			// A line without "re" is a push, not a reply.
			pushed((String) map.get("ev"), map);
			return;
		}
		int req = ((Number) re).intValue();
		String op = ops.remove(req);
		CompletableFuture<Map<String, Object>> reply = pending.remove(req);
		// A reply whose request already failed, or that was never made, is dropped.
		if (reply == null) return;
		if (map.get("error") != null) reply.completeExceptionally(new Exception((String) map.get("error")));
		else
		{
			// The login reply is applied on the reading thread before the future completes, so
			// signIn returns with the state in place.
			if ("login".equals(op)) applyLogin(map);
			reply.complete(map);
		}
	}

	@SuppressWarnings("unchecked")
	private void pushed(String event, Map<String, Object> map)
	{
		switch (event)
		{
			case "contact": putContact((Map<String, Object>) map.get("contact")); break;
			case "contactremoved":
				ContactInfo gone = contacts.remove(map.get("id"));
				if (gone != null) tell(l -> l.contactRemoved(gone));
				break;
			case "me":
				// The server's user fields replace those of me, so the account list is put back
				// into them first.
				Object accounts = me.getProperty("trunks");
				Map<String, Object> fields = (Map<String, Object>) map.get("user");
				fields.put("trunks", accounts);
				// The avatar counter is compared before and after the update; a change drops the
				// cached picture.
				int avatar = number(me.getProperty("avatar"));
				me.update(fields);
				if (avatar != number(fields.get("avatar"))) avatarChanged(me.getUserID());
				tell(l -> l.clientStateChanged(me.getState()));
				break;
			case "session": putSession((Map<String, Object>) map.get("session")); break;
			case "sessionremoved":
				SessionInfo closed = sessions.remove(map.get("id"));
				if (closed != null) tell(l -> l.sessionRemoved(closed));
				break;
			case "message":
			case "messageupdated": putMessage((Map<String, Object>) map.get("message")); break;
			case "messageremoved":
				SessionInfo s = sessions.get(map.get("sessionid"));
				MessageInfo m = s == null ? null : s.getMessage((String) map.get("id"));
				if (m != null && s.removeMessage(m)) tell(l -> l.messageRemoved(s, m));
				break;
			case "read": read(map); break;
			case "typing":
				SessionInfo session = sessions.get(map.get("sessionid"));
				if (session == null) break;
				MessageInfo typing = new MessageInfo();
				typing.setSessionId(session.getSessionId());
				typing.setSenderId((String) map.get("user"));
				// Typing is delivered as a message of type typing with content "1" or "0"; it is
				// not stored in the session.
				typing.setContent(Boolean.TRUE.equals(map.get("typing")) ? "1" : "0", MessageInfo.MESSAGE_TYPE_TYPING);
				tell(l -> l.messageReceived(session, typing));
				break;
			// Line and media events run on the events thread, in order with the listener calls and
			// with the endings queued by lost.
			case "line": events.execute(() -> line(map)); break;
			case "media": events.execute(() -> media(map)); break;
			case "dtmf": ResourceStore.toLog("ClientConnector dtmf "+map.get("digit")+" on "+map.get("callid")); break;
			case "options": options = (Map<String, Object>) map.get("options"); break;
			case "emails":
				emails = (List<Map<String, String>>) map.get("emails");
				signatures = (Map<String, Object>) map.get("signatures");
				break;
			case "accounts": applyAccounts(map); break;
			default: ResourceStore.toLog("ClientConnector unknown event "+event);
		}
	}

	private static int number(Object value)
	{
		// A missing or non-numeric value counts as 0.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	private void putContact(Map<String, Object> map)
	{
		String id = (String) map.get("id");
		ContactInfo contact = contacts.get(id);
		if (contact == null)
		{
			ContactInfo added = new ContactInfo(map);
			contacts.put(id, added);
			tell(l -> l.contactAdded(added));
			return;
		}
		int avatar = number(contact.getProperty("avatar"));
		// When update reports true, listeners get contactStateChanged; otherwise
		// contactStatusChanged.
		if (contact.update(map)) tell(l -> l.contactStateChanged(contact));
		else tell(l -> l.contactStatusChanged(contact));
		// A missing avatar counts as 0 on both sides, so an event without the field changes
		// nothing only when none was held.
		if (avatar != number(map.get("avatar"))) avatarChanged(id);
	}

	/**
	 * The contact with that id, or one made from the id alone (a number, or a user not listed).
	 */
	private ContactInfo party(String id)
	{
		ContactInfo contact = contacts.get(id);
		if (contact != null) return contact;
		// The own id gives me, not a made-up entry.
		if (id.equals(me.getUserID())) return me;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("phone", id);
		// state 0 (offline): the calls list hides parties of status and state -1, a number's calls stay listed
		map.put("state", 0);
		// Made-up parties are not added to contacts.
		return new ContactInfo(map);
	}

	@SuppressWarnings("unchecked")
	private SessionInfo putSession(Map<String, Object> map)
	{
		List<ContactInfo> parties = new ArrayList<ContactInfo>();
		// Party ids are turned into strings and resolved before the session is looked up.
		for (Object id : (List<Object>) map.get("parties")) parties.add(party(id.toString()));
		String id = (String) map.get("id");
		SessionInfo session = sessions.get(id);
		if (session == null)
		{
			SessionInfo created = new SessionInfo(map, parties);
			sessions.put(id, created);
			// A new session is stored and announced through sessionCreated, an existing one is
			// updated in place and announced through sessionUpdated.
			tell(l -> l.sessionCreated(created));
			return created;
		}
		int avatar = number(session.getMap().get("avatar"));
		session.update(map, parties);
		tell(l -> l.sessionUpdated(session));
		if (avatar != number(map.get("avatar"))) avatarChanged(id);
		return session;
	}

	private void avatarChanged(String id)
	{
		// The cached picture is deleted, so it is fetched again when next loaded.
		new File(avatarsDir(), id+".png").delete();
		tell(l -> l.avatarChanged(id));
	}

	@SuppressWarnings("unchecked")
	private MessageInfo putMessage(Map<String, Object> map)
	{
		SessionInfo session = sessions.get(map.get("sessionid"));
		// A message of a session not held is dropped, and null is returned.
		if (session == null) return null;
		int type = number(map.get("type"));
		Map<String, Object> file = (Map<String, Object>) map.get("file");
		// An e-mail type gives EmailInfo even with a file; otherwise any message with a file gives
		// FileInfo, the menu type MenuInfo, and the rest MessageInfo.
		MessageInfo message = type == MessageInfo.MESSAGE_TYPE_EMAIL ? new EmailInfo() : file != null ? new FileInfo() : type == MessageInfo.MESSAGE_TYPE_MENU ? new MenuInfo() : new MessageInfo();
		message.setId((String) map.get("id"));
		message.setSessionId(session.getSessionId());
		message.setSenderId((String) map.get("sender"));
		message.setContent((String) map.get("content"), type);
		message.setStatus(number(map.get("status")));
		message.setTime(((Number) map.get("time")).longValue());
		message.setCode(number(map.get("code")));
		message.setLifetime(number(map.get("lifetime")));
		message.setRecepients((List) map.get("dest"));
		message.setMentions((List) map.get("mentions"));
		// Linked only when the replied-to message is held in this session.
		if (map.get("replied") != null) message.setRepliedMessage(session.getMessage((String) map.get("replied")));
		if (file != null) ((FileInfo) message).setFile(file, localFile(type, file));
		// Checked before putMessage; held is the object the session keeps, which listeners then
		// get.
		boolean isNew = session.getMessage(message.getId()) == null;
		MessageInfo held = session.putMessage(message);
		if (isNew) tell(l -> l.messageReceived(session, held));
		else tell(l -> l.messageUpdated(session, held));
		// Only new photo and audio messages are fetched at once, and only when "autoloadmedia" is
		// set and the file is not loaded yet.
		if (isNew && file != null && Boolean.TRUE.equals(getProperty("autoloadmedia")) && (type == MessageInfo.MESSAGE_TYPE_PHOTO || type == MessageInfo.MESSAGE_TYPE_AUDIO) && !((FileInfo) held).isLoaded())
			loadFile((FileInfo) held);
		return held;
	}

	/**
	 * A member read the session up to a time: this user's messages become read, or, when this
	 * user read it on another device, the incoming ones.
	 */
	private void read(Map<String, Object> map)
	{
		SessionInfo session = sessions.get(map.get("sessionid"));
		if (session == null) return;
		// The event's user is compared as a string with the own id.
		boolean byMe = String.valueOf(map.get("user")).equals(me.getUserID());
		long time = ((Number) map.get("time")).longValue();
		for (MessageInfo message : session.getMessages())
		{
			int status = message.getStatus();
			int now = status;
			// Messages after the read time keep their status.
			if (message.getTime() > time) continue;
			// Another member's read marks this user's new outgoing messages read; a read by this
			// user elsewhere clears its new incoming messages and missed calls.
			if (!byMe && status == MessageInfo.MESSAGE_OUTGOING_NEW) now = MessageInfo.MESSAGE_OUTGOING_READ;
			if (byMe && status == MessageInfo.MESSAGE_INCOMING_NEW) now = MessageInfo.MESSAGE_INCOMING;
			if (byMe && status == MessageInfo.MESSAGE_CALL_MISSED_NEW) now = MessageInfo.MESSAGE_CALL_INCOMING;
			if (now == status) continue;
			message.setStatus(now);
			tell(l -> l.messageUpdated(session, message));
		}
	}

	private File fallbackDir()
	{
		// Temp folder, else cache folder, else the system temp folder, created if missing.
		File dir = tempDir != null ? tempDir : cacheDir != null ? cacheDir : new File(System.getProperty("java.io.tmpdir"));
		dir.mkdirs();
		return dir;
	}

	private File dir(int type)
	{
		// Photos go to images, audio to audio, everything else to files, else documents; when the
		// chosen folder is unset, the fallback is used.
		File dir = type == MessageInfo.MESSAGE_TYPE_PHOTO ? imagesDir : type == MessageInfo.MESSAGE_TYPE_AUDIO ? audioDir : filesDir != null ? filesDir : documentsDir;
		return dir != null ? dir : fallbackDir();
	}

	private File localFile(int type, Map<String, Object> file)
	{
		// The stored name is the file id, "_", and only the last part of the server's name.
		// Example: id "f7" with name "a/b.png" gives "f7_b.png".
		return new File(dir(type), file.get("id")+"_"+new File(String.valueOf(file.get("name"))).getName());
	}

	/**
	 * Points the file messages held at the folders just set.
	 */
	private void relocate()
	{
		// E-mails and messages without a file id keep their place.
		for (SessionInfo session : sessions.values())
			for (MessageInfo m : session.getMessages())
				if (m instanceof FileInfo && !(m instanceof EmailInfo) && ((FileInfo) m).getFileId() != null)
				{
					FileInfo info = (FileInfo) m;
					Map<String, Object> file = fileFields(info, info.getFileLength());
					info.setFile(file, localFile(info.getType(), file));
				}
	}

	private File avatarsDir()
	{
		return avatarsDir != null ? avatarsDir : fallbackDir();
	}

	// ---- own user

	public String getUserId() { return me.getUserID(); }

	/**
	 * The own profile; its state is 0 while not connected. refresh fetches the picture again.
	 */
	public ContactInfo getUserInfo(boolean refresh)
	{
		// The refresh happens only once signed in.
		if (refresh && me.getUserID() != null) loadAvatar(me);
		return me;
	}

	/**
	 * 0 whenever not connected, whatever state me still holds.
	 */
	public int getUserState() { return isConnected() ? me.getState() : 0; }

	public void setState(int state, String text) throws Exception { request("state", "state", state, "text", text); }

	public void setUserInfo(ContactInfo user, boolean withAvatar) throws ContactException
	{
		try
		{
			request("setuser", "user", user.getMap());
			File avatar = getAvatar(user);
			// The picture goes only when asked for and a file exists at the user's avatar path.
			if (withAvatar && avatar != null && avatar.isFile()) setAvatar(user, avatar);
		}
		catch (Exception ex)
		{
			throw new ContactException(ex.getMessage());
		}
	}

	public void updateUserInfo(Map fields) throws Exception { request("updateuser", "fields", fields); }
	public void changePassword(String oldPass, String newPass) throws Exception
	{
		request("password", "old", oldPass, "new", newPass);
		// The stored password is updated only if one is kept.
		if (getProperty("password") != null) setProperty("password", newPass.toCharArray());
	}

	public void deleteUser() throws Exception
	{
		request("deleteuser");
		// Login and password are forgotten, so init returns 1 afterwards.
		synchronized (properties) { properties.remove("login"); properties.remove("password"); }
		saveProperties();
		close();
	}

	/** Sends the log file's text to the server with the user's note. */
	public void sendLog(String note, File log) throws Exception { request("sendlog", "text", note, "log", log != null && log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : ""); }
	public void deleteDevice(String deviceId) throws Exception { request("deletedevice", "device", deviceId); }
	public void setDeviceToken(String type, String token, int flag) throws Exception { request("token", "type", type, "token", token, "flag", flag); }
	public void setLocation(double latitude, double longitude) throws Exception { request("location", "lat", latitude, "lon", longitude); }

	// ---- contacts

	/** A contact by id; the user's own id gives the user's own entry, as the session screens expect. */
	public ContactInfo getContact(String userId) { return userId == null ? null : userId.equals(me.getUserID()) ? me : contacts.get(userId); }
	public ContactInfo getContactInfo(String userId) { return getContact(userId); }

	/**
	 * By id, user name, extension or phone number.
	 */
	public ContactInfo findContactByUserId(String key)
	{
		ContactInfo contact = getContact(key);
		// When the id finds nothing, contacts are scanned and the first one matching the user
		// name, "ext" or "phone" is returned.
		if (contact != null || key == null) return contact;
		for (ContactInfo c : contacts.values())
			if (key.equals(c.getUsername()) || key.equals(c.getProperty("ext")) || key.equals(c.getProperty("phone"))) return c;
		return null;
	}

	public Iterator<ContactInfo> getContactInfos() { return getContacts().iterator(); }

	public List<ContactInfo> getContacts()
	{
		List<ContactInfo> list = new ArrayList<ContactInfo>(contacts.values());
		// Sorted by ContactInfo's natural order.
		Collections.sort(list);
		return list;
	}

	/**
	 * Contacts whose name, user name or number contains the text, sorted, from offset on.
	 */
	public List<ContactInfo> findContacts(String text, int offset, int limit)
	{
		String lower = text.toLowerCase(Locale.ROOT);
		List<ContactInfo> found = new ArrayList<ContactInfo>();
		for (ContactInfo c : getContacts())
		{
			// Matched case-insensitively on the contact's string form, user name and number
			// together.
			String all = (c+" "+c.getUsername()+" "+c.getNumber()).toLowerCase(Locale.ROOT);
			if (all.contains(lower)) found.add(c);
		}
		// Both ends are clamped. Example: 10 found, offset 8, limit 5 gives 8 to 10; an offset
		// past the end gives an empty list.
		return found.subList(Math.min(offset, found.size()), Math.min(offset+limit, found.size()));
	}

	private static List<Map<String, Object>> maps(Collection<ContactInfo> list)
	{
		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		for (ContactInfo c : list) maps.add(c.getMap());
		return maps;
	}

	private static List<String> ids(Collection<ContactInfo> list)
	{
		List<String> ids = new ArrayList<String>();
		for (ContactInfo c : list) ids.add(c.getUserID());
		return ids;
	}

	public void setContacts(List<ContactInfo> list) throws Exception { request("setcontacts", "contacts", maps(list)); }

	public void setContactInfo(ContactInfo contact, boolean withAvatar) throws ContactException
	{
		try
		{
			request("setcontact", "contact", contact.getMap());
			File avatar = getAvatar(contact);
			// The picture goes only for contacts that are not users.
			if (withAvatar && !contact.isUser() && avatar != null && avatar.isFile()) setAvatar(contact, avatar);
		}
		catch (Exception ex)
		{
			throw new ContactException(ex.getMessage());
		}
	}

	public void deleteContact(ContactInfo contact) throws Exception { request("deletecontact", "id", contact.getUserID()); }
	public void blockContact(ContactInfo contact) throws Exception { request("block", "id", contact.getUserID()); }
	public void unblockContact(ContactInfo contact) throws Exception { request("unblock", "id", contact.getUserID()); }

	/**
	 * 0 when the other user has blocked this one, 1 when the other had asked already (the caller
	 * then accepts), 2 when the request went out, -1 when there is no such user.
	 */
	public int inviteContact(ContactInfo contact, String message) throws Exception
	{
		// A contact without a user id is invited by user name.
		String id = contact.getUserID() != null ? contact.getUserID() : contact.getUsername();
		return number(request("invite", "id", id, "message", message).get("code"));
	}

	public void sendContactAccept(String userId, String text) throws Exception { request("accept", "id", userId, "text", text); }
	public void sendContactReject(String userId) throws Exception { request("reject", "id", userId); }
	public void updateContactStatus(ContactInfo contact, int status) throws Exception { request("contactstatus", "id", contact.getUserID(), "status", status, "favorite", contact.isFavorite()); }
	public void addUserContact(Map contact) throws Exception { request("addusercontact", "contact", contact); }
	public void updateUserContact(Map contact) throws Exception { request("updateusercontact", "contact", contact); }
	public void removeUserContact(Map contact) throws Exception { request("removeusercontact", "contact", contact); }

	/**
	 * Sends the phone's address book; the entries come back as contacts of kind "phone".
	 */
	public void uploadContacts(List<ContactInfo> phoneBook)
	{
		List<Map<String, Object>> maps = maps(phoneBook);
		// Every entry is sent with kind "phone".
		for (Map<String, Object> map : maps) map.put("kind", "phone");
		send("uploadcontacts", "contacts", maps);
	}

	/**
	 * Fetches the calls with a contact into its getActivities().
	 */
	@SuppressWarnings("unchecked")
	public void getActivities(ContactInfo contact) throws Exception
	{
		List<Activity> list = new ArrayList<Activity>();
		// The contact's activity list is replaced, and listeners get contactStatusChanged.
		for (Map<String, Object> map : (List<Map<String, Object>>) request("activities", "id", contact.getUserID()).get("activities")) list.add(new Activity(map));
		contact.setActivities(list);
		tell(l -> l.contactStatusChanged(contact));
	}

	public void updateActivity(Activity activity) throws Exception
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", activity.getId());
		map.put("subject", activity.getSubject());
		map.put("comment", activity.getComment());
		request("updateactivity", "activity", map);
	}

	/**
	 * The subjects offered for a call record: kind 0 for calls with users, 1 with numbers.
	 */
	public List<String> getActivitySubjects(int kind)
	{
		// A kind past the list gives an empty list.
		return kind < subjects.size() ? subjects.get(kind) : new ArrayList<String>();
	}

	public List<String> getTags() { return tags; }

	/**
	 * Registers a phone number of a provider: the second step carries the code sent to it.
	 * The answer's "code" is "0" on success, with an optional "text".
	 */
	public Map connectPhoneNumber(String provider, String number, String extra, String code) throws Exception
	{
		return (Map) request("connectphone", "provider", provider, "number", number, "a", extra, "code", code).get("result");
	}

	@SuppressWarnings("unchecked")
	public List<ContactInfo> getPublicMembers(SessionInfo session) throws Exception
	{
		List<ContactInfo> members = new ArrayList<ContactInfo>();
		for (Map<String, Object> map : (List<Map<String, Object>>) request("publicmembers", "sessionid", session.getSessionId()).get("members"))
		{
			ContactInfo contact = contacts.get(map.get("id"));
			// Members held here come back as the held objects, the others as new ones from the
			// reply.
			members.add(contact != null ? contact : new ContactInfo(map));
		}
		return members;
	}

	// ---- settings kept on the server

	/**
	 * The PBX options as last sent by the server.
	 */
	public Map getOptions() { return new HashMap<String, Object>(options); }
	public void setOptions(Map options) throws Exception { request("setoptions", "options", options); }
	public List<Map<String, String>> getEmailChannels() { return new ArrayList<Map<String, String>>(emails); }
	public void setEmailChannel(Map channel) throws Exception { request("setemail", "channel", channel); }
	public void deleteEmailChannel(String id) throws Exception { request("deleteemail", "id", id); }
	public String getEmailSignature(String address) { Object text = signatures.get(address); return text == null ? null : text.toString(); }
	public void setEmailSignature(String address, String signature) throws Exception { request("signature", "address", address, "text", signature); }
	/**
	 * The accounts; the state of one that this device registers is its registration's: 1
	 * registered, 0 while it tries, -2 when the registrar refused it.
	 */
	@SuppressWarnings("unchecked")
	public List getSIPAccounts() throws Exception
	{
		List<Map<String, Object>> accounts = (List<Map<String, Object>>) request("sipaccounts").get("accounts");
		for (Map<String, Object> account : accounts)
		{
			Registration r = registrations.get(account.get("oid"));
			// Only accounts this device registers get their state overwritten.
			if (r != null) account.put("state", r.getStatus() == Registration.REGISTERED ? 1 : r.isAlive() ? 0 : -2);
		}
		return accounts;
	}

	public void setSIPAccount(Map<String, Object> account) throws Exception
	{
		request("setsipaccount", "account", account);
		register(account.get("oid"), account.get("name"));
	}

	public void setSIPAccountState(String oid, int enabled) throws Exception
	{
		request("sipaccountstate", "oid", oid, "enabled", enabled);
		register(oid, null);
	}

	public void deleteSIPAccount(String oid) throws Exception
	{
		// Taken before unregister removes it, so that it can be joined.
		Registration before = registrations.get(oid);
		unregister(oid);
		// its Expires 0 REGISTER goes while the server still keeps the account, else the registrar refuses it
		if (before != null) before.join(3000);
		request("deletesipaccount", "oid", oid);
	}

	public List<String> getSIPTrunks() { return new ArrayList<String>(trunks); }
	public List<String> getSIPTrunksForSMS() { return new ArrayList<String>(smsTrunks); }

	/**
	 * The trunks that can call out to a number: all enabled ones.
	 */
	public List<String> getTrunks(String number) { return number == null || number.isEmpty() ? new ArrayList<String>() : getSIPTrunks(); }
	public List getProviders() throws Exception { return (List) request("providers").get("providers"); }
	public Map getOffer(String provider) throws Exception { return (Map) request("offer", "provider", provider).get("offer"); }
	public Map getPhoneNumber(String provider, String number, String pkg) throws Exception { return (Map) request("phonenumber", "provider", provider, "number", number, "pkg", pkg).get("result"); }
	public Map getPhoneNumberBalance(String provider, String number) throws Exception { return (Map) request("balance", "provider", provider, "number", number).get("balance"); }

	// ---- SIP accounts registered from this device

	/**
	 * Registers the account as the server now keeps it (the pushed accounts: by its oid, or a
	 * new one by its name) at its domain, and port when it has one, if it is enabled; a
	 * registration it had before ends. The Registration refreshes itself before it expires.
	 */
	@SuppressWarnings("unchecked")
	private void register(Object oid, Object name) throws Exception
	{
		Map<String, Object> account = null;
		List<Map<String, Object>> accounts = (List<Map<String, Object>>) me.getProperty("trunks");
		if (accounts != null) for (Map<String, Object> a : accounts)
			if (oid != null ? oid.equals(a.get("oid")) : name != null && name.equals(a.get("name"))) account = a;
		if (account == null) return;
		// Taken before unregister removes it, so the join below can wait for its Expires 0
		// REGISTER.
		Registration before = registrations.get(account.get("oid"));
		unregister((String) account.get("oid"));
		// its Expires 0 REGISTER must reach the registrar before the new one, or it ends the new binding
		if (before != null) before.join(3000);
		// A disabled account ends with its old registration gone and no new one.
		if (!Boolean.TRUE.equals(account.get("enabled"))) return;
		String address = (String) account.get("domain");
		// The port is added only when the account has one.
		if (account.get("port") != null) address += ":"+account.get("port");
		String user = (String) account.get("user"), auth = (String) account.get("auth");
		synchronized (registrations)
		{
			// One SipEndpoint, made on first use, is shared by all registrations.
			if (sip == null) sip = new SipEndpoint(0);
		}
		// The auth name defaults to the user name, and the registration asks for 3600 s.
		Registration r = sip.createRegistration(address, user, auth == null || auth.isEmpty() ? user : auth, (String) account.get("pass"), 3600, packageName);
		r.setDaemon(true);
		// Stored before start, so unregister can find it at once.
		registrations.put((String) account.get("oid"), r);
		r.start();
	}

	/**
	 * Ends the account's registration: the registrar gets a REGISTER with Expires 0.
	 */
	private void unregister(String oid)
	{
		// A null oid or an unknown one does nothing.
		Registration r = oid == null ? null : registrations.remove(oid);
		if (r != null) r.cancelRegistration(true);
	}

	// ---- pictures

	public File getAvatar(ContactInfo contact) { return contact.getUserID() == null ? null : new File(avatarsDir(), contact.getUserID()+".png"); }
	public File getAvatar(SessionInfo session) { return new File(avatarsDir(), session.getSessionId()+".png"); }
	public void loadAvatar(ContactInfo contact) { loadAvatar(contact.getUserID(), getAvatar(contact)); }
	public void loadAvatar(SessionInfo session) { loadAvatar(session.getSessionId(), getAvatar(session)); }

	private void loadAvatar(String id, File file)
	{
		// An entity without an id is skipped.
		if (id == null) return;
		work.execute(() -> {
			try
			{
				// On the work pool, since request blocks; a reply without data leaves the cached
				// file as it is.
				Object data = request("avatar", "id", id).get("data");
				if (data == null) return;
				Files.write(file.toPath(), Base64.getDecoder().decode(data.toString()));
				// The cached file is overwritten, then listeners are told.
				tell(l -> l.avatarChanged(id));
			}
			catch (Exception ex)
			{
				ResourceStore.toLog("ClientConnector loadAvatar "+id+": "+ex.getMessage());
			}
		});
	}

	private static String base64(File file) throws IOException
	{
		return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
	}

	public void setAvatar(ContactInfo contact, File image) throws Exception { request("setavatar", "id", contact.getUserID(), "data", base64(image)); }
	public void setAvatar(SessionInfo session, File image) throws Exception { request("setavatar", "id", session.getSessionId(), "data", base64(image)); }

	// ---- sessions and messages

	public SessionInfo getSessionInfo(String sessionId) { return sessionId == null ? null : sessions.get(sessionId); }
	public Iterator<SessionInfo> getSessionInfos() { return getSessions().iterator(); }

	public List<SessionInfo> getSessions()
	{
		List<SessionInfo> list = new ArrayList<SessionInfo>(sessions.values());
		Collections.sort(list);
		return list;
	}

	/**
	 * The private session with a user, made on the server when there is none.
	 */
	public SessionInfo getSession(ContactInfo contact) throws Exception
	{
		// The first held private session that includes the contact; only without one is the server
		// asked.
		for (SessionInfo s : sessions.values())
			if ("private".equals(s.getDialogType()) && s.getParties().contains(contact)) return s;
		return reply(request("session", "id", contact.getUserID()));
	}

	@SuppressWarnings("unchecked")
	private SessionInfo reply(Map<String, Object> reply)
	{
		Map<String, Object> map = (Map<String, Object>) reply.get("session");
		SessionInfo session = sessions.get(map.get("id"));
		// The server pushes the session before it replies, so it is usually held already;
		// otherwise it is added from the reply.
		return session != null ? session : putSession(map);
	}

	public SessionInfo getSessionInfoByMessageId(String messageId)
	{
		// Scans every held session; null when none holds the message.
		for (SessionInfo s : sessions.values()) if (s.getMessage(messageId) != null) return s;
		return null;
	}

	/**
	 * Sessions with calls whose title or number contains the filter ("" for all), newest first.
	 */
	public List<SessionInfo> getCalls(String filter)
	{
		// A null filter matches every session; sessions without a last call are left out.
		String lower = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
		List<SessionInfo> list = new ArrayList<SessionInfo>();
		for (SessionInfo s : getSessions())
		{
			// Matched case-insensitively on the session's string form and the string form of its
			// parties list.
			String all = (s+" "+s.getParties()).toLowerCase(Locale.ROOT);
			if (s.getLastCall() != null && all.contains(lower)) list.add(s);
		}
		return list;
	}

	public SessionInfo createSession(List<ContactInfo> parties, String name) throws Exception
	{
		return reply(request("createsession", "parties", ids(parties), "name", name));
	}

	public SessionInfo createPublic(String name, List<ContactInfo> parties, String description, File avatar) throws Exception
	{
		return reply(request("createpublic", "name", name, "parties", ids(parties), "description", description, "avatar", avatar == null ? null : base64(avatar)));
	}

	/**
	 * command -1 sends name, description and admins, 0 the name (with a member set, also the whole member list), 1 members to add,
	 * 2 members to invite again; withImage also sends the picture at getAvatar(session).
	 */
	public void updateSession(SessionInfo session, int command, Set<ContactInfo> parties, boolean withImage) throws Exception
	{
		request("updatesession", "sessionid", session.getSessionId(), "command", command, "name", session.getName(), "description", session.getDescription(),
			"admins", session.getAdmins(), "parties", parties == null ? null : ids(parties));
		// The picture is read from the session's avatar path and sent only if a file is there.
		if (withImage && getAvatar(session).isFile()) setAvatar(session, getAvatar(session));
	}

	public void setSessionProperty(SessionInfo session, String key, boolean value) throws Exception
	{
		request("sessionprop", "sessionid", session.getSessionId(), "key", key, "value", value);
	}

	public void closeSession(SessionInfo session) throws Exception { request("closesession", "sessionid", session.getSessionId()); }
	public void deleteSession(SessionInfo session) throws Exception { request("deletesession", "sessionid", session.getSessionId()); }
	public List<MessageInfo> getMessages(SessionInfo session) { return session.getMessages(); }

	/**
	 * Messages whose content contains the filter's "find" text.
	 */
	public Collection<MessageInfo> findMessages(SessionInfo session, Map<String, Object> filter)
	{
		String find = String.valueOf(filter.get("find")).toLowerCase(Locale.ROOT);
		List<MessageInfo> found = new ArrayList<MessageInfo>();
		for (MessageInfo m : session.getMessages())
			if (m.getContent() != null && m.getContent().toLowerCase(Locale.ROOT).contains(find)) found.add(m);
		return found;
	}

	public void loadPreviousMessages(SessionInfo session) throws Exception
	{
		List<MessageInfo> held = session.getMessages();
		// An empty session asks with before set to 0.
		loadPreviousMessages(session, held.isEmpty() ? 0 : held.get(0).getTime());
	}

	@SuppressWarnings("unchecked")
	public void loadPreviousMessages(SessionInfo session, long before) throws Exception
	{
		// 50 messages a page; each goes through putMessage, so listeners get messageReceived for
		// new ones and then messagesLoaded.
		Map<String, Object> reply = request("history", "sessionid", session.getSessionId(), "before", before, "limit", 50);
		for (Map<String, Object> m : (List<Map<String, Object>>) reply.get("messages")) putMessage(m);
		tell(l -> l.messagesLoaded(session));
	}

	public void sendMessage(String text, SessionInfo session) throws Exception { sendMessage(text, session, -1, null, null); }
	public void sendMessage(String text, SessionInfo session, int lifetime, List attachments) throws Exception { sendMessage(text, session, lifetime, attachments, null); }

	/**
	 * lifetime in seconds, -1 for none; each File among the attachments follows as a file message.
	 */
	public void sendMessage(String text, SessionInfo session, int lifetime, List attachments, MessageInfo repliedTo) throws Exception
	{
		MessageInfo message = new MessageInfo();
		message.setContent(text, MessageInfo.MESSAGE_TYPE_TEXT);
		message.setSessionId(session.getSessionId());
		// -1 and any negative lifetime are sent as 0.
		message.setLifetime(Math.max(lifetime, 0));
		message.setRepliedMessage(repliedTo);
		request("send", "message", message.getMap());
		// Only File entries are sent, each as its own upload after the text; the uploads run in
		// the background.
		if (attachments != null) for (Object file : attachments) if (file instanceof File) sendFile((File) file, session);
	}

	public void updateMessage(SessionInfo session, MessageInfo message) throws Exception
	{
		request("update", "sessionid", session.getSessionId(), "id", message.getId(), "content", message.getContent());
	}

	public void deleteMessage(SessionInfo session, MessageInfo message) throws Exception { request("delete", "sessionid", session.getSessionId(), "id", message.getId()); }
	public void deleteMessages(SessionInfo session) throws Exception { request("deleteall", "sessionid", session.getSessionId()); }

	private static List<String> messageIds(List<MessageInfo> messages)
	{
		List<String> ids = new ArrayList<String>();
		for (MessageInfo m : messages) ids.add(m.getId());
		return ids;
	}

	public void removeMessages(SessionInfo session, List<MessageInfo> messages) throws Exception
	{
		request("removemessages", "sessionid", session.getSessionId(), "ids", messageIds(messages));
	}

	/**
	 * Forgets the copy held here only.
	 */
	public void removeMessageInfo(String messageId)
	{
		SessionInfo session = getSessionInfoByMessageId(messageId);
		if (session != null) session.removeMessage(session.getMessage(messageId));
	}

	public void markMessages(SessionInfo session, List<MessageInfo> messages, int code) throws Exception
	{
		request("mark", "sessionid", session.getSessionId(), "ids", messageIds(messages), "code", code);
	}

	public void sendRead(SessionInfo session) { send("read", "sessionid", session.getSessionId()); }
	public void sendTypingIndication(SessionInfo session, boolean typing) throws Exception { request("typing", "sessionid", session.getSessionId(), "typing", typing); }

	public void sendContact(ContactInfo contact, SessionInfo session, int lifetime) throws Exception
	{
		MessageInfo message = new MessageInfo();
		// The contact travels as the JSON text of its map.
		message.setContent(new org.json.JSONObject(contact.getMap()).toString(), MessageInfo.MESSAGE_TYPE_CONTACT);
		message.setSessionId(session.getSessionId());
		message.setLifetime(Math.max(lifetime, 0));
		request("send", "message", message.getMap());
	}

	public SessionInfo sendSMS(String number, String text, String trunk)
	{
		// On failure the error is logged and null returned.
		try { return reply(request("sms", "number", number, "text", text, "trunk", trunk)); }
		catch (Exception ex)
		{
			ResourceStore.error("ClientConnector sendSMS", ex);
			return null;
		}
	}

	/**
	 * Does not wait; a failure is only logged.
	 */
	public void sendSMS(SessionInfo session, String number, String text, String trunk) { send("sms", "number", number, "text", text, "trunk", trunk); }
	/**
	 * Marks the whole session read, as sendRead does.
	 */
	public void mailRead(EmailInfo email, SessionInfo session) { send("read", "sessionid", session.getSessionId()); }
	public void removeCallHistory(String sessionId) throws Exception { request("removecallhistory", "sessionid", sessionId); }
	/**
	 * Uses the offset taken at login.
	 */
	public long getLocalTime(long serverTime) { return serverTime+clockOffset; }

	// ---- files

	public File getFile(FileInfo file) { return file.getLocalFile(); }

	/**
	 * Names ending in jpg, jpeg, png, gif, webp or bmp, in any case, go as photos. Example:
	 * "A.JPG" is a photo, "a.pdf" a file.
	 */
	public void sendFile(File file, SessionInfo session) throws Exception { upload(file, session, file.getName().matches("(?i).*\\.(jpe?g|png|gif|webp|bmp)") ? MessageInfo.MESSAGE_TYPE_PHOTO : MessageInfo.MESSAGE_TYPE_FILE); }
	public void sendVoiceMessage(File file, SessionInfo session) throws Exception { upload(file, session, MessageInfo.MESSAGE_TYPE_AUDIO); }

	/**
	 * Sends a file in the background; the session's file listeners follow it, and the message
	 * the server makes of it is handed to them at the end.
	 */
	private void upload(File file, SessionInfo session, int type)
	{
		FileInfo sending = new FileInfo();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", file.getName());
		map.put("size", file.length());
		sending.setContent(file.getName(), type);
		sending.setFile(map, file);
		// The listeners are taken once, at the start.
		List<FileTransferListener> listeners = session.getFileTransferListeners();
		for (FileTransferListener l : listeners) l.transferStarted(sending);
		tell(l -> l.fileTransferStarted(sending));
		work.execute(() -> {
			FileInfo ended = sending;
			try
			{
				// The whole file is read and Base64-encoded in memory for one request.
				Map<String, Object> reply = request("upload", "sessionid", session.getSessionId(), "name", file.getName(), "type", type, "data", base64(file));
				String id = (String) ((Map) reply.get("message")).get("id");
				sending.setId(id);
				sending.setLoadedBytes(file.length());
				for (FileTransferListener l : listeners) l.transferProgress(sending);
				if (session.getMessage(id) instanceof FileInfo)
				{
					ended = (FileInfo) session.getMessage(id);
					if (!ended.isLoaded()) Files.copy(file.toPath(), ended.getLocalFile().toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
			catch (Exception ex)
			{
				ResourceStore.error("ClientConnector sendFile "+file, ex);
			}
			FileInfo result = ended;
			for (FileTransferListener l : listeners) l.transferEnded(result);
			tell(l -> l.fileTransferEnded(result));
		});
	}

	/**
	 * Fetches a file message's content in the background; its listeners follow.
	 */
	public void loadFile(FileInfo file) { download(file, "download", file.getFileId(), null); }

	/**
	 * Fetches a file by its name (an e-mail attachment) to that place.
	 */
	public void loadFile(File file, FileTransferListener listener) { download(named(file), "download", file.getName(), listener); }

	/**
	 * Fetches the recording of a call into the temporary folder.
	 */
	public void getRecord(String fileName, FileTransferListener listener) { download(named(new File(fallbackDir(), fileName)), "getrecord", fileName, listener); }

	private static FileInfo named(File file)
	{
		FileInfo info = new FileInfo();
		Map<String, Object> map = new HashMap<String, Object>();
		// The file name serves as both the id and the name.
		map.put("id", file.getName());
		map.put("name", file.getName());
		info.setContent(file.getName(), MessageInfo.MESSAGE_TYPE_FILE);
		info.setFile(map, file);
		return info;
	}

	private void download(FileInfo file, String op, String id, FileTransferListener extra)
	{
		List<FileTransferListener> listeners = file.getTransferListeners();
		// The extra listener joins those told of this transfer.
		if (extra != null) listeners.add(extra);
		for (FileTransferListener l : listeners) l.transferStarted(file);
		tell(l -> l.fileTransferStarted(file));
		work.execute(() -> {
			try
			{
				// The id is sent both as "id" and as "name".
				byte[] data = Base64.getDecoder().decode(request(op, "id", id, "name", id).get("data").toString());
				File to = file.getLocalFile();
				// Parent folders are created before writing.
				to.getParentFile().mkdirs();
				Files.write(to.toPath(), data);
				// The known size is kept, else the downloaded length is used.
				file.setFile(fileFields(file, data.length), to);
				for (FileTransferListener l : listeners) l.transferProgress(file);
			}
			catch (Exception ex)
			{
				ResourceStore.toLog("ClientConnector "+op+" "+id+": "+ex.getMessage());
			}
			// Listeners that joined the file during the download are told of its end too.
			for (FileTransferListener l : file.getTransferListeners()) if (!listeners.contains(l)) listeners.add(l);
			for (FileTransferListener l : listeners) l.transferEnded(file);
			tell(l -> l.fileTransferEnded(file));
		});
	}

	private static Map<String, Object> fileFields(FileInfo file, long size)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", file.getFileId());
		map.put("name", file.getFileName());
		// A known length is kept; otherwise the given size.
		map.put("size", file.getFileLength() > 0 ? file.getFileLength() : size);
		map.put("duration", file.getMediaDuration());
		return map;
	}

	public void deleteFile(File file) { file.delete(); }

	/**
	 * Empties the folders of fetched files.
	 */
	public void deleteFiles()
	{
		// Only regular files directly inside each set folder go; subfolders and the avatars folder
		// are left.
		for (File dir : new File[] { imagesDir, audioDir, videoDir, filesDir, documentsDir, cacheDir, tempDir })
		{
			File[] files = dir == null ? null : dir.listFiles();
			if (files != null) for (File f : files) if (f.isFile()) f.delete();
		}
	}

	// ---- calls

	public List<LineInfo> getLines() { return Collections.unmodifiableList(lines); }

	private LineInfo freeLine()
	{
		// Free means state 0 and no call bound to the line.
		for (LineInfo line : lines) if (line.getState() == 0 && !calls.containsValue(line)) return line;
		return null;
	}

	private LineInfo line(String name)
	{
		for (LineInfo line : lines) if (line.getName().equals(name)) return line;
		return null;
	}

	/**
	 * The connected line, else the held one.
	 */
	private LineInfo activeLine()
	{
		// States 3 or 5 are preferred over 4, so with one held and one connected call, the
		// connected line is returned.
		for (LineInfo line : lines) if (line.getState() == 3 || line.getState() == 5) return line;
		for (LineInfo line : lines) if (line.getState() == 4) return line;
		return null;
	}

	private void end(LineInfo line, String cause)
	{
		// An idle line is left as it is; otherwise listeners see state 8 with the cause and then
		// 0.
		if (line.getState() == 0) return;
		line.setState(8, cause);
		line.setState(0);
	}

	/**
	 * Dials from a free line; a refused call ends on that line with the server's reason.
	 */
	private void call(String to, boolean video, String trunk, SessionInfo group)
	{
		// On the events thread, so choosing a line does not race the line events.
		events.execute(() -> {
			LineInfo line = freeLine();
			if (line == null)
			{
				ResourceStore.toLog("ClientConnector no free line for "+to);
				return;
			}
			// the line shows from its first event whether video is asked for (the outgoing screen reads it then)
			line.setVideo(video);
			// State 1 is set before the request, so the line is taken at once; a refusal ends it
			// on the events thread.
			line.setState(1, to);
			// A group call sends the session id with conference set and no trunk.
			CompletableFuture<Map<String, Object>> reply = group == null
				? post("call", "to", to, "video", video, "trunk", trunk, "line", line.getName())
				: post("call", "sessionid", group.getSessionId(), "conference", true, "video", video, "line", line.getName());
			reply.whenComplete((r, error) -> {
				if (error != null) events.execute(() -> end(line, error.getMessage()));
			});
		});
	}

	private static String address(ContactInfo contact)
	{
		// Users are called by id, everyone else by primary phone number.
		return contact.isUser() ? contact.getUserID() : contact.getPrimaryPhoneNumber();
	}

	public void makeCall(String number) { call(number, false, null, null); }
	public void makeCall(ContactInfo contact) { call(address(contact), false, null, null); }
	public void makeCall(String number, String trunk) { call(number, false, trunk, null); }
	public void makeVideoCall(String number) { call(number, true, null, null); }
	public void makeVideoCall(ContactInfo contact) { call(address(contact), true, null, null); }

	/**
	 * A conference call rings every member of a group; otherwise the session's first party is called.
	 */
	public void makeCall(SessionInfo session, boolean conference)
	{
		// Only groups get a conference; otherwise the first party is called, and an empty party
		// list does nothing.
		if (conference && session.isGroup()) call(session.toString(), false, null, session);
		else if (!session.getParties().isEmpty()) makeCall(session.getParties().get(0));
	}

	/**
	 * A line without a call id sends nothing.
	 */
	public void answerCall(LineInfo line, boolean video) { if (line.getCallId() != null) send("answer", "callid", line.getCallId(), "video", video); }
	public void answerCall(String lineName, boolean video) { LineInfo line = line(lineName); if (line != null) answerCall(line, video); }
	public void dropCall(LineInfo line) { if (line.getCallId() != null) send("drop", "callid", line.getCallId()); }
	public void rejectCall(LineInfo line) { dropCall(line); }
	public void holdCall(LineInfo line) { if (line.getCallId() != null) send("hold", "callid", line.getCallId(), "hold", true); }
	public void holdCall(String lineName) { LineInfo line = line(lineName); if (line != null) holdCall(line); }

	/**
	 * Takes a line back from hold and holds the other connected ones.
	 */
	public void setActiveLine(LineInfo line)
	{
		// Every other line in state 3 is held first; the given line is resumed only if it is in
		// state 4.
		for (LineInfo other : lines) if (other != line && other.getState() == 3) holdCall(other);
		if (line.getState() == 4 && line.getCallId() != null) send("hold", "callid", line.getCallId(), "hold", false);
	}

	public void setActiveLine(String lineName) { LineInfo line = line(lineName); if (line != null) setActiveLine(line); }

	/**
	 * Hands the active call to a number or user and leaves it.
	 */
	public void transferCall(String number)
	{
		LineInfo line = activeLine();
		// With no active line or no call id nothing is sent.
		if (line != null && line.getCallId() != null) send("transfer", "callid", line.getCallId(), "to", number);
	}

	public void transferCall(ContactInfo contact) { transferCall(address(contact)); }

	/**
	 * Joins the parties of two calls of this user and leaves both.
	 */
	public void transferCall(LineInfo active, LineInfo held)
	{
		if (active.getCallId() != null && held.getCallId() != null) send("transfer", "callid", active.getCallId(), "target", held.getCallId());
	}

	/**
	 * Makes one conference of this line's call and the user's other call.
	 */
	public void joinToConference(LineInfo line)
	{
		// Only the first matching line, in states 3 to 5 with a call id, is asked for.
		for (LineInfo other : lines)
			if (other != line && other.getCallId() != null && other.getState() >= 3 && other.getState() <= 5 && line.getCallId() != null)
			{
				send("conference", "callid", other.getCallId(), "with", line.getCallId());
				return;
			}
	}

	/**
	 * In the call's audio as an RFC 4733 event, or through the server while there is no audio.
	 */
	public void sendDigit(char digit) throws Exception
	{
		LineInfo line = activeLine();
		if (line == null || line.getCallId() == null) throw new Exception("No call");
		PhoneDevice device = media.get(line.getCallId());
		// With started media the digit goes in-band; otherwise the server is asked to send it.
		if (device != null && device.isStarted()) device.sendDigit(digit);
		else request("dtmf", "callid", line.getCallId(), "digit", String.valueOf(digit));
	}

	/**
	 * The audio system that calls capture from and play to; without one, calls carry no audio.
	 */
	public void setAudioSystem(AudioSystem audio) { this.audio = audio; }

	/**
	 * The call's media, opened when it connects: its RTP address and key go to the other end
	 * through the server.
	 */
	private PhoneDevice device(String callId)
	{
		PhoneDevice device = media.get(callId);
		// An existing device is returned as it is; without an audio system none is opened and the
		// call has no media.
		if (device != null || audio == null) return device;
		try
		{
			device = new PhoneDevice(audio, localAddress);
			media.put(callId, device);
			// The device is stored before its address, port and key are sent, and the send does
			// not wait.
			send("media", "callid", callId, "address", device.getAddress(), "port", device.getPort(), "crypto", device.getCrypto());
		}
		catch (Exception ex)
		{
			ResourceStore.error("ClientConnector media "+callId, ex);
		}
		return device;
	}

	/**
	 * The other end's media offer: audio starts.
	 */
	private void media(Map<String, Object> map)
	{
		// Media for a call id not bound to a line is ignored; device() opens the media if it is
		// not open yet.
		PhoneDevice device = calls.containsKey(map.get("callid")) ? device((String) map.get("callid")) : null;
		if (device == null) return;
		try { device.start(InetAddress.getByName((String) map.get("address")), number(map.get("port")), (String) map.get("crypto")); }
		catch (Exception ex) { ResourceStore.error("ClientConnector media", ex); }
	}

	public boolean canRecord() { return record; }

	public void setRecordingState(boolean on) throws Exception
	{
		LineInfo line = activeLine();
		if (line == null || line.getCallId() == null) throw new Exception("No call");
		request("recording", "callid", line.getCallId(), "on", on);
	}

	public void startVideo()
	{
		capturing = true;
		LineInfo line = activeLine();
		// The line's video flag changes and its listeners are told before the server is.
		if (line != null) { line.setVideo(true); line.notifyListeners(); }
		if (line != null && line.getCallId() != null) send("video", "callid", line.getCallId(), "on", true);
	}

	public void stopVideo()
	{
		capturing = false;
		LineInfo line = activeLine();
		if (line != null) { line.setVideo(false); line.notifyListeners(); }
		if (line != null && line.getCallId() != null) send("video", "callid", line.getCallId(), "on", false);
	}

	public boolean isCapturing() { return capturing; }
	public void setCapturing(boolean capturing) { this.capturing = capturing; }
	public boolean getMute() { return mute; }
	public void setMute(boolean mute) { this.mute = mute; }
	public void setAudioSessionState(boolean active) { audioSession = active; }
	public void setAutoconnect(LineInfo line) { autoconnect = line; }

	/**
	 * The tone to play from the system sounds folder; the audio system plays it.
	 */
	public void playTone(String name) { tone = soundsDir+name; ResourceStore.toLog("ClientConnector tone "+tone); }
	/**
	 * The repeat flag makes no difference.
	 */
	public void playTone(String name, boolean repeat) { playTone(name); }
	public void stopPlayRing() { tone = null; }

	/**
	 * A call's state as this side sees it, on the event thread.
	 */
	private void line(Map<String, Object> map)
	{
		String callId = (String) map.get("callid");
		// The first event of a call binds a line: the one the event names, else a free one; with
		// none the event is dropped.
		LineInfo line = calls.get(callId);
		if (line == null)
		{
			line = map.get("line") != null ? line((String) map.get("line")) : freeLine();
			if (line == null) return;
			calls.put(callId, line);
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("cti.CallID", callId);
			// Off-hook is true for outbound calls, false for inbound ones.
			props.put("cti.OffHook", !Boolean.TRUE.equals(map.get("inbound")));
			props.put("cti.CallingName", map.get("peername"));
			if (Boolean.TRUE.equals(map.get("video"))) props.put("cti.VideoCodec", "video");
			line.setCallProperties(props);
			line.setSessionInfo(sessions.get(map.get("sessionid")));
		}
		else if (map.containsKey("video")) line.setVideo(Boolean.TRUE.equals(map.get("video")));
		int state = number(map.get("state"));
		String peer = (String) map.get("peer");
		ContactInfo contact = peer == null ? null : contacts.get(peer);
		// The peer's held contact supplies the number when it has one, else the peer id is shown.
		String number = contact != null && contact.getNumber() != null ? contact.getNumber() : peer;
		// The conference id and owner are set only when the id changes.
		if (map.get("conference") != null && !map.get("conference").equals(line.getConferenceId())) line.setConferenceId((String) map.get("conference"), (String) map.get("owner"));
		// Recording is toggled only when it differs from the event.
		if (Boolean.TRUE.equals(map.get("recording")) != line.isRecording()) line.setRecording(!line.isRecording());
		// State 8 unbinds the call, closes its media and ends the line with the event's
		// description.
		if (state == 8)
		{
			calls.remove(callId);
			PhoneDevice device = media.remove(callId);
			if (device != null) device.close();
			end(line, (String) map.get("description"));
		}
		else if (state != line.getState() || state == 1 || state == 2)
		{
			// States 1 and 2 are always passed on with the number, even when unchanged; others
			// only on a change.
			if (state == 1 || state == 2) line.setState(state, number);
			else line.setState(state);
		}
		// States 3 and 5 open the media if it is missing; other states only look it up.
		PhoneDevice device = state == 3 || state == 5 ? device(callId) : media.get(callId);
		// State 4 holds the media, any other state short of 8 resumes it.
		if (device != null && state != 8) device.hold(state == 4);
		// The autoconnect line is answered on its state 2, once, and then cleared.
		if (state == 2 && line == autoconnect)
		{
			autoconnect = null;
			answerCall(line, false);
		}
	}
}
