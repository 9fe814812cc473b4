/*
 * Prints an RSA key file's modulus and exponent in hex, reading it first as a private key and, if
 * that throws, as a public key.
 */
package com.jalberex.forpartners.encryption;

public class KeyParse
{
	public static void main(String[] args) throws Exception
	{
		byte[] input = Utils.fileNameToByteArray(args[0]);

		String hexMod = null;
		String hexExp = null;
		
		try
		{
			// A value whose top bit is set prints with a leading 00 sign octet from toByteArray.
			hexMod = Utils.byteArrayToHexString(NLrsa.getModFromPrivate(input).toByteArray(), false);
			hexExp = Utils.byteArrayToHexString(NLrsa.getExpFromPrivate(input).toByteArray(), false);
		}
		catch(Throwable t)
		{
			//not a private key, try it as a public key
			hexMod = Utils.byteArrayToHexString(NLrsa.getModFromPublic(input).toByteArray(), false);
			hexExp = Utils.byteArrayToHexString(NLrsa.getExpFromPublic(input).toByteArray(), false);

		}

		System.out.println("modulus:\n" + hexMod);
		System.out.println("\nexponent:\n" + hexExp);
	}
}
