/*
 * Stand-in for the device's native signal processor (echo cancellation, noise suppression, gain
 * control, voice detection), which can't be had on this host. It lets the audio pass through
 * unchanged: every setting is accepted and does nothing, process counts every frame as voice, and
 * render (the echo reference) is ignored. Only the rate conversion is really done.
 */
package com.smile.telephony.audio;

public class SignalProcessor
{
	// the last input sample of the previous block, where upsampling of the next block starts
	private short last;
	// the analog gain loop's level, 0..255; the middle at first
	private int soundCaptureLevel=128;

	public SignalProcessor(int frameSamples, int procRate, int deviceRate)
	{
	}

	public static SignalProcessor getInstance(int frameSamples, int procRate, int deviceRate)
	{
		return new SignalProcessor(frameSamples, procRate, deviceRate);
	}

	/** The stand-in takes the ratio from the lengths of the buffers given to resample. */
	public void setResampler(int fromRate, int toRate)
	{
	}

	public void setFilter()
	{
	}

	public void setNoiseSuppression(int level)
	{
	}

	public void setEchoCancellation(int delayMs)
	{
	}

	public void setVAD(int on)
	{
	}

	public void setAGC(int mode)
	{
	}

	public void setAGCLevel(int targetLevel)
	{
	}

	public void setAGCCompressionGain(int gain)
	{
	}

	public void reset()
	{
		last=0;
	}

	/** Returns 1: every frame counts as voice, so none is dropped as silence. */
	public int process(byte[] frame)
	{
		return 1;
	}

	/**
	 * Converts one block of 16-bit little-endian samples to out's length: a shorter out gets the
	 * mean of each span of input samples, a longer one is interpolated linearly, joining the
	 * previous block's last sample.
	 */
	public void resample(byte[] in, byte[] out)
	{
		int nin=in.length/2, nout=out.length/2;
		if(nin==0 || nout==0)
			return;
		if(nin==nout)
			System.arraycopy(in, 0, out, 0, 2*nout);
		else if(nout<nin)
		{
			for(int j=0;j<nout;j++)
			{
				int start=(int)((long)j*nin/nout), end=(int)((long)(j+1)*nin/nout);
				int sum=0;
				for(int i=start;i<end;i++)
					sum+=sample(in, i);
				put(out, j, sum/(end-start));
			}
		}
		else
		{
			for(int j=0;j<nout;j++)
			{
				double p=(double)(j+1)*nin/nout-1;
				int i=(int)Math.floor(p);
				int a=i<0? last: sample(in, i), b=sample(in, i+1);
				put(out, j, (int)Math.round(a+(b-a)*(p-i)));
			}
		}
		last=(short)sample(in, nin-1);
	}

	public void render(byte[] farEnd)
	{
	}

	public int getSoundCaptureLevel()
	{
		return soundCaptureLevel;
	}

	public void setSoundCaptureLevel(int level)
	{
		soundCaptureLevel=level;
	}

	public void removeGlobalReferences()
	{
	}

	public void initArrays(int bytes, int deviceBytes)
	{
	}

	public void initRenderer(int bytes)
	{
	}

	public int myProcess(byte[] frame)
	{
		return process(frame);
	}

	public void myRender(byte[] played)
	{
		render(played);
	}

	public void myRecorderResample(byte[] in, byte[] out)
	{
		resample(in, out);
	}

	public void myPlayerResample(byte[] in, byte[] out)
	{
		resample(in, out);
	}

	private static int sample(byte[] b, int i)
	{
		return (short)(b[2*i]&0xFF|b[2*i+1]<<8);
	}

	private static void put(byte[] b, int i, int s)
	{
		b[2*i]=(byte)s;
		b[2*i+1]=(byte)(s>>8);
	}
}
