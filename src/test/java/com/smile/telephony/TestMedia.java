package com.smile.telephony;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

/**
 * The call's media session for the tests: hands out queued PCM frames to send, decodes the
 * audio received with its own codec and keeps the digits reported.
 */
public class TestMedia implements RTPMediaSocket
{
	private final AudioCodec decoder;
	private final ArrayDeque<byte[]> frames=new ArrayDeque<>();
	private final ByteArrayOutputStream decoded=new ByteArrayOutputStream();
	private final StringBuffer digits=new StringBuffer();
	private volatile int audioPackets;

	public TestMedia(AudioCodec decoder)
	{
		this.decoder=decoder;
	}

	/** Queues pcm as frames of frameBytes each. */
	public synchronized void send(byte[] pcm, int frameBytes)
	{
		for(int at=0; at+frameBytes<=pcm.length; at+=frameBytes)
			frames.add(java.util.Arrays.copyOfRange(pcm, at, at+frameBytes));
	}

	public synchronized byte[] decoded()
	{
		return decoded.toByteArray();
	}

	public String digits()
	{
		return digits.toString();
	}

	public int audioPackets()
	{
		return audioPackets;
	}

	/** ms of 8 kHz PCM: the sum of sines at the given frequencies, each of the given amplitude. */
	public static byte[] tone(int ms, int amplitude, double... frequencies)
	{
		byte[] pcm=new byte[ms*16];
		for(int i=0; i<pcm.length/2; i++)
		{
			double x=0;
			for(double f : frequencies)
				x+=amplitude*Math.sin(2*Math.PI*f*i/8000);
			pcm[2*i]=(byte)(int)x;
			pcm[2*i+1]=(byte)((int)x>>8);
		}
		return pcm;
	}

	/** The root mean square of PCM samples from sample first on. */
	public static double rms(byte[] pcm, int first)
	{
		double sum=0;
		int n=0;
		for(int i=2*first; i+1<pcm.length; i+=2, n++)
			sum+=Math.pow((short)(pcm[i] & 0xff | pcm[i+1]<<8), 2);
		return Math.sqrt(sum/Math.max(n, 1));
	}

	/** The frequency of a pure tone in 8 kHz PCM from sample first on, by its zero crossings. */
	public static double frequency(byte[] pcm, int first)
	{
		int crossings=0, n=pcm.length/2-first;
		short previous=0;
		for(int i=first; i<pcm.length/2; i++)
		{
			short x=(short)(pcm[2*i] & 0xff | pcm[2*i+1]<<8);
			if(i>first && (previous<0)!=(x<0))
				crossings++;
			previous=x;
		}
		return crossings*8000.0/2/n;
	}

	/** Waits up to ms for done. */
	public static boolean await(BooleanSupplier done, long ms) throws InterruptedException
	{
		long end=System.currentTimeMillis()+ms;
		while(!done.getAsBoolean() && System.currentTimeMillis()<end)
			Thread.sleep(10);
		return done.getAsBoolean();
	}

	public synchronized int readBuffer(byte[] b, int off, int len)
	{
		byte[] frame=frames.poll();
		if(frame==null)
			return 0;
		int n=Math.min(len, frame.length);
		System.arraycopy(frame, 0, b, off, n);
		return n;
	}

	public synchronized void onReceiveData(byte[] buf, int size, int payloadType, int payloadOffset, boolean isAudio, int lostHint)
	{
		if(!isAudio)
			return;
		audioPackets++;
		if(decoder!=null)
			try
			{
				byte[] pcm=new byte[1920];
				decoded.write(pcm, 0, decoder.decode(buf, payloadOffset, size-payloadOffset, pcm, 0));
			}
			catch(java.io.IOException e)
			{
				throw new AssertionError(e);
			}
	}

	public void onReceiveData(byte[] data, int length)
	{
	}

	public void digitReceived(char digit)
	{
		digits.append(digit);
	}

	public void toLog(String msg)
	{
	}

	public int getSocketTimeout()
	{
		return 0;
	}

	public int getState()
	{
		return 0;
	}

	public void redefineMedia()
	{
	}

	public void forceDisconnect()
	{
	}
}
