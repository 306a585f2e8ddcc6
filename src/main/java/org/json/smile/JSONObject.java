package org.json.smile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * A JSON object read from text, over the org.json classes that Android ships. Its errors are the
 * checked org.json.smile.JSONException, and getMap() gives the whole object as plain Java values.
 */
public class JSONObject
{
	private final org.json.JSONObject json;

	public JSONObject(String source) throws JSONException
	{
		try { json = new org.json.JSONObject(source); }
		catch (Exception ex) { throw new JSONException(ex.getMessage()); }
	}

	public Object get(String key) throws JSONException
	{
		try { return json.get(key); }
		catch (org.json.JSONException ex) { throw new JSONException(ex.getMessage()); }
	}

	public String getString(String key) throws JSONException
	{
		try { return json.getString(key); }
		catch (org.json.JSONException ex) { throw new JSONException(ex.getMessage()); }
	}

	public boolean has(String key)
	{
		return json.has(key);
	}

	/**
	 * A mutable HashMap of the object: nested objects become Maps, arrays Lists, JSON null null.
	 */
	public Map getMap()
	{
		return toMap(json);
	}

	private static Map<String, Object> toMap(org.json.JSONObject object)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> it = object.keys();
		while (it.hasNext())
		{
			String key = it.next();
			map.put(key, toJava(object.opt(key)));
		}
		return map;
	}

	private static Object toJava(Object value)
	{
		if (value instanceof org.json.JSONObject) return toMap((org.json.JSONObject) value);
		if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); i++) list.add(toJava(array.opt(i)));
			return list;
		}
		return value == org.json.JSONObject.NULL ? null : value;
	}

	public String toString()
	{
		return json.toString();
	}
}
