// Stand-in server for tests and local runs: the data it keeps in memory.
package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Model
{
	private Model() {}

	static final class User
	{
		String id, username, password, ext, domain, name, email, phone, mood = "";
		boolean admin;
		int chosen = 1, avatar;
		JSONObject details = new JSONObject(), options = new JSONObject(), signatures = new JSONObject(), device = new JSONObject();
		List<String> tags = new ArrayList<>();
		final Map<String, Integer> rel = new HashMap<>();
		final Set<String> blocked = new HashSet<>();
		final Map<String, JSONObject> notes = new HashMap<>();
		final Map<String, JSONObject> entries = new LinkedHashMap<>();
		final List<JSONObject> emails = new ArrayList<>(), accounts = new ArrayList<>();
		final List<StubServer.Conn> conns = new ArrayList<>();
	}

	static final class Sess
	{
		String id, kind, name = "", description = "", owner, number;
		long created;
		int avatar;
		final List<String> members = new ArrayList<>(), admins = new ArrayList<>();
		final Map<String, JSONObject> props = new HashMap<>();
		final Set<String> hidden = new HashSet<>();
		final List<Msg> msgs = new ArrayList<>();
	}

	static final class Msg
	{
		String id, sender, content, replied;
		Sess sess;
		int type, lifetime;
		long time;
		JSONObject file;
		JSONArray dest, mentions;
		Rec rec;
		final Set<String> readBy = new HashSet<>(), hiddenFor = new HashSet<>(), missedBy = new HashSet<>();
		final Map<String, Integer> codes = new HashMap<>();
	}

	static final class Blob
	{
		String id, name;
		byte[] data;
	}

	/** One finished (or running) call between a caller and a user, a number or a group. */
	static final class Rec
	{
		String id, caller, called, number, channel, record, subject = "", comment = "";
		Sess sess;
		long start, answered, stop;
		boolean recorded, done;
		Msg msg;
		final Set<String> rung = new HashSet<>(), answeredBy = new HashSet<>();
	}

	static final class Call
	{
		String id, conference, owner, channel;
		boolean video, recording;
		final List<Leg> legs = new ArrayList<>();
		final List<Rec> recs = new ArrayList<>();
	}

	/** One user's side of a call, known to that user by callid. */
	static final class Leg
	{
		String user, callid, peer, peername, line;
		int state;
		boolean held, inbound;
		StubServer.Conn origin;
		Call call;
		Sess sess;
		Rec rec;
	}
}
