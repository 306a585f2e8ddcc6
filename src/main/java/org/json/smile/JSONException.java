package org.json.smile;

/**
 * A checked error for text that is not the JSON a caller expects.
 */
public class JSONException extends Exception
{
	public JSONException(String message)
	{
		super(message);
	}
}
