package com.smile.telephony.rtp;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * RTCP of one RTP session (RFC 3550 §6). It counts what is sent and received, keeps loss (A.3)
 * and interarrival jitter (A.8) of the stream received, and every 5 s on average (§6.3, the
 * first after half that) sends a compound SR or RR with an SDES CNAME to the peer; BYE on close.
 * From the peer's reports it keeps the loss and jitter of our stream there and the round trip
 * (LSR/DLSR, §6.4.1). Jitter and delay are given in milliseconds.
 */
public class RTCP implements Runnable
{
	private static final int SR=200, RR=201, SDES=202, BYE=203, INTERVAL=5000;
	private static final long NTP_EPOCH=2208988800L;
	private static final SecureRandom random=new SecureRandom();

	private DatagramSocket socket;
	private InetAddress remoteAddress;
	private int remotePort;
	private boolean running;
	private String cname;
	private long ssrc=random.nextInt() & 0xFFFFFFFFL;
	// what we send
	private int packetsSent, octetsSent, packetsReported;
	private long lastTimestamp, lastSendNanos;
	// what we receive, RFC 3550 A.1, A.3 and A.8
	private long source=-1, lastArrival, lastTs;
	private int baseSeq, maxSeq, cycles, received, expectedPrior, receivedPrior, payloadType=-1, clockKhz=8;
	private double jitter;
	private int jitterMax;
	// the peer's last SR, for LSR and DLSR
	private long lsr, lsrNanos;
	// from the peer's reports on our stream
	private int packetsSentLost, jitterFarEnd, delay, delayMax;

	public RTCP(DatagramSocket socket)
	{
		this.socket=socket;
		byte[] name=new byte[12];
		random.nextBytes(name);
		cname=Base64.getEncoder().encodeToString(name);
	}

	public void open()
	{
		running=true;
		Thread thread=new Thread(this, "RTCP-"+socket.getLocalPort());
		thread.setDaemon(true);
		thread.start();
	}

	public void close()
	{
		if(!running)
			return;
		running=false;
		send(true);
		socket.close();
	}

	public synchronized void setRemoteAddress(InetAddress address, int port)
	{
		remoteAddress=address;
		remotePort=port;
	}

	public int getLocalPort()
	{
		return socket.getLocalPort();
	}

	public synchronized void onSendData(RTPPacket p, String remoteHost, int remotePort)
	{
		ssrc=p.getSSRC();
		packetsSent++;
		octetsSent+=p.getPayloadSize();
		lastTimestamp=p.getTimestamp();
		lastSendNanos=System.nanoTime();
	}

	public synchronized void onReceiveData(RTPPacket p, InetAddress from, int port, int clockKhz)
	{
		int seq=p.getSequenceNumber();
		long arrival=System.nanoTime()/1000*clockKhz/1000, ts=p.getTimestamp();
		if(p.getSSRC()!=source)
		{
			// a new source: its counts start again
			source=p.getSSRC();
			baseSeq=maxSeq=seq;
			cycles=received=expectedPrior=receivedPrior=0;
			jitter=0;
		}
		else
		{
			// a packet ahead of the highest (not late, nor a duplicate) moves it, counting wraps
			int delta=seq-maxSeq & 0xFFFF;
			if(delta>0 && delta<0x8000)
			{
				if(seq<maxSeq)
					cycles+=65536;
				maxSeq=seq;
			}
			// A.8: J += (|D| - J)/16, D the change of transit time, in timestamp units
			long d=Math.abs(arrival-lastArrival-(int)(ts-lastTs));
			jitter+=(d-jitter)/16;
			jitterMax=Math.max(jitterMax, getJitter());
		}
		received++;
		lastArrival=arrival;
		lastTs=ts;
		this.clockKhz=Math.max(1, clockKhz);
		if(p.getPayloadSize()!=4 || p.getPayloadType()!=RTP.RFC2833)
			payloadType=p.getPayloadType();
	}

	public synchronized int getPacketsLost()
	{
		return source<0 ? 0 : cycles+maxSeq-baseSeq+1-received;
	}

	public synchronized int getJitter()
	{
		return (int)Math.round(jitter/clockKhz);
	}

	public int getJitterMax()
	{
		return jitterMax;
	}

	public int getPacketsSentLost()
	{
		return packetsSentLost;
	}

	public int getJitterFarEnd()
	{
		return jitterFarEnd;
	}

	public int getDelay()
	{
		return delay;
	}

	public int getDelayMax()
	{
		return delayMax;
	}

	/** The payload type received, as an SDP rtpmap: a name for the static types, else the number. */
	public synchronized String getReceiveCodec()
	{
		if(payloadType<0)
			return null;
		String name=payloadType==0 ? "PCMU" : payloadType==8 ? "PCMA" : payloadType==9 ? "G722" : payloadType==18 ? "G729" : String.valueOf(payloadType);
		return name+"/"+clockKhz*1000;
	}

	public synchronized Vector getSessionInfo()
	{
		Vector info=new Vector();
		info.add("Local port: "+getLocalPort());
		info.add("Remote: "+remoteAddress+":"+remotePort);
		info.add("Receive codec: "+getReceiveCodec());
		info.add("Packets sent: "+packetsSent);
		info.add("Packets received: "+received);
		info.add("Packets lost: "+getPacketsLost());
		info.add("Jitter: "+getJitter()+" ms (max "+jitterMax+" ms)");
		info.add("Packets lost at far end: "+packetsSentLost);
		info.add("Jitter at far end: "+jitterFarEnd+" ms");
		info.add("Round trip: "+delay+" ms (max "+delayMax+" ms)");
		return info;
	}

