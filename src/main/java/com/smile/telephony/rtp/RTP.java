/*
 * Runs one RTP media session over a UDP socket, with a companion RTCP socket on the next port up.
 * The caller builds it, may set a STUN server, crypto and the remote address, then starts the
 * receiver and transmitter; outgoing packets pass through RTCP statistics and optional SRTP
 * encryption before being sent. A single receiver thread parses each incoming datagram, decrypts
 * it, extracts RFC 2833 digits or feeds an in-band DTMF decoder, and hands the payload to the
 * media socket. Fields such as payloadType, first, remoteAddress and the NAT mapping are shared
 * between caller threads and the receiver loop, which reacts to their changes.
 */
package com.smile.telephony.rtp;

import com.smile.net.StunClient;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.codec.DTMFDecoder;
import com.smile.telephony.codec.Opus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Vector;

import smile.util.ResourceStore;

public class RTP implements Runnable
{
	/**
	 * Index is the RFC 2833 event code, so event 10 maps to '*' and event 16 to '!'.
	 */
	public static final char RFC2833CHARSET[]={'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', 'A', 'B', 'C', 'D', '!'};  
	public static int MAXBUFSIZE=32768;
	public static int RFC2833=101, VERSION;

	private boolean sym, dmz, inwork, ecm, nat, first;
	private InetAddress remoteAddress;
	private RTPMediaSocket media;
	private DatagramSocket socket;
	private String localAddress;
	private int clockKhz, localPort, remotePort, exposedlocalPort;
	private RTCP rtcp;
	private SRTP srtpT, srtpR;
	private RTPTransmitter transmitter;
	private DTMFDecoder dtmfDecoder;
	/**
	 * A payloadType of -1 means reception is off, and the receive loop then delivers nothing to
	 * media.
	 */
	private int totalPacketsSent=0, totalOctetsSent=0, totalPacketsReceived=0, totalOctetsReceived=0, payloadType=-1;
	private boolean running;

	public RTP(RTPMediaSocket ms, int local_port, InetAddress address, int qos) throws Exception
	{
		media=ms;
		socket=new DatagramSocket(local_port, address);
		if(qos!=0)
			try
			{
				socket.setTrafficClass(qos);
			}
			catch(Exception e){}
		try
		{
			// RTCP binds to the RTP port plus one; if that fails, the RTP socket is closed before
			// rethrowing so no port is left open.
			rtcp=new RTCP(new DatagramSocket(this.socket.getLocalPort()+1, address));
			rtcp.open();
		}
		catch(Exception e)
		{
			socket.close();
			throw e;
		}
		// For a wildcard or loopback bind, localAddress stays null until STUN supplies one.
		if(!address.isAnyLocalAddress() && !address.isLoopbackAddress())
			localAddress=address.getHostAddress();
		localPort=local_port;
		exposedlocalPort=localPort;
		running=true;
		ResourceStore.toLog("Create RTP socket "+address+":"+local_port+" rcvbuf="+socket.getReceiveBufferSize()+" sndbuf="+socket.getSendBufferSize());
	}

	public void setStunAddress(InetAddress stunAddress, int stunPort)
	{
		if(stunAddress==null)
			return;
		// The STUN request goes out on the RTP socket itself, so the returned mapping is the one
		// remote peers will see for RTP.
		StunClient stun=new StunClient(socket);
		stun.sendRequest(stunAddress,stunPort);
		String externalAddress=stun.getReturnAddress();
		if(externalAddress!=null)
		{
			localAddress=externalAddress;
			exposedlocalPort=stun.getReturnPort();
			nat=true;
		}
	}

	public boolean isNatAddress()
	{
		return nat;
	}

	public void close()
	{
		running=false;
		if(transmitter!=null)
			transmitter.close();
		new Thread()
		{
			public void run()
			{
				rtcp.close();
				socket.close();
			}
		}.start();
	}

	public void setCryptoParameters(String crypto_tx, String crypto_rx) throws Exception
	{
		if(crypto_tx!=null)
			srtpT=new SRTP(crypto_tx);
		if(crypto_rx!=null)
			srtpR=new SRTP(crypto_rx);
	}

	public void setCryptoKey(byte[] key)
	{
		srtpT=new SRTP(key);
		srtpR=new SRTP(key);
	}

	public Vector getSessionInfo()
	{
		return rtcp.getSessionInfo();
	}

	public String getReceiveCodec()
	{
		return rtcp.getReceiveCodec();
	}

	public String getSendCodec()
	{
		return rtcp.getReceiveCodec();
	}

	public int getPacketsSent()
	{
		return totalPacketsSent;
	}

	public int getOctetsSent()
	{
		return totalOctetsSent;
	}

	public int getPacketsReceived()
	{
		return totalPacketsReceived;
	}

	public int getOctetsReceived()
	{
		return totalOctetsReceived;
	}

