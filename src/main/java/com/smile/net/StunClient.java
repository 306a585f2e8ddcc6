package com.smile.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;

import smile.util.ResourceStore;

/**
 * A STUN Binding request (RFC 5389) sent on a socket that the caller owns, to learn the
 * address and port that a NAT maps it to. Reads XOR-MAPPED-ADDRESS, or MAPPED-ADDRESS from RFC
 * 3489 servers. Retransmits after 0.5, 1 and 2 s (RFC 5389 §7.2.1 timers, cut to four sends)
 * and gives up 4 s after the last, 7.5 s in all; it never throws.
 */
public class StunClient
{
	private static final int MAGIC=0x2112A442, TIMEOUT[]={500, 1000, 2000, 4000};
	private static final int BINDING_REQUEST=0x0001, BINDING_SUCCESS=0x0101;
	private static final int MAPPED_ADDRESS=0x0001, XOR_MAPPED_ADDRESS=0x0020;

	private DatagramSocket socket;
	private String returnAddress;
	private int returnPort;

	public StunClient(DatagramSocket socket)
	{
		this.socket=socket;
	}

	public void sendRequest(InetAddress server, int port)
	{
		int soTimeout=0;
		returnAddress=null;
		returnPort=0;
		try
		{
			soTimeout=socket.getSoTimeout();
			byte[] request=new byte[20];
			request[1]=BINDING_REQUEST;
			putInt(request, 4, MAGIC);
			byte[] id=new byte[12];
			new SecureRandom().nextBytes(id);
			System.arraycopy(id, 0, request, 8, 12);
			byte[] buf=new byte[1024];
			for(int timeout : TIMEOUT)
			{
				socket.send(new DatagramPacket(request, request.length, server, port));
				long end=System.currentTimeMillis()+timeout;
				for(long left=timeout; left>0; left=end-System.currentTimeMillis())
				{
					socket.setSoTimeout((int)left);
					DatagramPacket answer=new DatagramPacket(buf, buf.length);
					try
					{
						socket.receive(answer);
					}
					catch(SocketTimeoutException e)
					{
						break;
					}
					// other datagrams, and answers to another request, are dropped
					if(answer.getLength()>=20 && Arrays.equals(Arrays.copyOfRange(buf, 8, 20), id) && getShort(buf, 4)==(MAGIC>>>16) && getShort(buf, 6)==(MAGIC & 0xFFFF))
					{
						if(getShort(buf, 0)==BINDING_SUCCESS)
							parse(buf, Math.min(answer.getLength(), 20+getShort(buf, 2)));
						return;
					}
				}
			}
		}
		catch(Exception e)
		{
			ResourceStore.error("STUN "+server+":"+port, e);
		}
		finally
		{
			try
			{
				socket.setSoTimeout(soTimeout);
			}
			catch(Exception e){}
		}
	}

	/** Attributes are type, length, value padded to 4 bytes; XOR-MAPPED-ADDRESS wins. */
	private void parse(byte[] buf, int length) throws Exception
	{
		for(int at=20; at+4<=length; )
		{
			int type=getShort(buf, at), len=getShort(buf, at+2);
			if(at+4+len>length)
				break;
			if((type==XOR_MAPPED_ADDRESS || type==MAPPED_ADDRESS && returnAddress==null) && len>=8)
			{
				boolean xor=type==XOR_MAPPED_ADDRESS;
				byte[] address=Arrays.copyOfRange(buf, at+8, at+8+(buf[at+5]==2 ? 16 : 4));
				int port=getShort(buf, at+6);
				if(xor)
				{
					// XOR with the magic cookie and then the transaction id (buf[4..20))
					port^=MAGIC>>>16;
					for(int i=0; i<address.length; i++)
						address[i]^=buf[4+i];
				}
				returnAddress=InetAddress.getByAddress(address).getHostAddress();
				returnPort=port;
			}
			at+=4+(len+3 & ~3);
		}
	}

	/** The mapped address, or null when no answer came. */
	public String getReturnAddress()
	{
		return returnAddress;
	}

	public int getReturnPort()
	{
		return returnPort;
	}

	private static int getShort(byte[] b, int at)
	{
		return (b[at] & 0xff)<<8 | b[at+1] & 0xff;
	}

	private static void putInt(byte[] b, int at, int v)
	{
		b[at]=(byte)(v>>>24);
		b[at+1]=(byte)(v>>>16);
		b[at+2]=(byte)(v>>>8);
		b[at+3]=(byte)v;
	}
}
