// Stand-in server for tests and local runs: a SIP registrar (RFC 3261 §10.3) over UDP on
// 127.0.0.1 for the SIP accounts that point at it (domain 127.0.0.1 and its port, in the domain
// or in "port"), with digest authentication (RFC 2617: MD5, qop=auth, one-time nonces).
package stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import stub.Model.*;

final class Registrar
{
	private static final Pattern PARAM = Pattern.compile("([\\w-]+)=(?:\"([^\"]*)\"|([^,\\s]*))");
	private static final Pattern USER = Pattern.compile("<?sips?:([^@;>]+)@");
	private static final Pattern EXPIRES = Pattern.compile(";\\s*expires=(\\d+)");

	private final StubServer server;
	private final DatagramSocket socket;
	/** SIP user: contact URI: when it expires (ms). */
	private final Map<String, Map<String, Long>> bindings = new HashMap<>();
	private final Set<String> nonces = new HashSet<>();

	Registrar(StubServer server) throws IOException
	{
		this.server = server;
		socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::receive, "stub registrar");
		t.setDaemon(true);
		t.start();
	}

	int getPort() { return socket.getLocalPort(); }

	void close() { socket.close(); }

	/** The user's bindings that have not expired. */
	synchronized int bindings(String user)
	{
		Map<String, Long> b = bindings.get(user);
		if (b == null) return 0;
		b.values().removeIf(t -> t <= System.currentTimeMillis());
		return b.size();
	}

	private void receive()
	{
		byte[] buf = new byte[65535];
		while (!socket.isClosed())
		{
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try
			{
				socket.receive(p);
				String text = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
				if (text.startsWith("SIP/2.0")) continue;
				String reply = handle(text, p.getAddress().getHostAddress(), p.getPort());
				if (reply != null) send(reply, p.getSocketAddress());
			}
			catch (Exception ex)
			{
				if (!socket.isClosed()) System.err.println("stub registrar: "+ex);
			}
		}
	}

	private void send(String text, SocketAddress to) throws IOException
	{
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(b, b.length, to));
	}

	/** Header values by full lower-case name, each header line (or comma-free value) one entry. */
	private static Map<String, List<String>> headers(String[] lines)
	{
		Map<String, List<String>> h = new LinkedHashMap<>();
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			if (colon <= 0) continue;
			String name = lines[i].substring(0, colon).trim().toLowerCase();
			name = switch (name) { case "v" -> "via"; case "f" -> "from"; case "t" -> "to"; case "i" -> "call-id"; case "m" -> "contact"; default -> name; };
			h.computeIfAbsent(name, k -> new ArrayList<>()).add(lines[i].substring(colon+1).trim());
		}
		return h;
	}

	private static String first(Map<String, List<String>> h, String name)
	{
		List<String> v = h.get(name);
		return v == null ? null : v.get(0);
	}

	/** The response to a request, or null when it is not one. */
	private String handle(String text, String host, int port) throws Exception
	{
		int end = text.indexOf("\r\n\r\n");
		String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
		String[] start = lines[0].split(" ");
		if (start.length != 3 || !start[2].equals("SIP/2.0")) return null;
		Map<String, List<String>> h = headers(lines);
		if (h.get("via") == null || first(h, "cseq") == null || first(h, "call-id") == null) return null;
		if (!start[0].equals("REGISTER")) return response(h, host, port, "405 Method Not Allowed", "Allow: REGISTER\r\n");

		Matcher m = USER.matcher(String.valueOf(first(h, "to")));
		if (!m.find()) return response(h, host, port, "404 Not Found", "");
		String user = m.group(1);
		JSONObject account = account(user);
		if (account == null) return response(h, host, port, "404 Not Found", "");

		String realm = "127.0.0.1";
		String auth = first(h, "authorization");
		Map<String, String> p = new HashMap<>();
		if (auth != null) for (Matcher a = PARAM.matcher(auth); a.find(); ) p.put(a.group(1).toLowerCase(), a.group(2) != null ? a.group(2) : a.group(3));
		boolean known;
		synchronized (this) { known = p.get("nonce") != null && nonces.remove(p.get("nonce")); }
		if (!known)
		{
			String nonce = Long.toHexString(server.random.nextLong())+Long.toHexString(server.random.nextLong());
			synchronized (this) { nonces.add(nonce); }
			return response(h, host, port, "401 Unauthorized",
				"WWW-Authenticate: Digest realm=\""+realm+"\", nonce=\""+nonce+"\", algorithm=MD5, qop=\"auth\"\r\n");
		}
		String login = account.optString("auth", "").isEmpty() ? user : account.optString("auth");
		String ha1 = md5(login+":"+realm+":"+account.optString("pass"));
		String ha2 = md5("REGISTER:"+p.get("uri"));
		String expected = p.get("qop") == null ? md5(ha1+":"+p.get("nonce")+":"+ha2)
			: md5(ha1+":"+p.get("nonce")+":"+p.get("nc")+":"+p.get("cnonce")+":"+p.get("qop")+":"+ha2);
		if (!login.equals(p.get("username")) || !realm.equals(p.get("realm")) || !expected.equals(p.get("response")))
			return response(h, host, port, "403 Forbidden", "");

		// the bindings: a Contact's expires, else the Expires header, else an hour; 0 removes it
		String expiresHeader = first(h, "expires");
		int expires = expiresHeader == null ? 3600 : Integer.parseInt(expiresHeader.trim());
		StringBuilder contacts = new StringBuilder();
		synchronized (this)
		{
			Map<String, Long> b = bindings.computeIfAbsent(user, k -> new LinkedHashMap<>());
			long now = System.currentTimeMillis();
			for (String c : h.getOrDefault("contact", List.of()))
			{
				// A Contact of * clears all of the user's bindings only when the Expires header is
				// 0, and is otherwise skipped without any error. RFC 3261 §10.3 differs: there, a
				// * that comes with a non-zero expiry or alongside other Contacts makes the
				// request invalid, and the registrar must answer 400.
				if (c.equals("*")) { if (expires == 0) b.clear(); continue; }
				int lt = c.indexOf('<'), gt = c.indexOf('>');
				String uri = lt >= 0 && gt > lt ? c.substring(lt+1, gt) : c.split(";")[0];
				Matcher e = EXPIRES.matcher(gt > 0 ? c.substring(gt) : c);
				int seconds = e.find() ? Integer.parseInt(e.group(1)) : expires;
				if (seconds == 0) b.remove(uri);
				else b.put(uri, now+seconds*1000L);
			}
			for (Iterator<Map.Entry<String, Long>> it = b.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry<String, Long> e = it.next();
				long left = (e.getValue()-now+999)/1000;
				if (left <= 0) it.remove();
				else contacts.append("Contact: <").append(e.getKey()).append(">;expires=").append(left).append("\r\n");
			}
		}
		return response(h, host, port, "200 OK", contacts+"Expires: "+expires+"\r\n");
	}

	/** The account of that SIP user that points at this registrar, or null. */
	private JSONObject account(String user)
	{
		synchronized (server)
		{
			for (User u : server.users.values())
				for (JSONObject a : u.accounts)
				{
					String domain = a.optString("domain");
					int colon = domain.lastIndexOf(':');
					int port = a.has("port") ? a.optInt("port") : colon < 0 ? 5060 : Integer.parseInt(domain.substring(colon+1));
					String host = colon < 0 ? domain : domain.substring(0, colon);
					if (user.equals(a.optString("user")) && host.equals("127.0.0.1") && port == getPort()) return a;
				}
		}
		return null;
	}

	/** A response echoing Via (the top one with received and rport, RFC 3581), From, To (with a tag), Call-ID and CSeq. */
	private String response(Map<String, List<String>> h, String host, int port, String status, String extra)
	{
		StringBuilder b = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
		List<String> via = new ArrayList<>();
		for (String v : h.get("via")) for (String part : v.split(",")) via.add(part.trim());
		for (int i = 0; i < via.size(); i++)
		{
			String v = via.get(i);
			if (i == 0) v = v.replaceFirst(";rport(?=;|$)", ";rport="+port)+";received="+host;
			b.append("Via: ").append(v).append("\r\n");
		}
		String to = String.valueOf(first(h, "to"));
		if (!to.contains(";tag=")) to += ";tag="+Long.toHexString(server.random.nextLong());
		b.append("From: ").append(first(h, "from")).append("\r\n").append("To: ").append(to).append("\r\n")
			.append("Call-ID: ").append(first(h, "call-id")).append("\r\n").append("CSeq: ").append(first(h, "cseq")).append("\r\n")
			.append(extra).append("Content-Length: 0\r\n\r\n");
		return b.toString();
	}

	private static String md5(String s) throws Exception
	{
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
		return b.toString();
	}
}
