// Stand-in server for tests and local runs: call signalling (no media), call history and recordings.
package stub;

import static stub.StubServer.str;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.Model.*;
import stub.StubServer.Conn;
import stub.StubServer.Fail;

final class Calls
{
	private Calls() {}

	private static Leg leg(Call call, String user, String callid, boolean inbound, int state)
	{
		Leg l = new Leg();
		l.call = call;
		l.user = user;
		l.callid = callid;
		l.inbound = inbound;
		l.state = state;
		call.legs.add(l);
		return l;
	}

	/** The requester's side of a call by the callid it knows. */
	private static Leg find(StubServer s, User u, String callid)
	{
		for (Call call : s.calls)
			for (Leg l : call.legs)
				if (l.user.equals(u.id) && l.callid.equals(callid)) return l;
		throw new Fail("No such call");
	}

	private static boolean busy(StubServer s, User u)
	{
		int n = 0;
		for (Call call : s.calls) for (Leg l : call.legs) if (l.user.equals(u.id)) n++;
		return n >= 4;
	}

	private static String name(StubServer s, String id)
	{
		User u = s.users.get(id);
		return u == null ? id : u.name;
	}

	private static Rec rec(StubServer s, Call call, String caller, String called, String number, Sess sess)
	{
		Rec r = new Rec();
		r.id = s.newId("a");
		r.caller = caller;
		r.called = called;
		r.number = number;
		r.sess = sess;
		r.start = s.now();
		r.channel = call.channel;
		r.recorded = call.recording;
		call.recs.add(r);
		return r;
	}

	/** The "line" event of one side; the caller's originating connection gets its line name until answered. */
	private static void push(StubServer s, Leg l, String description) throws Exception
	{
		Call call = l.call;
		JSONObject o = new JSONObject().put("ev", "line").put("callid", l.callid).put("state", l.state).put("peer", l.peer)
			.put("peername", l.peername).put("sessionid", l.sess == null ? null : l.sess.id).put("inbound", l.inbound)
			.put("video", call.video).put("description", description).put("conference", call.conference)
			.put("owner", call.conference == null ? null : call.owner).put("recording", call.recording);
		if (l.state >= 3 && l.state != 8) l.line = null;
		User u = s.users.get(l.user);
		if (u != null) for (Conn c : new ArrayList<>(u.conns)) c.write(c == l.origin && l.line != null ? StubServer.copy(o).put("line", l.line) : o);
	}

	static JSONObject call(StubServer s, Conn c, JSONObject q) throws Exception
	{
		User u = c.user;
		Call call = new Call();
		call.id = s.newId("c");
		call.owner = u.id;
		call.video = q.optBoolean("video");
		call.channel = str(q, "trunk") != null ? str(q, "trunk") : "internal";
		Leg me = leg(call, u.id, call.id, false, 1);
		me.line = str(q, "line");
		me.origin = c;
		if (q.optBoolean("conference") && str(q, "sessionid") != null)
		{
			Sess g = Chat.sess(s, u, str(q, "sessionid"));
			call.conference = call.id;
			me.sess = g;
			me.peer = g.id;
			me.peername = g.name;
			Rec r = me.rec = rec(s, call, u.id, null, null, g);
			for (String id : g.members)
			{
				User x = s.users.get(id);
				if (x == null || x == u) continue;
				r.rung.add(id);
				if (x.conns.isEmpty() || x.blocked.contains(u.id) || busy(s, x)) continue;
				Leg l = leg(call, id, call.id, true, 2);
				l.sess = g;
				l.peer = u.id;
				l.peername = u.name;
				l.rec = r;
			}
			return start(s, call, "Not found");
		}
		String to = str(q, "to");
		// a call to a slot that holds a parked call retrieves it: the slot is empty again
		JSONObject slot = to == null ? null : s.slots.get(to);
		if (slot != null && slot.optInt("state") == 8 && slot.optString("domain").equals(u.domain))
		{
			s.park(u.domain, to, false);
			Leg parked = s.parked.remove(to);
			if (parked != null && s.calls.contains(parked.call)) return retrieve(s, me, parked);
		}
		User t = s.find(to, u);
		if (t == u) throw new Fail("Not allowed");
		if (t != null && t.blocked.contains(u.id)) throw new Fail("Blocked");
		if (t == null)
		{
			me.sess = Chat.numberSession(s, u, "calls", to);
			me.peer = me.peername = to;
			me.rec = rec(s, call, u.id, null, to, me.sess);
			return start(s, call, "Not found");
		}
		me.sess = Chat.privateSession(s, u.id, t.id);
		me.peer = t.id;
		me.peername = t.name;
		Rec r = me.rec = rec(s, call, u.id, t.id, null, me.sess);
		r.rung.add(t.id);
		if (!t.conns.isEmpty() && !busy(s, t))
		{
			Leg l = leg(call, t.id, call.id, true, 2);
			l.sess = me.sess;
			l.peer = u.id;
			l.peername = u.name;
			l.rec = r;
		}
		return start(s, call, t.conns.isEmpty() ? "Not found" : "Busy");
	}

