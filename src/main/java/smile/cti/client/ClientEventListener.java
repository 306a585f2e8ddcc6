package smile.cti.client;

/**
 * Told by ClientConnector of what changes in the client's state, on the connector's event
 * thread. Call lines have their own LineEventListener, files their FileTransferListener.
 */
public interface ClientEventListener
{
	/** Sign-in ended: ok, or the error text. */
	void initCompleted(boolean ok, String error);

	/** The own user's state; 0 when the connection is lost. */
	void clientStateChanged(int state);

	void contactAdded(ContactInfo contact);

	/** Profile or relationship changed. */
	void contactStatusChanged(ContactInfo contact);

	/** Presence changed. */
	void contactStateChanged(ContactInfo contact);

	void contactRemoved(ContactInfo contact);

	/** The picture of a contact or session with that id changed. */
	void avatarChanged(String id);

	void sessionCreated(SessionInfo session);

	void sessionUpdated(SessionInfo session);

	void sessionRemoved(SessionInfo session);

	/** A new message, or a typing indication (type MESSAGE_TYPE_TYPING, not kept). */
	void messageReceived(SessionInfo session, MessageInfo message);

	/** Status (delivered, read), content or marks changed. */
	void messageUpdated(SessionInfo session, MessageInfo message);

	void messageRemoved(SessionInfo session, MessageInfo message);

	/** Older messages came after loadPreviousMessages. */
	void messagesLoaded(SessionInfo session);

	void fileTransferStarted(FileInfo file);

	/** The file is up or down (file.isLoaded()), or the transfer failed. */
	void fileTransferEnded(FileInfo file);
}
