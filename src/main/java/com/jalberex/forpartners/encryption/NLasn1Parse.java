/*
 * Prints the parsed ASN.1 dump of the file named first.
 */
package com.jalberex.forpartners.encryption;

public class NLasn1Parse
{
	public static void main(String[] args) throws Exception
	{
		System.out.println(new NLasn1Object(Utils.fileNameToByteArray(args[0])));
	}
}
