package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Opus (RFC 6716) in RTP (RFC 7587): the RTP clock is 48000 whatever the audio's rate, so a
 * 10 ms frame steps the timestamp by 480. The coder runs at the pipes' 8 kHz, so no resampling
 * is needed here. Backed by the pure-Java Concentus coder.
 */
public class Opus extends AudioCodec
{
	private static final int RATE=8000, MAXFRAME=RATE*120/1000;

	private OpusEncoder encoder;
	private OpusDecoder decoder;
	private HashMap params;
	private short[] samples=new short[MAXFRAME];

	public Opus(int payloadType) throws IOException
	{
		super(payloadType, 48000);
		try
		{
			encoder=new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
			decoder=new OpusDecoder(RATE, 1);
		}
		catch(OpusException e)
		{
			throw new IOException(e);
		}
	}

	/** maxaveragebitrate, useinbandfec and usedtx of the fmtp line (RFC 7587 §6.1). */
	public void setParameters(HashMap p)
	{
		params=p;
		if(p==null)
			return;
		Object bitrate=p.get("maxaveragebitrate");
		if(bitrate!=null)
			encoder.setBitrate(Integer.parseInt(bitrate.toString().trim()));
		encoder.setUseInbandFEC("1".equals(String.valueOf(p.get("useinbandfec")).trim()));
		encoder.setUseDTX("1".equals(String.valueOf(p.get("usedtx")).trim()));
	}

	public synchronized int encode(byte[] pcm, int off, int len, byte[] out, int outOff) throws IOException
	{
		int n=len/2;
		short[] in=new short[n];
		for(int i=0; i<n; i++)
			in[i]=(short)(pcm[off+2*i] & 0xff | pcm[off+2*i+1]<<8);
		try
		{
			return encoder.encode(in, 0, n, out, outOff, out.length-outOff);
		}
		catch(OpusException e)
		{
			throw new IOException(e);
		}
	}

	public synchronized int decode(byte[] in, int off, int len, byte[] pcm, int pcmOff) throws IOException
	{
		int n;
		try
		{
			n=decoder.decode(in, off, len, samples, 0, Math.min(MAXFRAME, (pcm.length-pcmOff)/2), false);
		}
		catch(OpusException e)
		{
			throw new IOException(e);
		}
		for(int i=0; i<n; i++)
		{
			pcm[pcmOff+2*i]=(byte)samples[i];
			pcm[pcmOff+2*i+1]=(byte)(samples[i]>>8);
		}
		return 2*n;
	}

	public AudioCodec copy() throws IOException
	{
		Opus opus=new Opus(getPayloadType());
		opus.setParameters(params);
		return opus;
	}
}
