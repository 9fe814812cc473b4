package com.jalberex.forpartners.encryption;

/**
 *	Class extends the concept of a byte by supplying an int value as 
 *	well as providing access method to individual bit values and
 *	slices.
 */
public class NLUnsignedByte
{
	/**
	 *	List of individual bit values for a byte type. BITVALUES[7] 
	 *	represents the most significant bit. 
	 */
	public static final int[] BITVALUES = {1, 2, 4, 8, 16, 32, 64, 128};
	
	/**
	 *	Instance variable holding the value as an int
	 */
	private int m_value;
	
	/**
	 *	Instance variable holding the value as a byte
	 */
	private byte m_byteValue;
	
	/**
	 *	Constructor takes a byte value.
	 *	
	 *	@param b A byte value to hold for this unsigned repesentation.
	 */
	public NLUnsignedByte(byte b)
	{
		// Masking with 0xff maps a negative byte to its unsigned value, so m_value is always in
		// [0, 255], e.g. (byte)0xA5 gives 165.
		m_value = (b < 0) ? b & 0x000000ff : b;
		m_byteValue = b;
	}
	
	/**
	 *	Returns an int value for this unsigned byte.
	 *
	 *	@return an int value for this unsigned byte.
	 */
	public int value()
	{
		return m_value;
	}
	
	/**
	 *	Returns a byte value for this unsigned byte.
	 *
	 *	@return a byte value for this unsigned byte.
	 */
	public byte byteValue()
	{
		return m_byteValue;
	}
	
	/**
	 *	Helper method to range check bit values
	 *
	 *	@param bit A base 0 value indicating the bit to check. If the bit is 
	 *	not in the range [0, 7] and exception is thrown.
	 *
	 *	@exception Thrown if the value passed for bit is out of range.
	 */
	private void rangeCheck(int bit) throws Exception
	{
		if(bit > 7 || bit < 0)
			throw new Exception("bit out of range");
	}
	
	/**
	 *	Returns the value of an individual bit in a byte sized value.
	 *
	 *	@param bit A base 0 value indicating the bit value to check.
	 * 	@exception Thrown if the value passed for bit is out of range.
	 *	@return Integer 1 or 0 value depending on the wether the bit indicated
	 *	by the bit value is set or not.
	 */
	public int bitValue(int bit) throws Exception
	{
		rangeCheck(bit);
		
		// BITVALUES[bit] is the mask for that bit, so bit 7 of 0xA5 yields 1 and bit 6 yields 0.
		return (m_value & BITVALUES[bit]) > 0 ? 1 : 0;
	}
	
	/**
	 *	Returns true if the bit at the passed bit position is set or false 
	 *	otherwise.
	 *	
	 *	@param bit base 0 position of the bit to check
	 *	@exception Thrown if the value passed for bit is out of range.
	 *	@return boolean true if the bit is set or false otherwise
	 */
	public boolean bitSet(int bit) throws Exception
	{
		return (bitValue(bit) == 1);
	}
	
	/**
	 *	Returns the value of a contiguous series of values of this unsigned
	 *	byte from the bit position high to the bit position low.
	 *
	 *	@param high bit position base 0 for the high bit 
	 *	@param low bit position base 0 for the low bit
	 *	The high parameter must be greater or equal to the low parameter because
	 *	high is used to specify the higher of the two positions. Both values 
	 *	are inclusive of the slice.
	 *	@return a contiguous value of the byte from the bit high to the bit 
	 *	low
	 *	@exception Thrown if the value of any of the parameters are 
	 *	out of range.
	 */
	public int bitSliceValue(int high, int low) throws Exception
	{
		// Both ends are range checked, but high < low is not rejected; the loop then runs zero
		// times and the result is 0.
		rangeCheck(high);
		rangeCheck(low);

		int value = 0;
		
		// Bits are re-weighted from position low upward, so slice (7, 6) of 0xA5 (10100101) is 2
		// and slice (4, 0) is 5.
		for(int i = low; i <= high; i++)
			value += BITVALUES[i - low] * bitValue(i);

		return value;
	}
	
	/**
	 *	Basic eqaulity test
	 *
	 *	@param o Object to compare to this instance for equality
	 *	@return boolean true if the passed object is equal to this class or
	 *	false otherwise.
	 */
	public boolean equals(Object o)
	{
		// Equality compares only the unsigned value, so bytes built from the same bit pattern are
		// equal.
		return o instanceof NLUnsignedByte && ((NLUnsignedByte)o).value() == m_value;
	}
}
