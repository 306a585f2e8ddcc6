package com.smile.telephony.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.TestMedia;
import com.smile.telephony.codec.Opus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Two RTP endpoints, or one and a hand-made stream, on 127.0.0.1. */
public class RTPTest
{
	private static final InetAddress LO=InetAddress.getLoopbackAddress();
	private final List<RTP> endpoints=new ArrayList<>();

	/** An endpoint on a free port whose next port is free too (for RTCP). */
	private RTP open(RTPMediaSocket media) throws Exception
	{
		for(int i=0; ; i++)
			try
			{
				int port;
				try(DatagramSocket probe=new DatagramSocket(0, LO))
				{
					port=probe.getLocalPort();
				}
				RTP rtp=new RTP(media, port, LO, 0);
				endpoints.add(rtp);
				return rtp;
			}
			catch(SocketException e)
			{
				if(i==20)
					throw e;
			}
	}

	@After
	public void close()
	{
		for(RTP rtp : endpoints)
			rtp.close();
	}

	/** Half a second of a 1 kHz tone in 10 ms frames, Opus over SRTP, arrives decoded. */
	@Test
	public void sendsAudioFramesThatArriveDecoded() throws Exception
	{
		TestMedia sender=new TestMedia(null), receiver=new TestMedia(new Opus(111));
		RTP a=open(receiver), b=open(sender);
		byte[] key=new byte[30];
		new SecureRandom().nextBytes(key);
		String crypto="AES_CM_128_HMAC_SHA1_80 inline:"+Base64.getEncoder().encodeToString(key);
		a.setCryptoParameters(null, crypto);
		b.setCryptoParameters(crypto, null);
		a.startReceiver(new Opus(111), false, false);
		b.setRemoteAddress(LO, a.getSocketLocalPort());
		byte[] pcm=TestMedia.tone(500, 8000, 1000);
		sender.send(pcm, 160);
		b.startTransmitter(new Opus(111), 10, null);
		assertTrue(TestMedia.await(() -> receiver.audioPackets()==50 && a.getPacketsReceived()==50, 5000));
		assertEquals(111, b.getTransmitCodecType());
		assertEquals(111, a.getReceiveCodecType());
		assertEquals(50, b.getPacketsSent());
		assertEquals(50, a.getPacketsReceived());
		byte[] decoded=receiver.decoded();
		assertEquals(pcm.length, decoded.length);
		assertEquals(1000, TestMedia.frequency(decoded, 800), 20);
		assertEquals(TestMedia.rms(pcm, 800), TestMedia.rms(decoded, 800), TestMedia.rms(pcm, 800)*0.25);
	}

	/** Digits sent as RFC 4733 events are each reported once by the other end; '&' goes as flash '!'. */
	@Test
	public void sendsDigitsThatTheOtherEndReports() throws Exception
	{
		TestMedia receiver=new TestMedia(null);
		RTP a=open(receiver), b=open(new TestMedia(null));
		a.startReceiver(new Opus(111), false, false);
		b.setRemoteAddress(LO, a.getSocketLocalPort());
		b.sendDigits("1#&", 10, 100, 40);
		assertTrue(TestMedia.await(() -> receiver.digits().length()==3, 2000));
		assertEquals("1#!", receiver.digits());
		assertEquals(-1, b.getTransmitCodecType());
	}

