package com.smile.telephony.codec;

import static org.junit.Assert.assertEquals;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.TestMedia;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class DTMFDecoderTest
{
	/** A codec that passes PCM through unchanged, so that the detector's rules meet exact tones. */
	private static class Linear extends AudioCodec
	{
		Linear()
		{
			super(96, 8000);
		}

		public int encode(byte[] pcm, int off, int len, byte[] out, int outOff)
		{
			System.arraycopy(pcm, off, out, outOff, len);
			return len;
		}

		public int decode(byte[] in, int off, int len, byte[] pcm, int pcmOff)
		{
			return encode(in, off, len, pcm, pcmOff);
		}

		public AudioCodec copy()
		{
			return new Linear();
		}
	}

	private static byte[] mix(byte[] a, byte[] b)
	{
		byte[] sum=new byte[a.length];
		for(int i=0; i<a.length; i+=2)
		{
			int x=(short)(a[i] & 0xff | a[i+1]<<8)+(short)(b[i] & 0xff | b[i+1]<<8);
			sum[i]=(byte)x;
			sum[i+1]=(byte)(x>>8);
		}
		return sum;
	}

	/**
	 * Each key press is reported once, a key again after a pause is a second press, and a key
	 * that follows another at once is reported too. Not keys: a 20 ms press, a single tone, a key
	 * drowned by a louder tone, a key with 16 dB of twist, two row tones with a column tone.
	 */
	@Test
	public void reportsEachKeyPressOnce() throws Exception
	{
		byte[] pause=new byte[60*16];
		byte[][] audio={pause, TestMedia.tone(100, 5000, 697, 1209), pause, TestMedia.tone(40, 5000, 697, 1209), pause,
			TestMedia.tone(20, 5000, 852, 1477), pause, TestMedia.tone(100, 5000, 1209), pause,
			mix(TestMedia.tone(100, 5000, 770, 1336), TestMedia.tone(100, 12000, 400)), pause,
			mix(TestMedia.tone(100, 5000, 770), TestMedia.tone(100, 800, 1336)), pause,
			TestMedia.tone(100, 5000, 697, 770, 1209), pause,
			TestMedia.tone(80, 5000, 941, 1477), TestMedia.tone(80, 5000, 770, 1633), pause};
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		for(byte[] part : audio)
			out.write(part);
		TestMedia media=new TestMedia(null);
		DTMFDecoder decoder=new DTMFDecoder(new Linear(), media);
		byte[] pcm=out.toByteArray();
		for(int at=0; at+160<=pcm.length; at+=160)
			decoder.check(pcm, at, 160);
		decoder.close();
		assertEquals("11#B", media.digits());
	}
}
