/*
 * Converts bytes to and from uppercase hex text, reads a whole file into memory, and builds ASN.1
 * definite-form length octets. Two lookup tables, filled once by the static block, serve the hex
 * conversions in both directions. The length builder works from the byte form of a BigInteger.
 */
package com.jalberex.forpartners.encryption;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.util.Hashtable;

public class Utils {

    /**
     * Maps each nibble value from 0 to 15 to its uppercase hex digit, and m_hex2Int holds the
     * inverse. Only uppercase digits are keys, so lowercase input finds no entry.
     */
    private static final Hashtable m_hexChars = new Hashtable();
    private static final Hashtable m_hex2Int = new Hashtable();

    static {
        m_hexChars.put(new Integer(0), "0");
        m_hexChars.put(new Integer(1), "1");
        m_hexChars.put(new Integer(2), "2");
        m_hexChars.put(new Integer(3), "3");
        m_hexChars.put(new Integer(4), "4");
        m_hexChars.put(new Integer(5), "5");
        m_hexChars.put(new Integer(6), "6");
        m_hexChars.put(new Integer(7), "7");
        m_hexChars.put(new Integer(8), "8");
        m_hexChars.put(new Integer(9), "9");
        m_hexChars.put(new Integer(10), "A");
        m_hexChars.put(new Integer(11), "B");
        m_hexChars.put(new Integer(12), "C");
        m_hexChars.put(new Integer(13), "D");
        m_hexChars.put(new Integer(14), "E");
        m_hexChars.put(new Integer(15), "F");

        m_hex2Int.put("0", new Integer(0));
        m_hex2Int.put("1", new Integer(1));
        m_hex2Int.put("2", new Integer(2));
        m_hex2Int.put("3", new Integer(3));
        m_hex2Int.put("4", new Integer(4));
        m_hex2Int.put("5", new Integer(5));
        m_hex2Int.put("6", new Integer(6));
        m_hex2Int.put("7", new Integer(7));
        m_hex2Int.put("8", new Integer(8));
        m_hex2Int.put("9", new Integer(9));
        m_hex2Int.put("A", new Integer(10));
        m_hex2Int.put("B", new Integer(11));
        m_hex2Int.put("C", new Integer(12));
        m_hex2Int.put("D", new Integer(13));
        m_hex2Int.put("E", new Integer(14));
        m_hex2Int.put("F", new Integer(15));

    }

    /**
     * Reads 256-byte chunks until read returns -1, so the result is the whole file. The stream is
     * closed in finally even when a read fails, while a missing file throws from the constructor
     * before the loop starts.
     */
    public static byte[] fileNameToByteArray(String fileName) throws Exception {
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int numRead = -1;

        try {
            while ((numRead = bis.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, numRead);
            }
        } finally {
            bis.close();
        }
        return bos.toByteArray();
    }

    public static String byteArrayToHexString(byte[] input) throws Exception {
        return byteArrayToHexString(input, true);

    }

    /**
     * Each byte gives two uppercase digits, high nibble first, followed by a space when useSpaces
     * is true. So {0x0A, 0xFF} becomes "0A FF " with spaces and "0AFF" without, and an empty array
     * gives "".
     */
    public static String byteArrayToHexString(byte[] input, boolean useSpaces) {

        String retVal = "";

        for (int i = 0; i < input.length; i++) {
            String cUpper = hexOf((input[i] & 0xf0) >> 4);
            String cLower = hexOf((input[i] & 0x0f));

            retVal += cUpper + cLower + (useSpaces ? " " : "");
        }
        return retVal;
    }

    public static String hexOf(int i) {
        return (String) m_hexChars.get(new Integer(i));
    }

    /**
     * Accepts one or two uppercase hex digits: "3F" gives 3*16+15 = 63 and "7" gives 7. More than
     * two characters throw, and a digit missing from the table makes the unboxing throw a
     * NullPointerException.
     */
    public static byte hexOctet2Byte(String hexChars) throws Exception {
        int scratch = 0;

        if (hexChars.length() > 2)
            throw new Exception("too many hex chars for an octet");
        if (hexChars.length() == 2) {
            scratch = 16 * ((Integer) m_hex2Int.get(hexChars.substring(0, 1))).intValue();
        }
        scratch += ((Integer) m_hex2Int.get(hexChars.substring(hexChars.length() - 1))).intValue();
        return (byte) scratch;
    }

    /**
     * Up to 127 content bytes take one length byte. Above that, a byte of 0x80 plus the count
     * comes first, then the big-endian length bytes. For 200, toByteArray gives {0x00, 0xC8}, the
     * zero is skipped, and the result is {0x81, 0xC8}.
     */
    public static byte[] makeAsn1ContentLengthBytes(int dataLength) throws Exception {
        ByteArrayOutputStream strLengthOctets = new ByteArrayOutputStream();
        BigInteger bi = new BigInteger(Integer.toString(dataLength));
        BigInteger compBi = new BigInteger("127");
        byte[] sysBytes = bi.toByteArray();
        int numOctets;


        int startIndex = 0;
        // special case due to java 2s-complement signed weirdness
        if (sysBytes[0] == 0 && sysBytes.length > 1) {
            startIndex++;
        }

        numOctets = sysBytes.length - startIndex;

        if (bi.compareTo(compBi) > 0) {
            int tmp = 0x80 + numOctets;
            if (tmp > 255)
                throw new Exception("content too long");

            strLengthOctets.write(tmp);
        }

        strLengthOctets.write(sysBytes, startIndex, numOctets);

        return strLengthOctets.toByteArray();
    }

    public static byte[] makeAsn1ContentLengthBytes(byte[] o) throws Exception {
        return makeAsn1ContentLengthBytes(o.length);
    }

}