	/**
	 * A stream of 40 packets every 20 ms across a sequence number wrap, one dropped, whose
	 * timestamps are 10 ms off every other packet: one packet lost, jitter near 10 ms (A.8), and
	 * the same in the receiver report sent to the source's RTCP port.
	 */
	@Test
	public void measuresLossAndJitterOfAStreamWithADroppedPacket() throws Exception
	{
		TestMedia media=new TestMedia(null);
		RTP a=open(media);
		DatagramSocket source=null, sourceRtcp=null;
		while(sourceRtcp==null)
			try
			{
				source=new DatagramSocket(0, LO);
				sourceRtcp=new DatagramSocket(source.getLocalPort()+1, LO);
			}
			catch(SocketException e)
			{
				source.close();
			}
		try
		{
			a.setRemoteAddress(LO, source.getLocalPort());
			a.startReceiver(new Opus(111), false, false);
			long start=System.nanoTime();
			for(int i=0; i<40; i++)
			{
				Thread.sleep(Math.max(0, (start+i*20000000L-System.nanoTime())/1000000));
				if(i==20)
					continue;
				RTPPacket p=new RTPPacket(32);
				p.setPayloadType(111);
				p.setSequenceNumber(65520+i & 0xFFFF);
				p.setTimestamp(1000+960*i+(i%2)*480);
				p.setSSRC(0x11223344L);
				source.send(new DatagramPacket(p.getBuffer(), p.getSize(), LO, a.getSocketLocalPort()));
			}
			assertTrue(TestMedia.await(() -> a.getPacketsReceived()==39, 2000));
			assertEquals(1, a.getPacketsLost());
			int jitter=a.getJitter();
			assertTrue("jitter "+jitter, jitter>=6 && jitter<=13);
			assertTrue(a.getJitterMax()>=jitter);
			// the report block on the source: SSRC, lost, extended highest sequence number, jitter
			sourceRtcp.setSoTimeout(12000);
			byte[] buf=new byte[1500];
			long highest=0;
			while(highest!=65536+23)
			{
				DatagramPacket report=new DatagramPacket(buf, buf.length);
				sourceRtcp.receive(report);
				assertEquals(201, buf[1] & 0xff);
				assertEquals(1, buf[0] & 0x1F);
				assertEquals(0x11223344L, word(buf, 8));
				highest=word(buf, 16);
			}
			assertEquals(1, word(buf, 12) & 0xFFFFFF);
			assertEquals(jitter, word(buf, 20)/48.0, 1);
		}
		finally
		{
			source.close();
			sourceRtcp.close();
		}
	}

	/**
	 * A sender's figures from the far end's receiver report: its SR counts the packets sent; the
	 * report block about its SSRC gives the packets lost there, the far end's jitter and, from LSR
	 * (here 200 ms before the SR's time) and DLSR, the round trip; a block about another SSRC in
	 * the same report is not taken.
	 */
	@Test
	public void takesTheFarEndsReportOnItsStream() throws Exception
	{
		TestMedia media=new TestMedia(null);
		RTP b=open(media);
		DatagramSocket far=null, farRtcp=null;
		while(farRtcp==null)
			try
			{
				far=new DatagramSocket(0, LO);
				farRtcp=new DatagramSocket(far.getLocalPort()+1, LO);
			}
			catch(SocketException e)
			{
				far.close();
			}
		try
		{
			b.setRemoteAddress(LO, far.getLocalPort());
			media.send(TestMedia.tone(200, 8000, 1000), 160);
			b.startTransmitter(new Opus(111), 10, null);
			assertTrue(TestMedia.await(() -> b.getPacketsSent()==20, 2000));
			farRtcp.setSoTimeout(8000);
			byte[] sr=new byte[1500];
			do
				farRtcp.receive(new DatagramPacket(sr, sr.length));
			while((sr[1] & 0xff)!=200);
			assertEquals(20, word(sr, 20));
			long ssrc=word(sr, 4), lsr=(word(sr, 8)<<16 | word(sr, 12)>>>16)-200*65536/1000 & 0xFFFFFFFFL;
			long[] rr={0x82C9000DL, 0x55667788L, ssrc, 3, 65535, 80, lsr, 0, 0x99999999L, 99, 65535, 800, lsr, 0};
			byte[] out=new byte[4*rr.length];
			for(int i=0; i<rr.length; i++)
				for(int k=0; k<4; k++)
					out[4*i+k]=(byte)(rr[i]>>>24-8*k);
			farRtcp.send(new DatagramPacket(out, out.length, LO, b.getRTCPLocalPort()));
			assertTrue(TestMedia.await(() -> b.getPacketsSentLost()!=0, 2000));
			assertEquals(3, b.getPacketsSentLost());
			assertEquals(10, b.getJitterFarEnd());
			assertTrue("delay "+b.getDelay(), b.getDelay()>=195 && b.getDelay()<400);
			assertEquals(b.getDelay(), b.getDelayMax());
		}
		finally
		{
			far.close();
			farRtcp.close();
		}
	}

	private static long word(byte[] b, int at)
	{
		return (b[at] & 0xffL)<<24 | (b[at+1] & 0xff)<<16 | (b[at+2] & 0xff)<<8 | b[at+3] & 0xff;
	}
}
