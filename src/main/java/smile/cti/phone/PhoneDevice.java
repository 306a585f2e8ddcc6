package smile.cti.phone;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Base64;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;
import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.codec.Opus;
import com.smile.telephony.rtp.RTP;

import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;

/**
 * The media of one call: RTP (Opus over SRTP) to the other end, fed by the audio system's capture
 * and drained into its playback through pipes of 8 kHz 16-bit mono PCM in 10 ms frames.
 */
public class PhoneDevice implements RTPMediaSocket
{
	private static final int OPUS = 111, FRAME = 160;

	private final AudioSystem audio;
	private final RTP rtp;
	private final String crypto;
	private final AudioCodec decoder = new Opus(OPUS), encoder = new Opus(OPUS);
	private final PipeInputStream captured = new PipeInputStream(FRAME*50, FRAME*4), received = new PipeInputStream(FRAME*50, FRAME*4);
	private final PipeOutputStream playback = new PipeOutputStream(received);
	private final byte[] pcm = new byte[FRAME*12];
	private volatile boolean started, held;

	/**
	 * Opens RTP on a free port pair of the local address that reaches the server.
	 */
	public PhoneDevice(AudioSystem audio, InetAddress local) throws Exception
	{
		this.audio = audio;
		byte[] key = new byte[30];
		new SecureRandom().nextBytes(key);
		crypto = "AES_CM_128_HMAC_SHA1_80 inline:"+Base64.getEncoder().encodeToString(key);
		RTP opened = null;
		for (int i = 0; opened == null; i++)
		{
			int port;
			try (DatagramSocket probe = new DatagramSocket(0, local)) { port = probe.getLocalPort(); }
			try { opened = new RTP(this, port, local, 0); }
			catch (SocketException ex) { if (i == 20) throw ex; }
		}
		rtp = opened;
	}

	public String getAddress() { return rtp.getSocketLocalAddress().getHostAddress(); }
	public int getPort() { return rtp.getSocketLocalPort(); }
	/** The SDES key this end sends with. */
	public String getCrypto() { return crypto; }

	/**
	 * The other end's address and key are known: audio flows both ways.
	 */
	public synchronized void start(InetAddress address, int port, String remoteCrypto) throws Exception
	{
		if (started) return;
		started = true;
		rtp.setRemoteAddress(address, port);
		rtp.setCryptoParameters(crypto, remoteCrypto);
		rtp.startReceiver(new Opus(OPUS), true, false);
		audio.startPlayback(received);
		audio.startCapture(new PipeOutputStream(captured));
		if (!held) rtp.startTransmitter(encoder, 10, null);
	}

	/**
	 * On hold nothing is sent.
	 */
	public synchronized void hold(boolean on)
	{
		held = on;
		if (!started) return;
		if (on) rtp.stopTransmitter();
		else rtp.startTransmitter(encoder, 10, null);
	}

	/**
	 * An RFC 4733 telephone event.
	 */
	public void sendDigit(char digit)
	{
		rtp.sendDigits(String.valueOf(digit), 10, 100, 40);
	}

	public synchronized void close()
	{
		if (started)
		{
			audio.stopCapture();
			audio.stopPlayback();
		}
		started = false;
		rtp.close();
		captured.reset();
		received.reset();
	}

	public boolean isStarted() { return started; }

	public void toLog(String msg) { ResourceStore.toLog("PhoneDevice "+msg); }

	public int readBuffer(byte[] b, int off, int len)
	{
		return captured.read(b, off, len);
	}

	public void onReceiveData(byte[] data, int length)
	{
	}

	public void onReceiveData(byte[] buf, int size, int payloadType, int payloadOffset, boolean isAudio, int lostHint)
	{
		if (!isAudio || payloadType != OPUS) return;
		try
		{
			int n = decoder.decode(buf, payloadOffset, size-payloadOffset, pcm, 0);
			if (n > 0) playback.write(pcm, 0, n);
		}
		catch (Exception ex)
		{
			toLog("decode: "+ex);
		}
	}

	public void digitReceived(char digit) { toLog("digit "+digit); }
	public int getSocketTimeout() { return 0; }
	public int getState() { return started ? 3 : 0; }
	public void redefineMedia() { toLog("media address stays local"); }
	public void forceDisconnect() { toLog("media timed out"); }
}
