package smile.cti.client;

/**
 * Follows one file up or down: started, progress, then ended (also on failure). A listener may
 * remove itself in transferEnded.
 */
public interface FileTransferListener
{
	void transferStarted(FileInfo file);

	void transferProgress(FileInfo file);

	void transferEnded(FileInfo file);
}
