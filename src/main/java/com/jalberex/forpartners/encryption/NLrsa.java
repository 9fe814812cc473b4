package com.jalberex.forpartners.encryption;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 *
 *	Exposes static methods to encrypt and decrypt data for RSA
 *	
 *	<br>
 *	<br>IMPLEMENTATION NOTES
 *
 *	<br> This class currently exposes basic single block functionality
 *	with PKCS#1 v1.5 style padding.<BR>
 *
 */
public class NLrsa
{
	/**
	 *	Removes block type 01 padding (0x00 0x01 0xff ... 0x00) and
	 *	returns the data following the 0x00 end of padding delimeter.
	 *
	 *	@param padded
	 *	@return byte array of decoded bytes
	 *	@exception Thrown if input is not well formed
	 */
	private static byte[] pkcs1DePrivPad(byte[] padded) throws Exception
	{
		//the byte padded must look something like
		//0x00 0x01 0xff ... 0xff 0x00 0x data ....
		
		int offset = 0;
		
		// Expected layout: 0x00, 0x01, at least eight 0xff bytes, 0x00, then the data.
		if(padded[offset++] != 0x00)
			throw new Exception("incorrect encrypted block");
		
		if(padded[offset++] != 0x01)
			throw new Exception("incorrect encrypted block");
			
		while(offset < padded.length && padded[offset] == (byte)0xff)
			offset++;

		//PKCS#1 v1.5 requires at least eight padding octets
		if(offset - 2 < 8 || offset >= padded.length)
			throw new Exception("incorrect encrypted block");

		if(padded[offset++] != 0x00)
			throw new Exception("incorrect encrypted block");
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		os.write(padded, offset, padded.length - offset);
		
		return os.toByteArray();
	}
	
	/**
	 *	Removes random padding (0x00 0x00 nonzero bytes ... 0x00) and
	 *	returns the data following the 0x00 end of padding delimeter.
	 *
	 *	@param padded
	 *	@return byte array of decoded bytes
	 *	@exception Thrown if input is not well formed
	 */
	private static byte[] pkcs1DePubPad(byte[] padded) throws Exception
	{
		//the byte padded must look something like
		//0x00 0x00 0x>NULL ... 0x00 0x data ....
		
		int offset = 0;
		
		// Expected layout: 0x00, 0x00, at least eight nonzero bytes, 0x00, then the data; the
		// first zero after the header is the delimiter.
		if(padded[offset++] != 0x00)
			throw new Exception("incorrect encrypted block");
		
		if(padded[offset++] != 0x00)
			throw new Exception("incorrect encrypted block");
		
		while(offset < padded.length && padded[offset] != 0x0)
		{
			offset++;
		}

		//PKCS#1 v1.5 requires at least eight padding octets
		if(offset - 2 < 8 || offset >= padded.length)
			throw new Exception("incorrect encrypted block");

		if(padded[offset++] != 0x00)
			throw new Exception("incorrect encrypted block");
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		os.write(padded, offset, padded.length - offset);
		
		return os.toByteArray();
	}
	
	/**
	 *	Provides PKCS#1 v1.5 padding for encrypted block refer to sec 8.1
	 *	Returns the input data paddded according to PKCS#1 v1.5 block type
	 *	01. 
	 *	
	 *	<br>0x00 0x01 0xff ... 0xff 0x00 0x data
	 *
	 *	@param raw 
	 *	@param modLength length of the modulus for this key
	 *	@return byte array of encoded bytes
	 *	@exception Thrown if input is not well formed
	 */
	private static byte[] pkcs1PrivPad(byte[] raw, int modLength) throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		// The padded block is exactly modLength bytes: two header bytes, padLength - 3 filler
		// bytes, one 0x00, then the data. A 128-byte modulus with 20 data bytes gives 105 0xff
		// bytes.
		int padLength = modLength - raw.length;
		
		// Requiring 11 guarantees at least eight filler bytes.
		if(padLength < 11)
			throw new Exception("data too large for single block encryption");

		os.write(0x00);
		os.write(0x01);
		
		for(int i = 2; i < padLength - 1; i++)
			os.write(0xff);
		
		os.write(0x00);
		os.write(raw, 0, raw.length);

