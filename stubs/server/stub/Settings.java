// Stand-in server for tests and local runs: call options, e-mail channels, SIP accounts and the
// phone-number providers listed in the users file.
package stub;

import static stub.StubServer.str;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.Model.*;
import stub.StubServer.Fail;

final class Settings
{
	private Settings() {}

	static JSONObject options(StubServer s, User u, String op, JSONObject q) throws Exception
	{
		if (op.equals("options")) return new JSONObject().put("options", u.options);
		JSONObject given = q.optJSONObject("options");
		if (given == null) throw new Fail("No options");
		for (String k : given.keySet()) u.options.put(k, given.opt(k));
		s.push(u, "options", "options", u.options);
		return new JSONObject();
	}

	// ---- e-mail channels

	/** The channels as the client shows them (without their passwords). */
	static JSONArray emails(User u) throws Exception
	{
		JSONArray a = new JSONArray();
		for (JSONObject ch : u.emails)
		{
			JSONObject o = StubServer.copy(ch);
			o.remove("password");
			a.put(o);
		}
		return a;
	}

	private static JSONObject channel(User u, String id)
	{
		for (JSONObject ch : u.emails) if (id != null && id.equals(ch.optString("id"))) return ch;
		return null;
	}

	static JSONObject email(StubServer s, User u, String op, JSONObject q) throws Exception
	{
		switch (op)
		{
			case "setemail":
			{
				JSONObject given = q.optJSONObject("channel");
				if (given == null) throw new Fail("No channel");
				String id = str(given, "id") != null ? str(given, "id") : str(given, "oid");
				String address = str(given, "address") != null ? str(given, "address") : str(given, "username") != null ? str(given, "username") : str(given, "profileid");
				JSONObject ch = channel(u, id);
				if (ch == null && id == null && address != null)
					for (JSONObject x : u.emails) if (address.equals(x.optString("address"))) ch = x;
				if (ch == null)
				{
					if (address == null || address.isEmpty()) throw new Fail("No address");
					ch = new JSONObject().put("private", false);
					u.emails.add(ch);
				}
				for (String k : given.keySet()) ch.put(k, given.opt(k));
				if (id == null) id = ch.has("id") ? ch.getString("id") : s.newId("e");
				if (address == null) address = ch.optString("address");
				ch.put("id", id).put("oid", id).put("address", address).put("profileid", address);
				if (!ch.has("name") || ch.isNull("name")) ch.put("name", address);
				break;
			}
			case "deleteemail":
			{
				JSONObject ch = channel(u, str(q, "id"));
				if (ch == null) throw new Fail("No such channel");
				u.emails.remove(ch);
				break;
			}
			default:
			{
				String address = str(q, "address");
				if (address == null) throw new Fail("No address");
				u.signatures.put(address, str(q, "text"));
			}
		}
		s.push(u, new JSONObject().put("ev", "emails").put("emails", emails(u)).put("signatures", u.signatures));
		return new JSONObject();
	}

	// ---- SIP accounts

	/** accounts, trunks (names of the enabled ones) and smstrunks (enabled ones marked "sms"). */
	static JSONObject accountFields(User u) throws Exception
	{
		JSONArray trunks = new JSONArray(), sms = new JSONArray();
		for (JSONObject a : u.accounts)
		{
			if (!a.optBoolean("enabled")) continue;
			trunks.put(a.optString("name"));
			if (a.optBoolean("sms")) sms.put(a.optString("name"));
		}
		return new JSONObject().put("accounts", new JSONArray(u.accounts)).put("trunks", trunks).put("smstrunks", sms);
	}

	private static JSONObject account(User u, String oid)
	{
		for (JSONObject a : u.accounts) if (a.optString("oid").equals(oid)) return a;
		throw new Fail("No such account");
	}

	static JSONObject accounts(StubServer s, User u, String op, JSONObject q) throws Exception
	{
		switch (op)
		{
			case "sipaccounts":
				return new JSONObject().put("accounts", new JSONArray(u.accounts));
			case "setsipaccount":
			{
				JSONObject given = q.optJSONObject("account");
				if (given == null) throw new Fail("InvalidParameters");
				String oid = str(given, "oid");
				JSONObject a = oid == null ? new JSONObject().put("adm", 0).put("enabled", true).put("state", 1) : account(u, oid);
				if (a.optInt("adm") != 0) throw new Fail("Forbidden");
				JSONObject merged = StubServer.copy(a);
				for (String k : given.keySet()) if (!k.equals("oid") && !k.equals("adm") && !k.equals("state")) merged.put(k, given.opt(k));
				for (String k : new String[] { "name", "domain", "pass" })
					if (str(merged, k) == null || str(merged, k).isBlank()) throw new Fail("InvalidParameters: "+k+" is missing");
				for (String k : merged.keySet()) a.put(k, merged.opt(k));
				if (oid == null) { a.put("oid", s.newId("t")); u.accounts.add(a); }
				break;
			}
			case "sipaccountstate":
			{
				JSONObject a = account(u, str(q, "oid"));
				Object e = q.opt("enabled");
				boolean on = e instanceof Boolean ? (Boolean) e : q.optInt("enabled") != 0;
				a.put("enabled", on).put("state", on ? 1 : 0);
				break;
			}
			default:
				u.accounts.remove(account(u, str(q, "oid")));
		}
		s.push(u, accountFields(u).put("ev", "accounts"));
		return new JSONObject();
	}

