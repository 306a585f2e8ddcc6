package com.smile.telephony;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Write end of a PCM pipe: each write goes straight into the queue of its PipeInputStream. Capture
 * code tells the network path by this type: only frames for a PipeOutputStream are subject to
 * silence dropping.
 */
public class PipeOutputStream extends OutputStream
{
	private final PipeInputStream sink;

	public PipeOutputStream(PipeInputStream sink)
	{
		this.sink=sink;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		sink.receive(b, off, len);
	}

	public void write(int b) throws IOException
	{
		sink.receive(new byte[]{(byte)b}, 0, 1);
	}

	/** Nothing is held back: each write is already queued. */
	public void flush()
	{
	}

	public void close()
	{
		sink.receivedLast();
	}
}
