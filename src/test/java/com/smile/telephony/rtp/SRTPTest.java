package com.smile.telephony.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.Test;

public class SRTPTest
{
	private static final HexFormat HEX=HexFormat.of();
	/** The master key and salt of RFC 3711 Appendix B.3. */
	private static final byte[] KEY=HEX.parseHex("e1f97a0d3e018be0d64fa32c06de41390ec675ad498afeebb6960b3aabe6");

	private static RTPPacket packet(int seq, int payloadByte)
	{
		RTPPacket p=new RTPPacket(28);
		p.setPayloadType(15);
		p.setSequenceNumber(seq);
		p.setTimestamp(0xdecafbadL);
		p.setSSRC(0xcafebabeL);
		Arrays.fill(p.getBuffer(), 12, 28, (byte)payloadByte);
		return p;
	}

	/** The packet of the libsrtp test driver with the key of RFC 3711 B.3, and its known SRTP form. */
	@Test
	public void protectsAsTheKnownAnswer() throws Exception
	{
		RTPPacket p=packet(0x1234, 0xab);
		new SRTP(KEY).encrypt(p);
		assertEquals("800f1234decafbadcafebabe4e55dc4ce79978d88ca4d215949d2402b78d6acc99ea179b8dbb", HEX.formatHex(p.getBuffer(), 0, p.getSize()));
	}

	/**
	 * Keyed by an SDES attribute with a 4-byte MKI: packets across a sequence number wrap come
	 * back whole; a tampered packet and a replayed one are refused, and the stream goes on.
	 */
	@Test
	public void unprotectsWhatItProtectedAndRefusesTamperingAndReplay() throws Exception
	{
		String crypto="1 AES_CM_128_HMAC_SHA1_80 inline:"+Base64.getEncoder().encodeToString(KEY)+"|2^20|7:4";
		SRTP sender=new SRTP(crypto), receiver=new SRTP(crypto);
		RTPPacket[] sent=new RTPPacket[4];
		for(int i=0; i<sent.length; i++)
		{
			sent[i]=packet(65534+i & 0xFFFF, i);
			sender.encrypt(sent[i]);
			assertEquals(28+4+10, sent[i].getSize());
			assertArrayEquals(new byte[]{0, 0, 0, 7}, Arrays.copyOfRange(sent[i].getBuffer(), 28, 32));
		}
		byte[] tampered=sent[1].getBuffer().clone();
		tampered[20]^=1;
		refused(receiver, new RTPPacket(tampered, sent[1].getSize()));
		for(int i=0; i<sent.length; i++)
		{
			byte[] copy=Arrays.copyOf(sent[i].getBuffer(), sent[i].getSize());
			RTPPacket p=new RTPPacket(copy, copy.length);
			receiver.decrypt(p);
			assertEquals(28, p.getSize());
			assertArrayEquals(Arrays.copyOf(packet(65534+i & 0xFFFF, i).getBuffer(), 28), Arrays.copyOf(p.getBuffer(), 28));
		}
		refused(receiver, new RTPPacket(Arrays.copyOf(sent[2].getBuffer(), sent[2].getSize()), sent[2].getSize()));
	}

	private static void refused(SRTP receiver, RTPPacket p)
	{
		try
		{
			receiver.decrypt(p);
			fail("accepted");
		}
		catch(Exception e)
		{
		}
	}
}