	public int getPacketsLost()
	{
		return rtcp.getPacketsLost();
	}

	public int getJitter()
	{
		return rtcp.getJitter();
	}

	public int getJitterMax()
	{
		return rtcp.getJitterMax();
	}

	public int getPacketsSentLost()
	{
		return rtcp.getPacketsSentLost();
	}

	public int getJitterFarEnd()
	{
		return rtcp.getJitterFarEnd();
	}

	public int getDelay()
	{
		return rtcp.getDelay();
	}

	public int getDelayMax()
	{
		return rtcp.getDelayMax();
	}

	public InetAddress getSocketLocalAddress()
	{
		return socket.getLocalAddress();
	}

	public int getSocketLocalPort()
	{
		return socket.getLocalPort();
	}

	public int getRTCPLocalPort()
	{
		return rtcp.getLocalPort();
	}

	public String getLocalAddress()
	{
		return localAddress;
	}

	public int getLocalPort()
	{
		return exposedlocalPort;
	}

	/**
	 * Marks the session as having a known peer, so a receiver started afterwards probes it first.
	 * If a STUN mapping was in use and the peer moves from a public to a site-local address, the
	 * mapping is dropped and the raw local port is advertised again.
	 */
	public void setRemoteAddress(InetAddress address, int port)
	{
		dmz=true;
		if(nat && remoteAddress!=null && !remoteAddress.isSiteLocalAddress() && address.isSiteLocalAddress())
		{
			localAddress=null;
			exposedlocalPort=localPort;			
			nat=false;
		}
		remoteAddress=address;
		remotePort=port;
		rtcp.setRemoteAddress(remoteAddress, remotePort+1);
		// Lets the next received packet confirm or replace the remote address in the receive loop.
		first=true;
		media.toLog("setRemoteAddress "+remoteAddress+":"+remotePort+" dmz="+dmz);
	}

	public InetAddress getRemoteAddress()
	{
		return this.remoteAddress;
	}

	public int getRemotePort()
	{
		return this.remotePort;
	}

	public void startReceiver(AudioCodec rc, boolean symetric, boolean rfc2833)
	{
		sym=symetric;
		startReceive(rc, rfc2833);
	}

	public void stopReceiver()
	{
		stopReceive();
	}

	public void startTransmitter(AudioCodec rc, int delay, HashMap codecParams)
	{
		if(transmitter==null)
			transmitter=new RTPTransmitter(this);
		transmitter.start(rc, delay, codecParams);
	}

	public void stopTransmitter()
	{
		if(transmitter!=null)
			transmitter.stop();
	}

	public boolean isTransmit()
	{
		return transmitter!=null && transmitter.isTransmit();
	}

	public int getTransmitCodecType()
	{
		return transmitter==null ? -1 : transmitter.getPayloadType();
	}

	public int getReceiveCodecType()
	{
		return payloadType;
	}

	public int readBuffer(byte[] b, int offset, int length)
	{
		return media.readBuffer(b, offset, length);
	}

	public void sendDigits(String digit, int dbv, int duration, int delay)
	{
		if(transmitter==null)
			transmitter=new RTPTransmitter(this);
		// A comma pauses two seconds, and '&' is sent as '!', the last entry of RFC2833CHARSET.
		for(int j=0; j<digit.length(); j++)
		{
			char number=digit.charAt(j);
			if(number==',')
				try
				{
					Thread.sleep(2000);
				}
				catch(InterruptedException ie){}
			else
			{
				if(number=='&')
					number='!';
				transmitter.sendDigit(number, duration, dbv, delay);
			}
		}
	}

	public void sendDataPacket(byte buff[], int size) throws IOException
	{
		if(!running || remoteAddress==null)
			return;
		try
		{
			socket.send(new DatagramPacket(buff, size, remoteAddress, remotePort));
			totalPacketsSent++;
			// Each sent packet adds a fixed 20 octets on top of the datagram size.
			totalOctetsSent+=size+20;
		}
		catch(Exception e)
		{
			ResourceStore.error("sendDataPacket", e);
		}
	}

	public void sendRTPPacket(byte[] buf, int size) throws Exception
	{
		if(!running || remoteAddress==null)
			return;
		RTPPacket packet=new RTPPacket(buf, size);
		// RTCP sees the packet before SRTP encryption, so its statistics read plaintext header
		// fields.
		rtcp.onSendData(packet, remoteAddress.getHostAddress(), remotePort);
		try
		{
			if(srtpT!=null)
				srtpT.encrypt(packet);
			socket.send(new DatagramPacket(packet.getBuffer(), packet.getSize(), remoteAddress, remotePort));
			totalPacketsSent++;
			totalOctetsSent+=packet.getSize()+20;
		}
		catch(Exception e)
		{
			ResourceStore.error("sendRTPPacket", e);
		}
	}

