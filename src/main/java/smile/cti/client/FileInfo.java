/*
 * Pairs the server's description of a message's file with the local File that holds its copy, and
 * derives whether it is fully loaded from that File's existence and size. setFile fills the fields
 * from the server map, setLoadedBytes sets how many bytes have come, and the media-kind checks
 * combine the message type with the file name's extension. Transfer listeners belong to this
 * message, are not serialized, and are handed out as copies.
 */
package smile.cti.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A message that carries a file (file, photo, voice message), with where its copy lies here
 * and how much of it has come.
 */
public class FileInfo extends MessageInfo
{
	static final long serialVersionUID = 1L;

	private String fileId, name;
	private long length, duration, loaded;
	private File file;
	private transient List<FileTransferListener> listeners;

	protected FileInfo()
	{
	}

	/**
	 * The server's "file" fields: id, name, size, duration.
	 */
	void setFile(Map<String, Object> map, File file)
	{
		// "id" and "name" must be strings or absent; any other type throws ClassCastException. A
		// missing or non-numeric size or duration reads 0.
		fileId = (String) map.get("id");
		name = (String) map.get("name");
		length = map.get("size") instanceof Number ? ((Number) map.get("size")).longValue() : 0;
		duration = map.get("duration") instanceof Number ? ((Number) map.get("duration")).longValue() : 0;
		this.file = file;
		// A local copy that is already complete counts as fully loaded; e.g. size 2048 and a
		// 2048-byte file sets loaded to 2048, otherwise loaded keeps its earlier value.
		if (isLoaded()) loaded = length;
	}

	String getFileId() { return fileId; }
	File getLocalFile() { return file; }
	void setLoadedBytes(long loaded) { this.loaded = loaded; }

	public String getFileName() { return name; }
	public String getFilename() { return name; }
	public String getFilePath() { return file == null ? null : file.getPath(); }
	public long getFileLength() { return length; }
	public long getLoadedBytes() { return loaded; }
	/** Milliseconds. */
	public long getMediaDuration() { return duration; }
	/**
	 * Compares lengths only: any existing regular file of the declared size counts, so size 0 with
	 * an empty file is loaded.
	 */
	public boolean isLoaded() { return file != null && file.isFile() && file.length() == length; }

	private boolean endsWith(String... extensions)
	{
		// Case-insensitive match on the name's end; a null name matches nothing.
		String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
		for (String extension : extensions) if (lower.endsWith(extension)) return true;
		return false;
	}

	public boolean isImage() { return getType() == MESSAGE_TYPE_PHOTO || endsWith(".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"); }
	public boolean isVideo() { return endsWith(".mp4", ".3gp", ".mov", ".webm", ".mkv"); }
	public boolean isAudio() { return getType() == MESSAGE_TYPE_AUDIO || endsWith(".mp3", ".wav", ".ogg", ".m4a", ".aac", ".amr", ".opus"); }
	/** A voice message. */
	public boolean isSound() { return getType() == MESSAGE_TYPE_AUDIO; }

	public synchronized void addTransfrerListener(FileTransferListener l)
	{
		// Created lazily, which also covers an instance just deserialized, where the transient
		// list is null; a listener already present is not added twice.
		if (listeners == null) listeners = new ArrayList<FileTransferListener>();
		if (!listeners.contains(l)) listeners.add(l);
	}

	public synchronized void removeTransfrerListener(FileTransferListener l)
	{
		if (listeners != null) listeners.remove(l);
	}

	synchronized List<FileTransferListener> getTransferListeners()
	{
		// A copy, so a listener may remove itself while the copy is being notified.
		return listeners == null ? new ArrayList<FileTransferListener>() : new ArrayList<FileTransferListener>(listeners);
	}

	public int hashCode()
	{
		// Uses the message id, or identity when there is none.
		return getId() == null ? System.identityHashCode(this) : getId().hashCode();
	}
}
