/*
 * Decodes a BER/DER byte sequence into a tree of objects, each keeping its identifier, length and
 * content octets. Parsing happens in the constructor: parse reads the identifier, then the length,
 * then exactly that many content octets from one shared OctetInputStream. A constructed object
 * wraps its content in a new stream and builds children from it until that stream is empty, each
 * child leaving the advanced stream in m_tail for the next. Tags and classes come from the nested
 * lookup tables, so known ones compare by identity.
 */
package com.jalberex.forpartners.encryption;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NLasn1Object
{
	private boolean m_primitive = false;
	
	private byte[] m_contentOctets = null;
	
	private Vector m_components = new Vector();
	
	private BigInteger m_length = null;

	private Asn1Class m_tagScope = null;
	
	private Asn1Tag m_tag = null;
	
	private boolean m_isComponent = false;
	
	/**
	 * The stream this object was parsed from, positioned just past its content; the parent's loop
	 * reads the next sibling from it.
	 */
	private OctetInputStream m_tail = null;
	
	private byte[] m_identifierOctets = null;
	
	private byte[] m_lengthOctets = null;
	
	private int m_depth = 0;
	
	/**
	 * Maps the hex text of OBJECT IDENTIFIER content to a readable name for toString; a miss
	 * prints an empty name.
	 */
	private static Hashtable m_knownObjectIds = new Hashtable();
	
	public static final String rsaEncryption = "2A 86 48 86 F7 0D 01 01 01 ";
	
	static
	{
		m_knownObjectIds.put(rsaEncryption, "iso(1) member-body(2) US(840) rsadsi(113549) pkcs(1) 1 1");
	}
	
	/**
	 * The four identifier classes, keyed by bits 7-6 of the first identifier octet; getMappedClass
	 * returns shared instances and throws for any other key.
	 */
	static class Asn1Class
	{
		public static final Asn1Class Universal = new Asn1Class(0);	
		public static final Asn1Class Application = new Asn1Class(1);
		public static final Asn1Class ContextSpecific = new Asn1Class(2);
		public static final Asn1Class Private = new Asn1Class(3);
		
		public static final Hashtable m_classMap = new Hashtable();	
	
		static
		{		
			m_classMap.put(Universal.value(), Universal);
			m_classMap.put(Application.value(), Application);			
			m_classMap.put(ContextSpecific.value(), ContextSpecific);		
			m_classMap.put(Private.value(), Private);
		}
		
		private Integer m_value;

		private Asn1Class(int cls)
		{
			m_value = new Integer(cls);
		}
		
		public Integer value()
		{
			return m_value;
		}
		
		public static Asn1Class getMappedClass(Integer i) throws Exception
		{
			Asn1Class c = (Asn1Class)m_classMap.get(i);
			
			if(c == null)
				throw new Exception("ASN1 class not implemented:" + i);	
			
			return c;
		}

		public static Asn1Class getMappedClass(int i) throws Exception
		{
			Asn1Class c = (Asn1Class)m_classMap.get(new Integer(i));

			if(c == null)
				throw new Exception("ASN1 class not implemented:" + i);

			return c;
		}
	}
	
	/**
	 * Universal tag numbers with display names. The map key is the tag number alone, so lookup
	 * ignores the class, which parse keeps separately in m_tagScope.
	 */
	static class Asn1Tag
	{
		public static Asn1Tag INTEGER = new Asn1Tag(new byte[]{0x02}, "INTEGER");	
		public static Asn1Tag BIT_STRING = new Asn1Tag(new byte[]{0x03}, "BIT STRING");
		public static Asn1Tag OCTET_STRING = new Asn1Tag(new byte[]{0x04}, "OCTET STRING");
		public static Asn1Tag NULL = new Asn1Tag(new byte[]{0x05}, "NULL");
		public static Asn1Tag OBJECT_IDENTIFIER = new Asn1Tag(new byte[]{0x06}, "OBJECT IDENTIFIER");
		/**
		 * Values are masked tag numbers, not whole identifier octets: a SEQUENCE identifier 0x30
		 * masks to 0x10 in lowTag.
		 */
		public static Asn1Tag SEQUENCE = new Asn1Tag(new byte[]{0x10}, "SEQUENCE");		
		public static Asn1Tag SET = new Asn1Tag(new byte[]{0x11}, "SET");
		public static Asn1Tag PrintableString = new Asn1Tag(new byte[]{0x13}, "PrintableString");
		public static Asn1Tag T61String = new Asn1Tag(new byte[]{0x14}, "T61String");
		public static Asn1Tag IA5String = new Asn1Tag(new byte[]{0x16}, "IA5String");		
		public static Asn1Tag UTCTime = new Asn1Tag(new byte[]{0x17}, "UTCTime");		

		public static Hashtable m_tagMap = new Hashtable();
	
		static
		{
			m_tagMap.put(INTEGER.value(), INTEGER);		
			m_tagMap.put(BIT_STRING.value(), BIT_STRING);
			m_tagMap.put(OCTET_STRING.value(), OCTET_STRING);
			m_tagMap.put(NULL.value(), NULL);
			m_tagMap.put(OBJECT_IDENTIFIER.value(), OBJECT_IDENTIFIER);
			m_tagMap.put(SEQUENCE.value(), SEQUENCE);
			m_tagMap.put(SET.value(), SET);
			m_tagMap.put(PrintableString.value(), PrintableString);
			
			m_tagMap.put(T61String.value(), T61String);
			m_tagMap.put(IA5String.value(), IA5String);
			m_tagMap.put(UTCTime.value(), UTCTime);
		}
		
		private BigInteger m_value;
		
		private String m_name = "Non Universal";

		private Asn1Tag(byte[] barray, String name)
		{
			m_value = new BigInteger(1, barray);
			
			m_name = name;
		}

		private Asn1Tag(BigInteger bi)
		{
			m_value = bi;
		}

		public BigInteger value()
		{
			return m_value;
		}
		
		/**
		 * Known numbers return the shared static instance, which is what lets callers such as
		 * NLrsa test tags with ==; each unknown number gets a fresh instance named "Non
		 * Universal".
		 */
		public static Asn1Tag getMappedTag(BigInteger bi) throws Exception
		{
			Asn1Tag t = (Asn1Tag)m_tagMap.get(bi);
			
			//unknown tags get an unnamed tag instance
			if(t == null)
				t = new Asn1Tag(bi);

			return t;
		}
		
		public String toString()
		{
			return m_name;
		}
		
		public byte[] getBytes()
		{
			return m_value.toByteArray();
		}
	}
	
	public boolean isPrimitive()
	{
		return m_primitive;
	}

	public boolean isConstructed()
	{
		return !m_primitive;
	}
	
	private NLasn1Object(OctetInputStream ber) throws Exception
	{
		if(!ber.empty())
			parse(ber);
	}
	
	private NLasn1Object(OctetInputStream ber, boolean isComponent) throws Exception
	{
		if(!ber.empty())
		{
			m_isComponent = isComponent; 
			parse(ber);
		}
	}

	public NLasn1Object(byte[] bytes) throws Exception
	{
		OctetInputStream ber = new OctetInputStream(bytes);	

		if(!ber.empty())
			parse(ber);
	}
	
	private void parse(OctetInputStream berStream) throws Exception
	{		
		ByteArrayOutputStream id = new ByteArrayOutputStream();
		ByteArrayOutputStream len = new ByteArrayOutputStream();

		// Example: 0x30 gives class bits 00 (Universal), bit 5 set (constructed) and tag bits
		// 10000 = 16, so SEQUENCE; 0x02 gives Universal, primitive, tag 2, so INTEGER.
		NLUnsignedByte octet1 = new NLUnsignedByte(berStream.read());

		id.write(octet1.byteValue());

		m_tagScope = Asn1Class.getMappedClass(octet1.bitSliceValue(7, 6));

		m_primitive = !octet1.bitSet(5);

		// Tag bits all ones (31) mark the high-tag form, where the tag number follows in base-128
		// octets.
		if(octet1.bitSliceValue(4, 0) == NLUnsignedByte.BITVALUES[5] - 1)
		{
			//high tag form: read tag octets until one without the continuation bit
			ByteArrayOutputStream tagStream = new ByteArrayOutputStream();

			while(true)
			{
				byte tag = berStream.read();
				
				tagStream.write(tag);

				// Stops after the first octet whose bit 7 is clear; earlier octets carried the
				// continuation bit.
				if((~0x7f & tag) == 0)
					break;
			}
			
			byte[] tag = tagStream.toByteArray();

			m_tag = Asn1Tag.getMappedTag(highTag(tag));
			
			id.write(tag, 0, tag.length);
		}
		else
		{
			//low tag form			
			m_tag = Asn1Tag.getMappedTag(lowTag(new byte[]{octet1.byteValue()}));
		}

		m_identifierOctets = id.toByteArray();
		
		//now we handle length octets
		
		NLUnsignedByte lengthOctetStart = new NLUnsignedByte(berStream.read());
		
		len.write(lengthOctetStart.byteValue());
		
		// Bit 7 set means bits 6-0 count the length octets that follow: 0x82 0x01 0x0A gives two
		// octets and length 0x010A = 266. A first octet of 0x80 gives zero octets and length zero.
		if(lengthOctetStart.bitSet(7))
		{
			//length specifier corresponds to one or more subsequent octets
			int numSubsequentOctets = lengthOctetStart.bitSliceValue(6, 0);
			
			byte[] lengthOctets = new byte[numSubsequentOctets];
			
			berStream.read(lengthOctets);
			
			m_length = new BigInteger(1, lengthOctets);

			len.write(lengthOctets, 0, lengthOctets.length);
		}
		else
		{
			//length specifier is in th range [0,127]
			m_length = new BigInteger(1, new byte[]{(byte)(lengthOctetStart.byteValue() & 0x7f)});
		}
		
		m_lengthOctets = len.toByteArray();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// Content is copied in 128-octet blocks, then one shorter read for the rest: length 266
		// gives two full blocks and 10 octets. A short read throws, so a length past the input
		// fails here.
		BigInteger lengthAssertion = m_length;
		
		BigInteger block = new BigInteger(1, new byte[]{(byte)0x80});
		
		byte[] buf = new byte[128];

		while(lengthAssertion.compareTo(block) != -1)
		{
			berStream.read(buf);
			
			out.write(buf, 0, buf.length);
			
			lengthAssertion = lengthAssertion.subtract(block);

		}
		
		if(lengthAssertion.intValue() != 0)
		{
			byte[] lastBytes = new byte[lengthAssertion.intValue()];
			
			berStream.read(lastBytes);
			
			out.write(lastBytes, 0, lastBytes.length);
		}
		
		m_tail = berStream;
		
		m_contentOctets = out.toByteArray();

		// Constructed content is parsed again as a run of child encodings, each consuming its own
		// identifier, length and content from yetToParse; empty content yields no children.
		if(!isPrimitive())
		{
			OctetInputStream yetToParse = new OctetInputStream(m_contentOctets);

			if(!yetToParse.empty())
			{
				do
				{
					NLasn1Object obj = new NLasn1Object(yetToParse, true);
					
					m_components.add(obj);
									
					yetToParse = obj.m_tail;
					
				}while(!yetToParse.empty());
			}
		}
	}

	/**
	 * Keeps only bits 4-0, giving 0-30, so the sign-aware BigInteger constructor never sees a
	 * negative byte. It overwrites b, which parse passes as a fresh array.
	 */
	private BigInteger lowTag(byte[] b) throws Exception
	{
		if(b.length > 1)
			throw new Exception("byte array too long for low tag");
		
		b[0] = (byte)(b[0] & 0x1f);
		
		return new BigInteger(b);
	}
	
	/**
	 * Concatenates the low seven bits of each octet, most significant first: 0x81 0x01 gives (1 <<
	 * 7) | 1 = 129.
	 */
	private BigInteger highTag(byte[] b)
	{
		BigInteger tag = BigInteger.ZERO;

		for(int i = 0; i < b.length; i++)
			tag = tag.shiftLeft(7).or(BigInteger.valueOf(b[i] & 0x7f));

		return tag;
	}
	
	/**
	 * Builds a dump of tag name and identifier hex, length hex, then content hex or each child's
	 * dump in order. Any exception is caught and its message appended instead of propagating.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{			
			sb.append(m_tag);
			
			sb.append("\t");
			
			sb.append(Utils.byteArrayToHexString(m_identifierOctets));
			
			sb.append("\n\tLENGTH\t" + Utils.byteArrayToHexString(m_lengthOctets));
			
			sb.append("\n");
						
			if(isPrimitive())
			{
				sb.append(Utils.byteArrayToHexString(m_contentOctets));
				
				if(m_tag == Asn1Tag.OBJECT_IDENTIFIER)
					sb.append(" " + getObjectIDString(m_contentOctets));
			}
			else
			{
				sb.append("\n");
				
				Enumeration components = m_components.elements();
				
				while(components.hasMoreElements())
					sb.append(components.nextElement().toString());
			}
			
			sb.append("\n\n");
		}
		catch(Throwable t)
		{
			sb.append("\n\nERROR:\n\n" + t.getMessage());
		}
		
		return sb.toString();
	}
	
	public byte[] getContents()
	{
		return m_contentOctets;
	}

	private String getObjectIDString(byte[] bytes) throws Exception
	{
		String returnMe = (String)m_knownObjectIds.get(Utils.byteArrayToHexString(bytes));
		
		return (returnMe == null) ? "" : returnMe;
	}

	public Enumeration components()
	{
		return m_components.elements();
	}

	public NLasn1Object componentAt(int i)
	{
		return (i < m_components.size()) ? (NLasn1Object)m_components.elementAt(i) : null;
	}

	public Asn1Tag getTag()
	{
		return m_tag;
	}
}