	// ---- providers

	private static JSONObject provider(StubServer s, String id)
	{
		JSONObject p = id == null ? null : s.providers.get(id);
		if (p == null) throw new Fail("No such provider");
		return p;
	}

	private static JSONObject result(String code, String text) throws Exception
	{
		return new JSONObject().put("code", code).put("text", text);
	}

	/** A provider's number becomes a SIP account of the user (not editable by the user: adm 1). */
	private static void connect(StubServer s, User u, JSONObject p, String number, String pkg) throws Exception
	{
		for (JSONObject a : u.accounts) if (number.equals(a.optString("phone")) && p.getString("id").equals(a.optString("provider"))) return;
		JSONObject a = new JSONObject().put("oid", s.newId("t")).put("name", number).put("user", number).put("auth", number)
			.put("domain", p.getString("domain")).put("pass", Long.toString(Math.abs(s.random.nextLong()), 36)).put("provider", p.getString("id"))
			.put("phone", number).put("package", pkg).put("adm", 1).put("enabled", true).put("state", 1);
		u.accounts.add(a);
		p.getJSONObject("taken").put(number, new JSONObject().put("balance", "0.00").put("currency", p.optString("currency", "")));
		s.push(u, accountFields(u).put("ev", "accounts"));
	}

	static JSONObject provider(StubServer s, User u, String op, JSONObject q) throws Exception
	{
		switch (op)
		{
			case "providers":
			{
				JSONArray a = new JSONArray();
				for (JSONObject p : s.providers.values()) a.put(new JSONObject().put("id", p.get("id")).put("name", p.get("name")).put("country", p.get("country")));
				return new JSONObject().put("providers", a);
			}
			case "offer":
			{
				JSONObject p = provider(s, str(q, "provider"));
				JSONObject offer = new JSONObject();
				for (String k : new String[] { "provider", "name", "terms_url", "terms_text", "info_url", "numbers", "packages" }) offer.put(k, p.opt(k));
				return new JSONObject().put("offer", offer);
			}
			case "phonenumber":
			{
				JSONObject p = provider(s, str(q, "provider"));
				String number = str(q, "number"), pkg = str(q, "pkg");
				JSONArray numbers = p.getJSONArray("numbers");
				int at = -1;
				for (int i = 0; i < numbers.length(); i++) if (numbers.optString(i).equals(number)) at = i;
				if (at < 0) return new JSONObject().put("result", result("1", "The number is not available"));
				boolean known = false;
				JSONArray packages = p.getJSONArray("packages");
				for (int i = 0; i < packages.length(); i++) known |= packages.getJSONObject(i).optString("package_id").equals(pkg);
				if (!known) return new JSONObject().put("result", result("2", "No such tariff"));
				// the number is held for the payment, which the stub never reports made: no account yet
				numbers.remove(at);
				String url = p.optString("payment_url", "");
				url += (url.contains("?") ? "&" : "?")+"number="+number;
				return new JSONObject().put("result", result("0", null).put("payment_url", url));
			}
			case "balance":
			{
				JSONObject p = provider(s, str(q, "provider"));
				JSONObject b = p.getJSONObject("taken").optJSONObject(String.valueOf(str(q, "number")));
				if (b == null) throw new Fail("No such number");
				return new JSONObject().put("balance", b);
			}
			default:
			{
				JSONObject p = provider(s, str(q, "provider"));
				String number = str(q, "number"), code = str(q, "code");
				if (number == null || number.isBlank()) return new JSONObject().put("result", result("1", "No number"));
				String key = "connect "+p.getString("id")+" "+number;
				if (code == null)
				{
					String made = s.randomDigits(4);
					s.codes.put(key, made);
					System.out.println("code for "+number+": "+made);
					System.out.flush();
					// no "code" yet: the app stays on its code form
					return new JSONObject().put("result", new JSONObject().put("sent", number));
				}
				if (!code.strip().equals(s.codes.get(key))) return new JSONObject().put("result", result("2", "Invalid code"));
				s.codes.remove(key);
				connect(s, u, p, number, null);
				return new JSONObject().put("result", result("0", null));
			}
		}
	}
}
