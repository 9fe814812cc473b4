/*
 * Wraps a binary DER file in PEM armor, writing its Base64 text in 64-character lines between
 * BEGIN and END lines that name the given type.
 */
package com.jalberex.forpartners.encryption;

import java.io.FileWriter;
import java.io.PrintWriter;

import java.util.Base64;

public class Der2Pem
{
	public static void main(String[] args) throws Exception
	{
		if(args.length != 3)
		{
			System.out.println("Usage: Der2Pem <der encoded file>  <output file> <pem type (e.g. \"CERTIFICATE\")>");
			
			
			return;
		}

		String inFile = args[0];
		String outFile = args[1];
		String pemType = args[2];
		
		PrintWriter writer = new PrintWriter(new FileWriter(outFile));

		writer.println("-----BEGIN " + pemType + "-----");
		// The MIME encoder puts newlines only between lines, so the last line needs its own before
		// the END line.
		writer.print(Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(Utils.fileNameToByteArray(inFile)) + "\n");
		writer.println("-----END " + pemType + "-----");

		writer.close();
	}
}
