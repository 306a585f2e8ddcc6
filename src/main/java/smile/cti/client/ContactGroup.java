package smile.cti.client;

import java.io.File;

/**
 * A named group of contacts with its picture.
 */
public class ContactGroup
{
	private final String id;
	private final File imageFile;

	public ContactGroup(String id, File imageFile)
	{
		this.id = id;
		this.imageFile = imageFile;
	}

	public String getId() { return id; }
	public File getImageFile() { return imageFile; }
}
