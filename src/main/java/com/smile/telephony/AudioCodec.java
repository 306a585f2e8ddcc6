package com.smile.telephony;

import java.io.IOException;
import java.util.HashMap;

/**
 * An RTP audio codec. PCM on both sides is 8 kHz, 16-bit signed little-endian, mono.
 */
public abstract class AudioCodec
{
	private int payloadType, clockRate;

	protected AudioCodec(int payloadType, int clockRate)
	{
		this.payloadType=payloadType;
		this.clockRate=clockRate;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	/** The RTP clock rate in Hz. */
	public int getClockRate()
	{
		return clockRate;
	}

	/** Applies the fmtp parameters of the SDP (names in lower case); none by default. */
	public void setParameters(HashMap params)
	{
	}

	/** Encodes len bytes of PCM at pcm[off]; returns the payload bytes written at out[outOff]. */
	public abstract int encode(byte[] pcm, int off, int len, byte[] out, int outOff) throws IOException;

	/** Decodes the payload in[off..off+len); returns the PCM bytes written at pcm[pcmOff]. */
	public abstract int decode(byte[] in, int off, int len, byte[] pcm, int pcmOff) throws IOException;

	/** A codec of the same kind and parameters with its own coding state. */
	public abstract AudioCodec copy() throws IOException;
}
