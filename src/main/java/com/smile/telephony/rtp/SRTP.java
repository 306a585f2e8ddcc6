package com.smile.telephony.rtp;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP for one direction of one stream (RFC 3711): AES-CM-128 encryption and HMAC-SHA1
 * authentication with an 80- or 32-bit tag, session keys derived once (key derivation rate 0),
 * the rollover counter estimated from sequence numbers (§3.3.1) and a 64-packet replay window.
 * The master key comes from an SDES crypto attribute (RFC 4568) or as 30 raw bytes.
 */
public class SRTP
{
	private static final int KEYLEN=16, SALTLEN=14, WINDOW=64;

	private SecretKeySpec cipherKey;
	private byte[] cipherSalt, mki=new byte[0];
	private Mac mac;
	private Cipher cipher;
	private int tagLength=10;
	private long ssrc=-1, roc, highest=-1, window;
	private int lastSeq;

	/**
	 * An SDES crypto attribute, with or without its tag and the "a=crypto:" prefix, for example
	 * "1 AES_CM_128_HMAC_SHA1_80 inline:KEY_AND_SALT_BASE64|2^20|1:4". Only the first key is used.
	 */
	public SRTP(String cryptoAttribute) throws Exception
	{
		String[] words=cryptoAttribute.trim().split("\\s+");
		int i=0;
		while(i<words.length && !words[i].startsWith("AES_CM_128_HMAC_SHA1_"))
			i++;
		if(i+1>=words.length || !words[i+1].startsWith("inline:"))
			throw new IllegalArgumentException("unsupported crypto attribute: "+cryptoAttribute);
		if(words[i].equals("AES_CM_128_HMAC_SHA1_32"))
			tagLength=4;
		else if(!words[i].equals("AES_CM_128_HMAC_SHA1_80"))
			throw new IllegalArgumentException("unsupported crypto suite: "+words[i]);
		String[] keyInfo=words[i+1].substring(7).split(";")[0].split("\\|");
		byte[] key=Base64.getDecoder().decode(keyInfo[0]);
		for(int k=1; k<keyInfo.length; k++)
		{
			int colon=keyInfo[k].indexOf(':');
			if(colon>0)
			{
				// MKI value:length, sent big-endian in length bytes after the payload
				long value=Long.parseLong(keyInfo[k].substring(0, colon));
				mki=new byte[Integer.parseInt(keyInfo[k].substring(colon+1))];
				for(int b=mki.length-1; b>=0; b--, value>>=8)
					mki[b]=(byte)value;
			}
		}
		init(key);
	}