	/** The caller of a slot takes the call parked there: the two talk at once. */
	private static JSONObject retrieve(StubServer s, Leg me, Leg b) throws Exception
	{
		Call call = me.call = b.call;
		call.legs.add(me);
		me.sess = b.sess = Chat.privateSession(s, me.user, b.user);
		Rec r = me.rec = b.rec = rec(s, call, me.user, b.user, null, me.sess);
		r.rung.add(b.user);
		r.answered = r.start;
		r.answeredBy.add(b.user);
		me.peer = b.user;
		me.peername = name(s, b.user);
		b.peer = me.user;
		b.peername = name(s, me.user);
		push(s, me, null);
		me.state = b.state = 3;
		b.held = false;
		push(s, me, null);
		push(s, b, null);
		return new JSONObject().put("callid", me.callid);
	}

	private static JSONObject start(StubServer s, Call call, String cause) throws Exception
	{
		s.calls.add(call);
		if (call.legs.size() < 2) settle(s, call, cause);
		else for (Leg l : call.legs) push(s, l, null);
		return new JSONObject().put("callid", call.id);
	}

	private static void end(StubServer s, Leg l, String cause) throws Exception
	{
		l.call.legs.remove(l);
		l.state = 8;
		push(s, l, cause);
		// a parked side that hangs up leaves its slot empty
		for (String slot : new ArrayList<>(s.parked.keySet()))
			if (s.parked.get(slot) == l) { s.parked.remove(slot); s.park(s.slots.get(slot).optString("domain"), slot, false); }
	}

	/** A call goes on while sides of two users remain, one not ringing (the caller's or an answered one); else the rest ends and the history is written. */
	private static void settle(StubServer s, Call call, String cause) throws Exception
	{
		Set<String> users = new HashSet<>();
		for (Leg l : call.legs) users.add(l.user);
		if (users.size() >= 2 && call.legs.stream().anyMatch(l -> l.state != 2)) return;
		for (Leg l : new ArrayList<>(call.legs)) end(s, l, cause);
		s.calls.remove(call);
		for (Rec r : new ArrayList<>(call.recs)) close(s, r);
	}

	/** Writes a finished call: the call message (type 8) in its session and, if recorded, the recording. */
	private static void close(StubServer s, Rec r) throws Exception
	{
		if (r.done) return;
		r.done = true;
		r.stop = s.now();
		s.recs.add(r);
		if (r.recorded && r.answered > 0)
		{
			r.record = "rec-"+r.id+".wav";
			s.recordings.put(r.record, wav(Math.round((r.stop-r.answered)/1000.0)));
		}
		if (!s.sessions.containsKey(r.sess.id)) return;
		Msg m = Chat.add(s, r.sess, r.caller, 8, null);
		m.rec = r;
		r.msg = m;
		for (String id : r.rung) if (!r.answeredBy.contains(id)) m.missedBy.add(id);
		Chat.deliver(s, m);
	}

