package com.smile.telephony;

/**
 * The call's media session as RTP sees it: it supplies the PCM that the transmitter sends and
 * takes what the receiver gets.
 */
public interface RTPMediaSocket
{
	void toLog(String msg);

	/** Fills b with up to len bytes of 8 kHz 16-bit mono PCM to send; 0 when none is ready. */
	int readBuffer(byte[] b, int off, int len);

	/** A datagram passed on unparsed (raw data mode, or too short for RTP). */
	void onReceiveData(byte[] data, int length);

	/**
	 * An RTP packet of size bytes whose payload starts at payloadOffset. lostHint is the share of
	 * the timestamp gap put on missing packets, only computed for Opus (0 when none).
	 */
	void onReceiveData(byte[] buf, int size, int payloadType, int payloadOffset, boolean isAudio, int lostHint);

	void digitReceived(char digit);

	/** Milliseconds of silence after which the call ends; 0 for none. */
	int getSocketTimeout();

	int getState();

	/** The STUN mapping was given up: the media is offered again with the local address. */
	void redefineMedia();

	/** The media timed out: the call ends. */
	void forceDisconnect();
}
