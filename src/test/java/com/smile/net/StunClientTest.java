/*
 * Runs the STUN client against a responder thread on loopback UDP, so both sides use ephemeral
 * ports and no network is needed. Each responder builds its answers from the request it received.
 * It copies the 20-byte header, transaction id included, sets the type to a Binding success
 * response, sets the body length and appends a fixed body. The tests check four things: which
 * datagram the client accepts, which address attribute it prefers, that it resends an unanswered
 * request, and that a second request on the same client replaces the first result.
 */
package com.smile.net;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class StunClientTest
{
	private static final HexFormat HEX=HexFormat.of();

	/**
	 * A server on 127.0.0.1 that drops the first request and answers the second with a stray
	 * datagram, an answer to another transaction, and then the body of the RFC 5769 §2.2 sample
	 * response (SOFTWARE, XOR-MAPPED-ADDRESS of 192.0.2.1:32853) followed by a MAPPED-ADDRESS of
	 * 10.0.0.1:4660, which must not win.
	 */
	@Test
	public void learnsTheXorMappedAddressOfTheMatchingAnswer() throws Exception
	{
		InetAddress lo=InetAddress.getLoopbackAddress();
		byte[] body=HEX.parseHex("8022000b7465737420766563746f7220"+"002000080001a147e112a643"+"00010008000112340a000001");
		try(DatagramSocket server=new DatagramSocket(0, lo); DatagramSocket socket=new DatagramSocket(0, lo))
		{
			Thread responder=new Thread(() -> {
				try
				{
					byte[] buf=new byte[100];
					for(int request=1; request<=2; request++)
					{
						DatagramPacket in=new DatagramPacket(buf, buf.length);
						server.receive(in);
						// The request's second byte must be 1, the low byte of a Binding request
						// type.
						assertEquals(1, buf[1]);
						// The first request gets no answer, so the client learns its address only
						// if it sends the request again.
						if(request==1)
							continue;
						// A 32-byte all-zero datagram that the client has to pass over on its way
						// to the real answer.
						server.send(new DatagramPacket(new byte[32], 32, in.getSocketAddress()));
						byte[] answer=new byte[20+body.length];
						System.arraycopy(buf, 0, answer, 0, 20);
						answer[0]=1;
						answer[1]=1;
						// Only the low byte of the length is set; the 40-byte body fits in it.
						answer[3]=(byte)body.length;
						System.arraycopy(body, 0, answer, 20, body.length);
						// Flipping the last transaction-id byte makes this copy the answer to
						// another transaction; the byte is flipped back for the real answer.
						answer[19]^=1;
						server.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
						answer[19]^=1;
						server.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
					}
				}
				catch(Exception e)
				{
				}
			});
			responder.start();
			// The caller's timeout, which the last assertion checks is unchanged after the
			// exchange.
			socket.setSoTimeout(1234);
			StunClient stun=new StunClient(socket);
			stun.sendRequest(lo, server.getLocalPort());
			// Taken from the XOR-MAPPED-ADDRESS even though a MAPPED-ADDRESS follows it in the
			// same answer.
			assertEquals("192.0.2.1", stun.getReturnAddress());
			assertEquals(32853, stun.getReturnPort());
			assertEquals(1234, socket.getSoTimeout());
		}
	}

	/**
	 * The same client asks twice; the first answer maps 192.0.2.1:32853 (XOR-MAPPED-ADDRESS), the
	 * second holds only a MAPPED-ADDRESS of 10.0.0.1:4660, which is then the mapping.
	 */
	@Test
	public void aSecondRequestReportsItsOwnAnswer() throws Exception
	{
		InetAddress lo=InetAddress.getLoopbackAddress();
		byte[][] bodies={HEX.parseHex("002000080001a147e112a643"), HEX.parseHex("00010008000112340a000001")};
		try(DatagramSocket server=new DatagramSocket(0, lo); DatagramSocket socket=new DatagramSocket(0, lo))
		{
			Thread responder=new Thread(() -> {
				try
				{
					byte[] buf=new byte[100];
					for(byte[] body : bodies)
					{
						DatagramPacket in=new DatagramPacket(buf, buf.length);
						server.receive(in);
						// copyOf keeps the request's header with its transaction id and pads with
						// zeros up to the body's end.
						byte[] answer=Arrays.copyOf(buf, 20+body.length);
						answer[0]=1;
						answer[1]=1;
						answer[3]=(byte)body.length;
						System.arraycopy(body, 0, answer, 20, body.length);
						server.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
					}
				}
				catch(Exception e)
				{
				}
			});
			responder.start();
			StunClient stun=new StunClient(socket);
			stun.sendRequest(lo, server.getLocalPort());
			assertEquals("192.0.2.1", stun.getReturnAddress());
			stun.sendRequest(lo, server.getLocalPort());
			// The second answer has no XOR-MAPPED-ADDRESS, so this shows the client reads the new
			// answer's MAPPED-ADDRESS instead of keeping the first mapping.
			assertEquals("10.0.0.1", stun.getReturnAddress());
			assertEquals(4660, stun.getReturnPort());
		}
	}
}