	/** A WAV of silence, 8 kHz 16 bit mono. */
	private static byte[] wav(long seconds)
	{
		int n = (int) Math.min(seconds, 3600)*16000;
		ByteBuffer b = ByteBuffer.allocate(44+n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36+n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
			.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
			.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		return b.array();
	}

	/** The user went away: their sides end, the others' calls end as "Normal". */
	static void leave(StubServer s, String user) throws Exception
	{
		for (Call call : new ArrayList<>(s.calls))
		{
			boolean had = false;
			for (Leg l : new ArrayList<>(call.legs)) if (l.user.equals(user)) { end(s, l, "Normal"); had = true; }
			if (had) settle(s, call, "Normal");
		}
	}

	static JSONObject control(StubServer s, User u, String op, JSONObject q) throws Exception
	{
		Leg l = find(s, u, str(q, "callid"));
		Call call = l.call;
		switch (op)
		{
			case "answer":
			{
				if (l.state != 2) throw new Fail("The call is not ringing");
				if (!q.optBoolean("video")) call.video = false;
				l.rec.answeredBy.add(u.id);
				if (l.rec.answered == 0) l.rec.answered = s.now();
				int state = call.conference != null ? 5 : 3;
				List<Leg> changed = new ArrayList<>(List.of(l));
				l.state = state;
				for (Leg o : call.legs) if (o.state == 1) { o.state = state; changed.add(o); }
				for (Leg o : changed) push(s, o, null);
				// the user talks on one call at a time: answering a waiting call holds the one they were on
				for (Call other : s.calls)
					if (other != call) for (Leg o : other.legs)
						if (o.user.equals(u.id) && (o.state == 3 || o.state == 5)) { o.held = true; o.state = 4; push(s, o, null); }
				break;
			}
			case "drop":
			{
				String cause = l.state == 2 ? "Declined" : "Normal";
				end(s, l, cause);
				settle(s, call, cause);
				break;
			}
			case "hold":
			{
				if (l.state < 3 || l.state > 5) throw new Fail("The call is not connected");
				l.held = q.optBoolean("hold", true);
				l.state = l.held ? 4 : call.conference != null ? 5 : 3;
				push(s, l, null);
				break;
			}
			case "transfer":
				if (str(q, "target") != null) attended(s, l, find(s, u, str(q, "target")));
				else blind(s, l, str(q, "to"));
				break;
			case "conference":
			{
				Leg other = find(s, u, str(q, "with"));
				if (other.call == call) throw new Fail("Not allowed");
				merge(s, call, other.call);
				if (call.conference == null) { call.conference = call.id; call.owner = u.id; }
				for (Leg o : call.legs) if (o.state >= 3) { o.state = 5; o.held = false; }
				for (Leg o : call.legs) push(s, o, null);
				break;
			}
			case "dtmf":
				for (Leg o : call.legs)
					if (!o.user.equals(u.id)) s.push(s.users.get(o.user), new JSONObject().put("ev", "dtmf").put("callid", o.callid).put("digit", str(q, "digit")));
				break;
			case "media":
				// the RTP address and SRTP key of one end, for the others
				for (Leg o : call.legs)
					if (!o.user.equals(u.id)) s.push(s.users.get(o.user), new JSONObject().put("ev", "media").put("callid", o.callid)
						.put("address", str(q, "address")).put("port", q.optInt("port")).put("crypto", str(q, "crypto")));
				break;
			case "recording":
				call.recording = q.optBoolean("on");
				if (call.recording) for (Rec r : call.recs) r.recorded = true;
				for (Leg o : call.legs) push(s, o, null);
				break;
			case "video":
				call.video = q.optBoolean("on");
				for (Leg o : call.legs) push(s, o, null);
				break;
			default:
				throw new Fail("Unknown request "+op);
		}
		return new JSONObject();
	}

	private static void merge(StubServer s, Call into, Call from)
	{
		for (Leg o : from.legs) { o.call = into; into.legs.add(o); }
		into.recs.addAll(from.recs);
		into.recording |= from.recording;
		if (into.recording) for (Rec r : into.recs) r.recorded = true;
		s.calls.remove(from);
	}

	/** Blind transfer: the requester leaves, the other side now calls "to". */
	private static void blind(StubServer s, Leg l, String to) throws Exception
	{
		Call call = l.call;
		if (call.legs.size() != 2 || l.state < 3) throw new Fail("Not allowed");
		Leg b = call.legs.get(0) == l ? call.legs.get(1) : call.legs.get(0);
		// to a free slot of the requester's domain: the other side waits there, held, until someone calls the slot
		JSONObject slot = s.slots.get(to);
		if (slot != null && slot.optInt("state") != 8 && slot.optString("domain").equals(s.users.get(l.user).domain))
		{
			close(s, l.rec);
			end(s, l, "Transferred");
			b.state = 4;
			b.held = true;
			s.parked.put(to, b);
			s.park(slot.optString("domain"), to, true);
			push(s, b, null);
			return;
		}
		User from = s.users.get(b.user);
		User t = s.find(to, from);
		close(s, l.rec);
		end(s, l, "Transferred");
		if (t == null || t.conns.isEmpty() || t.id.equals(b.user) || t.blocked.contains(b.user) || busy(s, t))
		{
			settle(s, call, t != null && !t.conns.isEmpty() && busy(s, t) ? "Busy" : "Not found");
			return;
		}
		b.sess = Chat.privateSession(s, b.user, t.id);
		Rec r = b.rec = rec(s, call, b.user, t.id, null, b.sess);
		r.rung.add(t.id);
		b.state = 1;
		b.held = false;
		b.peer = t.id;
		b.peername = t.name;
		Leg c = leg(call, t.id, call.id, true, 2);
		c.sess = b.sess;
		c.peer = b.user;
		c.peername = from.name;
		c.rec = r;
		push(s, b, null);
		push(s, c, null);
	}

	/** Attended transfer: the requester's two calls are joined and the requester leaves both. */
	private static void attended(StubServer s, Leg l, Leg l2) throws Exception
	{
		Call call = l.call;
		if (l2.call == call) throw new Fail("Not allowed");
		close(s, l.rec);
		close(s, l2.rec);
		end(s, l, "Transferred");
		end(s, l2, "Transferred");
		merge(s, call, l2.call);
		Set<String> users = new HashSet<>();
		for (Leg o : call.legs) users.add(o.user);
		if (users.size() < 2) { settle(s, call, "Normal"); return; }
		if (call.legs.size() == 2)
		{
			Leg a = call.legs.get(0), b = call.legs.get(1);
			if (a.state == 2) { Leg t = a; a = b; b = t; }
			call.conference = null;
			Sess ps = Chat.privateSession(s, a.user, b.user);
			Rec r = rec(s, call, a.user, b.user, null, ps);
			r.rung.add(b.user);
			if (b.state != 2) { r.answered = r.start; r.answeredBy.add(b.user); }
			for (Leg o : call.legs) { o.sess = ps; o.rec = r; o.held = false; }
			a.peer = b.user;
			a.peername = name(s, b.user);
			b.peer = a.user;
			b.peername = name(s, a.user);
			a.state = b.state == 2 ? 1 : 3;
			if (b.state != 2) b.state = 3;
		}
		else
		{
			call.conference = call.id;
			call.owner = l.user;
			for (Leg o : call.legs) if (o.state >= 3) { o.state = 5; o.held = false; }
		}
		for (Leg o : call.legs) push(s, o, null);
	}

	// ---- history

	/** The call message content as the viewer sees it. */
	static String content(StubServer s, User v, Rec r) throws JSONException
	{
		String other = v.id.equals(r.caller) ? r.called : r.caller;
		JSONObject o = new JSONObject().put("id", r.id).put("caller", r.caller)
			.put("called", r.called != null ? r.called : r.number != null ? r.number : r.sess.name).put("owner", r.caller)
			.put("timestart", r.start).put("timestop", r.stop).put("duration", duration(r)).put("file", r.record)
			.put("subject", r.subject).put("comment", r.comment);
		if (other != null && s.users.containsKey(other)) o.put("userid", other).put("ext", s.users.get(other).ext);
		else if (r.number != null) o.put("ext", r.number);
		return o.toString();
	}

	private static long duration(Rec r)
	{
		return r.answered > 0 ? Math.round((r.stop-r.answered)/1000.0) : 0;
	}

	static JSONObject activities(StubServer s, User u, String id) throws Exception
	{
		JSONArray a = new JSONArray();
		if (id == null) throw new Fail("No contact");
		for (int i = s.recs.size()-1; i >= 0; i--)
		{
			Rec r = s.recs.get(i);
			boolean out = u.id.equals(r.caller) && (id.equals(r.called) || id.equals(r.number));
			boolean in = u.id.equals(r.called) && id.equals(r.caller);
			if (!out && !in) continue;
			User other = s.users.get(id);
			a.put(new JSONObject().put("id", r.id).put("type", out ? "outbound" : "inbound").put("timestart", r.start).put("timestop", r.stop)
				.put("userid", other == null ? null : id).put("ext", other == null ? id : other.ext).put("owner", r.caller)
				.put("sessionid", r.sess.id).put("subject", r.subject).put("comment", r.comment).put("channel", r.channel)
				.put("ownername", name(s, r.caller)).put("duration", duration(r)));
		}
		return new JSONObject().put("activities", a);
	}

	static JSONObject updateactivity(StubServer s, User u, JSONObject act) throws Exception
	{
		String id = str(act, "id");
		for (Rec r : s.recs)
		{
			if (!r.id.equals(id)) continue;
			if (!u.id.equals(r.caller) && !u.id.equals(r.called) && !r.sess.members.contains(u.id)) throw new Fail("Not allowed");
			if (str(act, "subject") != null) r.subject = str(act, "subject");
			if (str(act, "comment") != null) r.comment = str(act, "comment");
			if (r.msg != null && r.sess.msgs.contains(r.msg)) s.pushMessage(r.msg, "messageupdated");
			return new JSONObject();
		}
		throw new Fail("No such call");
	}
}
