package smile.cti.client;

/**
 * The server refused to save a contact or the user's own profile.
 */
public class ContactException extends Exception
{
	public ContactException(String message)
	{
		super(message);
	}
}
