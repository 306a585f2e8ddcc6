package com.smile.telephony.rtp;

import com.smile.telephony.AudioCodec;

import java.security.SecureRandom;
import java.util.HashMap;

import smile.util.ResourceStore;

/**
 * Sends one RTP stream: every ptime ms it takes a frame of PCM from RTP.readBuffer, encodes it
 * and sends it through RTP.sendRTPPacket (RFC 3550 §5.1: random SSRC, first sequence number and
 * timestamp; the marker on the first packet of a talkspurt). A frame not ready in time is not
 * sent, its time passes and the next packet starts a talkspurt. Digits go as RFC 4733
 * telephone-events in the same stream, audio held meanwhile.
 */
public class RTPTransmitter implements Runnable
{
	private static final SecureRandom random=new SecureRandom();

	private RTP rtp;
	private AudioCodec codec;
	private int ptime=20, seq=random.nextInt(65536), fill;
	private long ssrc=random.nextInt() & 0xFFFFFFFFL, timestamp=random.nextInt() & 0xFFFFFFFFL;
	private volatile boolean transmit;
	private boolean closed, marker=true, digit;
	private Thread thread;
	private byte[] frame=new byte[0];

	public RTPTransmitter(RTP rtp)
	{
		this.rtp=rtp;
	}

	/** Starts, or goes on with another codec; ptimeMs of PCM go in each packet. */
	public synchronized void start(AudioCodec codec, int ptimeMs, HashMap fmtpParams)
	{
		codec.setParameters(fmtpParams);
		this.codec=codec;
		ptime=ptimeMs>0 ? ptimeMs : 20;
		frame=new byte[ptime*16];
		fill=0;
		marker=true;
		transmit=true;
		notifyAll();
		if(thread==null && !closed)
		{
			thread=new Thread(this, "RTPTransmitter");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized void stop()
	{
		transmit=false;
	}

	public synchronized void close()
	{
		transmit=false;
		closed=true;
		notifyAll();
	}

	public boolean isTransmit()
	{
		return transmit;
	}

	public synchronized int getPayloadType()
	{
		return transmit ? codec.getPayloadType() : -1;
	}

	public void run()
	{
		byte[] packet=new byte[1500];
		long next=System.nanoTime();
		while(true)
		{
			synchronized(this)
			{
				try
				{
					if(!transmit && !closed)
					{
						// the timestamp goes on with the time stopped
						long idle=System.nanoTime(), base=timestamp;
						while(!transmit && !closed)
							wait();
						next=System.nanoTime();
						timestamp=Math.max(timestamp, base+(next-idle)/1000000*codec.getClockRate()/1000);
					}
					if(closed)
						break;
					long wait=(next-System.nanoTime())/1000000;
					if(wait>0)
					{
						wait(wait);
						continue;
					}
					next+=ptime*1000000L;
					for(int n=1; !digit && fill<frame.length && n>0; fill+=Math.max(0, n))
						n=rtp.readBuffer(frame, fill, frame.length-fill);
					if(fill==frame.length)
					{
						fill=0;
						int size=12+codec.encode(frame, 0, frame.length, packet, 12);
						send(packet, size, codec.getPayloadType(), timestamp, marker);
						marker=false;
					}
					else
						marker=true;
					timestamp+=ptime*(long)codec.getClockRate()/1000;
				}
				catch(Exception e)
				{
					ResourceStore.error("RTPTransmitter", e);
				}
			}
		}
		thread=null;
	}

	/**
	 * RFC 4733: the event's packets every ptime ms, all with the timestamp of its start and the
	 * duration so far, the first with the marker; the last one, with the end bit, three times.
	 * Then gapMs of nothing. Returns when done; audio waits meanwhile.
	 */
	public void sendDigit(char digit, int duration, int volumeDbm0, int gapMs)
	{
		int event=new String(RTP.RFC2833CHARSET).indexOf(digit);
		if(event<0)
			return;
		long start;
		int clock, step;
		synchronized(this)
		{
			this.digit=true;
			start=timestamp;
			clock=codec==null ? 8000 : codec.getClockRate();
			step=ptime;
		}
		byte[] packet=new byte[16];
		try
		{
			for(int elapsed=step; ; elapsed+=step)
			{
				boolean end=elapsed>=duration;
				int units=(int)((long)Math.min(elapsed, duration)*clock/1000);
				packet[12]=(byte)event;
				packet[13]=(byte)((end ? 0x80 : 0) | Math.abs(volumeDbm0) & 0x3F);
				packet[14]=(byte)(units>>8);
				packet[15]=(byte)units;
				for(int i=0; i<(end ? 3 : 1); i++)
				{
					synchronized(this)
					{
						send(packet, 16, RTP.RFC2833, start, elapsed==step && i==0);
					}
					Thread.sleep(step);
				}
				if(end)
					break;
			}
			Thread.sleep(Math.max(0, gapMs));
		}
		catch(InterruptedException e)
		{
			if((packet[13] & 0x80)==0)
			{
				packet[13]|=0x80;
				synchronized(this)
				{
					for(int i=0; i<3; i++)
						send(packet, 16, RTP.RFC2833, start, false);
				}
			}
			Thread.currentThread().interrupt();
		}
		finally
		{
			synchronized(this)
			{
				this.digit=false;
				marker=true;
				if(!transmit)
					timestamp+=(long)(duration+gapMs)*clock/1000;
			}
		}
	}

	private void send(byte[] buf, int size, int payloadType, long ts, boolean mark)
	{
		RTPPacket p=new RTPPacket(buf, size);
		p.setVersion(2);
		p.setMarker(mark);
		p.setPayloadType(payloadType);
		p.setSequenceNumber(seq);
		p.setTimestamp(ts);
		p.setSSRC(ssrc);
		seq=seq+1 & 0xFFFF;
		try
		{
			rtp.sendRTPPacket(buf, size);
		}
		catch(Exception e)
		{
			ResourceStore.error("sendRTPPacket", e);
		}
	}
}
