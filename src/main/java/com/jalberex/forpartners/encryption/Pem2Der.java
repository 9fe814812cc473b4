/*
 * Turns PEM text back into DER bytes: convert drops armor lines and Base64-decodes the rest, and
 * main reads a PEM file and writes the decoded bytes to the output file.
 */
package com.jalberex.forpartners.encryption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import java.util.Base64;

public class Pem2Der
{
	public static byte[] convert(String pem) throws IOException
	{
		// Splitting on newlines skips empty lines; any line starting and ending with two dashes is
		// dropped wherever it appears.
		StringTokenizer st = new StringTokenizer(pem, "\n");

		StringBuffer sb = new StringBuffer();

		String line = null;
		
		while(st.hasMoreElements())
		{
			line = st.nextToken();
			
			//skip the BEGIN/END armor lines
			if(line.startsWith("--") && line.endsWith("--"))
				continue;
				
			sb.append(line);
		}
		
		// The MIME decoder ignores characters outside the Base64 alphabet, such as a stray
		// carriage return.
		return Base64.getMimeDecoder().decode(sb.toString());
	}
	
	public static void main(String[] args) throws Exception
	{
		if(args.length != 2)
		{
			System.out.println("Usage: Pem2Der <pem encoded file> <output file>");
			
			
			return;
		}
		

		BufferedReader reader = new BufferedReader(new FileReader(args[0]));
		
		StringBuffer sb = new StringBuffer();
		
		String line = null;

		// readLine strips line endings, so each line is rejoined with a newline for convert to
		// split on.
		while((line = reader.readLine()) != null)
			sb.append(line).append("\n");

		reader.close();
			
		byte[] data = convert(sb.toString());
		
		FileOutputStream out = new FileOutputStream(new File(args[1]));

		out.write(data);
		
		out.close();
	}
}
