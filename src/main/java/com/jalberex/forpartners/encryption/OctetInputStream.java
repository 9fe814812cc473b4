/*
 * Reads octets from a byte array, throwing instead of returning -1 or a short count when input
 * runs out, so parsers can read fixed sizes without checking.
 */
package com.jalberex.forpartners.encryption;

import java.io.ByteArrayInputStream;

public class OctetInputStream
{
	private ByteArrayInputStream m_input;
	
	public OctetInputStream(byte[] bytes)
	{
		m_input = new ByteArrayInputStream(bytes);
	}
	
	public byte read() throws Exception
	{
		int value = m_input.read();
		
		if(value == -1)
			throw new Exception("unexpected end of input stream");
		
		return (byte)value;
	}
	
	/**
	 * A zero-length array reads nothing and succeeds.
	 */
	public void read(byte[] bytes) throws Exception
	{
		if(m_input.read(bytes, 0, bytes.length) != bytes.length)
			throw new Exception("unexpected end of input stream");
	}
	
	public boolean empty()
	{
		return m_input.available() == 0;
	}
	
	public int available()
	{
		return m_input.available();
	}
}