		return os.toByteArray();
	}
	
	/**
	 *	Encrypted block padding with random nonzero bytes
	 *
	 *	<br>0x00 0x00 0xrandom nonzero 0x00 0x data
	 *
	 *	@param raw
	 *	@param modLength Length of the modulus for this key
	 *	@return byte array padded with random nonzero bytes
	 *	@exception Thrown if input is not well formed
	 */
	private static byte[] pkcs1PubPad(byte[] raw, int modLength) throws Exception
	{

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		int padLength = modLength - raw.length;

		if(padLength < 11)
			throw new Exception("data too large for single block encryption");

		os.write(0x00);
		os.write(0x00);

		SecureRandom gen = new SecureRandom();
		
		byte[] oneByte = new byte[1];

		// A zero byte is redrawn by stepping i back, so every filler byte is nonzero and the
		// following 0x00 stays the only delimiter.
		for(int i = 2; i < padLength - 1; i++)
		{	
			gen.nextBytes(oneByte);

			if(oneByte[0] != 0)
				os.write(oneByte, 0, 1);
			else
				i--;
		}

		os.write(0x00);
		os.write(raw, 0, raw.length);

		return os.toByteArray();
	}
	
	/**
	 *	Right justifys and adds leading zeros to raw byte array and 
	 *	copies the raw byte array to the output
	 *
	 *	@param raw
	 *	@param modLength Length of the modulus for this key
	 *	@return zero padded byte array 
	 *	@exception Thrown if input is not well formed
	 */
	private static byte[] zeroPad(byte[] raw, int modLength) throws Exception
	{	
		byte[] returnMe = new byte[modLength];
		
		// toByteArray may add a leading sign byte or drop leading zeros; this keeps the low
		// modLength bytes and right-justifies them, e.g. 129 bytes for modLength 128 copy from
		// offset 1.
		int srcStart = Math.max(raw.length - modLength, 0);

		int dstStart = Math.max(0, modLength - raw.length);

		int length = Math.min(modLength, raw.length);
		
		System.arraycopy(raw, srcStart, returnMe, dstStart, length);
		
		for(int i = 0; i < modLength - raw.length; i++)
			returnMe[i] = 0;
		
		return returnMe;
	}
	
	/**
	 *	Encrypts data using the private key 
	 *	provided. This method applies PKCS#1 v1.5 
	 *	encoding aka block type 01
	 *	
	 *	@param raw
	 *	@param key DER encoded BER RSA private key
	 *	@return RSA encrypted byte[] according to PKCS#1 v1.5 P1-Signature 
	 *	@exception Thrown if problem with key or data
	 */
	public static byte[] privateEncrypt(byte[] raw, byte[] key) throws Exception
	{
		BigInteger mod = getModFromPrivate(key);

		// The modulus toByteArray usually carries a 0x00 sign byte, so its significant length is
		// taken; a 1024-bit modulus gives 129 bytes and a length of 128.
		int modLength = getSignificantLength(mod.toByteArray());
		
		BigInteger exp = getExpFromPrivate(key);

		// The padded block starts with 0x00, so the signed constructor still yields a non-negative
		// value below the modulus.
		BigInteger data = new BigInteger(pkcs1PrivPad(raw, modLength));
		
		return zeroPad(data.modPow(exp, mod).toByteArray(), modLength);
	}
	
	/**
	 *	Encrypts data using the private key 
	 *	provided. This method applies PKCS#1 v1.5 
	 *	encoding aka block type 01	 
	 *
	 *	@param raw
	 *	@param keyFile Filename of the DER encoded BER RSA private key
	 *	@return RSA encrypted byte[] according to PKCS#1 v1.5 P1-Signature 
	 *	@exception Thrown if problem with key or data
	 */
	public static byte[] privateEncrypt(byte[] raw, String keyFile) throws Exception
	{		
		return privateEncrypt(raw, Utils.fileNameToByteArray(keyFile));
	}

	/**
	 *	Decrypts data using the private key 
	 *	provided and removes the random padding 
	 *	applied by publicEncrypt
	 *
	 *	@param raw
	 *	@param key DER encoded BER RSA private key
	 *	@return RSA decrypted byte[] 
	 *	@exception Thrown if problem with key or data
	 */
	public static byte[] privateDecrypt(byte[] raw, byte[] key) throws Exception
	{
		BigInteger mod = getModFromPrivate(key);

		BigInteger exp = getExpFromPrivate(key);

		int modLength = getSignificantLength(mod.toByteArray());
		
		// Input is parsed as unsigned so a first byte of 0x80 or higher is not read as negative.
		BigInteger data = new BigInteger(1, zeroPad(raw, modLength));
		
		// Re-padding to modLength restores leading zero bytes that toByteArray drops, which the
		// padding check expects.
		byte[] decrypted = zeroPad(data.modPow(exp, mod).toByteArray(), modLength);
		
		return pkcs1DePubPad(decrypted);
	}
	
	/**
	 *	Decrypts data using the private key 
	 *	provided and removes the random padding 
	 *	applied by publicEncrypt
	 *
	 *	@param raw
	 *	@param keyFile Filename of the DER encoded BER RSA private key
	 *	@return RSA decrypted byte[] 
	 *	@exception Thrown if problem with key or data
	 */
	public static byte[] privateDecrypt(byte[] raw, String keyFile) throws Exception
	{		
		return privateDecrypt(raw, Utils.fileNameToByteArray(keyFile));
	}
	
	/**
	 *	Encrypts data using the public key 
	 *	provided. This method applies random 
	 *	nonzero padding
	 *
	 *	@param raw
	 *	@param key DER encoded BER RSA public key
	 *	@return RSA encrypted byte[]
	 */
	public static byte[] publicEncrypt(byte[] raw, byte[] key) throws Exception
	{
		BigInteger mod = getModFromPublic(key);

		int modLength = getSignificantLength(mod.toByteArray());

		BigInteger exp = getExpFromPublic(key);

		BigInteger data = new BigInteger(pkcs1PubPad(raw, modLength));
		
		return zeroPad(data.modPow(exp, mod).toByteArray(), modLength);
	}
	
	/**
	 *	Encrypts data using the public key 
	 *	provided. This method applies random 
	 *	nonzero padding
	 *
	 *	@param raw
	 *	@param keyFile Filename of DER encoded BER RSA public key
	 *	@return RSA encrypted byte[]
	 *	@exception Thrown if problem with key or data 
	 */
	public static byte[] publicEncrypt(byte[] raw, String keyFile) throws Exception
	{		
		return publicEncrypt(raw, Utils.fileNameToByteArray(keyFile));
	}
	
	/**
	 *	Decrypts data using the public key 
	 *	provided and removes PKCS#1 v1.5 
	 *	block type 01 padding
	 *
	 *	@param raw
	 *	@param key DER encoded BER RSA public key
	 *	@return RSA decrypted byte[]
	 *	@exception Thrown if problem with key or data
	 */
	public static byte[] publicDecrypt(byte[] raw, byte[] key) throws Exception
	{
		BigInteger mod = getModFromPublic(key);
		
		BigInteger exp = getExpFromPublic(key);
		
		int modLength = getSignificantLength(mod.toByteArray());

		BigInteger data = new BigInteger(1, zeroPad(raw, modLength));
				
		byte[] decrypted = zeroPad(data.modPow(exp, mod).toByteArray(), modLength);
		
		return pkcs1DePrivPad(decrypted);
	}
	
	/**
	 *	Decrypts data using the public key 
	 *	provided and removes PKCS#1 v1.5 
	 *	block type 01 padding
	 *
	 *	@param raw
	 *	@param keyFile Filename of the DER encoded BER RSA public key
	 *	@return RSA decrypted byte[]
	 *	@exception Thrown if problem with key or data 
	 */
	public static byte[] publicDecrypt(byte[] raw, String keyFile) throws Exception
	{		
		return publicDecrypt(raw, Utils.fileNameToByteArray(keyFile));
	}
	
	/**
	 *	Assertion used to check that BER parsing of a PKCS encoded
	 *	key finds a valid structure
	 */
	private static void assertTrue(boolean condition) throws Exception
	{
		if(!condition)
			throw new Exception();
	}
	
	/**
	 *	BER parse a DER private key and retrun RSA mod
	 *	
	 *	@param privKey DER encoded BER RSA private key
	 */
	public static BigInteger getModFromPrivate(byte[] privKey) throws Exception
	{
		return getPrivateKeyComponent(privKey, 1);
	}

	/**
	 *	BER parse a DER public key and retrun RSA mod
	 *
	 *	@param pubKey DER encoded BER RSA public key
	 */
	public static BigInteger getModFromPublic(byte[] pubKey) throws Exception
	{
		return getPublicKeyComponent(pubKey, 0);
	}

	/**
	 *	BER parse DER private key and return RSA priv exp 
	 *	
	 *	@param privKey DER encoded BER RSA private key
	 */
	public static BigInteger getExpFromPrivate(byte[] privKey) throws Exception
	{
		return getPrivateKeyComponent(privKey, 3);
	}

	/**
	 *	BER parse DER private key and return RSA pub exp 
	 *
	 *	@param privKey DER encoded BER RSA private key
	 */
	public static BigInteger getPubExpFromPrivate(byte[] privKey) throws Exception
	{
		return getPrivateKeyComponent(privKey, 2);

	}

	/**
	 *	BER parse DER public key and return RSA pub exp
	 *
	 *	@param pubKey DER encoded BER RSA public key
	 */
	public static BigInteger getExpFromPublic(byte[] pubKey) throws Exception
	{
		return getPublicKeyComponent(pubKey, 1);
	}

	/**
	 *	BER parse DER private key and return component
	 *	
	 *	@param privKey DER encoded BER RSA private key
	 */
	private static BigInteger getPrivateKeyComponent(byte[] privKey, int index) throws Exception
	{
		BigInteger returnMe = null;

		try
		{
			NLasn1Object priv = new NLasn1Object(privKey);

			// The top element must be a SEQUENCE; otherwise the catch below turns the failure into
			// a generic parse error.
			assertTrue(priv.getTag() == NLasn1Object.Asn1Tag.SEQUENCE);
			
			//below to deal with unencrypted pkcs8 format
			//get up to the top level sequence, then dig into the octet
			//string and reparse
			
			NLasn1Object key = null;

			// In a PKCS#8 wrapper the third element is an OCTET STRING holding the inner RSA key;
			// otherwise the sequence itself is the RSA key, with modulus at 1, public exponent at
			// 2 and private exponent at 3.
			if(priv.componentAt(2).getTag() == NLasn1Object.Asn1Tag.OCTET_STRING)
				key = new NLasn1Object(priv.componentAt(2).getContents());
			else	
				key = priv;
			
			// A missing component gives null from componentAt, and the resulting exception is
			// reported as the generic parse error.
			returnMe = new BigInteger(1, key.componentAt(index).getContents());
		}
		catch(Throwable t)
		{
			throw new Exception("Error parsing private key");
		}

		return returnMe;
	}

	/**
	 *	BER parse DER public key and return component
	 *
	 *	@param pubKey DER encoded BER RSA public key
	 */
	private static BigInteger getPublicKeyComponent(byte[] pubKey, int index) throws Exception
	{
		BigInteger returnMe = null;

		try
		{
			NLasn1Object pub = new NLasn1Object(pubKey);

			assertTrue(pub.getTag() == NLasn1Object.Asn1Tag.SEQUENCE);
			
			//below to deal with the wrapped key format
			//get up to the top level sequence, then dig into the bit
			//string (skipping its unused bits octet) and reparse
			
			NLasn1Object key = null;

			// In the wrapped public key form the second element is a BIT STRING whose first
			// content octet is the unused-bits count; the rest is the inner key, with modulus at 0
			// and exponent at 1.
			if(pub.componentAt(1).getTag() == NLasn1Object.Asn1Tag.BIT_STRING)
			{				
				byte[] relevantContents = new byte[pub.componentAt(1).getContents().length - 1];
				
				System.arraycopy(pub.componentAt(1).getContents(), 1, relevantContents, 0, relevantContents.length);
				
				key = new NLasn1Object(relevantContents);
			}
			else	
				key = pub;

			returnMe = new BigInteger(1, key.componentAt(index).getContents());
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			throw new Exception("Error parsing private key");
		}

		return returnMe;
	}
	
	/**
	 *	Private helper method useful to determine length of meaningful content
	 *	magnitude of byte[]
	 *
	 *	<BR>byte[] {0x00, 0x00, 0x00, 0xab, 0xcd, 0xef}  returns 3, because three 
	 *	of the six bytes are simply leading zeros
	 *
	 *	@param raw
	 *	@return Length of meaningful content of byte[] as offset from zero,
	 *	higher order byte
	 */
	private static int getSignificantLength(byte[] raw)
	{
		int i = 0;

		// Assumes at least one nonzero byte; an all-zero array runs past the end.
		while(raw[i] == 0)
			i++;

		return raw.length - i;
	}
}
