/*
 * Runs one second of an 8 kHz, 1 kHz tone through the Opus coder frame by frame, then checks that
 * the decoded audio keeps its length, pitch and loudness while the payload shrinks.
 */
package com.smile.telephony.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.TestMedia;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class OpusTest
{
	/** A second of a 1 kHz tone, 10 ms frames, comes back with its pitch and loudness. */
	@Test
	public void encodesAndDecodesATone() throws Exception
	{
		Opus opus=new Opus(111);
		assertEquals(48000, opus.getClockRate());
		byte[] pcm=TestMedia.tone(1000, 8000, 1000);
		byte[] payload=new byte[400], frame=new byte[1920];
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		int bytes=0;
		// Each 160-byte step is 80 samples, 10 ms at 8 kHz, so the 16000-byte tone makes 100
		// frames.
		for(int at=0; at<pcm.length; at+=160)
		{
			int n=opus.encode(pcm, at, 160, payload, 0);
			assertTrue(n>0 && n<160);
			bytes+=n;
			out.write(frame, 0, opus.decode(payload, 0, n, frame, 0));
		}
		byte[] decoded=out.toByteArray();
		assertEquals(pcm.length, decoded.length);
		// past the coder's start-up
		assertEquals(1000, TestMedia.frequency(decoded, 800), 20);
		assertEquals(TestMedia.rms(pcm, 800), TestMedia.rms(decoded, 800), TestMedia.rms(pcm, 800)*0.25);
		// The 16000 bytes of PCM must come to fewer than 4000 bytes of payload in all.
		assertTrue("compressed to "+bytes, bytes<pcm.length/4);
	}
}