	public void run()
	{
		long next=System.currentTimeMillis()+interval(INTERVAL/2);
		byte[] buf=new byte[1500];
		while(running)
		{
			try
			{
				long wait=next-System.currentTimeMillis();
				if(wait<=0)
				{
					send(false);
					next=System.currentTimeMillis()+interval(INTERVAL);
					continue;
				}
				socket.setSoTimeout((int)wait);
				DatagramPacket packet=new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				receive(buf, packet.getLength());
			}
			catch(SocketTimeoutException e) {}
			catch(Exception e)
			{
				if(running)
					ResourceStore.error("RTCP", e);
			}
		}
	}

	/** §6.3.1: randomised between 0.5 and 1.5 times, over e-3/2 to keep the mean. */
	private static long interval(int t)
	{
		return (long)(t*(0.5+random.nextDouble())/1.21828);
	}

	/** A compound packet: SR if we sent since the last report, else RR; SDES CNAME; BYE if asked. */
	private synchronized void send(boolean bye)
	{
		if(remoteAddress==null)
			return;
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		boolean sender=packetsSent>packetsReported;
		packetsReported=packetsSent;
		int blocks=source<0 ? 0 : 1;
		header(out, blocks, sender ? SR : RR, (sender ? 6 : 1)+6*blocks);
		int32(out, ssrc);
		if(sender)
		{
			long now=System.currentTimeMillis();
			int32(out, now/1000+NTP_EPOCH);
			int32(out, (now%1000<<32)/1000);
			int32(out, lastTimestamp+(System.nanoTime()-lastSendNanos)/1000*clockKhz/1000);
			int32(out, packetsSent);
			int32(out, octetsSent);
		}
		if(blocks>0)
		{
			// A.3: the fraction lost since the last report, then the totals
			int expected=cycles+maxSeq-baseSeq+1, lost=expected-received;
			int expectedInterval=expected-expectedPrior, lostInterval=expectedInterval-(received-receivedPrior);
			expectedPrior=expected;
			receivedPrior=received;
			int fraction=expectedInterval==0 || lostInterval<=0 ? 0 : (lostInterval<<8)/expectedInterval;
			int32(out, source);
			int32(out, (long)fraction<<24 | Math.max(-0x800000, Math.min(0x7FFFFF, lost)) & 0xFFFFFF);
			int32(out, cycles+maxSeq);
			int32(out, (long)jitter);
			int32(out, lsr);
			int32(out, lsr==0 ? 0 : (System.nanoTime()-lsrNanos)*65536/1000000000L);
		}
		byte[] name=cname.getBytes();
		int words=(4+2+name.length+4)/4;
		header(out, 1, SDES, words);
		int32(out, ssrc);
		out.write(1);
		out.write(name.length);
		out.write(name, 0, name.length);
		// the item list ends with a null octet, padded to a 32-bit boundary
		for(int i=2+name.length; i<4*words-4; i++)
			out.write(0);
		if(bye)
		{
			header(out, 1, BYE, 1);
			int32(out, ssrc);
		}
		try
		{
			socket.send(new DatagramPacket(out.toByteArray(), out.size(), remoteAddress, remotePort));
		}
		catch(Exception e)
		{
			ResourceStore.error("RTCP send", e);
		}
	}

	/** Takes LSR from an SR and our stream's figures from the report blocks about our SSRC. */
	private synchronized void receive(byte[] b, int length)
	{
		for(int at=0; at+8<=length && (b[at] & 0xC0)==0x80; )
		{
			int count=b[at] & 0x1F, type=b[at+1] & 0xff, end=at+4+4*((b[at+2] & 0xff)<<8 | b[at+3] & 0xff);
			if(end>length)
				break;
			int blocks=at+8;
			if(type==SR && at+28<=end)
			{
				lsr=getInt(b, at+10);
				lsrNanos=System.nanoTime();
				blocks=at+28;
			}
			if(type==SR || type==RR)
				for(int i=0; i<count && blocks+24*i+24<=end; i++)
				{
					int block=blocks+24*i;
					if(getInt(b, block)!=ssrc)
						continue;
					// cumulative loss is a signed 24-bit number
					packetsSentLost=(int)getInt(b, block+4)<<8>>8;
					jitterFarEnd=(int)(getInt(b, block+12)/clockKhz);
					long lastSR=getInt(b, block+16), dlsr=getInt(b, block+20);
					if(lastSR!=0)
					{
						long now=System.currentTimeMillis();
						long middle=((now/1000+NTP_EPOCH)<<16 | (now%1000<<32)/1000>>>16) & 0xFFFFFFFFL;
						long rtt=middle-lastSR-dlsr & 0xFFFFFFFFL;
						if(rtt<0x80000000L)
						{
							delay=(int)(rtt*1000/65536);
							delayMax=Math.max(delayMax, delay);
						}
					}
				}
			at=end;
		}
	}

	private static void header(ByteArrayOutputStream out, int count, int type, int words)
	{
		out.write(0x80 | count);
		out.write(type);
		out.write(words>>8);
		out.write(words);
	}

	private static void int32(ByteArrayOutputStream out, long v)
	{
		out.write((int)(v>>24));
		out.write((int)(v>>16));
		out.write((int)(v>>8));
		out.write((int)v);
	}

	private static long getInt(byte[] b, int at)
	{
		return ((long)(b[at] & 0xff)<<24 | (b[at+1] & 0xff)<<16 | (b[at+2] & 0xff)<<8 | b[at+3] & 0xff);
	}
}
