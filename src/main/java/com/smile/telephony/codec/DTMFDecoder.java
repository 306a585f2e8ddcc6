package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.RTPMediaSocket;

import java.io.IOException;

/**
 * In-band DTMF detection (ITU-T Q.23/Q.24) on the audio received: each payload is decoded with
 * its own copy of the codec, and windows of 20 ms of 8 kHz PCM, one every 10 ms, are measured
 * with the Goertzel algorithm at the 4 row and 4 column frequencies. A window holds a key when
 * one row and one column tone are each loud enough (mean square of a sine of amplitude 400,
 * about -31 dBm0), within 8 dB of each other (twist), 8 dB over the other tones of their group,
 * and together carry more than half of the window's energy. A key held in 3 windows in a row is
 * reported once, so tones of 40 ms are taken and tones of 20 ms are not (the Goertzel filters of
 * a window that a short tone only partly fills are too wide to tell the tones of a group apart);
 * 3 windows without it end the key press.
 */
public class DTMFDecoder
{
	private static final int RATE=8000, WINDOW=160, HOP=80;
	private static final double[] FREQUENCIES={697, 770, 852, 941, 1209, 1336, 1477, 1633};
	private static final char[][] KEYS={{'1', '2', '3', 'A'}, {'4', '5', '6', 'B'}, {'7', '8', '9', 'C'}, {'*', '0', '#', 'D'}};
	private static final double MIN_LEVEL=400*400/2, TWIST=Math.pow(10, 0.8), PEAK=Math.pow(10, 0.8);

	private AudioCodec codec;
	private RTPMediaSocket media;
	private byte[] pcm=new byte[RATE*2*120/1000];
	private double[] window=new double[WINDOW];
	private int filled, run, gap;
	private char last, reported;

	public DTMFDecoder(AudioCodec codec, RTPMediaSocket media) throws IOException
	{
		this.codec=codec.copy();
		this.media=media;
	}

	public void check(byte[] buf, int payloadOffset, int payloadLength) throws IOException
	{
		int n=codec.decode(buf, payloadOffset, payloadLength, pcm, 0);
		for(int i=0; i+1<n; i+=2)
		{
			window[filled++]=(short)(pcm[i] & 0xff | pcm[i+1]<<8);
			if(filled==WINDOW)
			{
				detected(key());
				System.arraycopy(window, HOP, window, 0, WINDOW-HOP);
				filled=WINDOW-HOP;
			}
		}
	}

	public void close()
	{
		codec=null;
	}

	private void detected(char key)
	{
		run=key!=0 && key==last ? run+1 : 1;
		last=key;
		if(key==reported)
		{
			gap=0;
			return;
		}
		if(++gap>=3)
			reported=0;
		if(key!=0 && run>=3 && reported==0)
		{
			reported=key;
			gap=0;
			media.digitReceived(key);
		}
	}

	/** The key that this window holds, or 0. */
	private char key()
	{
		double energy=0;
		double[] level=new double[FREQUENCIES.length];
		for(double x : window)
			energy+=x*x;
		for(int f=0; f<FREQUENCIES.length; f++)
		{
			double coeff=2*Math.cos(2*Math.PI*FREQUENCIES[f]/RATE), s1=0, s2=0;
			for(double x : window)
			{
				double s=x+coeff*s1-s2;
				s2=s1;
				s1=s;
			}
			// the mean square of a sine at f: 2|X|^2/N^2
			level[f]=2*(s1*s1+s2*s2-coeff*s1*s2)/WINDOW/WINDOW;
		}
		int row=strongest(level, 0), col=strongest(level, 4);
		if(row<0 || col<0 || level[row]<MIN_LEVEL || level[col]<MIN_LEVEL)
			return 0;
		if(level[row]>level[col]*TWIST || level[col]>level[row]*TWIST)
			return 0;
		if((level[row]+level[col])*WINDOW<energy/2)
			return 0;
		return KEYS[row][col-4];
	}

	/** The strongest of the 4 tones from first on, if 8 dB over the 3 others; else -1. */
	private static int strongest(double[] level, int first)
	{
		int best=first;
		for(int i=first+1; i<first+4; i++)
			if(level[i]>level[best])
				best=i;
		for(int i=first; i<first+4; i++)
			if(i!=best && level[i]*PEAK>level[best])
				return -1;
		return best;
	}
}