	/**
	 * Sends a placeholder packet of the current payload type to the remote peer; it is used only
	 * in run while waiting for the first packet. All errors are ignored.
	 */
	protected void sendDumb(int seq)
	{
		try
		{
			int msize=(payloadType==0 || payloadType==8 ? 92 : 32);
			RTPPacket packet=new RTPPacket(msize);
			packet.setVersion(VERSION);
			packet.setPayloadType(payloadType);
			packet.setTimestamp(System.currentTimeMillis());
			packet.setSequenceNumber(seq);
			if(srtpT!=null)
				srtpT.encrypt(packet);
			socket.send(new DatagramPacket(packet.getBuffer(), packet.getSize(), remoteAddress, remotePort));
		}
		catch(Exception e) {}
	}

	public void startReceive(AudioCodec codec, boolean rfc2833)
	{
		int pt=codec.getPayloadType();
		media.toLog("start Receiver payloadType="+payloadType+" inwork="+inwork+" dtmfInband="+rfc2833);
		// A new DTMF decoder is built only when DTMF detection is requested, the payload type
		// changes and the codec is not raw mode.
		if(rfc2833 && pt!=payloadType && pt!=256)
		{
			if(payloadType!=-1)
			{
				// Setting -1 and waiting 100 ms keeps the receive loop from delivering packets
				// while the decoder is replaced.
				payloadType=-1;
				try
				{
					Thread.sleep(100);
				}
				catch(Exception e) {}
			}
			if(dtmfDecoder!=null)
			{
				try
				{
					dtmfDecoder.close();
				}
				catch(Exception e){}
			}
			try
			{
				dtmfDecoder=new DTMFDecoder(codec, media);
			}
			catch(IOException e)
			{
				dtmfDecoder=null;
				ResourceStore.error("DTMFDecoder", e);
			}
		}
		payloadType=pt;
		// For example, an 8000 Hz codec gives clockKhz 8, which RTCP uses for jitter.
		clockKhz=codec.getClockRate()/1000;
		ecm=codec instanceof Opus;
		// Only one receiver thread runs at a time; a later call just changes the codec fields it
		// reads.
		if(!inwork)
		{
			inwork=true;
			new Thread(this, "RTPReceiver-"+localPort).start();		
		}
	}

