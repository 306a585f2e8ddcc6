package com.smile.telephony.rtp;

/**
 * A view of an RTP packet in a byte buffer (RFC 3550 §5.1). The buffer is not copied; SRTP may
 * replace it by a longer one and change the size.
 */
public class RTPPacket
{
	private byte[] buffer;
	private int size;

	public RTPPacket(byte[] buf, int size)
	{
		buffer=buf;
		this.size=size;
	}

	/** A zeroed packet of size bytes, the 12-byte header included, with version 2. */
	public RTPPacket(int size)
	{
		this(new byte[size], size);
		setVersion(2);
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getSize()
	{
		return size;
	}

	void setBuffer(byte[] buf, int size)
	{
		buffer=buf;
		this.size=size;
	}

	public void setVersion(int v)
	{
		buffer[0]=(byte)(buffer[0] & 0x3F | (v & 3)<<6);
	}

	public boolean getMarker()
	{
		return (buffer[1] & 0x80)!=0;
	}

	public void setMarker(boolean m)
	{
		buffer[1]=(byte)(buffer[1] & 0x7F | (m ? 0x80 : 0));
	}

	public int getPayloadType()
	{
		return buffer[1] & 0x7F;
	}

	public void setPayloadType(int pt)
	{
		buffer[1]=(byte)(buffer[1] & 0x80 | pt & 0x7F);
	}

	public int getSequenceNumber()
	{
		return (buffer[2] & 0xff)<<8 | buffer[3] & 0xff;
	}

	public void setSequenceNumber(int seq)
	{
		buffer[2]=(byte)(seq>>8);
		buffer[3]=(byte)seq;
	}

	public long getTimestamp()
	{
		return getInt(4);
	}

	public void setTimestamp(long ts)
	{
		setInt(4, ts);
	}

	public long getSSRC()
	{
		return getInt(8);
	}

	public void setSSRC(long ssrc)
	{
		setInt(8, ssrc);
	}

	/** 12 bytes, 4 per CSRC, and the header extension if the X bit is set. */
	public int getPayloadOffset()
	{
		int offset=12+4*(buffer[0] & 0x0F);
		if((buffer[0] & 0x10)!=0 && offset+4<=size)
			offset+=4+4*((buffer[offset+2] & 0xff)<<8 | buffer[offset+3] & 0xff);
		return offset;
	}

	/** The payload less its padding (P bit: the last byte counts the padding). */
	public int getPayloadSize()
	{
		int padding=(buffer[0] & 0x20)!=0 && size>0 ? buffer[size-1] & 0xff : 0;
		return Math.max(0, size-getPayloadOffset()-padding);
	}

	/** The i-th payload byte, 0..255. */
	public int getByte(int i)
	{
		return buffer[getPayloadOffset()+i] & 0xff;
	}

	private long getInt(int at)
	{
		return ((long)(buffer[at] & 0xff)<<24 | (buffer[at+1] & 0xff)<<16 | (buffer[at+2] & 0xff)<<8 | buffer[at+3] & 0xff);
	}

	private void setInt(int at, long v)
	{
		buffer[at]=(byte)(v>>24);
		buffer[at+1]=(byte)(v>>16);
		buffer[at+2]=(byte)(v>>8);
		buffer[at+3]=(byte)v;
	}
}
