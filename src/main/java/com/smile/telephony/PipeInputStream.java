package com.smile.telephony;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Read end of a PCM pipe: a bounded byte FIFO filled by a PipeOutputStream on one thread and read
 * by a player or an encoder on another. read never waits for data: it returns 0 while the queue is
 * empty (the player then plays comfort noise) and -1 once either end is closed and the queue is
 * drained. A write that does not fit drops the oldest bytes, so a late reader hears the newest
 * audio. The pipes carry 8000 Hz 16-bit mono little-endian frames, so the callers' even-sized
 * writes and reads keep the samples aligned.
 */
public class PipeInputStream extends InputStream
{
	private final byte[] buffer;
	private final int minBufferSize;
	private int head, count;
	private boolean closed;

	/**
	 * @param bufferSize bytes the queue holds before the oldest are dropped
	 * @param minBufferSize jitter-buffer depth in bytes: players drop silent frames while more
	 * than this is queued
	 */
	public PipeInputStream(int bufferSize, int minBufferSize)
	{
		buffer=new byte[bufferSize];
		this.minBufferSize=minBufferSize;
	}

	public int getMinBufferSize()
	{
		return minBufferSize;
	}

	/** Called by PipeOutputStream.write. */
	synchronized void receive(byte[] b, int off, int len) throws IOException
	{
		if(closed)
			throw new IOException("Pipe closed");
		// Only the newest buffer.length bytes of an oversized write can be kept.
		if(len>buffer.length)
		{
			off+=len-buffer.length;
			len=buffer.length;
		}
		int drop=count+len-buffer.length;
		if(drop>0)
		{
			head=(head+drop)%buffer.length;
			count-=drop;
		}
		int tail=(head+count)%buffer.length;
		int first=Math.min(len, buffer.length-tail);
		System.arraycopy(b, off, buffer, tail, first);
		System.arraycopy(b, off+first, buffer, 0, len-first);
		count+=len;
		notifyAll();
	}

	/** Called by PipeOutputStream.close: the reader gets what is queued, then -1. */
	synchronized void receivedLast()
	{
		closed=true;
		notifyAll();
	}

	public synchronized int read(byte[] b, int off, int len)
	{
		if(count==0)
			return closed? -1: 0;
		int n=Math.min(len, count);
		int first=Math.min(n, buffer.length-head);
		System.arraycopy(buffer, head, b, off, first);
		System.arraycopy(buffer, 0, b, off+first, n-first);
		head=(head+n)%buffer.length;
		count-=n;
		return n;
	}

	/** The single-byte read waits for a byte, as InputStream's contract asks. */
	public synchronized int read() throws IOException
	{
		while(count==0 && !closed)
		{
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
				throw new InterruptedIOException();
			}
		}
		if(count==0)
			return -1;
		int r=buffer[head]&0xFF;
		head=(head+1)%buffer.length;
		count--;
		return r;
	}

	public synchronized int available()
	{
		return count;
	}

	/** Drops everything queued. */
	public synchronized void reset()
	{
		head=0;
		count=0;
	}

	public synchronized void close()
	{
		closed=true;
		head=0;
		count=0;
		notifyAll();
	}
}