	/** key is the 16-byte master key followed by the 14-byte master salt. */
	public SRTP(byte[] key)
	{
		try
		{
			init(key);
		}
		catch(GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void init(byte[] key) throws GeneralSecurityException
	{
		if(key.length!=KEYLEN+SALTLEN)
			throw new IllegalArgumentException("SRTP master key and salt must be 30 bytes, not "+key.length);
		SecretKeySpec master=new SecretKeySpec(key, 0, KEYLEN, "AES");
		byte[] salt=new byte[SALTLEN];
		System.arraycopy(key, KEYLEN, salt, 0, SALTLEN);
		cipher=Cipher.getInstance("AES/CTR/NoPadding");
		cipherKey=new SecretKeySpec(derive(master, salt, 0, KEYLEN), "AES");
		mac=Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(derive(master, salt, 1, 20), "HmacSHA1"));
		cipherSalt=derive(master, salt, 2, SALTLEN);
	}

	/** §4.3.1 with r=0: AES-CM keystream under the master key, IV = (label<<48 XOR salt)<<16. */
	private byte[] derive(SecretKeySpec master, byte[] salt, int label, int length) throws GeneralSecurityException
	{
		byte[] iv=new byte[16];
		System.arraycopy(salt, 0, iv, 0, SALTLEN);
		iv[7]^=label;
		cipher.init(Cipher.ENCRYPT_MODE, master, new IvParameterSpec(iv));
		return cipher.doFinal(new byte[length]);
	}

	/** Encrypts the payload in place and appends the MKI and the tag. */
	public synchronized void encrypt(RTPPacket p) throws GeneralSecurityException
	{
		long index=index(p);
		int size=p.getSize(), grown=size+mki.length+tagLength;
		byte[] buf=p.getBuffer();
		if(buf.length<grown)
		{
			byte[] copy=new byte[grown];
			System.arraycopy(buf, 0, copy, 0, size);
			buf=copy;
		}
		transform(buf, p.getPayloadOffset(), size, p.getSSRC(), index);
		System.arraycopy(mki, 0, buf, size, mki.length);
		System.arraycopy(tag(buf, size, index>>>16), 0, buf, size+mki.length, tagLength);
		p.setBuffer(buf, grown);
		update(p, index);
	}

	/** Checks the tag and the replay window, strips MKI and tag and decrypts in place. */
	public synchronized void decrypt(RTPPacket p) throws Exception
	{
		int size=p.getSize()-mki.length-tagLength;
		if(size<12)
			throw new GeneralSecurityException("SRTP packet too short");
		long index=index(p);
		if(p.getSSRC()==ssrc && index<=highest && (highest-index>=WINDOW || (window>>>(highest-index) & 1)!=0))
			throw new GeneralSecurityException("SRTP replay of index "+index);
		byte[] buf=p.getBuffer(), expected=tag(buf, size, index>>>16);
		byte[] received=new byte[tagLength];
		System.arraycopy(buf, size+mki.length, received, 0, tagLength);
		if(!MessageDigest.isEqual(expected, received))
			throw new GeneralSecurityException("SRTP authentication failed");
		p.setBuffer(buf, size);
		transform(buf, p.getPayloadOffset(), size, p.getSSRC(), index);
		update(p, index);
	}

	/** §3.3.1: the packet index from its sequence number and the highest one seen. */
	private long index(RTPPacket p)
	{
		int seq=p.getSequenceNumber();
		// a new stream starts its own counter
		if(p.getSSRC()!=ssrc)
			return seq;
		long v=roc;
		if(lastSeq<32768)
		{
			if(seq-lastSeq>32768 && roc>0)
				v=roc-1;
		}
		else if(lastSeq-32768>seq)
			v=roc+1;
		return (v & 0xFFFFFFFFL)<<16 | seq;
	}

	/** After a packet passed: moves the highest index and the replay window. */
	private void update(RTPPacket p, long index)
	{
		if(p.getSSRC()!=ssrc)
		{
			ssrc=p.getSSRC();
			highest=-1;
			window=0;
		}
		if(index>highest)
		{
			window=highest<0 || index-highest>=WINDOW ? 1 : window<<(index-highest) | 1;
			highest=index;
			roc=index>>>16;
			lastSeq=(int)(index & 0xFFFF);
		}
		else
			window|=1L<<(highest-index);
	}

	/** AES-CM over buf[from..to): IV = (salt<<16) XOR (SSRC<<64) XOR (index<<16). */
	private void transform(byte[] buf, int from, int to, long ssrc, long index) throws GeneralSecurityException
	{
		byte[] iv=new byte[16];
		System.arraycopy(cipherSalt, 0, iv, 0, SALTLEN);
		for(int i=0; i<4; i++)
			iv[4+i]^=(byte)(ssrc>>(24-8*i));
		for(int i=0; i<6; i++)
			iv[8+i]^=(byte)(index>>(40-8*i));
		cipher.init(Cipher.ENCRYPT_MODE, cipherKey, new IvParameterSpec(iv));
		cipher.doFinal(buf, from, to-from, buf, from);
	}

	/** HMAC-SHA1 over the packet and the rollover counter, cut to the tag length. */
	private byte[] tag(byte[] buf, int size, long rollover)
	{
		mac.update(buf, 0, size);
		mac.update(new byte[]{(byte)(rollover>>24), (byte)(rollover>>16), (byte)(rollover>>8), (byte)rollover});
		byte[] full=mac.doFinal();
		byte[] tag=new byte[tagLength];
		System.arraycopy(full, 0, tag, 0, tagLength);
		return tag;
	}
}
