package com.jalberex.forpartners.encryption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

// create a public key file given a private key one -- the files are just binary
//  using asn.1
//
public class Priv2Pub {
    /**
     * Reads the private key file named by arg[0] and writes a DER public key, SEQUENCE { modulus,
     * exponent }, to the file named by arg[1].
     */
    public static void main(String[] arg) throws Exception {
        byte[] privKey = Utils.fileNameToByteArray(arg[0]);
        // BigInteger.toByteArray gives minimal two's-complement bytes, with a leading zero byte
        // when the top bit is set, so each value encodes as a positive INTEGER.
        byte[] pubExp = NLrsa.getPubExpFromPrivate(privKey).toByteArray();
        byte[] mod = NLrsa.getModFromPrivate(privKey).toByteArray();

        // output is SEQUENCE { INTEGER modulus, INTEGER public exponent }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(Utils.hexOctet2Byte("30"));
        try {
            // E.g. a 129-byte modulus (length 81 81) and a 3-byte exponent (length 03) give a
            // content length of 129 + 3 + 2 + 1 + 2 = 137, written as 81 89.
            int sum = mod.length + pubExp.length;
            byte[] expLengthOctets = Utils.makeAsn1ContentLengthBytes(pubExp);
            byte[] modLengthOctets = Utils.makeAsn1ContentLengthBytes(mod);
            // the 2 extra bytes are the INTEGER tags of both entries
            byte[] topLevelLengthOctets = Utils.makeAsn1ContentLengthBytes(sum + expLengthOctets.length + modLengthOctets.length + 2);
            os.write(topLevelLengthOctets);
            os.write(Utils.hexOctet2Byte("02"));
            os.write(modLengthOctets);
            os.write(mod);
            os.write(Utils.hexOctet2Byte("02"));
            os.write(expLengthOctets);
            os.write(pubExp);

            FileOutputStream fos = new FileOutputStream(new File(arg[1]));
            fos.write(os.toByteArray());
            fos.close();


        } catch (Throwable th) {
            // Any failure inside the try, including writing the output file, prints this message
            // and is thrown on, so the program does not end as if it had succeeded.
            System.out.println("Probably hit an error in input key format");
            throw th;
        }
    }
}