	/**
	 * Leaves the receiver thread running but stops delivery to media, and makes the next packet
	 * re-learn the sender address.
	 */
	public void stopReceive()
	{
		media.toLog("stop Receiver ");
		payloadType=-1;
		first=true;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public void run()
	{
		boolean dtmf=false;
		int seq=0, count=1, soTimeout=media.getSocketTimeout();
		long start=0, dmzTimeOut=0;

		// With a known peer, a probe packet is sent and a 200 ms timeout is used for a five-second
		// window, so timeouts can resend probes.
		if(dmz)
		{
			sendDumb(count);
			try
			{
				socket.setSoTimeout(200);
			}
			catch(SocketException se){}
			dmzTimeOut=System.currentTimeMillis()+5000;
			count++;
		}
		else
			if(soTimeout>0)
				try
				{
					socket.setSoTimeout(soTimeout);
				}
				catch(SocketException se){}

		media.toLog("Run Receiver-"+hashCode()+" codec="+payloadType+" dmztimeout="+dmzTimeOut+" socketTimeout="+soTimeout+" localAddr="+localAddress+":"+getLocalPort()+" srtp="+srtpR+" running="+running+" p="+Thread.currentThread().getPriority());
		while(running)
		{
			try
			{
				byte[] buf=new byte[1024];
				DatagramPacket dpack=new DatagramPacket(buf, buf.length);
				RTPPacket packet=null;
				int diff=0, plength=0;				

				socket.receive(dpack);
				// raw data mode: the datagram is passed on without RTP parsing
				if(payloadType==256)
					media.onReceiveData(dpack.getData(), dpack.getLength());
				else
				{
					packet=new RTPPacket(dpack.getData(), dpack.getLength());
					if(ecm)
					{
						// The gap in sequence numbers wraps at 16 bits, so last seq 65535 and new
						// seq 1 give (1-65535-1)&0xFFFF = 1 missing packet.
						diff=(!first ? packet.getSequenceNumber()-seq-1 & 0xFFFF : 0);
						// spread the timestamp gap over the missing packets
						if(diff>0)
						{
							// For example, start 1000, new timestamp 1030 and diff 2 give 30*2/3 =
							// 20; values outside 0..30 become 0.
							int sampleDiff=(int)((packet.getTimestamp()-start)*diff/(diff+1));
							if(sampleDiff<0 || sampleDiff>30)
								sampleDiff=0;
							plength=sampleDiff;
						}
					}
					seq=packet.getSequenceNumber();
					start=packet.getTimestamp();
					if(srtpR!=null)
						try
						{
							srtpR.decrypt(packet);
						}
						catch(Exception e)
						{
							media.toLog("decryption error");
							continue;
						}
					// Packets under 13 bytes are too short for a header plus payload, so they are
					// passed on raw.
					if(packet.getSize()<13)
					{
						media.onReceiveData(dpack.getData(), dpack.getLength());
						continue;
					}
					packet.setVersion(VERSION);
					int pt=packet.getPayloadType();
					// A packet counts as audio if its type matches the expected one, or in the two
					// type pairings listed, where a 4-byte payload is treated as a DTMF event.
					boolean isAudio=pt==payloadType || pt==19 && payloadType==18 || pt>90 && payloadType>90 && packet.getPayloadSize()!=4;
					if(pt==RFC2833 && packet.getPayloadSize()==4)
					{
						// The high bit of byte 1 marks the end of an event; the digit is reported
						// once on the first end packet, and the dtmf flag suppresses the repeated
						// end packets.
						if((packet.getByte(1)&0x80)!=0)
						{
							if(!dtmf)
							{
								int tone=packet.getByte(0) & 0xff;				
								// Bytes 2 and 3 are a big-endian duration, so 0x00 0x50 gives 80,
								// the shortest duration accepted.
								int duration=(packet.getByte(2)<<8) & 0xFF00 | packet.getByte(3) & 0xff;				
								if(duration>=80 && tone<RFC2833CHARSET.length)
								{
									media.digitReceived(RFC2833CHARSET[tone]);
									dtmf=true;
								}
							}
						}					
						else
							dtmf=false;
					}
					else if(isAudio && dtmfDecoder!=null)
						try
						{
							dtmfDecoder.check(packet.getBuffer(), packet.getPayloadOffset(), packet.getPayloadSize());
						}
						catch(Exception e) {}
					// Raw-mode and undelivered packets still count in the totals and feed RTCP.
					if(this.payloadType!=-1)
						media.onReceiveData(packet.getBuffer(), packet.getSize(), pt, packet.getPayloadOffset(), isAudio, plength);
					rtcp.onReceiveData(packet, dpack.getAddress(), dpack.getPort(), clockKhz);
				}
				totalPacketsReceived++;
				totalOctetsReceived+=dpack.getLength()+20;

				if(first)
				{
					InetAddress addressPacket=dpack.getAddress();
					int port=dpack.getPort();
					media.toLog("receivedAddress="+addressPacket+":"+port+" remoteAddress="+remoteAddress+":"+remotePort+" sym="+sym);
					// The first packet sets the remote address when none is known, or replaces it
					// in symmetric mode if the sender differs.
					if(remoteAddress==null || (sym && (port!=remotePort || !addressPacket.equals(remoteAddress))))
					{
						remoteAddress=addressPacket;
						remotePort=port;
						rtcp.setRemoteAddress(remoteAddress, remotePort+1);
					}
					first=false;
					// Receiving traffic ends the probe window early and restores the normal
					// timeout.
					if(dmzTimeOut>0)
					{
						dmzTimeOut=0;
						socket.setSoTimeout(soTimeout);
					}
				}
			}
			catch(SocketTimeoutException st)
			{
				media.toLog("Receiver "+this+" SocketTimeoutException socketTimeout="+soTimeout+" dmztimeout="+dmzTimeOut);
				if(dmzTimeOut>0)
				{
					// While the window is open or the media state is not 4, keep waiting; probes
					// are resent only if nothing else has been sent.
					if(System.currentTimeMillis()<dmzTimeOut || media.getState()!=4)
					{
						if(totalPacketsSent==0)
						{
							sendDumb(count);
							count++;
						}
						continue;
					}
					// If the window ends with no traffic, the STUN mapping is abandoned and media
					// is asked to renegotiate with the local address.
					if(nat)
					{
						localAddress=null;
						exposedlocalPort=localPort;
						nat=false;
						media.redefineMedia(); 
					}
					dmzTimeOut=0;
					try
					{
						socket.setSoTimeout(soTimeout);
					}
					catch(Exception e){}
					continue;
				}
				// Outside the probe window, a timeout while receiving ends the call; if reception
				// is off, the loop keeps waiting.
				if(soTimeout>0 && payloadType!=-1)
				{
					media.forceDisconnect();
					break;
				}
			}
			catch(Throwable e)
			{
				ResourceStore.error("RTP", e);
				// Other errors are logged and skipped while reception is active; with reception
				// off, they end the thread.
				if(payloadType==-1)
					break;
			}
		}
		if(dtmfDecoder!=null)
			try
			{
				dtmfDecoder.close();
			}
			catch(Exception e){}
		// Clearing inwork lets a later startReceive start a new receiver thread.
		inwork=false;
		media.toLog("End Receiver-"+this.hashCode());
	}	
}
